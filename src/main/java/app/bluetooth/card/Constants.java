/*
 * Shared zero-length byte array; since it has no elements, nothing in it can be changed.
 */
package app.bluetooth.card;

final class Constants {
    public static final byte[] EMPTY = new byte[0];
}
