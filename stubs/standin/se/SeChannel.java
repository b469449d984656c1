/*
 * Stand-in logic shared by the vendor SE APIs' Channel classes (org.simalliance.openmobileapi,
 * com.nxp.nfceeapi and its ver_3_1_0 / ver_4_1_2 packages): sends each APDU, its CLA carrying the
 * channel number, to standin.se.SecureElement.
 */
package standin.se;

public abstract class SeChannel {

    final int number;
    private final byte[] selectResponse;
    private boolean closed = false;

    protected SeChannel(int number, byte[] selectResponse) {
        this.number = number;
        this.selectResponse = selectResponse;
    }

    static byte[] send(int number, byte[] command) {
        byte[] apdu = command.clone();
        apdu[0] = (byte) ((apdu[0] & 0xFC) | number);
        return SecureElement.get().process(apdu);
    }

    public byte[] transmit(byte[] command) {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        return send(number, command);
    }

    public byte[] getSelectResponse() {
        return selectResponse == null ? null : selectResponse.clone();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
