/*
 * Shows an update download as a dialog with a progress bar, a size line and a speed line, redrawn
 * on the main thread every 500 ms. setUpdateInfo must come first: it binds the base dialog,
 * records the total size and inflates the progress view that reset, showPrepareApk and the refresh
 * helpers look up. The download side reports bytes through updateProgress; the first report while
 * lastDownloaded is zero starts a refresh loop that reposts itself until downloaded reaches
 * totalBytes, and showPrepareApk or dismiss stop it. showRetry swaps the cancel button for a retry
 * button.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.UpgradeConfig;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

public class DownloadDialog extends MessageDialog {

    private View progressView;
    private String totalSizeText;
    private long totalBytes;
    /**
     * Bound to the main looper, so the delayed refreshes run on the UI thread that owns the views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Byte count at the previous tick; the speed line is the gap between this and downloaded.
     */
    private long lastDownloaded;
    private long downloaded;
    ProgressBar progressBar;
    /**
     * One tick of the loop: it redraws and, through refreshProgress, reposts itself.
     * lastDownloaded moves up only after the redraw, so the next tick measures the bytes of the
     * following 500 ms.
     */
    private Runnable speedRunnable = new Runnable() {

        @Override
        public void run() {
            refreshProgress();
            lastDownloaded = downloaded;
        }
    };

    public DownloadDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Has no effect until setDialogData has looked up leftButton.
     */
    public void setConfirmEnabled(boolean enable) {
        if (leftButton != null) {
            leftButton.setEnabled(enable);
        }
    }

    /**
     * Set update info
     * 
     * @param updateInfo
     */
    public void setUpdateInfo(UpgradeConfig updateInfo) {
        // With a single cancel label, the base class shows it only if a left or right listener is
        // already set, so set the listener before calling this.
        setDialogData(buildDialogData(updateInfo));
        LinearLayout contentContainer = (LinearLayout) contentView
                .findViewById(FtnnRes.RId("dialog_content"));
        int layoutId = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
        progressView = LayoutInflater.from(mContext).inflate(layoutId, null);
        contentContainer.addView(progressView);
    }

    private DialogData buildDialogData(UpgradeConfig updateInfo) {
        if (updateInfo.isIncremental()) {
            totalSizeText = updateInfo.getIncrementalSize();
            // Incremental sizes are megabyte strings, e.g. "2.5" becomes 2.5 * 1024 * 1024 =
            // 2621440 bytes.
            totalBytes = (long) (Double.valueOf(totalSizeText) * 1024 * 1024);
        } else {
            totalBytes = updateInfo.getApkBytes();
            totalSizeText = updateInfo.getApkSize();
        }
        String titleFormat = FtnnRes.RStringStr("m4399_ope_dialog_update_title");
        String message = FtnnRes.RStringStr("m4399_ope_dialog_downloding_msg");
        String cancel = FtnnRes.RStringStr("m4399_ope_cancel");
        DialogData dialogData = new DialogData();
        dialogData.buttons = new String[]{
                cancel
        };

        dialogData.dismissable = updateInfo.isCompel();
        dialogData.message = message;
        dialogData.title = String.format(titleFormat, updateInfo.getVersion());
        return dialogData;
    }

    /**
     * Zeroes both counters and redraws; call after setUpdateInfo, since progressView is created
     * there. The 0-100 range matches the percentage from updateProgressBar.
     */
    public void reset() {
        lastDownloaded = 0;
        downloaded = 0;
        updateSpeedText();
        updateSizeText();
        progressBar = ((ProgressBar) progressView.findViewById(FtnnRes.RId("dialog_progress_bar")));
        progressBar.setMax(100);
        updateProgressBar();
    }

    public void updateProgress(long downloaded) {
        // Only a report while lastDownloaded is still 0 redraws at once and starts the loop; later
        // reports just store the count for the next tick. Removing pending callbacks first keeps a
        // single loop running. The redraw runs before the new count is stored, so it still shows
        // the old value.
        if (lastDownloaded == 0) {
            lastDownloaded = downloaded;
            mHandler.removeCallbacks(speedRunnable);
            refreshProgress();
        }
        this.downloaded = downloaded;
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the pending refresh so no tick runs against a dismissed dialog.
        mHandler.removeCallbacks(speedRunnable);
    }

    public void showPrepareApk() {
        mHandler.removeCallbacks(speedRunnable);
        final TextView status = (TextView) progressView.findViewById(FtnnRes.RId(
                "tv_download_status"));
        status.setText(FtnnRes.RStringStr("m4399_ope_dialog_prepare_apk"));
        progressBar.setProgress(100);

        final TextView size = (TextView) progressView.findViewById(FtnnRes.RId("tv_download_size"));
        // INVISIBLE keeps the size line's space so the layout does not shift.
        size.setVisibility(View.INVISIBLE);
    }

    private void refreshProgress() {
        updateProgressBar();
        updateSizeText();
        updateSpeedText();
        // Stops rescheduling once the total is reached, so the loop ends by itself on a complete
        // download.
        if (downloaded < totalBytes) {
            mHandler.postDelayed(speedRunnable, 500);
        }
    }

    private void updateProgressBar() {
        if (progressBar == null) {
            progressBar = (ProgressBar) progressView
                    .findViewById(FtnnRes.RId("dialog_progress_bar"));
        }
        // Integer percentage, e.g. 1310720 * 100 / 2621440 = 50.
        progressBar.setProgress((int) (downloaded * 100 / totalBytes));
    }

    private void updateSizeText() {
        final TextView size = (TextView) progressView.findViewById(FtnnRes.RId("tv_download_size"));
        // Downloaded bytes in megabytes with two decimals, next to the raw size string, e.g.
        // 5242880 bytes and "12.3" give "5.00M/12.3M".
        size.setText(String.format(Locale.US, "%.2fM/%sM", downloaded / 1048576f, totalSizeText));

    }

    private void updateSpeedText() {
        // Bytes per 500 ms tick doubled to a per-second rate in KB, computed in long arithmetic
        // and truncated, e.g. (1536000 - 1024000) * 2 / 1024 = 1000, shown as "1000kb/s".
        double speed = 2 * (downloaded - lastDownloaded) / 1024;
        // A negative gap is shown as 0. This happens in the first refresh from updateProgress,
        // where lastDownloaded is already ahead of downloaded.
        if (speed < 0) {
            speed = 0;
        }
        final TextView status = (TextView) progressView.findViewById(FtnnRes.RId(
                "tv_download_status"));
        status.setText(String.format("%.0fkb/s", speed));
    }

    public void showRetry(final RetryListener listener) {
        leftButton.setVisibility(View.GONE);
        leftListener = null;
        // Only the first call, while the right button is still hidden, sets it up; later calls
        // leave the existing retry handler in place.
        if (rightButton.getVisibility() == View.GONE) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(FtnnRes.RStringStr("m4399_ope_retry"));
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onRetry();
                }
            });
        }
    }

    public static interface RetryListener {
        void onRetry();
    }
}
