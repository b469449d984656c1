/*
 * Asynchronous card link where each operation reports through a ResultCallback; sync() gives a
 * blocking wrapper.
 */
package app.bluetooth.card;

public interface CardConnection {
    SyncCardClient sync();

    void connect(ResultCallback resultCallback);

    void disconnect(ResultCallback resultCallback);

    void send(byte[] command, ResultCallback resultCallback);
}
