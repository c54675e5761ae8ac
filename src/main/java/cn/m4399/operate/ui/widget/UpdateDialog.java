/*
 * Prompts the user to update or install a new version. showUpdateInfo fills the title, the message
 * and two buttons: "next time" on the left, and update or install wording on the right once the
 * APK is downloaded. It then adds a content view with the update time and size. The caller follows
 * with showForced, which hides the left button and blocks cancelling, or with showOptional. For a
 * compulsory update the back key shows a hint and arms a 2 s exit check driven by forceBackCount.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.UpgradeConfig;
import cn.m4399.recharge.utils.common.FtnnRes;

public class UpdateDialog extends MessageDialog {
    private int forceBackCount = 0;
    Handler mHandler = new Handler();
    private UpgradeConfig updateInfo;

    private void bindUpdateInfo(UpgradeConfig updateInfo) {
        this.updateInfo = updateInfo;
        
        DialogData dialogData = new DialogData();
        String now;
        String title;
        // A downloaded APK switches the title and the right button to install wording.
        if (updateInfo.isApkDownloaded()) {
            now = "m4399_ope_install_now";
            title = "m4399_ope_dialog_install_title";
        } else {
            now = "m4399_ope_update_now";
            title = "m4399_ope_dialog_update_title";
        }
        dialogData.title = String.format(FtnnRes.RStringStr(title), updateInfo.getVersion());
        dialogData.message = updateInfo.getUpdateMessage();
        String specification = FtnnRes.RStringStr(now);
        dialogData.buttons = new String[]{
                FtnnRes.RStringStr("m4399_ope_action_next_time"), specification
        };
        // Creates the base layout; the extra content view must be added after this, because the
        // call replaces contentView. Button listeners come from setLeftListener and
        // setRightListener and are read at click time.
        setDialogData(dialogData);
        //update content container
        LinearLayout contentContainer = (LinearLayout) contentView
                .findViewById(FtnnRes.RId("dialog_content"));
        int layoutId = FtnnRes.RLayout("m4399_ope_dialog_update_content");
        final View updateContentView = LayoutInflater.from(mContext).inflate(layoutId, null);

        contentContainer.addView(updateContentView);
        bindSizeInfo(updateContentView, updateInfo);
    }

    private void bindSizeInfo(View updateContentView, UpgradeConfig updateInfo) {
        TextView updateTimeView = ((TextView) updateContentView.findViewById(FtnnRes.RId(
                "m4399_ope_dialog_update_time")));

        TextView sizeText = ((TextView) updateContentView.findViewById(FtnnRes.RId(
                "dialog_content_size")));
        final TextView originalSizeText = (TextView) updateContentView
                .findViewById(FtnnRes.RId("dialog_content_size_original"));
        updateTimeView
                .setText(String.format(FtnnRes.RStringStr("m4399_ope_dialog_update_time"),
                        updateInfo.getUpdateTime()));
        boolean incremental = updateInfo.isIncremental();

        // Size strings are megabyte values parsed as floats.
        String filesize = incremental ? updateInfo.getIncrementalSize() : updateInfo.getApkSize();
        float size = Float.valueOf(filesize);
        // For an incremental update not yet downloaded, the full APK size is shown struck through
        // beside the smaller patch size.
        if (incremental && !updateInfo.isApkDownloaded()) {
            String originalSize = String.format("(%.1fM)",
                    Float.valueOf(updateInfo.getApkSize()));
            SpannableString spannableString = new SpannableString(originalSize);
            // The span from 1 to length - 1 leaves the parentheses unstruck, e.g. "35.27" gives
            // "(35.3M)" with only "35.3M" struck.
            spannableString.setSpan(new StrikethroughSpan(), 1, originalSize.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            originalSizeText.setText(spannableString);
        }
        String sizeFormat;
        // Once downloaded, the size carries a completion note.
        if (updateInfo.isApkDownloaded()) {
            sizeFormat = "%.1fM(下载完成)";
        } else {
            sizeFormat = "%.1fM";
        }
        sizeText.setText(String.format(sizeFormat, size));
    }

    public UpdateDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public void showUpdateInfo(UpgradeConfig updateInfo) {
        bindUpdateInfo(updateInfo);
    }

    public void showForced() {
        leftButton.setVisibility(View.GONE);
        setCancelable(false);
        show();
    }

    public void showOptional() {
        leftButton.setVisibility(View.VISIBLE);
        show();
    }

    @Override
    public void onBackPressed() {
        if (updateInfo != null && updateInfo.isCompel()) {
            Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_update_force_hint"),
                    Toast.LENGTH_SHORT).show();
            forceBackCount++;
            // Each press is counted and schedules one check 2 s later.
            mHandler.postDelayed(exitRunnable, 2000);
        }
        // Still cancels the dialog unless setCancelable(false) was called, as showForced does.
        super.onBackPressed();
    }

    private Runnable exitRunnable = new Runnable() {
        private int backPressCount = 0;

        @Override
        public void run() {
            backPressCount++;
            // Each run accounts for one scheduled press, and the app exits if more presses
            // happened than have been checked. With one press, the counts are 1 and 1 and nothing
            // happens. With a second press within 2 s, the first check compares 1 with 2 and
            // exits.
            if (forceBackCount != backPressCount) {
                System.exit(0);
            }
        }
    };

}
