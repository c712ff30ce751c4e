package com.gardazo.xpos;

/**
 * Hands the amount from the caller's thread to the trade thread: waitForAmount blocks until
 * notifyAmountSet, for at most 60 seconds.
 */
public class AmountInput {
    private static final long WAIT_MS = 60000;
    private boolean amountSet = false;

    // true once the amount was set, false on time-out or interrupt; each wait consumes one set
    public synchronized boolean waitForAmount() {
        long end = System.currentTimeMillis() + WAIT_MS;
        try {
            while (!amountSet) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            return false;
        }
        amountSet = false;
        return true;
    }

    public synchronized void notifyAmountSet() {
        amountSet = true;
        notifyAll();
    }
}
