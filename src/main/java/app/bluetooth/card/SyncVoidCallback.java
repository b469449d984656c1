/*
 * Callback for SyncCardClient.disconnect: it records only an error, and it releases the waiting
 * thread on either outcome.
 */
package app.bluetooth.card;

import java.util.concurrent.CountDownLatch;

final class SyncVoidCallback extends ResultCallback {
    private CountDownLatch latch;
    private CardException[] errors;

    SyncVoidCallback(CountDownLatch countDownLatch, CardException[] errors) {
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
        // The result must be null or a Void to pass the cast, and it is not kept.
        super.onSuccess((Void) obj);
        this.latch.countDown();
    }
}
