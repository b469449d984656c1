/*
 * Builds one of three SmartIo channel implementations from a channel code and keeps the latest in
 * the static currentIo. All three receive the same context, Bluetooth address and callback.
 */
package com.solrilio.android.smartio;

import android.content.Context;
import android.util.Log;

import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.bluetooth.gatt.BtkGattSmartIO;
import com.solrilio.android.paycloud.PayCloudSmartIOImpl;
import com.solrilio.android.bluetooth.BluetoothSmartIoImpl;

/**
 * 核心类：产生不同的IO通道对象。
 *
 */
public final class SmartIOFactory {

	private static String TAG  = "BTKIOFactory";
	/**
	 * A failed construction resets this to null, but an unrecognised code leaves the previous
	 * channel in place.
	 */
	protected static SmartIo currentIo = null;
    /**
     * These codes are public and not final, so the values create accepts can be reassigned at
     * runtime.
     */
    public static String BTK_CODE = "0100";
    public static String PAYCLOUD_CODE = "0200";
    public static String QH_CODE = "0300";
	
    /**
     * Builds the channel for channelID and also keeps it in currentIo. Codes compare
     * case-insensitively. A null or unknown code creates nothing and returns null.
     */
    public static SmartIo create(Context context, String channelID, String btAddress, SmartIoCallback smartIoCallback) {
        Log.i(TAG, "Begin to get btk smart io.");
        if (BTK_CODE.equalsIgnoreCase(channelID)) {
            Log.i(TAG, "Begin to G&D.");
            try {
                Log.i(TAG, "Begin to create new BTK smart io.");
                // Only exceptions that escape the constructor land here, since BtkGattSmartIO
                // catches failures of its own connection attempt.
                currentIo = new BtkGattSmartIO(context, btAddress, smartIoCallback);
                Log.i(TAG, "Got BTK smart io.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get BTK smart io.");
                e.printStackTrace();
                currentIo = null;
                // currentIo is cleared before the rethrow, so no half-built channel stays stored,
                // and callers see the original exception.
                throw e;
            }
        } else if (PAYCLOUD_CODE.equalsIgnoreCase(channelID)) {
            Log.i(TAG, "Begin to PayCloud.");
            try {
                Log.i(TAG, "Begin to create new PayCloud smart io.");
                currentIo = new PayCloudSmartIOImpl(context, btAddress, smartIoCallback);
                Log.i(TAG, "Got PayCloud smart io.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get BTK smart io.");
                e.printStackTrace();
                currentIo = null;
                throw e;
            }
        } else if (QH_CODE.equalsIgnoreCase(channelID)) {
            Log.i(TAG, "Begin to QH.");
            try {
                Log.i(TAG, "Begin to create new QH smart io.");
                currentIo = new BluetoothSmartIoImpl(context, btAddress, smartIoCallback);

                Log.i(TAG, "Got QH smart io.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get QH smart io.");
                e.printStackTrace();
                currentIo = null;
                throw e;
            }
        } else {
            return null;
        }

        return currentIo;
    }
}
