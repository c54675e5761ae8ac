package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * The result of a pay order, shown on the result page and passed to the game.
 */
public class PayResult implements Parcelable {
    /** Names of the messages of the result codes. */
    private static final SparseArray<String> MESSAGES = new SparseArray<String>();

    static {
        MESSAGES.put(9000, "m4399_rec_result_success");
        MESSAGES.put(9001, "m4399_rec_result_inquriying_result");
        MESSAGES.put(9002, "m4399_rec_result_inquriying_result");
        MESSAGES.put(6001, "m4399_rec_result_user_canclled");
        MESSAGES.put(4002, "m4399_rec_result_order_error");
    }

    /** The user cancelled the pay. */
    public static final PayResult CANCELED = new PayResult(-1, 6001, null, null, null);

    /** The server refused the order as a repeated one (mark_repeat). */
    public static final PayResult REPEAT_ORDER = new PayResult(-1, 4002, null, null, null);

    private int id; // The pay channel id.
    private int code;
    private String message;
    private String orderNumber;
    private String warmTip;

    public PayResult(int id, int code, String message, String orderNumber, String warmTip) {
        this.id = id;
        this.code = code;
        this.message = message;
        this.orderNumber = orderNumber;
        this.warmTip = warmTip;
    }

    /**
     * @return the message of the result code; unknown codes get the message
     *         of a failed pay.
     */
    public static String messageOf(int code) {
        return FtnnRes.RStringStr(MESSAGES.get(code, "m4399_rec_result_failed_pay_online"));
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the message given, or else the message of the code.
     */
    public String getMessage() {
        return message != null ? message : messageOf(code);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getWarmTip() {
        return warmTip;
    }

    public boolean isSuccess() {
        return code == 9000;
    }

    /**
     * @return true when the order is paid or waits for the server's result.
     */
    public boolean isAccepted() {
        return code == 9000 || code == 9001;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(orderNumber);
        dest.writeString(warmTip);
    }

    public static final Parcelable.Creator<PayResult> CREATOR = new Parcelable.Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel source) {
            return new PayResult(source.readInt(), source.readInt(), source.readString(),
                    source.readString(), source.readString());
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
