/*
 * What a TimeoutTask calls when its timer fires, on that timer's thread.
 */
package app.bluetooth.card;

interface TimeoutListener {
    void onTimeout();
}
