/*
 * Callback for SyncCardClient.powerOn: it stores the byte[] result or the error in slot 0 of the
 * shared arrays, then releases the waiting thread.
 */
package app.bluetooth.card;

import java.util.concurrent.CountDownLatch;

final class SyncReceiveCallback extends ResultCallback {
    private byte[][] results;
    private CountDownLatch latch;
    private CardException[] errors;

    SyncReceiveCallback(byte[][] results, CountDownLatch countDownLatch, CardException[] errors) {
        this.results = results;
        this.latch = countDownLatch;
        this.errors = errors;
    }

    @Override
    public final void onError(CardException cardException) {
        super.onError(cardException);
        this.errors[0] = cardException;
        this.latch.countDown();
    }

    @Override
    public final void onSuccess(Object obj) {
        // The result must be a byte[]. The slot is written before countDown so that the waiting
        // thread sees it once await returns.
        byte[] data = (byte[]) obj;
        super.onSuccess(data);
        this.results[0] = data;
        this.latch.countDown();
    }
}
