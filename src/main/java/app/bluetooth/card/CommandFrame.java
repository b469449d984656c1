/*
 * One outgoing BLE write: the bytes plus a write type, which is 2 from the one-argument
 * constructor and 1 from the two-argument one.
 */
package app.bluetooth.card;

final class CommandFrame {
    int writeType;
    byte[] data;

    CommandFrame(byte[] bytes) {
        this.writeType = 2;
        this.data = bytes;
    }

    CommandFrame(byte[] bytes, byte rfu) {
        this.writeType = 1;
        this.data = bytes;
    }
}
