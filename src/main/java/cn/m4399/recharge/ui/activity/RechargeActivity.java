package cn.m4399.recharge.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.LaunchHistory;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.WySupFragment;
import cn.m4399.recharge.ui.fragment.concrete.WyUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbSupFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

/**
 * The pay screen. It shows the pay-method page or the page of a channel
 * (extra "dId": 67 for the pay-method page, else a channel id), and shows
 * the pages the fragments ask for. Each page on the back stack keeps the
 * channel of the page below it as its name.
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.FragChangedListener {
    public static final int MAIN_PAGE = 67;

    private int channel = MAIN_PAGE; // The channel of the page shown.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(RechargeSettings.getSettings().getOrientation());
        setContentView(FtnnRes.RLayout("m4399_rec_activity_recharge"));

        int dId = getIntent().getIntExtra("dId", MAIN_PAGE);
        SdkLog.v("RechargeActivity, dId: " + dId);
        if (dId == MAIN_PAGE) {
            showPage(new MainFragment(), MAIN_PAGE, false);
        } else {
            showPage(createTypeFragment(dId), dId, false);
        }
    }

    /**
     * The page of a channel: Sup pages let the player pay more than asked
     * (the game supports excess), Unsup pages pay the money asked; channels of
     * fixed amounts show a Hit page when the money is one of them, else a Miss
     * page to choose an amount.
     */
    private TypeFragment createTypeFragment(int payCode) {
        boolean sup = RechargeSettings.getSettings().isSupportExcess();
        PayType payType = OrderSession.getPayType(payCode);
        boolean hit = payType != null && payType.matchesRule(Order.getInstance().getMoney());

        if (payCode == 0) {
            return sup ? new YbSupFragment() : new NormalUnsupFragment();
        } else if (payCode == 710) {
            return sup ? new WySupFragment() : new WyUnsupFragment();
        } else if (PayCodes.multiCardCodeSet.contains(payCode)) {
            return hit ? new MultiCardUnsupFragment() : new MultiCardMissFragment();
        } else if (payCode == 72 || payCode == 76 || payCode == 222) {
            return hit ? new SingleCardHitFragment() : new SingleCardMissFragment();
        } else if (PayCodes.sdkCodes.contains(payCode) || payCode == PayCodes.primarySmsCode) {
            return hit ? new SmsHitFragment() : new SmsMissFragment();
        } else {
            return sup ? new NormalSupFragment() : new NormalUnsupFragment();
        }
    }

    private void showPage(BaseFragment fragment, int payCode, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(FtnnRes.RId("fragment_container"), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(String.valueOf(channel));
        }
        // Set before the page is created: it reads the channel when created.
        channel = payCode;
        transaction.commitAllowingStateLoss();
    }

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public void onChannelChanged(int payCode) {
        channel = payCode;
    }

    @Override
    public void onFragmentSwitched(BaseFragment fragment, int payCode, int payFrequency) {
        showPage(fragment, payCode, true);
    }

    @Override
    public void onNextFragment(BaseFragment fragment, int payCode) {
        showPage(fragment, payCode, true);
    }

    @Override
    public void onBackFragment(BaseFragment fragment, int steps) {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (steps > 0 && count > 0) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(Math.max(count - steps, 0));
            channel = Integer.parseInt(entry.getName());
            manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onPayFinished(int result) {
        finish();
    }

    @Override
    public void selectPayType(int payCode) {
        onNextFragment(createTypeFragment(payCode), payCode);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(FtnnRes.RId("fragment_container"));
        if (current instanceof SmsTimerFragment) {
            // Wait for the result of the accepted payment.
            return;
        }

        if (LaunchHistory.isPayFinished()) {
            // The result is given, nothing to go back to.
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackFragment(null, 1);
        } else if (!(current instanceof MainFragment)) {
            // Opened on the last channel: go to the other pay methods.
            showPage(new MainFragment(), MAIN_PAGE, false);
        } else {
            finish();
        }
    }

    /**
     * Closing the screen before a pay result reports the pay as cancelled.
     */
    @Override
    public void finish() {
        // Set false while a pay waits for its result.
        if (!LaunchHistory.isPayFinished()) {
            LaunchHistory.setPayFinished(true);
            PayResult result = PayResult.CANCELED;
            RechargeCenter.sOnPayFinishedListener.onPayFinished(false, result.getCode(),
                    result.getMessage());
        }
        super.finish();
    }
}
