package cn.m4399.recharge.config.order;

import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.config.store.OrderStore;
import cn.m4399.recharge.control.notify.RawPayNotify;
import cn.m4399.recharge.model.OrderRecord;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The history of the pay orders of this device, for the history page.
 */
public class OrderManager {
    private static final String INQUIRY_URL = "https://m.paysdk.example/pay/sdk_pay_notify.php?ac=inquiry";

    private static OrderManager instance;

    private OrderManager() {
    }

    public static OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    /**
     * @return the orders, the newest first.
     */
    public OrderRecord[] getOrders() {
        return OrderStore.getInstance().getOrders();
    }

    /**
     * Ask the pay server the state of an order. The answer has "order_stat":
     * "1" paid, "2" failed, "3" waiting for its result.
     */
    public void inquire(String porder, OrderRequest.OrderCallback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        params.put("porder", porder);
        new OrderRequest<JSONObject>(AppEnv.getContext(), new RawPayNotify(INQUIRY_URL, params), callback)
                .requestWithMode(OrderRequest.MODE_NO_DIALOG | OrderRequest.MODE_NO_CAPTCHA, null);
    }

    /**
     * Update the state of the pending orders from the pay server.
     */
    public void updatePendingOrders(final OrderUpdateListener listener) {
        listener.onUpdateStart();

        final OrderRecord[] orders = getOrders();
        final int[] counts = new int[2]; // The answers to wait for, the orders updated.
        for (OrderRecord record : orders) {
            if (record.getState() == OrderRecord.State.PENDING) {
                counts[0]++;
            }
        }
        if (counts[0] == 0) {
            listener.onUpdateFinished(0);
            return;
        }

        for (final OrderRecord record : orders) {
            if (record.getState() != OrderRecord.State.PENDING) {
                continue;
            }
            inquire(record.getOrderNumber(), new OrderRequest.OrderCallback<JSONObject>() {
                @Override
                public void onResult(boolean success, int code, String msg, JSONObject result) {
                    OrderRecord.State state = success
                            ? OrderRecord.State.of(result.optInt("order_stat")) : OrderRecord.State.PENDING;
                    if (state != OrderRecord.State.PENDING) {
                        OrderStore.getInstance().setStatus(record.getOrderNumber(), state.getCode());
                        counts[1]++;
                        listener.onOrderUpdated(record);
                    }
                    if (--counts[0] == 0) {
                        listener.onUpdateFinished(counts[1]);
                    }
                }
            });
        }
    }
}
