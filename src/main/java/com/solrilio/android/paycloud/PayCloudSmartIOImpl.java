/*
 * Exposes a BLE card reader as a SmartIo channel. The constructor only starts an asynchronous
 * connect. DiscoveryCallback later fills device and card, and exchangeApdu refuses to run until
 * then. exchangeApdu powers the card on once, strips a trailing Le byte and transmits the command.
 * For ISO 7816 61xx and 6Cxx status words it sends a second command and joins the two answers.
 * powerOff drops the connection and clears both references.
 */
package com.solrilio.android.paycloud;

import app.bluetooth.card.BleCardManager;
import app.bluetooth.card.CardConnection;
import app.bluetooth.card.CardException;
import app.bluetooth.card.SyncCardClient;

import android.content.Context;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;

public final class PayCloudSmartIOImpl extends AbstractSeiChannel implements SmartIo {
	static String TAG = "BTPayCloudSmartIOImpl";
	private BleCardManager manager = null;
	CardConnection device = null;
	SyncCardClient card = null;
	/**
	 * Set after a successful transmit and cleared before exchangeApdu returns.
	 */
	boolean responseReady = false;
	boolean busy = false;
	private int timeoutMillis = 3000;
	private boolean needPowerOn = true;

	@Override
	public boolean isConnected() {
		// True from the moment DiscoveryCallback stores card until powerOff clears it.
		return card != null;
	}

	public PayCloudSmartIOImpl(Context context, String address,
			SmartIoCallback callback) {
		manager = BleCardManager.getInstance(context);
		manager.connect(address,
				new DiscoveryCallback(PayCloudSmartIOImpl.this, callback));
	}

	@Override
	public ResponseData exchangeApdu(byte[] input, int inputOffset)
			throws RuntimeException {
		ResponseData ret = new ResponseData();
		// inputOffset is unused.

		if (card == null) {
			throw new RuntimeException(
					"Failed to input Paycloud device is null.");
		}

		// Empty input returns this 3101 code with no body; only a completed exchange sets 3100.
		ret.statusCode = 3101;

		if (input == null || input.length == 0) {
			return ret;
		}

		Log.d(TAG, "input apdu: " + ByteUtil.toHex(input));

		// 发送完整APDU命令。
		try {
			if (needPowerOn) {
				// IC卡上电。
				card.powerOn();

				Log.d(TAG, "------------smartCardPowerOn------------");
				// Power-on runs once, on the first exchange; a failed one is tried again on the
				// next.
				needPowerOn = false;
			}

			// Example: 00 A4 04 00 02 3F 00 00 has length 8 and lc 2, so dataAndLeLen 3 equals
			// lc+1 and the last byte is dropped, leaving 7 bytes. A bare 5-byte header is sent
			// unchanged.
			if (input.length > 5) {
				int apduLen = input.length;
				Log.d(TAG, "apdu's len: " + apduLen);
				short lc = (short) (input[4] & 0x00ff);
				Log.d(TAG, "apdu's lc: " + lc);
				short dataAndLeLen = (short) (apduLen - 5);
				Log.d(TAG, "apdu's dataAndLeLen: " + dataAndLeLen);
				// 数据长度为Lc+1时，末字节是Le，将其去掉。
				if (dataAndLeLen == lc + 1) {
					byte[] tmp = new byte[apduLen - 1];
					System.arraycopy(input, 0, tmp, 0, apduLen - 1);
					input = tmp;
					Log.d(TAG, "Split LE apdu: " + ByteUtil.toHex(input));
				} else {
					Log.d(TAG, "APDU no le.");
				}
			}

			Log.d(TAG, "Sending real APDU command: " + ByteUtil.toHex(input));
			byte[] data = card.transmit(input);
			byte[] response = null;
			if (data == null) {
				Log.e(TAG, "Failed to no data received.");
				throw new RuntimeException("Failed to no data received.");
			} else {
				Log.d(TAG, "Response frist: " + ByteUtil.toHex(data));
			}

			// The response must hold at least a two-byte status word; a shorter one throws here
			// and is rethrown wrapped. With SW1 0x61, a GET RESPONSE (class 00, INS C0) asks for
			// SW2 more bytes.
			if (data[data.length - 2] == 0x61) {
				byte[] dataTemp = new byte[5];
				Log.d(TAG, "Send apdu again by 61.");
				dataTemp[0] = 0;
				dataTemp[1] = (byte) 192;
				dataTemp[2] = 0;
				dataTemp[3] = 0;
				dataTemp[4] = data[data.length - 1];
				Log.d(TAG, "temp: " + ByteUtil.toHex(dataTemp));
				byte[] secondResponse = card.transmit(dataTemp);
				Log.d(TAG, "Response second: " + ByteUtil.toHex(secondResponse));

				// The result is the first body without its status word, followed by the whole
				// second response, status included. A 5-byte first reply (3 data bytes plus 61 10)
				// and an 18-byte second reply give 21 bytes.
				response = new byte[data.length - 2 + secondResponse.length];
				System.arraycopy(data, 0, response, 0, data.length - 2);
				Log.d(TAG, "Response 61 total response1: "
						+ ByteUtil.toHex(response));
				System.arraycopy(secondResponse, 0, response, data.length - 2,
						secondResponse.length);
				Log.d(TAG, "Response 61 total response2: "
						+ ByteUtil.toHex(response));

			} else if (data[data.length - 2] == 0x6c) {
				byte[] dataTemp = new byte[5];
				Log.d(TAG, "Send apdu again by 6c.");
				// With SW1 0x6C, the original header is resent with SW2 as the Le.
				dataTemp[0] = input[0];
				dataTemp[1] = input[1];
				dataTemp[2] = input[2];
				dataTemp[3] = input[3];
				dataTemp[4] = data[data.length - 1];
				Log.d(TAG, "temp: " + ByteUtil.toHex(dataTemp));
				byte[] secondResponse = card.transmit(dataTemp);
				Log.d(TAG, "Response second: " + ByteUtil.toHex(secondResponse));

				response = new byte[data.length - 2 + secondResponse.length];
				System.arraycopy(data, 0, response, 0, data.length - 2);
				System.arraycopy(secondResponse, 0, response, data.length - 2,
						secondResponse.length);

				Log.d(TAG, "Response 6C total response: "
						+ ByteUtil.toHex(response));

			} else {
				response = data;
			}

			ret.statusCode = 3100;

			ret.body = response;

			responseReady = true;
		} catch (Exception e) {
			// Every failure, including the missing-data case above, leaves as a RuntimeException,
			// so ret is not returned.
			Log.e(TAG, "Exchange error occured: " + e.getMessage());
			throw new RuntimeException(e);
		}

		// 同步等待响应，超时就返回。
		long start = System.currentTimeMillis();
		while (true) {
			if (System.currentTimeMillis() - start >= timeoutMillis) {
				return ret;
			}

			if (responseReady) {
				if (ret.body != null) {
					Log.d(TAG, "response: " + ByteUtil.toHex(ret.body));
				}
				break;
			}
		}
		responseReady = false;
		return ret;
	}

	@Override
	public void powerOff() {

		try {
			// If card.disconnect throws, the catch still disconnects the manager, but device and
			// card keep their values.
			card.disconnect();

			device = null;
			card = null;
			manager.disconnect();
			Log.d(TAG, "----------------smartCardPowerOff----------------");
		} catch (Exception e) {
			e.printStackTrace();
			manager.disconnect();
		}
	}
}
