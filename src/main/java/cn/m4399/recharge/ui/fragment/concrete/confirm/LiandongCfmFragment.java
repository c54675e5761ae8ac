package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.control.payimpl.channels.CaptchaPayImpl;
import cn.m4399.recharge.model.listener.FragmentListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Confirm page of the captcha sms pay ("Liandong"): "get captcha" makes the
 * order, and the pay server sends a captcha by sms; the player types it, and
 * confirm validates it, which pays the order.
 */
public class LiandongCfmFragment extends TypeFragment implements PayCallback {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_liandong"), container, false);
        initViews();

        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        try {
            String money = getArguments().getString("money");
            order.setMoney(money);
        } catch (Exception e) {
        }

        captchaPay = (CaptchaPayImpl) processor;
        captchaPay.setCaptchaView(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setBackButtonText();

        captchaInput = (EditText) findView("captcha");
        captchaTip = (TextView) findView("captcha_tip");
        captchaButton = (Button) findView("get_captcha");
        resetCaptchaButton();
    }

    private void setBackButtonText() {
        TextView backText = (TextView) findView("back_text");
        if (backText != null) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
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
    public void onPayError(boolean success, String message) {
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
