/*
 * Checks SynchronousHandler.postAndWait in both cases. Called on the handler's own thread, the
 * task runs inline. Called from another thread, that thread blocks until the main looper runs the
 * task.
 */
package com.ralvavia.mediaplayer.background;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SynchronousHandlerTest {

    @Test
    public void runsAtOnceOnTheHandlersOwnThread() {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // A Handler made without a looper binds to the current thread's looper, so the caller
        // already owns it.
        new SynchronousHandler().postAndWait(new Handler(), () -> ranOn.set(Thread.currentThread()));
        assertSame(Thread.currentThread(), ranOn.get());
    }

    @Test
    public void waitsFromAnotherThreadUntilTheTaskHasRun() throws Exception {
        Thread main = Thread.currentThread();
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread caller = new Thread(() -> new SynchronousHandler().postAndWait(
                new Handler(Looper.getMainLooper()), () -> ranOn.set(Thread.currentThread())));
        caller.start();
        // After 300 ms the caller must still be blocked, because the main looper is paused and has
        // not run the task.
        caller.join(300);
        assertTrue(caller.isAlive());

        while (caller.isAlive()) {
            // Idling runs the posted task on this thread; the short join then gives the caller
            // time to return.
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        assertFalse(caller.isAlive());
        assertEquals(main, ranOn.get());
    }
}
