/*
 * Sends one payload to the card and returns its reply. A payload of up to 15 bytes goes in one
 * frame. A longer one first asks with 90 25 0 -16 and, if allowed, goes as a header with length
 * and checksum followed by numbered chunks. A reply comes either as a single 91 25 0 frame or as a
 * chunked stream starting 90 5, which is gathered into received and checked against its header
 * checksum. Every success or failure first calls the client's disconnect; a reply that matches no
 * branch is ignored and leaves the callback pending.
 */
package app.bluetooth.card;

import android.bluetooth.BluetoothDevice;

final class TransferHandler extends BleCallback {
    /**
     * Buffer for a chunked reply, sized by its 90 5 1 header; receivedLength counts the bytes
     * filled so far, and the two checksum bytes come from that header.
     */
    private byte[] received;
    private byte checksumHigh;
    private GenericConnection connection;
    private byte[] payload;
    private BleClient ble;
    private int receivedLength;
    private byte checksumLow;
    private ResultCallback callback;

    TransferHandler(GenericConnection genericConnection, byte[] payload, BleClient bleClient, ResultCallback resultCallback) {
        this.connection = genericConnection;
        this.payload = payload;
        this.ble = bleClient;
        this.callback = resultCallback;
    }

    @Override
    public final void onError(BleException bleException) {
        super.onError(bleException);
        this.ble.disconnect();
        this.callback.onError(new CardException(bleException));
    }

