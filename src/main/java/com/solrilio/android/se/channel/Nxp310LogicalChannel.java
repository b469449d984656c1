package com.solrilio.android.se.channel;

import android.content.Context;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.nxp.nfceeapi.ver_3_1_0.Channel;
import com.nxp.nfceeapi.ver_3_1_0.Reader;
import com.nxp.nfceeapi.ver_3_1_0.SEService;
import com.nxp.nfceeapi.ver_3_1_0.Session;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * SmartIo over logical channels of the NXP nfc-ee 3.1.0 API. The service connects with no AID, so
 * onConnected comes with no session open; each select opens a logical channel for its AID on the
 * session of the first "eSE" reader, closing the previous channel.
 */
public final class Nxp310LogicalChannel extends AbstractSeiChannel implements SmartIo {
	static String logTag = "NXP310LogicalChannelImpl";
	private SEService seService = null;
	private Session session = null;
	private Channel channel = null;

	protected Nxp310LogicalChannel(Context context, final SmartIoCallback callback) {
		this.seService = new SEService(context, new SEService.CallBack() {
			@Override
			public void serviceConnected(SEService service) {
				Log.d(logTag, "service Connected.");
				if (service != null && callback != null) {
					callback.onConnected(Nxp310LogicalChannel.this);
				}
			}
		});
	}

	/**
	 * 3100 with the select response; 3100 with body 6A82 when the applet is not found, is not
	 * allowed or there is no eSE reader.
	 */
	@Override
	public ResponseData selectApplet(byte[] aid) {
		ResponseData response = new ResponseData();
		response.statusCode = 3100;
		try {
			if (this.session == null || this.session.isClosed()) {
				for (Reader reader : this.seService.getReaders()) {
					if (reader.getName().startsWith("eSE")) {
						this.session = reader.openSession();
						break;
					}
				}
				if (this.session == null) {
					Log.e(logTag, "No eSE reader.");
					response.body = new byte[] {0x6A, (byte) 0x82};
					return response;
				}
			}
			if (this.channel != null && !this.channel.isClosed()) {
				this.channel.close();
			}
			this.channel = this.session.openLogicalChannel(aid);
			response.body = this.channel.getSelectResponse();
		} catch (SecurityException | NoSuchElementException | NoAraRuleException | AppletNotFoundException e) {
			Log.w(logTag, "No applet or no ara rule by aid : " + ByteUtil.toHex(aid) + " and error msg: " + e.getMessage());
			response.body = new byte[] {0x6A, (byte) 0x82};
		}
		return response;
	}

	/**
	 * Sends the first length bytes on the selected channel; a SELECT by name selects instead.
	 * 3101 with no body when the APDU is empty or no applet is selected.
	 */
	@Override
	public ResponseData transmit(byte[] apdu, int length) {
		ResponseData response = new ResponseData();
		if (apdu == null || apdu.length == 0) {
			return response;
		}
		byte[] command = Arrays.copyOf(apdu, length);
		if (command[1] == (byte) 0xA4 && command[2] == 0x04 && command[4] > 0) {
			return selectApplet(Arrays.copyOfRange(command, 5, 5 + command[4]));
		}
		if (this.channel == null || this.channel.isClosed()) {
			Log.e(logTag, "No channel, select an applet first.");
			return response;
		}
		response.statusCode = 3100;
		response.body = this.channel.transmit(command);
		return response;
	}

	@Override
	public void close() {
		if (this.channel != null && !this.channel.isClosed()) {
			this.channel.close();
		}
		this.channel = null;
		if (this.session != null && !this.session.isClosed()) {
			this.session.close();
		}
		this.session = null;
		if (this.seService != null) {
			Log.i(logTag, "SEService shutdown ...");
			this.seService.shutdown();
			this.seService = null;
		}
	}

	@Override
	public boolean isSessionOpen() {
		return this.session != null && !this.session.isClosed();
	}
}
