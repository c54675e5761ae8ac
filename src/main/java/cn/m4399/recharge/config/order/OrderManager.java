package cn.m4399.recharge.config.order;

import cn.m4399.recharge.config.store.OrderStore;
import cn.m4399.recharge.model.OrderRecord;

/**
 * The history of the pay orders of this device, for the history page.
 */
public class OrderManager {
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
     * Update the state of the pending orders. The pay flow sets the state of
     * an order in the store when its result comes (BasePay.onPayResult). No
     * request for the state of an order is known, so no order changes here.
     */
    public void updatePendingOrders(OrderUpdateListener listener) {
        listener.onUpdateStart();
        listener.onUpdateFinished(0);
    }
}
