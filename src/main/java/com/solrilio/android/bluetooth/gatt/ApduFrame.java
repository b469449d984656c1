/*
 * Builds a device command frame: an 8-byte header (head, type, code, paramA to paramE), then the
 * payload, then one checksum byte.
 */
package com.solrilio.android.bluetooth.gatt;

public final class ApduFrame {
	byte head = 0x01;

	byte type = 0x00;

	byte code;

	byte paramA;
	byte paramB;
	byte paramC;
	byte paramD;
	byte paramE;
	byte[] payload = null;

	byte[] frame;

	byte checksum;

	public void buildFrame() {
		int dataLen = 0;
		if (payload == null) {
			dataLen = 0;
		} else {
			dataLen = payload.length;
		}
		// A 3-byte payload gives 12 bytes: payload at 8 to 10, checksum at 11.
		frame = new byte[1 + 7 + dataLen + 1];
		frame[0] = head;
		frame[1] = type;
		frame[2] = code;
		frame[3] = paramA;

		frame[4] = paramB;
		frame[5] = paramC;

		frame[6] = paramD;
		frame[7] = paramE;

		for (int j = 0; j < dataLen; j++) {
			frame[8 + j] = payload[j];
		}

		// The checksum XORs only bytes 0 to 5, so paramD, paramE and the payload do not affect it.
		checksum = frame[0];
		for (int j = 1; j < 6; j++) {
			checksum ^= frame[j];
		}

		frame[frame.length - 1] = checksum;
	}
}
