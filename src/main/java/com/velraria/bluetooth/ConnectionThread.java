package com.velraria.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Reader thread. Each chunk read becomes the link's response.
 */
final class ConnectionThread extends Thread {

	final BluetoothLink link;
	private BluetoothSocket socket;
	private final InputStream input;
	private final OutputStream output;
	/** Set when a new connect replaces this thread; its exit then leaves the link alone. */
	volatile boolean replaced;

	public ConnectionThread(BluetoothLink link, BluetoothSocket socket)
			throws IOException {

		this.link = link;
		this.socket = socket;
		this.input = socket.getInputStream();
		this.output = socket.getOutputStream();
	}

	/**
	 * Closing the socket makes the blocked read in run throw IOException.
	 */
	public final void cancel() {
		try {
			this.socket.close();
		} catch (Exception e) {
		}
	}

	public final void write(byte[] data) {
		try {
			this.output.write(data);
		} catch (Exception e) {
			// A failed write fails the exchange at once instead of waiting for a reply.
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void run() {
		byte[] buffer;
		buffer = new byte[1024];
		try {
			while (true) {
				int size;
				// Zero-byte reads are retried.
				while ((size = this.input.read(buffer)) == 0)
					;
				// -1: the peer closed the stream, handled as a lost connection.
				if (size < 0)
					throw new IOException("end of stream");

				// Copy the bytes read into an array of their own.
				ByteBuffer data = ByteBuffer
						.allocate(size);

				data.put(buffer, 0, size);
				byte[] d = data.array();

				if (d != null) {

					String received = "Received data: " + HexUtil.toHex(d);

					// Each chunk replaces response and wakes one waiter. A reply split across
					// reads reaches transceive as its first chunk only.
					synchronized (link.responseLock) {
						link.response = d;
						link.responseLock.notify();
					}
				}
			}

		} catch (IOException ioe) {
			// A replaced reader's waiter and link belong to the thread that replaced it.
			if (this.replaced)
				return;
			// The waiter is woken with response unchanged, and then the link is closed.
			synchronized(link.responseLock){
			link.responseLock.notify();
			}
			
			if (link.waiting) {
				Log.e("QHBluetooth", " Connection lost ! ");
			}

			link.close();
		}

	}
}
