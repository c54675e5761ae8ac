/*
 * Shows the order history in a list, first refreshing any pending orders. initData takes the
 * orders from OrderManager, and initViews calls refreshOrderList. With no orders it shows the
 * empty message and hides the list container. With a pending order it asks OrderManager to update
 * pending orders with this fragment as listener, and binds the list only in onUpdateFinished after
 * reloading the orders; otherwise it binds the list at once. A progress dialog stays up from
 * onUpdateStart until onUpdateFinished.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.recharge.config.order.OrderManager;
import cn.m4399.recharge.config.order.OrderUpdateListener;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.utils.common.FtnnRes;

public class HistoryRecordFragment extends BaseFragment implements OrderUpdateListener {
   private FtnnProgressDialog progressDialog;
   private ListView orderList;
   private OrderRecord[] orders;
   private OrderManager orderManager;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      this.rootView = inflater.inflate(RLayout("m4399_rec_page_history_record"), container, false);
      this.initViews();
      return this.rootView;
   }

   @Override
   protected void bindClicks() {
      super.bindClicks();
      LinearLayout backBt = (LinearLayout) this.findView("ll_record_back");
      if(null != backBt) {
         backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The back row hands off to the activity's back handling.
               HistoryRecordFragment.this.getActivity().onBackPressed();
            }
         });
      }

   }

   @Override
   protected void initData() {
      this.orderManager = OrderManager.getInstance();
      // refreshOrderList reads this array; a null result counts as no orders.
      this.orders = this.orderManager.getOrders();
   }

   protected void initViews() {
      this.refreshOrderList();
   }

   private void refreshOrderList() {
      if(this.hasOrders()) {
         // Null on the first refresh; on later ones the old rows are cleared before rebinding.
         if(this.orderList != null) {
            this.orderList.removeAllViewsInLayout();
         }

         if(this.hasPendingOrders()) {
            // The list is left unbound here; onUpdateFinished binds it once the update ends.
            this.orderManager.updatePendingOrders(this);
         } else {
            this.orderList = (ListView) this.findView("lv_order_list");
            this.orderList.setAdapter(new HistoryRecordFragment.OrderAdapter());
         }
      } else {
         ((TextView) this.findView("tv_no_record")).setVisibility(View.VISIBLE);
         ((LinearLayout) this.findView("ll_record_container")).setVisibility(View.GONE);
      }

   }

   private boolean hasOrders() {
      return this.orders != null && this.orders.length > 0;
   }

   private boolean hasPendingOrders() {
      // Stops at the first PENDING record; a null array gives false.
      boolean hasPendingOrders = false;
      if(this.orders != null) {
         for(int i = 0; i < this.orders.length; ++i) {
            if(this.orders[i].getState() == OrderRecord.State.PENDING) {
               hasPendingOrders = true;
               break;
            }
         }
      }

      return hasPendingOrders;
   }

   @Override
   public void onUpdateStart() {
      this.progressDialog = FtnnProgressDialog.show(this.getActivity(), FtnnRes.RStringStr("m4399_rec_on_updating_order"));
   }

   @Override
   public void onOrderUpdated(OrderRecord record) {
   }

   @Override
   public void onUpdateFinished(int count) {
      if(this.progressDialog != null) {
         this.progressDialog.dismiss();
      }

      // Reloads from the manager because the update may have changed order states; the count
      // argument is not used.
      this.orders = this.orderManager.getOrders();
      this.orderList = (ListView) this.findView("lv_order_list");
      this.orderList.setAdapter(new HistoryRecordFragment.OrderAdapter());
   }

   private class OrderAdapter extends BaseAdapter {
      @Override
      public int getCount() {
         return HistoryRecordFragment.this.orders.length;
      }

      @Override
      public Object getItem(int position) {
         return HistoryRecordFragment.this.orders[position];
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Builds a new OrderRecordRow on each call; convertView is not reused.
         return new OrderRecordRow(HistoryRecordFragment.this.getActivity(), HistoryRecordFragment.this.orders[position]);
      }
   }
}
