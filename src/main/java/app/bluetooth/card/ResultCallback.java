/*
 * Base for operation results: every method is an empty default, and prepare is an empty static
 * hook that the connect paths call.
 */
package app.bluetooth.card;

public abstract class ResultCallback {
    String responseHex;

    public static void prepare() {
    }

    public void onSuccess(Object o) {
    }

    public void onError(CardException ex) {
    }
}
