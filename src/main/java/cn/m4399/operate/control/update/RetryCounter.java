/*
 * Counts retry attempts against a fixed cap, 20 unless one is given: canRetry stays true until
 * increaseRetry has been called that many times.
 */
package cn.m4399.operate.control.update;

public class RetryCounter {

    private int retryCount;
    private final int maxRetries;

    public RetryCounter(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public RetryCounter() {
        this(20);
    }

    public boolean canRetry() {
        return retryCount < maxRetries;
    }

    public void increaseRetry() {
        retryCount++;
    }
}
