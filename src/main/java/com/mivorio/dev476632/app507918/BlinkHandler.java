/*
 * Runs a given task repeatedly on the looper of the thread that built the handler: start() runs it
 * at once, each tick then reschedules itself 500 ms later, and stop() drops the pending tick.
 */
package com.mivorio.dev476632.app507918;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created it, from start() until stop().
 */
public class BlinkHandler {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduling only after the task returns means a task that throws ends the
            // repetition.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    /**
     * A second start restarts the interval rather than adding another one.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
