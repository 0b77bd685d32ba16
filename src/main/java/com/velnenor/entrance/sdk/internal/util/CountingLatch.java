package com.velnenor.entrance.sdk.internal.util;

/**
 * A latch whose count can go up as well as down. Waiters are released when the count is zero.
 */
public class CountingLatch {
    private int mCount;

    public synchronized void increment() {
        mCount++;
    }

    public synchronized void decrement() {
        if (mCount > 0) {
            mCount--;
        }
        if (mCount == 0) {
            notifyAll();
        }
    }

    /**
     * Blocks until the count is zero. Interrupts do not end the wait; the thread's interrupt
     * status is set again before returning.
     */
    public synchronized void awaitUninterrupibly() {
        boolean interrupted = false;
        while (mCount > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
