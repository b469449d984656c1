/*
 * Drives one GATT link for the owner, which shares gatt, state, the characteristic flags and the
 * chunk queue with it. A connect starts service discovery. Discovery finds the notify and write
 * characteristics, enables indications, marks the link connected and starts authentication on a
 * separate thread. Incoming notifications go to owner.onReceive, and each successful write sends
 * the next queued chunk. A disconnect closes gatt, resets state and, while still connecting,
 * reports an error once to the callback.
 */
package com.solrilio.android.bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.solrilio.android.se.channel.SmartIoCallback;

final class GattCallback extends BluetoothGattCallback {

	/**
	 * This class only ever sets owner.state to IDLE or CONNECTED, and only tests it for
	 * CONNECTING.
	 */
	private static final int GATT_STATE_IDLE = 0;

	private static final int GATT_STATE_CONNECTING = 2;

	private static final int GATT_STATE_CONNECTED = 3;

	final BtkGattSmartIO owner;

	final SmartIoCallback callback;

	GattCallback(BtkGattSmartIO owner, SmartIoCallback callback) {
		super();
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		Log.d("BTGDSmartIOImpl2", "onCharacteristicChanged");
		byte[] data = characteristic.getValue();
		Log.d("BTGDSmartIOImpl2", "onCharacteristicChanged: "
				+ ByteUtil.toHex(data));
		owner.onReceive(data);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		Log.d("BTGDSmartIOImpl2", "onCharacteristicRead");

		if (status == BluetoothGatt.GATT_SUCCESS) {
			// A successful read turns on local notification delivery for that characteristic; the
			// value itself is only logged.
			owner.gatt.setCharacteristicNotification(characteristic, true);
			byte[] data = characteristic.getValue();
			Log.d("BTGDSmartIOImpl2", "Read: " + ByteUtil.toHex(data));
		}

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		Log.d("BTGDSmartIOImpl2", "onCharacteristicWrite status=" + status);
		super.onCharacteristicWrite(gatt, characteristic, status);
		if (status == BluetoothGatt.GATT_SUCCESS) {

			// writeLock guards pendingChunks and writeChar. Each successful write sends exactly
			// one more chunk, so three queued chunks take three more callbacks. A failed status or
			// an empty queue stops the chain.
			owner.writeLock.lock();

			if (!owner.pendingChunks.isEmpty()) {
				byte[] data = (byte[]) owner.pendingChunks.remove(0);
				Log.d("BTGDSmartIOImpl2", "sendMore: " + ByteUtil.toHex(data));
				owner.writeChar.setValue(data);
				owner.gatt.writeCharacteristic(owner.writeChar);
			}

			owner.writeLock.unlock();
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {

		Log.d("BTGDSmartIOImpl2",
				"onConnectionStateChange--->status=" + status + " newState="
						+ newState + " GATT_SUCCESS="
						+ BluetoothGatt.GATT_SUCCESS + " STATE_CONNECTED="
						+ BluetoothProfile.STATE_CONNECTED);

		// If discovery can't start, the disconnect brings this method back with
		// STATE_DISCONNECTED, where the error is reported.
		if (status == BluetoothGatt.GATT_SUCCESS
				&& newState == BluetoothProfile.STATE_CONNECTED) {
			boolean discoveryStarted = owner.gatt.discoverServices();
			Log.d("BTGDSmartIOImpl2", "Attempting to start service discovery:"
					+ discoveryStarted);
			if (!discoveryStarted) {
				gatt.disconnect();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.d("BTGDSmartIOImpl2", "Attempting to close gatt");
			gatt.close();

			// Without a callback, owner.state is left unchanged.
			if (callback != null) {
				if (owner.state == GATT_STATE_CONNECTING) {
					owner.state = GATT_STATE_IDLE;
					// The link dropped before it was set up: the connect or service discovery
					// failed, and the caller still waits for its result.
					callback.onError(new Exception());
				} else if (owner.state == GATT_STATE_CONNECTED) {
					owner.state = GATT_STATE_IDLE;
				}
			}
		} else {
			Log.d("BTGDSmartIOImpl2", "----- disconnect ok -----");
			// This branch is reached for a connect with a non-success status, or for any state
			// other than connected or disconnected. The link is torn down and reported as an
			// error.
			gatt.disconnect();
			gatt.close();
			owner.state = GATT_STATE_IDLE;
			callback.onError(new Exception());
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d("BTGDSmartIOImpl2", "onServicesDiscovered");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			for (BluetoothGattService service : gatt.getServices()) {
				Log.d("BTGDSmartIOImpl2", "----- service uuid : "
						+ service.getUuid().toString());

				for (BluetoothGattCharacteristic chara : service
						.getCharacteristics()) {
					Log.d("BTGDSmartIOImpl2", "        chara uuid : "
							+ chara.getUuid().toString());

					if (chara.getUuid().equals(BtkGattSmartIO.notifyUuid)) {
						Log.d("BTGDSmartIOImpl2", "       RECV chara uuid : "
								+ chara.getUuid().toString());
						gatt.setCharacteristicNotification(chara, true);
						BluetoothGattDescriptor descriptor = chara
								.getDescriptor(BtkGattSmartIO.descriptorUuid);
						// ENABLE_INDICATION_VALUE written to this descriptor asks the peer to send
						// indications. notifyReady is set once the write is queued, not when
						// onDescriptorWrite confirms it.
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						gatt.writeDescriptor(descriptor);
						owner.notifyReady = true;

					}
					if (chara.getUuid().equals(BtkGattSmartIO.writeUuid)) {
						Log.d("BTGDSmartIOImpl2", "      SEND  chara uuid : "
								+ chara.getUuid().toString());

						// Default write type expects a response from the peer, which is what
						// triggers onCharacteristicWrite and feeds the chunk queue.
						chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

						owner.writeChar = chara;
						owner.writeReady = true;
					}
				}

			}
			// The link counts as connected only when both characteristics were found.
			// Authentication then runs off the binder thread, and only if there is a callback to
			// tell.
			if (owner.writeChar != null && owner.notifyReady
					&& owner.writeReady) {

				// STATE_CONNECTED
				Log.d("BTGDSmartIOImpl2", "connect ok, set mstatus from:"
						+ owner.state + " to " + GATT_STATE_CONNECTED);
				owner.state = GATT_STATE_CONNECTED;

				if (callback != null) {
					Thread t = new AuthThread(this);
					t.start();
				}
			} else {
				// A missing characteristic ends the link.
				gatt.disconnect();
				// STATE_CONNECTING
				if (owner.state == GATT_STATE_CONNECTING) {
					// An error is reported only while still connecting, and only once: the
					// disconnect that follows finds the link idle.
					owner.state = GATT_STATE_IDLE;
					if (callback != null) {
						callback.onError(new Exception());
					}
				}
			}
		} else {
			// Failed discovery disconnects. While state is still CONNECTING, the resulting
			// disconnect event reports the error.
			gatt.disconnect();
		}
	}

}
