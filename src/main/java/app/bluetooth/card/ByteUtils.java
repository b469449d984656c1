/*
 * Hex formatting and prefix matching for the byte frames exchanged over BLE.
 */
package app.bluetooth.card;

public final class ByteUtils {
    private static String toHex(byte b) {
        // Masking with 255 makes negative bytes print as 80 to ff; a one-digit result gets a
        // leading zero, so 0x0A gives "0a".
        String hex = Integer.toHexString(b & 255);
        for (int i = 0; i < 2 - hex.length(); i++) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Example: {0x5B, 0x18} with separator " " gives "5b 18".
     */
    public static String joinHex(byte[] data, String separator) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            if (result.length() > 0) {
                result = result + separator;
            }
            result = result + toHex(data[i]);
        }
        return result;
    }

    /**
     * Returns false when data is shorter than prefix; an empty prefix always matches.
     */
    public static boolean startsWith(byte[] data, byte... prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
