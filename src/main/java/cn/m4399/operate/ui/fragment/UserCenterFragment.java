/*
 * Shows the signed-in user's profile card and three action lists (messages, account settings,
 * preferences), and turns taps into server requests whose returned page addresses go to a
 * host-supplied UserCenterCallback. onCreateView builds the views. updateUserInfo then fills the
 * card from SessionInfo, and setupLists rebuilds every list adapter; refresh repeats both and also
 * re-queries the balance. Taps on the complaint, bind-phone and change-password rows go through
 * requestUrl, which shows the shared progress dialog and posts the request type; each handler
 * checks for code "100" before reading "result". From onCreate to onDestroy the fragment also
 * listens to PersonalMessageManager and toggles the red dot on the single message row, which it
 * reaches through dataList.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.m4399.operate.model.AccountInfo;
import cn.m4399.operate.config.PersonalMessageManager;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.ui.widget.ActionItemAdapter;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.operate.ui.widget.SlideSwitchsButton;
import cn.m4399.operate.ui.widget.UserInfoView;
import cn.m4399.operate.ui.widget.suspensionglobe.SuspensionGlobeManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心
 *
 */
public class UserCenterFragment extends Fragment implements PersonalMessageManager.StateListener
{
    /**
     * Host callback that receives page addresses and the logout and switch-user requests. It stays
     * null until setListener is called, and while it is null, logout and switch-user taps do
     * nothing.
     */
    private UserCenterCallback listener = null;
    private NavigationBarView navigationBar = null;
    private FtnnProgressDialog progressDialog = null;
    /**
     * The three lists filled by setupLists: the message row, the three account rows and the two
     * preference rows. Each list has its own click listener, keyed by row position.
     */
    private ListView informationList = null, accountList = null, complaintsList = null;
    private UserInfoView userInfoView = null;
    /**
     * Set by setupLists only for "4399" accounts: true when the session has a non-empty phone.
     * accountClickListener checks it first, so a bound account gets the already-bound toast
     * instead of a request.
     */
    private Boolean bindPhoneExists = false;
    /**
     * Cached balance text. "-1" means it has not been fetched yet; this makes updateUserInfo start
     * an inquiry and stops onSaveInstanceState from saving it.
     */
    private String youbiBalance = "-1";
    /**
     * Account type copied from the session by updateUserInfo. The account click handler uses it to
     * choose the bind-phone and password actions.
     */
    private String accountType = "4399";

    /**
     * Backing list of the message-center adapter. setupLists clears it and refills it with one
     * row, so onStateChanged can take element 0 once the lists are built.
     */
    List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    /**
     * 生命周期
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy, so the manager stops calling onStateChanged on
        // this fragment once it is destroyed.
        PersonalMessageManager.getInstance().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {//保持点币状态
        // Only a fetched value is saved. While the "-1" sentinel is in place nothing is written,
        // and the restored fragment fetches the balance again.
        if (!youbiBalance.equals("-1"))
        {
            outState.putString("youbi_balance", youbiBalance);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {//恢复点币状态
        // getString returns null for a missing key, so a bundle saved before any successful
        // inquiry leaves the "-1" sentinel unchanged.
        if (savedInstanceState != null && savedInstanceState.getString("youbi_balance") != null)
        {
            youbiBalance = savedInstanceState.getString("youbi_balance");
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_usercenter"),
                container,
                false);

        navigationBar = (NavigationBarView) view.findViewById(FtnnRes.RId("usercenter_navigation_bar"));
        // 设置 navigation title
        navigationBar.setTitle(getString(FtnnRes.RString("m4399_ope_usercenter_nav_title")));

        informationList = (ListView) view.findViewById(FtnnRes.RId("usercenter_action_list_view_information_center"));
        accountList = (ListView) view.findViewById(FtnnRes.RId("usercenter_action_list_view_account_center"));
        complaintsList = (ListView) view.findViewById(FtnnRes.RId("usercenter_action_list_view_complaints_center"));
        userInfoView = (UserInfoView) view.findViewById(FtnnRes.RId("usercenter_userinfo_view"));

        // 返回游戏
        setupBackButton();
        // 重置用户信息
        updateUserInfo(getActivity());

        // 设置 action list
        setupLists();

        // 设置 用户信息 view
        setupUserInfoListener();

        // Built last in onCreateView; showProgress and hideProgress do nothing while it is still
        // null. Cancelable, so the back key can close it while a request runs.
        progressDialog = new FtnnProgressDialog(getActivity(), FtnnRes.RStringStr("m4399_ope_loading_page"));
        progressDialog.setCancelable(true);

        return view;
    }

    /**
     * 刷新个人中心状态和点币
     */
    public void refresh()
    {
        // Unlike the first build, refresh re-queries the balance even when a cached value exists,
        // because it calls refreshYoubiBalance directly after updateUserInfo.
        updateUserInfo(getActivity());
        refreshYoubiBalance();
        setupLists();
    }

