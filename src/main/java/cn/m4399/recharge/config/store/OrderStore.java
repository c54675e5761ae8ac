package cn.m4399.recharge.config.store;

import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SdkLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The pay orders made on this device, kept for "pay_order_lifetime" hours.
 */
public class OrderStore {
    private static final String KEY_ORDERS = "orders";

    private static OrderStore instance;

    private PropertyUtils store;
    private ArrayList<OrderRecord> records = new ArrayList<OrderRecord>();

    private OrderStore() {
        store = new PropertyUtils(AppEnv.getContext(), "rec_sdk", "pay_orders");
        load();
    }

    public static synchronized OrderStore getInstance() {
        if (instance == null) {
            instance = new OrderStore();
        }
        return instance;
    }

    private void load() {
        String content = store.getProperty(KEY_ORDERS);
        if (content == null) {
            return;
        }

        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                records.add(OrderRecord.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            SdkLog.e("Load pay orders error: " + e.getMessage());
        }
    }

    private void commit() {
        JSONArray array = new JSONArray();
        try {
            for (OrderRecord record : records) {
                array.put(record.toJson());
            }
        } catch (JSONException e) {
            SdkLog.e("Save pay orders error: " + e.getMessage());
            return;
        }
        store.setProperty(KEY_ORDERS, array.toString());
    }

    private OrderRecord find(String porder) {
        if (porder != null) {
            for (OrderRecord record : records) {
                if (porder.equals(record.getOrderNumber())) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Save the record, in place of the one with the same order number.
     */
    public synchronized void save(OrderRecord record) {
        records.remove(find(record.getOrderNumber()));
        records.add(record);
        commit();
    }

    public synchronized void remove(String porder) {
        if (records.remove(find(porder))) {
            commit();
        }
    }

    /**
     * @param status the code of the state: 1 paid, 2 failed, 3 pending
     */
    public synchronized void setStatus(String porder, int status) {
        OrderRecord record = find(porder);
        if (record != null) {
            record.setState(OrderRecord.State.of(status));
            commit();
        }
    }

    /**
     * @return the orders within their lifetime, the newest first.
     */
    public synchronized OrderRecord[] getOrders() {
        int lifetime = RechargeConfig.getInstance().getPayOrderLifetime();
        if (lifetime > 0) {
            long oldest = System.currentTimeMillis() - lifetime * 3600 * 1000L;
            boolean expired = false;
            for (Iterator<OrderRecord> it = records.iterator(); it.hasNext();) {
                if (it.next().getTime() < oldest) {
                    it.remove();
                    expired = true;
                }
            }
            if (expired) {
                commit();
            }
        }

        int size = records.size();
        OrderRecord[] orders = new OrderRecord[size];
        for (int i = 0; i < size; i++) {
            orders[i] = records.get(size - 1 - i);
        }
        return orders;
    }
}
