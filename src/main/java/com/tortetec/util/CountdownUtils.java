package com.tortetec.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

/**
 * Counts seconds down in a TextView as HH:MM:SS, once a second on the UI thread, stopping at
 * 00:00:00. show and stopRun may be called from any thread.
 */
public class CountdownUtils {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Tick tick;

    /**
     * Stops any running countdown and starts one from seconds: the text shows seconds at once,
     * then one less each second until 00:00:00.
     */
    public synchronized void show(long seconds, TextView textView) {
        stopRun();
        tick = new Tick(seconds, textView);
        handler.post(tick);
    }

    /** Stops the countdown; the text keeps its last value. */
    public synchronized void stopRun() {
        if (tick != null) {
            tick.stopped = true;
            handler.removeCallbacks(tick);
            tick = null;
        }
    }

    static String format(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format("%02d", seconds / 3600) + ":" + String.format("%02d", seconds / 60 % 60)
                + ":" + String.format("%02d", seconds % 60);
    }

    private class Tick implements Runnable {
        volatile boolean stopped = false;
        private final long total;
        private final TextView textView;
        private long start = -1;
        private long elapsed = 0;

        Tick(long total, TextView textView) {
            this.total = total;
            this.textView = textView;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            if (start < 0) {
                start = SystemClock.uptimeMillis();
            }
            long remaining = total - elapsed;
            textView.setText(format(remaining));
            if (remaining > 0) {
                elapsed++;
                // Scheduled against the start time, so the count does not drift.
                handler.postAtTime(this, start + elapsed * 1000);
            }
        }
    }
}
