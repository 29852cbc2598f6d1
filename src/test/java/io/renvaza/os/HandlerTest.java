/*
 * Checks Handler, Looper and Future. The tests cover in-order posts on a separate daemon looper
 * thread, a loop that goes on after a task throws, delayed posts and their cancellation, delivery
 * of sendMessage to handleMessage, and a Future.get that waits even for a null value. No test
 * calls prepare, so each Handler built here gets a daemon looper thread of its own.
 */
package io.renvaza.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class HandlerTest {

    @Test
    void postsRunInOrderOnTheLooperThreadAndAThrowingTaskDoesNotStopThem() {
        Handler handler = new Handler();
        List<String> runs = new CopyOnWriteArrayList<>();
        Future<Thread> done = new Future<>();
        handler.post(() -> runs.add("a"));
        // The exception goes to the looper thread's uncaught exception handler and the loop
        // carries on, so "b" still runs.
        handler.post(() -> {
            throw new IllegalStateException("a bad callback, reported on purpose");
        });
        handler.post(() -> runs.add("b"));
        // Posted last, so once get returns, every earlier post on the same looper thread has run.
        handler.post(() -> done.set(Thread.currentThread()));

        Thread looperThread = done.get();
        assertEquals(List.of("a", "b"), runs);
        assertNotSame(Thread.currentThread(), looperThread);
        assertTrue(looperThread.isDaemon());
    }

    @Test
    void delayedPostWaitsAndRemoveCallbacksCancels() {
        Handler handler = new Handler();
        List<String> runs = new CopyOnWriteArrayList<>();
        Future<Long> ranAt = new Future<>();
        Runnable cancelled = () -> runs.add("cancelled");
        long start = System.nanoTime();
        handler.postDelayed(() -> ranAt.set(System.nanoTime()), 200);
        handler.postDelayed(cancelled, 100);
        // Removed right after posting, well before its 100 ms delay ends, so it never runs while
        // the 200 ms task still does.
        handler.removeCallbacks(cancelled);

        // 200 ms is 200,000,000 ns, measured from just before the post.
        assertTrue(ranAt.get() - start >= 200_000_000L);
        assertFalse(runs.contains("cancelled"));
    }

    @Test
    void sendMessageReachesHandleMessage() {
        Future<Message> received = new Future<>();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                received.set(msg);
            }
        };
        Message msg = new Message(7, "arg");
        handler.sendMessage(msg);
        assertEquals(msg, received.get());
    }

    @Test
    void futureGetWaitsForSetNull() throws InterruptedException {
        Future<Object> future = new Future<>();
        Thread waiter = new Thread(future::get);
        waiter.start();
        waiter.join(200);
        // After 200 ms with no set, the waiter must still be blocked in get.
        assertTrue(waiter.isAlive());
        future.set(null);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertNull(future.get());
    }

}
