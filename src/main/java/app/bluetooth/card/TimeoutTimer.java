/*
 * One-shot timer that runs a TimeoutTask for its listener after timeoutMillis; each start replaces
 * any task still pending.
 */
package app.bluetooth.card;

import java.util.Timer;

final class TimeoutTimer {
    int timeoutMillis;
    TimeoutListener listener;
    private boolean scheduled;
    private Timer timer;

    public TimeoutTimer(int timeoutMillis, TimeoutListener timeoutListener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = timeoutListener;
        this.timer = new Timer();
    }

    /**
     * A cancelled java.util.Timer can't schedule again, so reset discards it and creates a fresh
     * one.
     */
    public final void reset() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        this.timer = null;
        this.timer = new Timer();
        this.scheduled = false;
    }

    public final void start() {
        reset();
        if (!this.scheduled) {
            this.scheduled = true;
            // timeoutMillis is read here, so a value changed beforehand takes effect from the next
            // start.
            this.timer.schedule(new TimeoutTask(this), this.timeoutMillis);
        }
    }
}
