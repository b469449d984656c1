/*
 * Plain holder for a name, a numeric type and raw bytes.
 */
package app.bluetooth.card;

public final class CardData {
    String name;
    int type;
    byte[] data;
}
