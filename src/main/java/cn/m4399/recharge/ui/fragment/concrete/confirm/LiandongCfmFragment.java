package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.control.payimpl.channels.CaptchaPayImpl;
import cn.m4399.recharge.model.listener.FragmentListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * Confirm page of the captcha sms pay ("Liandong"): "get captcha" makes the
 * order, and the pay server sends a captcha by sms; the player types it, and
 * confirm validates it, which pays the order.
 */
public class LiandongCfmFragment extends CfmFragment implements PayCallback {
    // Seconds before the captcha can be asked again.
    private static final int RESEND_SECONDS = 60;

    private CaptchaPayImpl captchaPay;
    private EditText captchaInput;
    private Button captchaButton;
    private TextView captchaTip;
    private boolean captchaSent = false;

    private Handler handler = new Handler();
    private int secondsLeft;
    private Runnable countDown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                showSecondsLeft();
                handler.postDelayed(this, 1000);
            } else {
                resetCaptchaButton();
            }
        }
    };

    @Override
    protected String layoutName() {
        return "m4399_rec_page_confirm_liandong";
    }

    @Override
    protected void initData() {
        super.initData();

        captchaPay = (CaptchaPayImpl) processor;
        captchaPay.setCaptchaView(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        captchaInput = (EditText) findView("captcha");
        captchaTip = (TextView) findView("captcha_tip");
        captchaButton = (Button) findView("get_captcha");
        resetCaptchaButton();
    }

    @Override
    protected void bindClicks() {
        super.bindClicks();

        if (captchaButton != null) {
            captchaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCaptcha();
                }
            });
        }
    }

    /**
     * Make the order, for which the pay server sends the captcha.
     */
    private void requestCaptcha() {
        captchaButton.setEnabled(false);
        order.setSubject(subject);

        captchaPay.pay(order, new FragmentListener() {
            public void onFragmentRemoved(final BaseFragment fragment, int fragmentNumber) {
                listener.onNextFragment(fragment, fragmentNumber);
            }

            public void onFragmentAdded(final BaseFragment fragment, int fragmentNumber) {
                listener.onNextFragment(fragment, fragmentNumber);
            }
        });
    }

    /**
     * Confirm: validate the captcha typed.
     */
    @Override
    protected void startPay() {
        if (!captchaSent) {
            Toast.makeText(getActivity(), RStringStr("m4399_rec_sms_captcha_not_sent"),
                    Toast.LENGTH_SHORT).show();
            enablePayButton();
            return;
        }

        String captcha = captchaInput != null ? captchaInput.getText().toString().trim() : "";
        captchaPay.validateCaptcha(captcha);
    }

    @Override
    public void onRetry() {
        requestCaptcha();
    }

    /**
     * The order is made and the captcha sent (success), or the order failed.
     */
    @Override
    public void onCaptchaRequested(boolean success, String message) {
        showTip(message);
        if (success) {
            captchaSent = true;
            startCountDown();
        } else {
            resetCaptchaButton();
        }
    }

    /**
     * The captcha validated: 4 accepted, 5 wrong or expired, 6 network error,
     * 7 refused by the pay server.
     */
    @Override
    public void onPayResult(boolean success, int code, String message) {
        showTip(message);
        if (!success && code != 7) {
            // Let the player try again.
            if (code == 5 && captchaInput != null) {
                captchaInput.setText("");
            }
            enablePayButton();
        }

        captchaPay.notifyCaptchaResult(success, code, message);
    }

    private void showTip(String message) {
        if (captchaTip != null) {
            captchaTip.setText(message);
            captchaTip.setVisibility(View.VISIBLE);
        }
    }

    private void enablePayButton() {
        View pay = findView("goto_pay");
        if (pay != null) {
            pay.setEnabled(true);
        }
    }

    private void startCountDown() {
        handler.removeCallbacks(countDown);
        secondsLeft = RESEND_SECONDS;
        showSecondsLeft();
        handler.postDelayed(countDown, 1000);
    }

    private void showSecondsLeft() {
        if (captchaButton != null) {
            captchaButton.setEnabled(false);
            captchaButton.setText(String.format(RStringStr("m4399_rec_sms_captcha_count_down"),
                    secondsLeft));
        }
    }

    private void resetCaptchaButton() {
        if (captchaButton != null) {
            captchaButton.setEnabled(true);
            captchaButton.setText(RStringStr("m4399_rec_sms_get_captcha"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(countDown);
    }
}
