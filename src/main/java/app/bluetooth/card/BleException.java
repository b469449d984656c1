/*
 * An exception that carries a numeric code beside its message, read back through getCode.
 */
package app.bluetooth.card;

public final class BleException extends Exception {
    int code;

    public BleException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
