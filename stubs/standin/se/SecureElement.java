/*
 * Stand-in for the phone's embedded secure element: the one in-memory card behind every SE
 * stand-in (OMAPI and NXP nfcee services). It answers from the APDU it gets: SELECT by AID gives
 * an FCI and 9000 for an installed applet or 6A82, GET DATA CPLC (80CA9F7F00) gives 9F7F 2A CPLC
 * and 9000, any other APDU is kept and answered 9000.
 */
package standin.se;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SecureElement {

    /** The card's default applets: the card manager (ISD) and the PPSE. */
    private static final byte[][] DEFAULT_APPLETS = {
            {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00},
            {0x32, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31}};

    /** CPLC: fabricator, type, OS id/date/level, fab date, serial, batch, ... personaliser. */
    private static final byte[] CPLC = {
            0x47, (byte) 0x90, (byte) 0xD3, 0x21, 0x47, (byte) 0x90, 0x61, 0x28, 0x00, 0x00,
            0x71, 0x15, 0x12, 0x34, 0x56, 0x78, 0x00, 0x01, 0x48, 0x12, 0x71, 0x20, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};

    private static final SecureElement INSTANCE = new SecureElement();

    private final List<byte[]> applets = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();

    private SecureElement() {
        reset();
    }

    public static SecureElement get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        applets.clear();
        received.clear();
        for (byte[] aid : DEFAULT_APPLETS) {
            applets.add(aid.clone());
        }
    }

    public synchronized void install(byte[] aid) {
        if (!isInstalled(aid)) {
            applets.add(aid.clone());
        }
    }

    public byte[] getCplc() {
        return CPLC.clone();
    }

    private synchronized boolean isInstalled(byte[] aid) {
        for (byte[] a : applets) {
            if (Arrays.equals(a, aid)) {
                return true;
            }
        }
        return false;
    }

    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            int lc = apdu[4] & 0xFF;
            byte[] aid = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
            if (!isInstalled(aid)) {
                return new byte[] {0x6A, (byte) 0x82};
            }
            // FCI: 6F { 84 AID, A5 { 9F65 01 FF } } 90 00
            byte[] out = new byte[2 + 2 + aid.length + 6 + 2];
            int i = 0;
            out[i++] = 0x6F;
            out[i++] = (byte) (2 + aid.length + 6);
            out[i++] = (byte) 0x84;
            out[i++] = (byte) aid.length;
            System.arraycopy(aid, 0, out, i, aid.length);
            i += aid.length;
            out[i++] = (byte) 0xA5;
            out[i++] = 0x04;
            out[i++] = (byte) 0x9F;
            out[i++] = 0x65;
            out[i++] = 0x01;
            out[i++] = (byte) 0xFF;
            out[i++] = (byte) 0x90;
            out[i] = 0x00;
            return out;
        }
        if (apdu.length >= 4 && (apdu[0] & 0xFC) == 0x80 && apdu[1] == (byte) 0xCA
                && apdu[2] == (byte) 0x9F && apdu[3] == 0x7F) {
            byte[] out = new byte[3 + CPLC.length + 2];
            out[0] = (byte) 0x9F;
            out[1] = 0x7F;
            out[2] = (byte) CPLC.length;
            System.arraycopy(CPLC, 0, out, 3, CPLC.length);
            out[out.length - 2] = (byte) 0x90;
            return out;
        }
        received.add(apdu.clone());
        return new byte[] {(byte) 0x90, 0x00};
    }

    /** The APDUs kept: all but SELECT by AID and GET DATA CPLC. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }
}
