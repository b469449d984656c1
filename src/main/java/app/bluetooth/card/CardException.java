/*
 * Card-level error that carries a numeric code along with its message.
 */
package app.bluetooth.card;

public final class CardException extends Exception {
    private int code;

    public CardException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    /**
     * Maps BLE codes as follows: 1 and 2 pass through, 4 and 6 become 3, 7 becomes 6, 8 becomes 7,
     * and any other code becomes 0. The message is copied.
     */
    public CardException(BleException bleException) {
        super(bleException.getMessage());
        switch (bleException.code) {
            case 1:
                this.code = 1;
                return;
            case 2:
                this.code = 2;
                return;
            case 4:
            case 6:
                this.code = 3;
                return;
            case 7:
                this.code = 6;
                return;
            case 8:
                this.code = 7;
                return;
            default:
                this.code = 0;
                return;
        }
    }
}
