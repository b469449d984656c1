package com.solrilio.android.bluetooth;

import android.util.Log;

/**
 * Does the blocking open off the caller's thread. It stores the result before posting message 0,
 * so ConnectHandler reads the new value.
 */
final class DeviceOpener implements Runnable {

    final BluetoothSmartIoImpl owner;

    DeviceOpener(BluetoothSmartIoImpl outer) {
        super();
        owner = outer;
    }

    @Override
    public final void run() {
        // open device by address
        try {

            Log.d("BTQHSmartIOImpl", "start to open HQ device, Address: " + owner.deviceAddress);

            // open device by address
            owner.cardConnected = owner.qhBluetooth.open(owner.deviceAddress);

            Log.d("BTQHSmartIOImpl", "openByAddress state: " + owner.cardConnected);

            owner.handler.sendEmptyMessageDelayed(0, 10);

        } catch (Exception e) {

            Log.e("BTQHSmartIOImpl", "Failed to open HQ device, Address: " + owner.deviceAddress);

            e.printStackTrace();

            // An exception counts as not connected, and the failure is still reported through
            // message 0.
            owner.cardConnected = false;

            owner.handler.sendEmptyMessageDelayed(0, 10);
        }
    }
}