    @Override
    public final void onConnected(BluetoothDevice bluetoothDevice) {
        super.onConnected(bluetoothDevice);
        int i = 0;
        try {
            if (this.payload.length > 15) {
                this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 25, (byte) 0, (byte) -16}));
                return;
            }
            byte[] frame = new byte[(this.payload.length + 5)];
            frame[0] = (byte) 90;
            frame[1] = (byte) 25;
            frame[2] = (byte) 0;
            frame[3] = (byte) 1;
            // Example: the payload {0x00, 0xA4} gives 90 25 0 1 2 then 0x00 0xA4.
            frame[4] = (byte) this.payload.length;
            while (i < this.payload.length) {
                frame[i + 5] = this.payload[i];
                i++;
            }
            this.ble.write(new CommandFrame(frame));
        } catch (BleException bleException) {
            this.ble.disconnect();
            this.callback.onError(new CardException(bleException));
        }
    }

    @Override
    public final void onResponse(byte[] response) {
        int i = 3;
        int i2 = 0;
        super.onResponse(response);
        try {
            byte[] frame;
            if (ByteUtils.startsWith(response, (byte) 91, (byte) 25, (byte) 0, (byte) -16)) {
                // A zero in byte 4 ends the transfer with code 5.
                if (response[4] == 0) {
                    this.ble.disconnect();
                    this.callback.onError(new CardException(5, "不支持长包透传"));
                    return;
                }
                int checksum = GenericConnection.checksum(this.payload);
                // Header frame: 90 5 1, the payload length as two big-endian bytes, two zeros,
                // then the high and low checksum bytes.
                this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 5, (byte) 1, (byte) (this.payload.length >> 8), (byte) this.payload.length, (byte) 0, (byte) 0, (byte) (checksum >> 8), (byte) checksum}));
                // Chunk sequence numbers start at 2 and rise by one for each 20-byte frame
                // carrying 17 payload bytes.
                i = 2;
                // Send the payload in 17-byte chunks, each prefixed with a sequence number
                while (this.payload.length - i2 > 17) {
                    frame = new byte[20];
                    frame[0] = (byte) 90;
                    frame[1] = (byte) 5;
                    int i3 = i + 1;
                    frame[2] = (byte) i;
                    int i4 = 0;
                    while (i4 < 17) {
                        frame[i4 + 3] = this.payload[i2];
                        i2++;
                        i4++;
                    }
                    this.ble.write(new CommandFrame(frame, (byte) 0));
                    i = i3;
                }
                // The last frame is numbered -1 and holds the remaining 1 to 17 bytes. For a
                // 40-byte payload, chunks 2 and 3 carry 17 bytes each, then a 9-byte last frame
                // carries the final 6.
                frame = new byte[((this.payload.length + 3) - i2)];
                frame[0] = (byte) 90;
                frame[1] = (byte) 5;
                frame[2] = (byte) -1;
                int i5 = 3;
                while (i5 < frame.length) {
                    frame[i5] = this.payload[i2];
                    i2++;
                    i5++;
                }
                this.ble.write(new CommandFrame(frame));
            } else if (ByteUtils.startsWith(response, (byte) 91, (byte) 25, (byte) 0)) {
                i = response.length - 4;
                // A byte 3 from 2 to 127 is taken as the reply length; 0, 1 or a negative value
                // starts the search for the 90 00 status word.
                if (response.length > 3 && response[3] > (byte) 1) {
                    i = response[3];
                } else {
                    // Find a 90 00 status word followed only by non-positive bytes
                    for (int i6 = 0; i6 < response.length - 1; i6++) {
                        if (response[i6] == (byte) -112 && response[i6 + 1] == (byte) 0) {
                            boolean trailingOnly = true;
                            for (i2 = i6 + 2; i2 < response.length; i2++) {
                                if (response[i2] > (byte) 0) {
                                    trailingOnly = false;
                                    break;
                                }
                            }
                            if (trailingOnly) {
                                // The length counts from byte 4 through the 90 00, and the last
                                // match wins. For example, 91 25 0 1 then 0x6F 0x90 0x00 gives 3,
                                // so the result is 0x6F 0x90 0x00.
                                i = i6 - 2;
                            }
                        }
                    }
                }
                // The clamp keeps the copy from byte 4 inside the reply and stops the length from
                // going negative.
                i = Math.max(0, Math.min(i, response.length - 4));
                byte[] result = new byte[i];
                i2 = 0;
                while (i2 < result.length) {
                    result[i2] = response[i2 + 4];
                    i2++;
                }
                this.ble.disconnect();
                this.callback.onSuccess(result);
            } else if (ByteUtils.startsWith(response, (byte) 91, (byte) 5, (byte) 0, (byte) 0, (byte) 0)) {
                this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}));
            } else if (ByteUtils.startsWith(response, (byte) 90, (byte) 5, (byte) 1)) {
                // Header of a chunked reply, with a big-endian length in bytes 3 and 4 and the
                // checksum in bytes 7 and 8; the frame must be at least 9 bytes long.
                this.received = new byte[(((response[3] & 255) << 8) + (response[4] & 255))];
                this.checksumHigh = response[7];
                this.checksumLow = response[8];
                this.receivedLength = 0;
            } else if (ByteUtils.startsWith(response, (byte) 90, (byte) 5, (byte) 0)) {
                int checksum = GenericConnection.checksum(this.received);
                // Compares the high and low checksum bytes of the gathered data with those from
                // the header. A match is acknowledged with 90 6 0 and returned; a mismatch fails
                // with code 5.
                if (((byte) (checksum >> 8)) == this.checksumHigh && ((byte) checksum) == this.checksumLow) {
                    this.ble.write(new CommandFrame(new byte[]{(byte) 90, (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}));
                    this.ble.disconnect();
                    this.callback.onSuccess(this.received);
                    return;
                }
                this.ble.disconnect();
                this.callback.onError(new CardException(5, ""));
            } else if (ByteUtils.startsWith(response, (byte) 90, (byte) 5)) {
                // i still holds its starting value of 3 here, so data begins after the three-byte
                // 90 5 sequence prefix. Bytes beyond the length given in the header are dropped.
                while (i < response.length && this.receivedLength < this.received.length) {
                    byte[] buffer = this.received;
                    int i7 = this.receivedLength;
                    this.receivedLength = i7 + 1;
                    buffer[i7] = response[i];
                    i++;
                }
                // A sequence byte of -1 marks the last chunk, which is answered with 91 5 0
                // followed by zeros.
                if (response[2] == (byte) -1) {
                    this.ble.write(new CommandFrame(new byte[]{(byte) 91, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}));
                }
            }
        } catch (BleException bleException) {
            this.ble.disconnect();
            this.callback.onError(new CardException(bleException));
        }
    }
}
