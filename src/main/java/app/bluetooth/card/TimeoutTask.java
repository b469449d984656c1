/*
 * A TimerTask that, when run, calls onTimeout on whatever listener its TimeoutTimer holds at that
 * moment.
 */
package app.bluetooth.card;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
    private TimeoutTimer timer;

    TimeoutTask(TimeoutTimer timeoutTimer) {
        this.timer = timeoutTimer;
    }

    @Override
    public final void run() {
        this.timer.listener.onTimeout();
    }
}
