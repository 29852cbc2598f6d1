package io.renvaza.os;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue of tasks run by one thread. Tasks run by due time, and in the order posted among equal
 * times.
 */
public final class Looper {

    private static final ThreadLocal<Looper> sLooper = new ThreadLocal<>();

    /**
     * when is in System.nanoTime() terms.
     */
    private record Task(Runnable runnable, long when, long sequence) {
    }

    private final PriorityQueue<Task> mQueue = new PriorityQueue<>(
            Comparator.comparingLong(Task::when).thenComparingLong(Task::sequence));
    private long mNextSequence;

    private Looper() {
    }

    /**
     * Gives the calling thread its own queue.
     */
    public static void prepare() {
        sLooper.set(new Looper());
    }

    /* package */
    static Looper myLooper() {
        return sLooper.get();
    }

    /**
     * Starts a daemon thread that runs a new Looper, for handlers built where prepare() did not run.
     */
    /* package */
    static Looper startThread() {
        Looper looper = new Looper();
        Thread thread = new Thread(() -> {
            sLooper.set(looper);
            loop();
        }, "renvaza-handler");
        thread.setDaemon(true);
        thread.start();
        return looper;
    }

    /**
     * Runs the calling thread's queue for good. A task that throws is handed to the thread's
     * uncaught exception handler, and the loop goes on. Only an interrupt ends it.
     */
    public static void loop() {
        Looper looper = sLooper.get();
        Thread thread = Thread.currentThread();
        while (true) {
            Runnable task;
            try {
                task = looper.next();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (Throwable e) {
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
            }
        }
    }

    /* package */
    synchronized void enqueue(Runnable runnable, long delayMillis) {
        long when = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
        mQueue.add(new Task(runnable, when, mNextSequence++));
        notifyAll();
    }

    /* package */
    synchronized void remove(Runnable runnable) {
        mQueue.removeIf(task -> task.runnable() == runnable);
    }

    private synchronized Runnable next() throws InterruptedException {
        while (true) {
            Task task = mQueue.peek();
            long delay = (task == null) ? Long.MAX_VALUE : task.when() - System.nanoTime();
            if (delay <= 0) {
                return mQueue.poll().runnable();
            }
            TimeUnit.NANOSECONDS.timedWait(this, delay);
        }
    }

}
