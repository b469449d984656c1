package com.solrilio.android.tsm2.service;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs one worker on its own thread and waits for it at most the given number of seconds.
 */
public final class TimedExecutor {
    private final long seconds;
    private Runnable worker;
    private Thread thread;

    public TimedExecutor(long seconds) {
        this.seconds = seconds;
    }

    public void setWorker(Runnable worker) {
        this.worker = worker;
    }

    public void execute(Runnable worker) {
        setWorker(worker);
        thread = worker instanceof Thread ? (Thread) worker : new Thread(worker);
        thread.start();
    }

    /**
     * Waits for the worker that execute started; throws when it is still running after the
     * timeout.
     */
    public void await() throws InterruptedException, TimeoutException {
        thread.join(TimeUnit.SECONDS.toMillis(seconds));
        if (thread.isAlive()) {
            thread.interrupt();
            throw new TimeoutException("Worker did not finish in " + seconds + " seconds.");
        }
    }

    public void runAndWait() throws InterruptedException, TimeoutException {
        execute(worker);
        await();
    }
}
