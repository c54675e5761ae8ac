/*
 * Shows a dialog that cannot be cancelled and that guides the user through installing or upgrading
 * a billing module. It has three screens: a state prompt, a download progress view, and an error
 * screen with retry. onCreate builds a base layout, then pulls a title, message and progress
 * indicator out of a second layout so each can be moved into the title or message container on
 * demand. Button actions are forwarded to an IabModuleInstaller, which downloads, retries, cancels
 * or launches the install. The public methods switch between the screens and reuse the same two
 * buttons. The views exist only after the first show(), so the setters do nothing before it.
 */
package cn.m4399.iab.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import java.util.Locale;

public class UpgradeDialog extends AlertDialog {

    protected ViewGroup contentView;
    protected FrameLayout titleContainer;
    protected FrameLayout messageContainer;
    private TextView titleView;
    private TextView messageView;
    private ViewGroup indicatorView;
    private TextView percentageView;
    private ProgressBar progressBar;
    private IabModuleInstaller installer;

    /**
     * Positive action for state 7: starts the installer, then closes the dialog.
     */
    DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            installer.launchInstaller();
            dialog.dismiss();
        }
    };
    /**
     * Starts a download but leaves the dialog open, so it can switch to the progress screen. Used
     * for states 8 and 9.
     */
    DialogInterface.OnClickListener upgradeListener = new DialogInterface
            .OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            installer.downloadApk();
        }
    };

    public UpgradeDialog(Context context, IabModuleInstaller installer) {
        super(context, FtnnRes.RStyle("m4399WhiteDialogStyle"));
        // The back key and taps outside cannot close the dialog; only a button listener that calls
        // dismiss does.
        setCancelable(false);

        this.installer = installer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base layout holding the title and message containers, the separator and the button row.
        // Its width comes from a dimension resource, while its height wraps the content.
        ViewGroup container = (ViewGroup) getLayoutInflater().inflate(FtnnRes.RLayout
                        ("m4399_rec_iab_upgrade_dialog_base"),
                null, false);
        int width = getContext().getResources().getDimensionPixelSize(FtnnRes.RDimen
                ("m4399_com_base_dialog_width"));
        setContentView(container, new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must follow setContentView, because findViewById on the dialog searches the content just
        // set.
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and never attached itself; it only supplies the title, message
        // and indicator views.
        contentView = (LinearLayout) getLayoutInflater().inflate
                (FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_content"), null, false);
        titleContainer = (FrameLayout) findViewById(RId("fl_title_erea"));
        messageContainer = (FrameLayout) findViewById(RId("fl_main_content"));

        // 对话框标题栏
        titleView = (TextView) contentView.findViewById(RId
                ("tv_check_result_title"));
        if (titleView != null) {
            // Detached so it can be added to titleContainer later, because Android refuses to add
            // a view that still has a parent.
            contentView.removeView(titleView);
        }

        // 对话框关于信息
        messageView = (TextView) contentView.findViewById(RId
                ("tv_check_result_message"));
        if (messageView != null) {
            contentView.removeView(messageView);
        }

        // 信息区下载进度指示器
        indicatorView = (ViewGroup) contentView.findViewById(RId
                ("ll_upgrade_indicator"));
        if (indicatorView != null) {
            percentageView = (TextView) indicatorView.findViewById(RId
                    ("tv_upgrade_percentage"));
            // Initial text before any progress update; setPercentage later replaces it with the
            // formatted resource string.
            percentageView.setText("0%");
            progressBar = (ProgressBar) indicatorView.findViewById(RId
                    ("pgb_upgrade_percentage"));

            contentView.removeView(indicatorView);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ImageView separator = (ImageView) findViewById(RId("iv_separator"));
        // Both views exist only after onCreate, so before the first show() this call is silently
        // ignored.
        if (titleView != null && titleContainer != null) {
            if (title != null) {
                titleView.setText(title);
                titleContainer.setVisibility(View.VISIBLE);
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                // Clearing first keeps titleView from being added twice, which would throw because
                // it would already have a parent.
                titleContainer.removeAllViews();
                titleContainer.addView(titleView);
            } else {
                titleContainer.setVisibility(View.GONE);
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (messageView != null && messageContainer != null) {
            if (message != null) {
                messageView.setText(message);
                messageContainer.setVisibility(View.VISIBLE);
                // Same swap as setTitle: the container holds one child, either the message or,
                // after showDownloading, the progress indicator.
                messageContainer.removeAllViews();
                messageContainer.addView(messageView);
            } else {
                messageContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Puts any view, here the indicator, into the message area in place of the message text. The
     * view must have no other parent.
     */
    private void showContent(View contentView) {
        if (messageContainer != null) {
            messageContainer.setVisibility(View.VISIBLE);
            messageContainer.removeAllViews();
            messageContainer.addView(contentView);
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text,
                          OnClickListener listner) {
        // Only the two buttons in the layout are supported; any other constant, such as
        // BUTTON_NEUTRAL, is rejected.
        if (whichButton != DialogInterface.BUTTON_NEGATIVE &&
                whichButton != DialogInterface.BUTTON_POSITIVE) {
            throw new IllegalArgumentException("The buttong with no " +
                    whichButton + " is not support.");
        }

        LinearLayout buttonArea = (LinearLayout) findViewById(RId
                ("ll_btns_container"));

        Button negativeBtn = (Button) findViewById(RId("btn_negative"));
        Button positiveBtn = (Button) findViewById(RId("btn_positive"));
        Button target = null;
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            target = negativeBtn;
        } else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            target = positiveBtn;
        }

        if (buttonArea != null && target != null) {
            if (!TextUtils.isEmpty(text)) {
                buttonArea.setVisibility(View.VISIBLE);
                target.setText(text);
                target.setVisibility(View.VISIBLE);
                // A plain View listener replaces AlertDialog's built-in button handling, so a
                // click does not dismiss the dialog unless the given listener does.
                target.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listner.onClick(UpgradeDialog.this, whichButton);
                    }
                });
            } else {
                // Empty or null text hides the button, and the listener passed with it is ignored.
                target.setVisibility(View.GONE);
            }
        }

        // 如果两个按钮都不显示，那么隐藏按钮区域
        if (negativeBtn != null &&
                negativeBtn.getVisibility() != View.VISIBLE &&
                positiveBtn != null &&
                positiveBtn.getVisibility() != View.VISIBLE &&
                buttonArea != null) {
            buttonArea.setVisibility(View.GONE);
        }
    }

    public void showState(IabResult state) {
        // show() runs first so that onCreate has built the views before the setters below use
        // them.
        show();
        int stateCode = state.getCode();

        String title = null;
        String info = null;
        String buttonText = null;
        DialogInterface.OnClickListener buttonListner = null;
        // Codes 7 and 8 both show the install texts, but 7 launches the installer directly while 8
        // downloads first, as 9 does with the upgrade texts. Any other code is only logged, and
        // the fields stay null.
        if (stateCode == 7) {
            title = "m4399_rec_iab_install_title";
            info = "m4399_rec_iab_apk_not_installed";
            buttonText = "m4399_rec_iab_intall_now";
            buttonListner = installListener;
        } else if (stateCode == 9) {
            title = "m4399_rec_iab_upgrade_title";
            info = "m4399_rec_iab_apk_version_outdate";
            buttonText = "m4399_rec_iab_upgrade_now";
            buttonListner = upgradeListener;
        } else if (stateCode == 8) {
            title = "m4399_rec_iab_install_title";
            info = "m4399_rec_iab_apk_not_installed";
            buttonText = "m4399_rec_iab_intall_now";
            buttonListner = upgradeListener;
        } else {
            SdkLog.e("Unknown circunstance: %d", stateCode);
        }

        setTitle(getString(title));

        setMessage(getString(info));

        setButton(DialogInterface.BUTTON_NEGATIVE, getString
                ("m4399_rec_iab_cancel_upgrade"), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The positive button's text and action come from the state code chosen above, while the
        // negative button only dismisses.
        setButton(DialogInterface.BUTTON_POSITIVE, getString(buttonText), buttonListner);
    }

    public void showDownloading() {
        // Hides the title area and swaps the message for the progress indicator.
        setTitle(null);
        showContent(indicatorView);

        setButton(DialogInterface.BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"), new
                DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tells the installer to stop the download before the dialog closes.
                        installer.cancel();
                        dialog.dismiss();
                    }
                });

        // Null text hides the positive button, so only cancel is offered while downloading; this
        // empty listener is never called.
        setButton(DialogInterface.BUTTON_POSITIVE, null, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public void updateProgress(long downloaded, long total) {
        // Multiplies before dividing to keep integer precision: 512 of 2048 bytes gives 51200 /
        // 2048 = 25. Results above 100 are clamped to 100 before reaching the label and bar.
        int percentage = (int) (downloaded * 100 / total);
        SdkLog.v("%d", percentage);
        if (percentage > 100) {
            percentage = 100;
        }
        setPercentage(percentage);
        setProgress(percentage);
    }

    public void confirmInstall() {
        dismiss();
        installer.launchInstaller();
    }

    public void onError(String message) {
        // Error screen: the given message replaces any progress indicator in the message area. The
        // retry button leaves the dialog open.
        setTitle(getString("m4399_rec_iab_error_title"));
        setMessage(message);
        setButton(DialogInterface.BUTTON_NEGATIVE, getString
                        ("m4399_rec_iab_close_dialog"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        setButton(DialogInterface.BUTTON_POSITIVE, getString
                        ("m4399_rec_iab_retry_download"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installer.retryDownload();
                    }
                });
    }

    private void setPercentage(int percentage) {
        if (percentageView != null) {
            // Formats the resource pattern with Locale.CHINA, so the result does not depend on the
            // device's default locale.
            String text = String.format(Locale.CHINA, getString
                            ("m4399_rec_iab_download_percentage"),
                    percentage);
            percentageView.setText(text);
        }
    }

    private void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Looks strings up by resource name through FtnnRes instead of generated R ids; RId does the
     * same for view ids.
     */
    private String getString(String name) {
        return FtnnRes.RStringStr(name);
    }

    private int RId(String name) {
        return FtnnRes.RId(name);
    }
}
