/*
 * Blocking wrapper over a CardConnection. Each method starts the async call with a callback that
 * fills a one-element result or error array and counts down a latch; it then waits on the latch
 * and either returns the result or throws the error. SneakyThrows lets CardException and
 * InterruptedException escape without being declared. If the callback never fires, or must be
 * delivered on the calling thread, the method blocks forever.
 */
package app.bluetooth.card;

import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;

public final class SyncCardClient {
    private CardConnection connection;

    public SyncCardClient(CardConnection cardConnection) {
        this.connection = cardConnection;
    }

    @SneakyThrows
    public final byte[] transmit(byte[] command) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        byte[][] responses = new byte[1][];
        CardException[] errors = new CardException[1];
        this.connection.send(command, new SyncSendCallback(responses, countDownLatch, errors));
        try {
            // On interrupt, the thread's interrupt flag is restored before the exception is
            // rethrown, so callers further up still see it.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw e;
        }
        // The callback fills only one of the two slots before counting down, so a null error means
        // onSuccess ran.
        if (errors[0] == null) {
            return responses[0];
        }
        throw errors[0];
    }

    @SneakyThrows
    public final byte[] powerOn() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        byte[][] responses = new byte[1][];
        CardException[] errors = new CardException[1];
        this.connection.connect(new SyncReceiveCallback(responses, countDownLatch, errors));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw e;
        }
        if (errors[0] == null) {
            return responses[0];
        }
        throw errors[0];
    }

    @SneakyThrows
    public final void disconnect() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        CardException[] errors = new CardException[1];
        this.connection.disconnect(new SyncVoidCallback(countDownLatch, errors));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw e;
        }
        if (errors[0] != null) {
            throw errors[0];
        }
    }
}
