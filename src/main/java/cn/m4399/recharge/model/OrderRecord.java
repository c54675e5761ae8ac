package cn.m4399.recharge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pay order made on this device, kept in the history with its state.
 */
public class OrderRecord {

    /** The state of an order. */
    public enum State {
        SUCCESS(1), FAILED(2), PENDING(3);

        private final int code;

        State(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** @return the state of the code, PENDING for an unknown one. */
        public static State of(int code) {
            for (State state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return PENDING;
        }
    }

    private final String orderNumber;
    private final int payType;
    private final String money;
    private final String subject;
    private final long time; // When the order was made, in ms.
    private State state;

    public OrderRecord(String orderNumber, int payType, String money, String subject, long time,
            State state) {
        this.orderNumber = orderNumber;
        this.payType = payType;
        this.money = money;
        this.subject = subject;
        this.time = time;
        this.state = state;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public int getPayType() {
        return payType;
    }

    public String getMoney() {
        return money;
    }

    public String getSubject() {
        return subject;
    }

    public long getTime() {
        return time;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("porder", orderNumber);
        json.put("pay_type", payType);
        json.put("money", money);
        json.put("subject", subject);
        json.put("time", time);
        json.put("state", state.getCode());
        return json;
    }

    public static OrderRecord fromJson(JSONObject json) {
        return new OrderRecord(json.optString("porder"), json.optInt("pay_type", -1),
                json.optString("money"), json.optString("subject"), json.optLong("time"),
                State.of(json.optInt("state")));
    }
}
