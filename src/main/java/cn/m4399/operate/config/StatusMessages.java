/*
 * Maps integer status codes to localized strings, all looked up once through FtnnRes.RStringStr
 * when the class is first loaded. Callers read the public messages table directly with get(code),
 * and a code with no entry yields null. The codes are grouped into network, login, logout,
 * update-check and payment results.
 */
package cn.m4399.operate.config;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 类描述：状态码到消息文本的映射
 * 
 */
public class StatusMessages {
    /**
     * Public and mutable, so any caller can add or replace entries; only the static block fills
     * it.
     */
    public static SparseArray<String> messages;
    static {
        messages = new SparseArray<String>();

        // The only code outside the grouped ranges below.
        messages.put(-2, FtnnRes.RStringStr("m4399_ope_no_network"));

        // login status
        messages.put(16, FtnnRes.RStringStr("m4399_ope_login_success"));
        messages.put(25, FtnnRes.RStringStr("m4399_ope_login_failed_error_known"));
        messages.put(17, FtnnRes.RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
        messages.put(19, FtnnRes.RStringStr("m4399_ope_login_error_key"));
        messages.put(20, FtnnRes.RStringStr("m4399_ope_login_already_login"));
        messages.put(21, FtnnRes.RStringStr("m4399_ope_checking_error_not_inited"));
        messages.put(18, FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));

        // logout status
        messages.put(32, FtnnRes.RStringStr("m4399_ope_logout_success"));
        messages.put(33, FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
        // The logout group includes 2 alongside 32, 33 and 35, and has no entry for 34.
        messages.put(2, FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
        messages.put(35, FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));

        // check update status
        messages.put(48, FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
        messages.put(49, FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
        messages.put(50, FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
        messages.put(51, FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
        messages.put(52, FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
        messages.put(53, FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
        messages.put(54, FtnnRes.RStringStr("m4399_ope_update_result_download_error"));

        // pay status
        messages.put(66, FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
        // The payment group has only these two codes, 66 and 69.
        messages.put(69, FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
    }
}
