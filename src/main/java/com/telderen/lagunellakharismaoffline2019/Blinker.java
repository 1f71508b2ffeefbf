package com.telderen.lagunellakharismaoffline2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped, e.g. to blink a label while paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Blinker.this.task.run();
            Blinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * A second start restarts the cycle instead of running two at once.
     */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
