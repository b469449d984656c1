/*
 * A secure-element channel on the NXP nfc-ee 3.1.0 API that works on the basic channel of the
 * first reader whose name starts with eSE. Construction creates the SEService; when it binds,
 * Nxp310BasicServiceCallback calls openChannel with the default AID. selectApplet records the AID
 * and reopens the session and basic channel for it. transmitApdu turns SELECT-by-name commands
 * into selectApplet, reopens with the last AID when the channel is closed, and otherwise
 * transmits. Through AbstractSeiChannel, transmit and selectInstance end in transmitApdu,
 * isCardConnected and its siblings end in isSessionOpen, and disconnect and powerOff end in close.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.util.Log;

import com.nxp.nfceeapi.ver_3_1_0.Channel;
import com.nxp.nfceeapi.ver_3_1_0.Reader;
import com.nxp.nfceeapi.ver_3_1_0.SEService;
import com.nxp.nfceeapi.ver_3_1_0.Session;

import java.io.IOException;
import java.util.NoSuchElementException;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

/**
 * SmartIo over the basic channel. It starts with defaultAid, so the first service connection
 * already opens a session and selects it.
 */
public final class Nxp310BasicChannel extends AbstractSeiChannel implements SmartIo {
	static String logTag = "NXP310BasicChannelImpl";
	private SEService seService = null;
	/**
	 * Session and channel are replaced on every successful open; close releases both.
	 */
	private Session session = null;
	private Channel channel = null;
	private boolean cardMode = false;
	private String callerPackage = null;
	/**
	 * The select response of the last opened channel, or null after a failed open.
	 */
	private byte[] selectResponse = null;
	/**
	 * The AID the next open selects; transmitApdu reopens with it when the channel has closed.
	 */
	private byte[] aid = null;
	/**
	 * Selected on the first open, and again by a SELECT whose Lc is 0.
	 */
	private byte[] defaultAid = new byte[]{(byte) 0xA0,0x00,
			0x00,0x01,0x51,0x00,0x00,0x00};
	/**
	 * Kept across scans; see openChannel.
	 */
	private Reader reader = null;


	/**
	 * context may be null for the package-name lookup, but it is still passed to SEService.
	 */
	protected Nxp310BasicChannel(Context context, SmartIoCallback callback) {

		if(context!=null){
			this.callerPackage = context.getPackageName();
			Log.i(logTag, "caller pkg Name: "+this.callerPackage);
		}

		// Set before the SEService exists, so the first openChannel from its callback selects
		// defaultAid.
		this.aid = this.defaultAid;
		this.seService = new SEService(context, new Nxp310BasicServiceCallback(this,callback));
	}

	/**
	 * Each call closes any open session and opens a new one, then selects aid on the basic
	 * channel. Returns false only when neither this nor an earlier scan found an eSE reader. Open
	 * failures propagate with selectResponse cleared.
	 */
	boolean openChannel(SEService service) throws IOException {
		Log.d(logTag, "Begin to open connect serivce.");

		// Closed even when usable, so every select starts on a fresh session and the previous
		// channel closes with it.
		if(null != this.session && !this.session.isClosed()){
			Log.i(logTag, "Session is available,need not open again.");
			this.session.close();
			this.session = null;
		}

		Log.d(logTag, "Getting to get reader."+service);
		// A null or empty reader list returns false without touching this.reader.
		Reader[] readers = service.getReaders();
		Log.d(logTag, "Got to get reader.");
		if (readers == null || readers.length == 0) {
			Log.e(logTag, "Can not get any readers");
			return false;
		}

		// A reader found earlier stays in this.reader and is reused when a later scan finds no
		// match.
		for (int j = 0; j < readers.length; j++) {
			Log.d(logTag, "readers's name: " + readers[j].getName());
			// Matched by name prefix; the first eSE reader in list order is taken.
			if(!readers[j].getName().startsWith("eSE")){
				continue;
			}

			this.reader = readers[j];
			break;
		}

		if (this.reader == null) {
			Log.e(logTag, "No eSE reader.");
			return false;
		}

		if(this.session == null || this.session.isClosed()){
			Log.d(logTag, "Begin to open session.");
			this.session  = this.reader.openSession();
			Log.d(logTag, "Opened session.");
		}else{
			Log.d(logTag, "Session is avalibale.");
			Log.i(logTag, "Session is avalibale.");
		}

		Log.d(logTag, "Open session sucessfully.");

		Log.d(logTag, "Begin to open channel.");
		
		try {
			Log.i(logTag, "Begin to open channel by aid: "+ ByteUtil.toHex(this.aid));
			// Exceptions from here are logged, clear selectResponse and are rethrown; selectApplet
			// turns them into statuses.
			this.channel = this.session.openBasicChannel(this.aid);

			Log.d(logTag, "Open channel sucessfully.");

			this.selectResponse = this.channel.getSelectResponse();
			Log.d(logTag, "Open channel sucessfully and response select apdu: "+ ByteUtil.toHex(this.selectResponse));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Failed to open open channel error msg: "+e.getMessage());
			this.selectResponse = null;
			throw e;
		}
		return true;
	}

