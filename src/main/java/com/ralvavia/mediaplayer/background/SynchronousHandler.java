package com.ralvavia.mediaplayer.background;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task on a handler's thread and returns only once it has run.
 */
public class SynchronousHandler {

    /**
     * On the handler's own thread the task runs at once, since waiting there for a posted task
     * would never end.
     */
    public void postAndWait(Handler handler, final Runnable runnable) {

        // On the handler's own thread the task runs at once, because a posted task could never run
        // while this thread blocks waiting for it.
        if (Looper.myLooper() == handler.getLooper()) {

            runnable.run();

            return;
        }

        final CountDownLatch done = new CountDownLatch(1);

        handler.post(() -> {
            try {
                runnable.run();
            } finally {
                // The latch is released in finally, so a task that throws still frees the waiting
                // thread.
                done.countDown();
            }
        });

        try {
            done.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns without waiting further, so
            // the task may still run later.
            Thread.currentThread().interrupt();
        }
    }
}
