package io.renvaza.os;

/**
 * Holds one value handed from one thread to another. get blocks until set has been called, and
 * set(null) counts, so a Future can serve as a plain signal.
 */
public class Future<T> {

    private T mValue;
    private boolean mDone;

    public synchronized void set(T value) {
        mValue = value;
        mDone = true;
        notifyAll();
    }

    /**
     * Waits through interrupts, and restores the interrupt flag before returning.
     */
    public synchronized T get() {
        boolean interrupted = false;
        while (!mDone) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mValue;
    }

}
