/*
 * Each run schedules the next only after the task returns, so the first run comes one interval
 * after start and a slow task lengthens the gap instead of overlapping.
 */
package com.rennonor.lagudjremix.lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a repeated start from running two chains of ticks.
        stop();
        handler.postDelayed(tick, INTERVAL_MILLISECS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
