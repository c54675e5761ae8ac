/*
 * Shows a dialog with a picture and formatted text, built on BaseDialog with a title and confirm
 * and cancel buttons. The content is a format string; the current game's name, in green and
 * wrapped in 《》, fills its placeholder, and the result is rendered as HTML. Each button reports
 * true or false to the ChoiceListener, then clears the dialog's dismiss listener before
 * dismissing. The caller's OnDismissListener therefore runs only when the dialog closes some other
 * way. The two shorter entry points supply a resource title or resource button labels, hide the
 * close control and pass no dismiss listener.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

public class PictureDialogs {
    /**
     * Uses the "m4399_ope_pop_title" string resource as the title, shows no close control and
     * attaches no dismiss listener.
     */
    public static void showConfirmDialog(Context context, int imageRes, String content, String confirm, String cancel,
            ChoiceListener choiceListener) {
        String title = FtnnRes.RStringStr("m4399_ope_pop_title");
        showDialog(context, title, false, imageRes, content, confirm, cancel, choiceListener, null);
    }

    public static void showDialog(Context context, String title, boolean showClose, int imageRes, String content,
            String confirm, String cancel, final ChoiceListener choiceListener, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View mView = inflater.inflate(FtnnRes.RLayout("m4399_ope_dialog_contain_picture"), null);

        // If the layout or either view is missing, nothing is shown and the listener is never
        // called.
        if (mView != null) {
            ImageView mImage = (ImageView) mView.findViewById(FtnnRes.RId("dialog_style_image"));
            TextView mContent = (TextView) mView.findViewById(FtnnRes.RId("dialog_style_content"));

            if (mImage != null && mContent != null) {
                // Needs the session's game info to be set; the name is read on every call.
                String gameName = SessionInfo.getInstance().getGameInfo().getName();

                // The game name fills the first %s, so content "Play %s now" with name "X" becomes
                // Play <font color='#74C956'>《X》</font> now; a stray % in content makes
                // String.format throw.
                content = String.format(content,
                        "<font color='#74C956'>" + "《" + gameName + "》" + "</font>");
                Spanned mSpanned = Html.fromHtml(content);
                mImage.setBackgroundResource(imageRes);
                mContent.setText(mSpanned);

                BaseDialog.Builder builder = new BaseDialog.Builder(context);
                // The size pair (-1, -2) uses the values of ViewGroup.LayoutParams MATCH_PARENT
                // and WRAP_CONTENT for width and height.
                builder.setTitle(title, showClose)
                        .setContentView(mView)
                        .setSize(new Pair<Integer, Integer>(-1, -2))
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener is optional; the button still closes the dialog
                                // without it.
                                if (choiceListener != null) {
                                    choiceListener.onChoice(false);
                                }
                                // 已经选择过，关闭时不再按未选择通知
                                ((Dialog) dialog).setOnDismissListener(null);
                                dialog.dismiss();
                            }
                        }).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (choiceListener != null) {
                            choiceListener.onChoice(true);
                        }
                        ((Dialog) dialog).setOnDismissListener(null);
                        dialog.dismiss();
                    }
                });

                // Because both buttons clear it, this listener fires only for dismissals that
                // bypass the buttons.
                if (listener != null) {
                    builder.setOnDismissListener(listener);
                }

                builder.build().show();
            }
        }
    }

    public static void showDownloadDialog(Context context, int imageRes, String content, ChoiceListener choiceListener) {
        // Same as showConfirmDialog, with labels from the "m4399_ope_to_download" and
        // "m4399_ope_cancel" string resources.
        String confirm = FtnnRes.RStringStr("m4399_ope_to_download");
        String cancel = FtnnRes.RStringStr("m4399_ope_cancel");
        showConfirmDialog(context, imageRes, content, confirm, cancel, choiceListener);
    }

    public interface ChoiceListener {
        void onChoice(boolean choice);
    }
}
