package cn.m4399.recharge.config.order;

import cn.m4399.recharge.model.OrderRecord;

/**
 * Follows the update of the pending orders.
 */
public interface OrderUpdateListener {
    void onUpdateStart();

    void onOrderUpdated(OrderRecord record);

    /**
     * @param count how many orders changed their state
     */
    void onUpdateFinished(int count);
}
