package io.renvaza.os;

/**
 * Posts work to one Looper's thread.
 */
public class Handler {

    private final Looper mLooper;

    /**
     * Binds to the calling thread's Looper when prepare() ran there, and otherwise to a Looper on
     * a daemon thread of its own.
     */
    public Handler() {
        Looper looper = Looper.myLooper();
        mLooper = (looper != null) ? looper : Looper.startThread();
    }

    /**
     * Runs on the looper thread for each sendMessage. Does nothing by default.
     */
    public void handleMessage(Message msg) {
    }

    public final void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public final void postDelayed(Runnable runnable, long delayMillis) {
        mLooper.enqueue(runnable, delayMillis);
    }

    /**
     * Drops the pending posts of this runnable.
     */
    public final void removeCallbacks(Runnable runnable) {
        mLooper.remove(runnable);
    }

    public final void sendMessage(Message msg) {
        post(() -> handleMessage(msg));
    }

}
