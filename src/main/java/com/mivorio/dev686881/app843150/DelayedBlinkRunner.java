package com.mivorio.dev686881.app843150;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every half second, starting half a second after start(), until stop().
 */
final class DelayedBlinkRunner implements Runnable {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;

    DelayedBlinkRunner(Runnable step) {
        this.step = step;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        step.run();
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
