/*
 * Runs request/reply exchanges with one remote Bluetooth device over an RFCOMM socket. open
 * connects by address and starts a ConnectionThread that reads the socket, then sends a mode query
 * and, if needed, a mode select. Every request goes through transceive, which writes it and blocks
 * on responseLock until the reader stores the next received chunk in response, or until 30 seconds
 * pass. connected gates transceive, and close clears it.
 */
package com.velraria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class BluetoothLink {
	String deviceName;
	BluetoothDevice remoteDevice;
	
	boolean waiting = true;
	byte[] response;
	final Object discoveryLock = new Object();
	final Object responseLock = new Object();
	
	private boolean connected; 
	private ConnectionThread connectionThread;
	private static final UUID sppUuid = UUID
			.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	private static final byte[] getModeCommand = { 6, 1, 1, 6 };
	private static final byte[] selectModeCommand = { 5, 1, 1, 5 };
	private int unusedIndex = -1;
	final BluetoothAdapter adapter;
	private BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);
	private final Context context;
	public BluetoothLink(Context context) {
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter is accepted here; only an adapter that is off and refuses enable()
		// throws.
		if ((adapter != null) && (!adapter.isEnabled() && !adapter.enable()))
			throw new IllegalStateException(
					"Fail to initialize Bluetooth adapter!!");
	}

	private boolean connect(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = null;

		if (this.adapter != null)
			adapter.cancelDiscovery();
		try {
			socket = device.createRfcommSocketToServiceRecord(sppUuid);
			socket.connect();
		} catch (IOException ioex) {
			if (socket != null)
				socket.close();
			throw ioex;
		}

		// Marking the old reader replaced before closing its socket makes its exit skip notifying
		// and closing this link, which now belongs to the new thread.
		if (this.connectionThread != null) {
			this.connectionThread.replaced = true;
			this.connectionThread.cancel();
			this.connectionThread = null;
		}
		this.connectionThread = new ConnectionThread(this, socket);
		this.connectionThread.start();

		return true;
	}

	private byte[] transceive(byte[] apdu, boolean addPrefix) {
		ByteBuffer buffer;
		ConnectionThread thread;
		byte[] result;
		synchronized (this) {
			if (!this.connected)
				return null;

			thread = this.connectionThread;
		}
		result = null;
		if (apdu != null) {

			int totalSize = apdu.length;
			if (addPrefix) {
				totalSize++;
			}
			// Example: a 4-byte apdu with the prefix gives 5 bytes, 0xAF first; array() returns
			// the whole backing array, so flip does not change what is sent.
			buffer = ByteBuffer.allocate(totalSize);
			if (addPrefix)
				buffer.put((byte) 0xAF);
			buffer.put(apdu);
			buffer.flip();

			String packed = "pack APDU = " + HexUtil.toHex(buffer.array());
			result = buffer.array();
		}
		// response is reset, and the request written, under the same lock the reader uses to
		// publish, so only a packet stored after this reset is returned, however fast it comes.
		synchronized (this.responseLock) {
			this.response = null;
			thread.write(result);
			long startTime = System.currentTimeMillis();
			boolean timeout = false;
			// The body returns after the first wake-up, so the result is the stored reply, or null
			// after the 30-second wait or a notify on connection loss; only an interrupt loops
			// again.
			while ((this.response == null) || timeout) {
				try {
					if (System.currentTimeMillis() - startTime > 30000L) {
						break;
					}
					this.responseLock.wait(30000L);
					timeout = this.response == null;
					String feedback = "Feedback data = "
							+ HexUtil.toHex(this.response);
					result = this.response;
					return result;
				} catch (InterruptedException ie) {
					Log.e("QHBluetooth", "write - interrupted");
				}

			}

			return this.response;
		}
	}

	public final boolean isConnected() {
		return this.connected;
	}

	public final boolean open(String deviceAddress) {
		try {
			byte[] getModeResult, selectModeResult;

			// With an invalid address no new connection is made; a null reply below then throws,
			// and the catch turns that into false.
			if ((BluetoothAdapter.checkBluetoothAddress(deviceAddress)))
				this.connected = connect(adapter.getRemoteDevice(deviceAddress));

			getModeResult = transceive(getModeCommand, false);
			String getModeMessage = "GET mode result : "
					+ HexUtil.toHex(getModeResult);
			// Example: a reply starting 0x00 0x01 reads 1, so the select step is skipped.
			if (1 != HexUtil.readUnsignedShort(getModeResult)) {
				selectModeResult = transceive(selectModeCommand, false);
				String selectModeMessage = "SELECT mode result : "
						+ HexUtil.toHex(selectModeResult);
				
				this.connected = (1 == HexUtil.readUnsignedShort(selectModeResult));
				
			} else {
				this.connected = true;
			}
			String openMessage = "Open " + deviceAddress + " is "
					+ (this.connected ? "SUCCESS" : "FAILURE");
		} catch (Exception e) {
			this.connected = false;
		}
		return this.connected;
	}

	public final byte[] sendApdu(byte[] apdu) {
		return transceive(apdu, true);
	}

	/**
	 * The reader thread also calls this when its stream fails.
	 */
	public final void close() {
		if (this.connectionThread != null) {
			this.connectionThread.cancel();
			this.connectionThread = null;
		}
		this.remoteDevice = null;
		this.connected = false;
	}
}
