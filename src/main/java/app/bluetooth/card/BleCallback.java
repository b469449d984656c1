package app.bluetooth.card;

/**
 * What BleClient reports to the operation in progress: the hooks of BaseListener.
 */
abstract class BleCallback extends BaseListener {
}