	@Override
	public final ResponseData selectApplet(byte[] aid) {
		// A null aid returns null instead of a ResponseData.
		ResponseData response = new ResponseData();
		if (aid == null) {
			response = null;
		}else {
			try {
				// Stored before opening, so a failed open still leaves this AID for the reopen in
				// transmitApdu.
				this.aid = aid;
				if (!this.openChannel(this.seService)) {
					Log.d(logTag, "Failed to select. ");
					// A missing reader gives the success status code with a 6A82 body, while the
					// exception paths below use 3101.
					response.statusCode = 3100;

					try {
						Log.d(logTag, "set Responsed to 6A82.");
						response.body = ByteUtil.fromHex("6A82");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// The body may be null; the check below only guards the log line.
					response.statusCode = 3100;

					if (this.selectResponse != null) {
						Log.d(logTag,"RespOfSelect value: " + ByteUtil.toHex(this.selectResponse));
					}

					response.body = this.selectResponse;
				}
			} catch (SecurityException e) {
				// Access and lookup failures, in this catch and the three after it, all give 3101
				// with body 6A82.
				try {
					Log.w(logTag, "SecurityException no ara rule by aid : "
							+ ByteUtil.toHex(aid) + " and error msg: "
							+ e.getMessage());
					response.statusCode = 3101;

					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (NoAraRuleException e) {
				try {
					Log.w(logTag, "NoARARuleException no ara rule by aid : "
							+ ByteUtil.toHex(aid) + " and error msg: "
							+ e.getMessage());
					response.statusCode = 3101;

					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (NoSuchElementException e) {
				try {
					Log.w(logTag, "NoSuchElementException no ara rule by aid : "
							+ ByteUtil.toHex(aid) + " and error msg: "
							+ e.getMessage());
					response.statusCode = 3101;
					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (AppletNotFoundException e) {
				try {
					Log.w(logTag, "AppletNotFoundException no ara rule by aid : "
							+ ByteUtil.toHex(aid) + " and error msg: "
							+ e.getMessage());
					response.statusCode = 3101;

					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {
				// Any other failure, including an IOException from openChannel, escapes as a
				// RuntimeException.
				e.printStackTrace();
				Log.e(logTag, "Cann't open basic channel when select applet: "
						+ e.getMessage());
				throw new RuntimeException(e);
			}

			
		}

		return response;
	}

	@Override
	public final ResponseData transmitApdu(byte[] command, int commandLength) {
		byte[] apdu = null;
		byte[] responseApdu = null;
		ResponseData response = new ResponseData();
		// Returned unchanged for null or empty input and when reopening fails.
		response.statusCode = 3101;

		if(command == null || command.length == 0)
		{
			return response;
		}


		try {
			// A shorter commandLength sends only that prefix. One longer than the array makes
			// arraycopy throw, which ends as a RuntimeException below.
			if(commandLength!= command.length){
				apdu = new byte[commandLength];
				System.arraycopy(command, 0, apdu, 0, commandLength);
			}else{
				apdu = command;
			}

			// for select apdu
			if(apdu[1]==(byte) 0xA4 && apdu[2]==(byte)0x04){

				Log.d(logTag, "Command is select: "+ ByteUtil.toHex(command));
				
				// Lc is read from command, which shares its first bytes with apdu. For example, 00
				// A4 04 00 02 11 22 gives len 2 and selects 11 22. An Lc above 127 is negative
				// here and fails.
				byte len = command[4];
				byte[] appletAID = new byte[len];
				System.arraycopy(apdu, 5, appletAID, 0, len);
				if(appletAID.length > 0){
					return selectApplet(appletAID);
				}else{
					return selectApplet(defaultAid);
				}
				
				
			}

			Log.d(logTag, "Sending APDU command: "+ ByteUtil.toHex(apdu));

			// Closed channel , can't transmit
			if (this.channel == null || this.channel.isClosed() ) {
				Log.d(logTag, "Channel is null and close.");

				// Reopening selects this.aid again, the last AID given to selectApplet, before the
				// command is sent. A false result returns 3101 with no body.
				if(this.openChannel(this.seService)){
					Log.i(logTag, "Open Connection again when invoke closeChannel.");
					// transmit
					responseApdu = this.channel.transmit(apdu);
				}else{
					Log.e(logTag, "Failed to open connection");
					response.statusCode = 3101;
					return response;
				}
			} else {
				Log.d(logTag, "Channel isn't null and not is close.");
				// transmit directly		
				responseApdu = this.channel.transmit(apdu);
			}

			Log.d(logTag, "Response:"+ ByteUtil.toHex(responseApdu));
			// 3100 means the exchange ran; the card's own status words stay inside body.
			response.statusCode = 3100;
			response.body = responseApdu;
		} catch (Exception e) {
			Log.e(logTag, "Exchange error occured: "+e.getMessage());
			if(responseApdu != null){
				Log.e(logTag, "Response:"+ ByteUtil.toHex(responseApdu));
			}
			// Transport errors surface as a RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
		return response;
	}

	@Override
	public final void close() {

		// Channel, then session, then service, each only if still open or present, so a second
		// call does nothing.
		if (null != this.channel && !this.channel.isClosed()) {
			
			
			
			Log.i(logTag, "chanel closing ...");
			this.channel.close();
			this.channel = null;
		}
		if (null != this.session && !this.session.isClosed()) {
			Log.i(logTag, "session closing ...");

			this.session.close();

			this.session = null;
		}

		if (null != this.seService) {
			Log.i(logTag, "SEService shutdown ...");

			if(this.cardMode){
				try {
					Log.i(logTag, "switched to card mode.");
				} catch (Exception e) {
					Log.e(logTag, "Failed to switch to card mode.");
					e.printStackTrace();
				}
			}

			// After shutdown seService is null, so a later select or reopen fails inside
			// openChannel and surfaces as a RuntimeException.
			this.seService.shutdown();
			this.seService = null;
		}
	}

	@Override
	public final boolean isSessionOpen() {
		// Only the session is checked; a closed channel on an open session still counts as open.
		if(this.session!=null && !this.session.isClosed()){
			return true;
		}else{
			Log.d(logTag, "session is not available.");
			return false;
		}

	}

}
