package cn.m4399.iab.billing;

public class IabResult {
    private int code;
    private String message;
    
    public IabResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
    
    public final int getCode() {
        return code;
    }
    
    public final String getMessage() {
        return message;
    }
    
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "IabResult [mCode=" + code + ", mMessage=" + message + "]";
    }
}
