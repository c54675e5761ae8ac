package cn.m4399.recharge.model.listener;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * Lets a pay implementation show its pages (result, waiting) in the host of
 * the pay fragments.
 */
public interface FragmentListener {
    void onFragmentAdded(BaseFragment fragment, int payType);

    void onFragmentRemoved(BaseFragment fragment, int payType);
}
