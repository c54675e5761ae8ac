package cn.m4399.recharge.ui.fragment.concrete.confirm;

/**
 * Confirm page of the carrier (Unicom "Wo") pay.
 */
public class WoCfmFragment extends CfmFragment {

    @Override
    protected String layoutName() {
        return "m4399_rec_page_confirm_wo";
    }
}
