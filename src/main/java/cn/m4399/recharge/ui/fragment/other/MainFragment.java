/*
 * Main recharge page: shows the amount, subject, unit and role info, a grid of pay channel icons,
 * and a floating entry to the order history. initData copies the current order, prepares
 * OrderSession for its amount and filters the pay icons by that amount. initViews then binds the
 * grid and the text fields from those values. Tapping an icon either shows a maintenance
 * instruction dialog or picks the first usable pay type of that icon and hands it to the fragment
 * listener, with an extra install check for type 89. The history popup is shown on each resume and
 * dismissed and dropped on pause and on view or fragment destruction.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.BaseDialog;
import cn.m4399.iab.billing.IabCallbacks;
import cn.m4399.iab.billing.IabModuleInstaller;
import cn.m4399.iab.billing.IabResult;
import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.LaunchHistory;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.config.PayIconVector;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.control.subject.SubjectFormatters;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayIcon;
import cn.m4399.recharge.model.PayType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

public class MainFragment extends BaseFragment implements IabCallbacks.InstallListener {
    private SubjectFormatters.SubjectFormatter subjectProvider;
    private Order rechargeInfo;
    /**
     * Created lazily by showRecordEntry and nulled by dismissRecordEntry, so null means no popup
     * is built.
     */
    private PopupWindow recordEntryPopup;
    private GridView paymentGrid;
    /**
     * The adapter and the click handler both address this by index through valueAt, so a grid
     * position and its channel match.
     */
    private SparseArray<PayIcon> payChannels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(RLayout("m4399_rec_page_main"), container, false);
        this.initViews();
        // The launch count rises on each view creation; PaymentAdapter reads
        // LaunchHistory.isFirstLaunch when it draws a cell to decide whether to hide an icon.
        LaunchHistory.increaseLaunchCount();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the root view so the popup is shown once the view is attached and has the
        // window token that showAtLocation needs.
        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                MainFragment.this.showRecordEntry();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismissRecordEntry nulls the field, so repeated calls from pause and destruction do
        // nothing, and the next resume builds a new popup.
        this.dismissRecordEntry();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dismissRecordEntry();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.dismissRecordEntry();
    }

    private void showRecordEntry() {
        if(this.recordEntryPopup == null) {
            Activity activity = this.getActivity();
            // A missing or finishing activity gets no popup, since the posted call may run after
            // the page is left.
            if(activity == null || activity.isFinishing()) {
                return;
            }

            TextView recordEntry = (TextView) LayoutInflater.from(this.getActivity()).inflate(RLayout("m4399_rec_popwin_record_entry"), null);
            recordEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainFragment.this.openHistoryRecord();
                }
            });
            // Not focusable, so touches outside the popup still reach the page beneath.
            this.recordEntryPopup = new PopupWindow(recordEntry, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            this.recordEntryPopup.setAnimationStyle(FtnnRes.RStyle("m4399HistoryRecordEntryAnim"));
        }

        if(!this.recordEntryPopup.isShowing()) {
            // Anchored at the bottom-right of the root view's window, raised by the
            // m4399_rec_record_entry_offset dimension.
            int offsetY = AppEnv.getContext().getResources()
                    .getDimensionPixelSize(FtnnRes.R("m4399_rec_record_entry_offset", "dimen"));
            this.recordEntryPopup.showAtLocation(this.rootView, Gravity.BOTTOM | Gravity.RIGHT, 0, offsetY);
            this.recordEntryPopup.update();
        }

    }

    private void dismissRecordEntry() {
        if(this.recordEntryPopup != null) {
            this.recordEntryPopup.dismiss();
            this.recordEntryPopup = null;
        }

    }

    private void openHistoryRecord() {
        HistoryRecordFragment f = new HistoryRecordFragment();
        // Replaces this page with a new history page through the fragment listener.
        listener.onFragmentSwitched(f, RechargeActivity.MAIN_PAGE, 6);
    }

    @Override
    protected void initData() {
        // Works on a copy of the shared order; the text fields and the icon filter below use its
        // amount.
        this.rechargeInfo = Order.getInstance().copy();
        OrderSession.prepare(this.rechargeInfo.getMoney());
        // Pay types and icons are prepared for this amount before the grid reads payChannels.
        this.payChannels = PayIconVector.filterIcons(this.rechargeInfo.getMoney());
        this.subjectProvider = SubjectFormatters.create();
    }

    protected void initViews() {
        // Depends on initData: rechargeInfo, payChannels and subjectProvider are read here without
        // null checks.
        this.setupPaymentGrid();
        this.setSum();
        this.setSubject();
        this.setUnit();
        this.setRoleInfo();
    }

    private void setSum() {
        TextView sum = (TextView) this.findView("sum");
        if(null != sum) {
            sum.setText(this.rechargeInfo.getMoney());
        }

    }

    private void setSubject() {
        // The formatted amount is inserted into the m4399_rec_good_subject template.
        String subjectText = this.subjectProvider.format(this.rechargeInfo.getMoney());
        subjectText = String.format(this.RStringStr("m4399_rec_good_subject"), subjectText);
        TextView subject = (TextView) this.findView("subject");
        if(null != subject) {
            subject.setText(subjectText);
        }

    }

    private void setUnit() {
        TextView unit = (TextView) this.findView("unit");
        if(null != unit) {
            unit.setText(this.RString("m4399_rec_unit_yuan"));
        }

    }

    private void setRoleInfo() {
        TextView roleInfo = (TextView) this.findView("role_info");
        if(null != roleInfo) {
            roleInfo.setText(this.rechargeInfo.getRoleInfo());
        }

    }

    private void setupPaymentGrid() {
        this.paymentGrid = (GridView) this.findView("payment_gridview");
        this.paymentGrid.setAdapter(new MainFragment.PaymentAdapter());
        this.paymentGrid.setOnItemClickListener(new MainFragment.PaymentClickListener());
    }

    /**
     * Returns true only when WeChat is installed and the installer's version check passes. If
     * WeChat is missing, the user gets a toast. Otherwise a module install starts with this
     * fragment as listener. In both of these cases the method returns false, which ends the
     * current tap.
     */
    private boolean checkWeixinInstalled() {
        boolean installed = false;
        int version = RechargeConfig.getInstance().getIabAvailableVersion();
        String downloadUrl = RechargeConfig.getInstance().getIabDownloadUrl();
        IabModuleInstaller installer = new IabModuleInstaller(getActivity(), version, downloadUrl);
        if(!installer.isWechatInstalled()) {
            Toast.makeText(this.getActivity(), FtnnRes.RString("m4399_rec_wx_install_tips"), Toast.LENGTH_LONG).show();
        } else if(installer.isInstalledVersionOk()) {
            installed = true;
        } else {
            installer.startInstall(this);
        }

        return installed;
    }

    @Override
    public void onInstallFinished(IabResult result) {
        // Code 0 means success; either way the result is only logged, so the user must tap the
        // icon again after an install.
        if(result.getCode() != 0) {
            SdkLog.v("Update iab module failed: %s", result.getMessage());
        } else {
            SdkLog.v("Update iab module success: " + result.getMessage());
        }

    }

    private void showInstructionDialog(String message) {
        // The title fills the m4399_rec_mt_title template with the channel string; the message
        // goes through StringUtils.pucToSBC before display.
        String title = String
                .format(RStringStr("m4399_rec_mt_title"), RStringStr("m4399_rec_mt_channel"));
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(FtnnRes.RLayout("m4399_rec_dialog_instruction"), null);
        TextView instruction = (TextView) contentView.findViewById(RId("instruction"));
        if(instruction != null) {
            instruction.setText(StringUtils.pucToSBC(message));
        }

        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        // The dialog has only a cancel button, which just closes it.
        builder.setContentView(contentView)
                .setTitle(title).setNegativeButton(RStringStr("m4399_rec_call_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.build().show();
    }

    /**
     * Without maintenance the plain bitmap is returned; with it, the subscript is layered on top,
     * since LayerDrawable draws later layers over earlier ones.
     */
    private Drawable buildIconDrawable(boolean underMaintenance, Bitmap bitmap) {
        Drawable iconDrawable = new BitmapDrawable(AppEnv.getContext().getResources(), bitmap);
        if(!underMaintenance) {
            return iconDrawable;
        }

        Drawable maintenanceSubscript = (BitmapDrawable) AppEnv.getContext().getResources()
                .getDrawable(RDrawable("m4399_rec_mt_subscript"));
        Drawable[] layers = new Drawable[]{iconDrawable, maintenanceSubscript};
        return new LayerDrawable(layers);
    }

    private class PaymentClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same valueAt index the adapter used for this cell.
            final PayIcon payIcon = MainFragment.this.payChannels.valueAt(position);
            SdkLog.v(payIcon.toString());
            // A channel under maintenance shows its instruction instead of starting a payment.
            if(!payIcon.isUnderMaintenance()) {
                Iterator<Integer> iterator = payIcon.payTypes.iterator();

                // Runs at most once, because every path inside returns or breaks.
                while(true) {
                    Integer type;
                    PayType payTypeInfo;
                    // Pick the first enabled pay type that is not under maintenance
                    do {
                        if(!iterator.hasNext()) {
                            return;
                        }

                        type = iterator.next();
                        // A type unknown to OrderSession gives null and is skipped. Example: with
                        // payTypes [a, b] where a is disabled, b is chosen; if none qualifies, the
                        // tap does nothing.
                        payTypeInfo = OrderSession.getPayType(type.intValue());
                    } while(payTypeInfo == null || !payTypeInfo.enabled || payTypeInfo.isUnderMaintenance());

                    // Type 89 also needs checkWeixinInstalled to pass; false ends the tap with no
                    // selection.
                    if(type.intValue() == 89 && !MainFragment.this.checkWeixinInstalled()) {
                        return;
                    }

                    // The history popup is dropped before the listener switches pages.
                    if(MainFragment.this.recordEntryPopup != null) {
                        MainFragment.this.recordEntryPopup.dismiss();
                        MainFragment.this.recordEntryPopup = null;
                    }

                    MainFragment.this.listener.selectPayType(type.intValue());
                    break;
                }
            } else {
                MainFragment.this.showInstructionDialog(payIcon.instruction);
            }

        }
    }

    private class PaymentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return MainFragment.this.payChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return MainFragment.this.payChannels.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PayIcon payIcon = MainFragment.this.payChannels.valueAt(position);
            if(convertView == null) {
                convertView = LayoutInflater.from(MainFragment.this.getActivity())
                        .inflate(MainFragment.this.RLayout("m4399_rec_item_payment"), null);
            }

            // INVISIBLE rather than GONE, so a hidden cell keeps its slot in the grid.
            boolean hidden = payIcon.hideOnFirstLaunch && LaunchHistory.isFirstLaunch();
            convertView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            final ImageView ico = (ImageView) convertView.findViewById(MainFragment.this.RId("item_image"));
            ico.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The cell may be recycled before the load ends: only the icon of its current channel is set.
            ico.setTag(payIcon);
            // Loaded asynchronously through the shared image loader with AppEnv's display options;
            // a null bitmap leaves the icon unchanged.
            AppEnv.getImageLoader().loadImage(payIcon.iconUrl, AppEnv.getDisplayOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    if(bitmap != null && ico.getTag() == payIcon) {
                        // The maintenance state decides whether the subscript layer is added.
                        Drawable iconDrawable = MainFragment.this.buildIconDrawable(payIcon.isUnderMaintenance(), bitmap);
                        ico.setImageDrawable(iconDrawable);
                    }

                }
            });
            TextView t = (TextView) convertView.findViewById(MainFragment.this.RId("item_text"));
            t.setText(payIcon.name);
            return convertView;
        }
    }
}
