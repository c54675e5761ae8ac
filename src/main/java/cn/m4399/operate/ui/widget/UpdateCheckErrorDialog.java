/*
 * Non-cancelable dialog that reports a failed update check with its result code and message, and
 * offers two ways out. The left button quits the process and the right one runs the automatic
 * update check again. Both dismiss first and then hand the action to a Handler, where message 1
 * exits and message 2 rechecks.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.recharge.utils.common.FtnnRes;

public class UpdateCheckErrorDialog extends MessageDialog {

    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * dialog.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                System.exit(0);
            } else if (msg.what == 2) {
                UpdateManager.getInstance().autoCheck();
            }
            return false;
        }
    });

    private DialogData buildErrorInfo(int code, String msg) {
        DialogData data = new DialogData();
        data.title = getString("m4399_ope_check_error");
        data.buttons = new String[]{getString("m4399_ope_update_quit_game"),
                getString("m4399_ope_update_retry_check")};
        data.iconRes = FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo");
        data.message = new StringBuilder()
                .append(String.format(getString("m4399_ope_result_code"), code)).append("\n")
                .append(String.format(getString("m4399_ope_result_msg"), msg)).toString();
        return data;
    }

    private String getString(String name) {
        return FtnnRes.RStringStr(name);
    }

    /**
     * Empty, so the back key cannot close the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    public UpdateCheckErrorDialog(Context context, int code, String msg) {
        super(context);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setDialogData(buildErrorInfo(code, msg), new RightClickListener() {

            @Override
            public void onRightClick() {
                dismiss();
                mHandler.sendEmptyMessage(2);
            }

        }, new LeftClickListener() {

            @Override
            public void onLeftClick() {
                dismiss();
                // Exits 100 ms after the dismiss is requested, rather than inside the click.
                mHandler.sendEmptyMessageDelayed(1, 100);
            }
        });
    }
}
