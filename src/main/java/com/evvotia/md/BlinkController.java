/*
 * Repeats a callback on the main thread until stopped, with one loop scheduled at a time.
 */
package com.evvotia.md;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread while started (the paused time label blinks). */
final class BlinkController {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself after each tick, so it runs until stop removes it.
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once. The running flag keeps a
            // second start from scheduling a second loop.
            handler.postDelayed(loop, INTERVAL);
        }
    }

    void stop() {
        // Also works when not started, and it cancels a tick that is already scheduled.
        running = false;
        handler.removeCallbacks(loop);
    }
}
