package com.smartcard.lib.base.net.channel;

/**
 * SELECT by name: 00 A4 04 00 Lc AID.
 */
public final class SelectCommand {
    private final byte[] aid;

    private SelectCommand(byte[] aid) {
        this.aid = aid;
    }

    public static SelectCommand build(byte[] aid) {
        return new SelectCommand(aid);
    }

    /**
     * Bytes 0 and 3 stay 0 from array creation, giving CLA 00 and P2 00. For example, an 8-byte
     * AID yields 13 bytes with Lc 08.
     */
    public byte[] toBytes() {
        byte[] apdu = new byte[5 + aid.length];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 4;
        apdu[4] = (byte) aid.length;
        System.arraycopy(aid, 0, apdu, 5, aid.length);
        return apdu;
    }
}
