/*
 * Posts a tick on the main looper every 500 ms; the tick runs the given Runnable and schedules
 * itself again, so blinking goes on until stop() removes it. start() clears any pending tick
 * first, so repeated calls never double the rate, and the first blink comes half a second after
 * start.
 */
package com.elrizo.gospel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop().
 */
public class BlinkController {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