    @Override
    public void onDestroy()
    {
        PersonalMessageManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * 用户信息
     */
    private void updateUserInfo(Context context)
    {
        // Reads the current session account. The nickname falls back to the login name, and when
        // both are empty the nickname view keeps its old text.
        AccountInfo accountInfo = SessionInfo.getInstance().getUserInfo();

        String nick = accountInfo.getNick();
        String name = accountInfo.getName();

        if (!StringUtils.isEmpty(nick))
        {
            userInfoView.setNickname(nick);
        }
        else if (!StringUtils.isEmpty(name))
        {
            userInfoView.setNickname(name);
        }

        userInfoView.setAccountType(accountInfo.getAccountType());
        accountType = accountInfo.getAccountType();
        userInfoView.setUsername(name);
        // Example: the first build after login sees "-1" and starts an inquiry; a later call,
        // after an inquiry returned "35.00", shows the cached "35" without a new request.
        if (youbiBalance.equals("-1"))
        {
            refreshYoubiBalance();
        }
        else
        {
            userInfoView.setYoubiBalance(youbiBalance);
        }

        // A corner radius of 360 pixels rounds any avatar up to 720 pixels wide into a circle. An
        // empty URL or a failed load shows the default avatar, and images are cached in memory and
        // on disk for the next build.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(360))
                .showImageForEmptyUri(FtnnRes.RDrawable("m4399_ope_avatar_default"))
                .showImageOnFail(FtnnRes.RDrawable("m4399_ope_avatar_default"))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(accountInfo.getAvatarUrl(),
                userInfoView.getAvatar(),
                options);
    }

    /**
     * 刷新点币余额
     */
    private void refreshYoubiBalance()
    {
        AccountInfo accountInfo = SessionInfo.getInstance().getUserInfo();
        // Starts the balance inquiry inside the user card, using the uid, the token and the game's
        // getGameUnion value from the session. The result arrives later through the listener.
        userInfoView.showInquiry(accountInfo.getUid(),
                accountInfo.getToken(),
                SessionInfo.getInstance().getGameInfo()
                        .getGameUnion(),
                new InquiryBar.OnInquiryFinihsedListener() {

                    @Override
                    public void onInquiryFinished(boolean success,
                                                  String message,
                                                  String balance)
                    {
                        // On failure the cached value, or the "-1" sentinel, stays as it was, so
                        // the next updateUserInfo can try again.
                        if (success)
                        {
                            // Removes every ".00" from the server's text: "35.00" becomes "35",
                            // while a value such as "35.50" is kept as it is.
                            youbiBalance = balance.replace(".00", "");
                            userInfoView.setYoubiBalance(youbiBalance);
                        }
                    }
                });
    }

    /**
     * 返回游戏
     */
    private void setupBackButton()
    {

        ((Button) navigationBar.findViewById(FtnnRes.RId("back_to_game"))).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Finishing the hosting activity returns to the game, and it ends every fragment
                // in that activity, not just this one.
                getActivity().finish();
            }
        });
    }

    /**
     * 设置 用户信息 view
     */
    private void setupUserInfoListener()
    {
        // userInfoView is found in onCreateView, so this wiring only happens once the view exists.
        // A switch-user tap is passed to the host only when a listener is set.
        if (userInfoView != null)
        {
            userInfoView.setOnSwitchUserListener(new UserInfoView.SwitchUserListener() {

                @Override
                public void onSwitchUser()
                {
                    if (listener != null)
                    {
                        listener.onUserInfoClick();
                    }
                }
            });
        }
    }

    /**
     * @see PersonalMessageManager.StateListener#onStateChanged(int)
     */
    @Override
    public void onStateChanged(int state)
    {
        // Relies on setupLists having installed this adapter and filled dataList; the row at
        // element 0 is the single message-center row.
        ActionItemAdapter adapter = (ActionItemAdapter) informationList.getAdapter();
        Map<String, Object> item = dataList.get(0);
        // 状态 OLD、NEW 时显示红点
        if (state != PersonalMessageManager.ComplainMsgState.OLD && state != PersonalMessageManager.ComplainMsgState.NEW)
        {
            // Any state other than OLD or NEW hides the dot. Both branches reload the row text
            // from the manager's current message and then notify the adapter, because the row map
            // is edited in place.
            item.put("ItemRedDot", false);
            item.put("ItemContent",
                    PersonalMessageManager.getInstance()
                            .getMessage());
            adapter.notifyDataSetChanged();
        }
        else
        {
            item.put("ItemRedDot", true);
            item.put("ItemContent",
                    PersonalMessageManager.getInstance()
                            .getMessage());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置各个 action list
     */
    @SuppressLint("NewApi") private void setupLists()
    {
        // Any account type other than "4399" counts as another account. Those rows get no phone
        // subtitle and never update bindPhoneExists.
        Boolean isOtherAccount = !SessionInfo.getInstance().getUserInfo().getAccountType().equals("4399");

        Map<String, Object> item = new HashMap<String, Object>();
        //信息中心、账户设置、投诉中心3个Item
        item.put("ItemStyle", 0);
        item.put("TitleText", FtnnRes.RStringStr("m4399_ope_usercenter_information_center"));
        item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_info_bk"));
        // The red-dot key is set only when the session reports unread messages. onStateChanged
        // later overwrites it as the message state changes.
        if (SessionInfo.getInstance()
                .hasUnreadMessage())
        {
            item.put("ItemRedDot", true);
        }
        // Cleared before the new row is added, so the adapter and onStateChanged see exactly one
        // row, even when refresh rebuilds the lists.
        dataList.clear();
        dataList.add(item);

        ActionItemAdapter adapter = new ActionItemAdapter(getActivity(),
                dataList);
        informationList.setAdapter(adapter);
        informationList.setOverScrollMode(
                ListView.OVER_SCROLL_NEVER);
        informationList.setOnItemClickListener(informationClickListener);

        // Called after the adapter is installed, so onStateChanged, which reads both the adapter
        // and dataList, finds them in place.
        PersonalMessageManager.getInstance().refresh();
        adapter.notifyDataSetChanged();
        List<Map<String, Object>> accountItems = new ArrayList<Map<String, Object>>();
        // Row order must match accountClickListener: 0 is the complaint form, 1 is bind phone and
        // 2 is change password.
        for (int i = 0; i < 3; i++)
        {
            item = new HashMap<String, Object>();
            switch (i)
            {
                case 0:
                    //增加账户投诉
                    item.put("ItemStyle", 0);
                    item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_complains_bk"));
                    item.put("TitleText", FtnnRes.RStringStr("m4399_ope_usercenter_complains_center"));
                    break;
                case 1:
                    //其他账号登录不显示绑定的手机号
                    item.put("ItemStyle", 0);
                    if (isOtherAccount)
                    {
                        item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_bindphone_bk"));
                        item.put("TitleText", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
                    }
                    else
                    {
                        item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_bindphone_bk"));
                        item.put("TitleText", getString(FtnnRes.RString("m4399_ope_usercenter_action_bind_phone")));
                        String bindPhoneNumber = SessionInfo.getInstance()
                                .getUserInfo()
                                .getPhone();
                        // A null or empty phone shows the prompt subtitle; otherwise the bound
                        // number itself is shown as the row content.
                        if (bindPhoneNumber == null || bindPhoneNumber.equals(""))
                        {
                            bindPhoneExists = false;
                            item.put("ItemContent", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_sub_title"));
                        }
                        else
                        {
                            bindPhoneExists = true;
                            item.put("ItemContent", bindPhoneNumber);
                        }
                    }
                    break;
                case 2:
                    item.put("ItemStyle", 0);
                    // Both kinds of account get the same icon and title here; the account type
                    // only matters later, in the click handler.
                    if (isOtherAccount)
                    {
                        item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_changepassword_bk"));
                        item.put("TitleText", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
                    }
                    else
                    {
                        item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_changepassword_bk"));
                        item.put("TitleText", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
                    }

                    break;
            }

            accountItems.add(item);
        }

        adapter = new ActionItemAdapter(getActivity(),
                accountItems);
        accountList.setAdapter(adapter);
        accountList.setOverScrollMode(
                ListView.OVER_SCROLL_NEVER);
        accountList.setOnItemClickListener(accountClickListener);
        List<Map<String, Object>> settingItems = new ArrayList<Map<String, Object>>();
        // Row order must match complaintsClickListener: 0 is the floating-window switch and 1 is
        // logout.
        for (int i = 0; i < 2; i++)
        {
            item = new HashMap<String, Object>();
            switch (i)
            {
                case 0:
                    item.put("ItemStyle", 2);
                    item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_bk"));
                    item.put("TitleText", getString(FtnnRes.RString("m4399_ope_usercenter_action_show_popwindow")));
                    // This row has no click action; it carries a SlideSwitchsButton listener under
                    // SwitchsInterface instead. Turning the switch off shows a long warning toast
                    // and hides the floating globe content, and turning it on shows that content
                    // again.
                    item.put("SwitchsInterface", new SlideSwitchsButton.OnSwitchListener() {
                        @Override
                        public void onSwitch(final boolean isSwitchOn)
                        {
                            if (!isSwitchOn)
                            {
                                Toast.makeText(getActivity(),
                                        FtnnRes.RStringStr("m4399_ope_pop_close_warning"),
                                        Toast.LENGTH_LONG)
                                        .show();

                                SuspensionGlobeManager.getInstance()
                                        .hideContent();
                            }
                            else
                            {
                                SuspensionGlobeManager.getInstance()
                                        .showContent();
                            }
                        }
                    });

                    break;
                case 1:
                    item.put("ItemStyle", 0);
                    item.put("TitleImage", FtnnRes.RDrawable("m4399_ope_usercenter_logout_bk"));
                    item.put("TitleText", getString(FtnnRes.RString("m4399_ope_usercenter_action_logout")));
                    break;
            }

            settingItems.add(item);
        }

        adapter = new ActionItemAdapter(getActivity(),
                settingItems);
        complaintsList.setAdapter(adapter);
        complaintsList.setOverScrollMode(
                ListView.OVER_SCROLL_NEVER);
        complaintsList.setOnItemClickListener(complaintsClickListener);

    }

    /**
     * 信息中心
     */
    private AdapterView.OnItemClickListener informationClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Only row 0 exists. Its request returns the complaint-list page address.
            if (position == 0)
            {
                requestUrl("complaintList", new ErrorResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        // The shared dialog is closed first, so a code other than "100" just ends
                        // the wait without a message.
                        hideProgress();
                        try
                        {
                            if (response.getString("code").equals("100"))
                            {
                                String Url = response.getString("result");

                                //重置消息状态
                                PersonalMessageManager.getInstance()
                                        .resetAndSync();
                                listener.onComplaintListLoaded(Url);
                            }
                        }
                        catch (JSONException e)
                        {
                            // A missing "code" or "result" key throws and ends up here, which
                            // shows the generic error toast.
                            showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
                        }
                    }
                });
            }
        }
    };

    /**
     * 退出账号或打开悬浮球
     */
    private AdapterView.OnItemClickListener complaintsClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Row 0 is the floating-window switch, which handles itself, so only row 1, logout, is
            // acted on.
            if (position == 1)
            {
                if (listener != null)
                {
                    listener.onLogout();
                }
            }

        }
    };

    /**
     * 账号相关
     */
    private AdapterView.OnItemClickListener accountClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            switch (position)
            {
                case 0:
                    // Same flow as the message list: on code "100", the complaint-form address
                    // goes to the host.
                    requestUrl("complaintAdd", new ErrorResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            hideProgress();
                            try
                            {
                                if (response.getString("code").equals("100"))
                                {
                                    String Url = response.getString("result");

                                    listener.onComplaintAdded(Url);
                                }
                            }
                            catch (JSONException e)
                            {
                                showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
                            }
                        }
                    });
                    break;
                case 1:
                    // Order matters. An existing bound phone takes precedence over the account
                    // type, so only an unbound "4399" account reaches bindPhone. "qq", "weibo" and
                    // any other type each get their own refusal toast.
                    if (bindPhoneExists)
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_exist"));
                    }
                    else if (accountType.equals("4399"))
                    {
                        bindPhone();
                    }
                    else if (accountType.equals("qq"))
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
                    }
                    else if (accountType.equals("weibo"))
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
                    }
                    else
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
                    }
                    break;
                case 2:
                    // Only "4399" accounts can change the password here. The other types get the
                    // same refusal toasts as in the bind-phone case.
                    if (accountType.equals("4399"))
                    {
                        changePassword();
                    }
                    else if (accountType.equals("qq"))
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
                    }
                    else if (accountType.equals("weibo"))
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
                    }
                    else
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
                    }
                    break;
            }
        }

        /**
         * 修改密码
         */
        private void changePassword()
        {
            // This handler also overrides onFailure, onStart and onFinish. onFinish closes the
            // shared dialog in every outcome, and the second showProgress in onStart has no effect
            // because showProgress skips a dialog that is already showing.
            requestUrl("changePassword", new ErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    SdkLog.v("rquest link success: %s",
                            response);

                    try
                    {
                        if (response.getString("code")
                                .equals("100"))
                        {
                            final String Url = response.getString("result");
                            // The response must carry both "result" and "backup"; if either is
                            // missing, a JSONException is thrown and the error toast is shown.
                            final String backup = response.getString("backup");
                            // A separate loading dialog covers the HEAD probe, because the shared
                            // progressDialog is closed by onFinish as soon as this JSON call ends.
                            final FtnnProgressDialog loadingDialog = FtnnProgressDialog.show(getActivity(),
                                    FtnnRes.RStringStr("m4399_ope_loading_page"));
                            AsyncHttpClient urlClient = new AsyncHttpClient();
                            // A HEAD request checks that the primary address answers. On success
                            // the host gets the primary address plus the backup; on any failure
                            // the backup is passed as both arguments.
                            urlClient.head(Url,
                                    new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                        {
                                            if (loadingDialog != null)
                                            {
                                                loadingDialog.dismiss();
                                            }
                                            listener.onChangePassword(Url,
                                                    backup);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                        {
                                            if (loadingDialog != null)
                                            {
                                                loadingDialog.dismiss();
                                            }
                                            listener.onChangePassword(backup,
                                                    backup);
                                        }

                                    });
                        }
                    }
                    catch (JSONException e)
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    // Replaces ErrorResponseHandler's failure handling; the shared dialog is
                    // closed by onFinish rather than here.
                    showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
                }

                @Override
                public void onStart()
                {
                    super.onStart();
                    showProgress();
                }

                @Override
                public void onFinish()
                {
                    hideProgress();
                    super.onFinish();
                }
            });
        }

        /**
         * 绑定手机
         */
        private void bindPhone()
        {
            // Same two-step flow as changePassword: fetch the primary and backup addresses, probe
            // the primary with HEAD, then hand the host the address that should be opened.
            requestUrl("bindPhone", new ErrorResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    SdkLog.v("rquest link success: %s",
                            response);
                    try
                    {
                        if (response.getString("code")
                                .equals("100"))
                        {
                            final String Url = response.getString("result");
                            final String backup = response.getString("backup");

                            final FtnnProgressDialog loadingDialog = FtnnProgressDialog.show(getActivity(),
                                    FtnnRes.RStringStr("m4399_ope_loading_page"));
                            AsyncHttpClient urlClient = new AsyncHttpClient();
                            urlClient.head(Url,
                                    new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                        {
                                            if (loadingDialog != null)
                                            {
                                                loadingDialog.dismiss();
                                            }
                                            listener.onBindPhone(Url,
                                                    backup);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                        {
                                            if (loadingDialog != null)
                                            {
                                                loadingDialog.dismiss();
                                            }
                                            listener.onBindPhone(backup,
                                                    backup);
                                        }

                                    });
                        }
                    }
                    catch (JSONException e)
                    {
                        showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
                }

                @Override
                public void onStart()
                {
                    super.onStart();
                    showProgress();
                }

                @Override
                public void onFinish()
                {
                    hideProgress();
                    super.onFinish();
                }
            });
        }
    };

    /**
     * 获取用户中心地址公用方法
     *
     * @param requestType 请求地址参数
     * @param handler     返回值
     */
    private void requestUrl(String requestType, JsonHttpResponseHandler handler)
    {
        //开启Loading
        showProgress();

        // A new client is created for each request. The parameters go out as a form POST, and the
        // given handler parses the reply as JSON.
        AsyncHttpClient urlClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // type selects which page address the server returns; this class sends complaintList,
        // complaintAdd, changePassword or bindPhone. Each request also carries the session's
        // device JSON, the account state and topbar set to "true".
        params.put("type",
                requestType);
        params.put("device",
                SessionInfo.getInstance()
                        .buildDeviceJsonForCurrentUser());
        params.put("state",
                SessionInfo.getInstance()
                        .getUserInfo()
                        .getState());
        params.put("topbar", "true");

        urlClient.post("https://m.service.example/openapi/game-getUrl.html",
                params, handler);
    }

    /**
     * Implemented by the host to open the returned pages and to act on logout and switch-user. The
     * bind-phone and change-password calls receive a primary address and a backup, and the two are
     * equal when the primary failed its HEAD probe.
     */
    public static interface UserCenterCallback
    {
        public void onComplaintAdded(String url);

        public void onBindPhone(String url, String backup);

        public void onComplaintListLoaded(String url);

        public void onChangePassword(String url, String backup);

        public void onLogout();

        public void onUserInfoClick();
    }

    /**
     * Must be set before any tap that leads to onComplaintAdded, onComplaintListLoaded,
     * onBindPhone or onChangePassword, since those paths call the listener without checking it.
     */
    public void setListener(UserCenterCallback listener)
    {
        this.listener = listener;
    }

    /**
     * 开启等待对话框
     */
    private void showProgress()
    {
        // Does nothing until onCreateView has built the dialog, and shows it only once when
        // requestUrl and a handler's onStart both call it.
        if (progressDialog != null)
        {
            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }
    }

    /**
     * 关闭等待对话框
     */
    private void hideProgress()
    {
        // Does nothing when the dialog is missing or already closed, so the several handlers that
        // call it during one request do not conflict.
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Toast显示消息
     */
    private void showToast(String msg)
    {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 错误返回
     */
    class ErrorResponseHandler extends JsonHttpResponseHandler
    {
        /**
         * Only the JSONObject failure variant is overridden here. It closes the shared dialog and
         * shows the generic error message through FtnnToast.
         */
        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response)
        {
            hideProgress();
            FtnnToast.showToast(getActivity(),
                    FtnnRes.RString("m4399_ope_error_known"),
                    500);
        }
    }
}
