/*
 * Exchanges APDUs with a secure element through the Open Mobile API. The constructor starts an
 * SEService whose connection callback calls openChannel, and selectApplet and transmitApdu later
 * call openChannel again with the stored AID. openChannel picks a reader by name prefix, reuses or
 * opens a Session, and opens a channel to the AID, keeping that channel's select response. The
 * fields seService, session, channel, aid and selectResponse are shared by all these calls, and
 * close releases them. selectApplet always uses statusCode 3100 and reports failure with a 6A82
 * body; transmitApdu starts at 3101 and sets 3100 only after a transmit.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.util.Log;

import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

public final class LogicalChannelImpl extends AbstractSeiChannel implements SmartIo {
	/**
	 * Package-visible so LogicalChannelServiceCallback logs under the same tag.
	 */
	static String logTag = "LogicalChannelImpl";
	private SEService seService = null;
	private Session session = null;
	private Channel channel = null;
	/**
	 * Set only by selectApplet; while it is null, openChannel opens nothing and returns true.
	 */
	private byte[] aid = null;
	/**
	 * Select response of the channel opened last; set to null when opening fails and returned as
	 * the body by selectApplet.
	 */
	private byte[] selectResponse = null;
	private String readerPrefix = SmartIoFactory.seTypeEse;


	protected LogicalChannelImpl(Context context, SmartIoCallback callback) {
		this.aid = null;
		Log.i(logTag,"Constuct mothod,input previousAID.");

		// aid was just set to null, so when this service connects, openChannel returns true
		// without opening a session and the callback gets onConnected with no channel yet.
		this.seService = new SEService(context, new LogicalChannelServiceCallback(this,callback));
	}

	boolean openChannel(SEService service) {


		// if aid is not set , will not open channel
		if(aid != null ){
			// wait for the SE service
			int i = 0;
			// Sleeps in 200 ms steps; i is checked after each sleep, so the loop breaks once i
			// reaches 10, after 11 sleeps.
			while(service  == null){
				Log.d(logTag, "Se service is null, wait for "+i);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
				if(i >= 10){
					Log.d(logTag, "Se service is null, "+i);
					break;
				}
				i++;
			}
			if(service  == null){
				Log.d(logTag, "Se service is still not connected after wating for 2000 ms ");
				throw new RuntimeException("Se service is still not connected after waiting for 2000 ms");
			}

			Reader[] readers = service.getReaders();
			if (readers == null || readers.length == 0) {
				Log.e(logTag, "Can not get any readers.");
				return false;
			}

			Reader eseReader = null;
			for (int j = 0; j < readers.length; j++) {
				Log.d(logTag, "readers's name: " + readers[j].getName());
				// The first reader whose name starts with readerPrefix is taken; later matches are
				// ignored.
				if(!readers[j].getName().startsWith(this.readerPrefix)){
					continue;
				}

				Log.d(logTag, "reader's name is: " + readers[j].getName());
				eseReader = readers[j];
				break;
			}

			if (eseReader == null) {
				Log.e(logTag, "No eSE reader.");
				return false;
			}

			try {
				Log.d(logTag, "Create Session from "+eseReader.getName()+" reader ...");			

				// An open session is reused, so repeated selects share one session until it
				// closes.
				if(session == null || session.isClosed()){
					Log.d(logTag, "Begin to open session.");
					this.session = eseReader.openSession();
					Log.d(logTag, "Opened session.");
				}else{
					Log.d(logTag, "Session is avalibale.");
				}

				// An empty, non-null AID array reaches this point and returns true with a session
				// but no channel.
				if(aid == null || aid.length <= 0){
					Log.i(logTag, "No AID, this channel will be open in the next select APDU.");
					return true;
				}

				if(channel == null || channel.isClosed()){
					Log.i(logTag, "Opening logical channel directly by aid: "+ ByteUtil.toHex(aid));
					channel = openAidChannel(aid);
					selectResponse = channel.getSelectResponse();
					Log.i(logTag, "Opened logical channel successfully,aid: "+ ByteUtil.toHex(aid));
				}else{
					// An open channel is closed and reopened, so every call selects aid afresh; a
					// failure to close is only logged.
					try{
						Log.d(logTag, "Closed channel.");
						channel.close();
						channel = null;
					}catch(Exception e2){
						Log.w(logTag, "Failed to close channel:"+e2.getMessage());
					}
					channel = openAidChannel(aid);
					selectResponse = channel.getSelectResponse();
					Log.i(logTag, "Opened logical channel successfully,aid: "+ ByteUtil.toHex(aid));
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "Failed to open open channel error msg: "+e.getMessage());
				selectResponse = null;
				throw e;
			}
			return true;
		}else{
			Log.i(logTag, "No AID, this channel will be open in the next select APDU.");
			return true;
		}
	}

	/**
	 * Needs session to be open, which openChannel ensures before calling it. The hex string is
	 * compared ignoring case, so the case of the ByteUtil.toHex output does not matter.
	 */
	private Channel openAidChannel(byte[] aids) {

		if (aids == null){
			Log.w(logTag, "AID is null, will not open channel");
			return null;
		}

		String aidStr = ByteUtil.toHex(aids);
		Log.d(logTag, "aidStr:"+aidStr);

		// the CRS applet is opened on the basic channel
		if("A00000015143525300".equalsIgnoreCase(aidStr)){
			Log.d(logTag, "open CRS use basicachannel");
			return this.session.openBasicChannel(aids);
		}else{
			return this.session.openLogicalChannel(aids);
		}
	}

	/**
	 * A null aid returns null. A false result from openChannel, or a SecurityException,
	 * NoAraRuleException, NoSuchElementException or AppletNotFoundException, gives statusCode 3100
	 * with body 6A82. Any other exception is wrapped in a RuntimeException. On success the body is
	 * selectResponse, which may be null.
	 */
	@Override
	public final ResponseData selectApplet(byte[] aid) {
		ResponseData response = new ResponseData();
		if(aid == null)
		{
			response = null;
		}else{

			try {
				// Stored before opening, so a later transmitApdu that reopens the channel uses
				// this AID even if this open fails.
				this.aid = aid;
				if(!openChannel(this.seService)){
					Log.d(logTag, "Failed to select.");
					response.statusCode = 3100;
					try {
						Log.d(logTag, "set Responsed to 6A82.");
						response.body = ByteUtil.fromHex("6A82");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}else{
					response.statusCode = 3100;

					if(this.selectResponse != null){
						Log.d(logTag, "RespOfSelect value: "+ByteUtil.toHex(this.selectResponse));
					}

					response.body = this.selectResponse;

					
				}

			} catch (SecurityException e) {
				try {
					Log.w(logTag, "SecurityException no ara rule by aid : "+ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
					response.statusCode = 3100;
					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}catch (NoAraRuleException e) {
				try {
					Log.w(logTag, "NoARARuleException no ara rule by aid : "+ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
					response.statusCode = 3100;
					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}catch (NoSuchElementException e) {
				try {
					Log.w(logTag, "NoSuchElementException no ara rule by aid : "+ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
					response.statusCode = 3100;
					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}catch (AppletNotFoundException e) {
				try {
					Log.w(logTag, "AppletNotFoundException no ara rule by aid : "+ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
					response.statusCode = 3100;
					Log.d(logTag, "Responsed 6A82.");
					response.body = ByteUtil.fromHex("6A82");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "Cann't open logic channel when select applet: "+e.getMessage());
				throw new RuntimeException(e);
			}
		}

		return  response;
	}

	/**
	 * A null or empty command returns statusCode 3101 with no body and sends nothing.
	 */
	@Override
	public final ResponseData transmitApdu(byte[] command, int commandLength) {
		Log.d(logTag, "Begin to exchange apdu.");
		byte[] apdu = null;
		byte[] responseApdu = null;
		ResponseData response = new ResponseData();
		response.statusCode = 3101;

		if(command == null || command.length == 0)
		{
			return response;
		}
		try {

			// Only the first commandLength bytes are sent. If commandLength exceeds
			// command.length, arraycopy throws and the catch below wraps the exception in a
			// RuntimeException.
			if(commandLength!= command.length){
				apdu = new byte[commandLength];
				System.arraycopy(command, 0, apdu, 0, commandLength);
			}else{
				apdu = command;
			}

			// for select apdu
			if(apdu[1]==(byte) 0xA4 && apdu[2]==(byte)0x04){
				Log.d(logTag, "Command is select ...");
				byte len = command[4];
				byte[] appletAID = new byte[len];
				System.arraycopy(apdu, 5, appletAID, 0, len);
				if(appletAID.length > 0){
					return selectApplet(appletAID);
				}
			}

			Log.d(logTag, "Sending APDU command: "+ ByteUtil.toHex(apdu));

			// Closed channel , can't transmit
			if (channel == null || channel.isClosed() ) {
				Log.d(logTag, "Channel is null and close.");
				
				
				if(!openChannel(this.seService) || channel == null){
					Log.e(logTag, "Failed to open connection");
					response.statusCode = 3101;
					return response;
				}
				
				Log.i(logTag, "Open Connection again when invoke closeChannel.");
				// transmit
				responseApdu = channel.transmit(apdu);
				
				if(responseApdu != null){
					try{
						// 6881: the logical channel is no longer available
						if(responseApdu.length != 0 && responseApdu[responseApdu.length-2] == (byte) 0x68 && responseApdu[responseApdu.length-1] == (byte) 0x81){
							Log.i(logTag,"Logic channel is not available");
							// Closed and dropped so that openChannel opens a new channel. The retry
							// happens once, and if it fails the first response is kept.
							channel.close();
							channel = null;
							
							if(openChannel(this.seService)){
								Log.i(logTag, "Transmit again.");
								responseApdu = channel.transmit(apdu);
							}
						}
					}catch(Exception e2){
						Log.w(logTag, "Failed to refresh channel,error msg: "+e2.getMessage());
					}
				}
				
					
				
			} else {				
				Log.d(logTag, "Channel isn't null and not is close.");
				// transmit directly		
				responseApdu = channel.transmit(apdu);
				
				
			}
			Log.d(logTag, "Response:"+ ByteUtil.toHex(responseApdu));
			// Set to 3100 whenever a transmit returned, even if responseApdu is null.
			response.statusCode = 3100;
			response.body = responseApdu;
		} catch (Exception e) {
			Log.e(logTag, "Exchange error occured: "+e.getMessage());
			if(responseApdu != null){
				Log.e(logTag, "Response:"+ ByteUtil.toHex(responseApdu));
			}
			throw new RuntimeException(e);
		}
		return response;
	}

	@Override
	public final void close() {

		if (this.channel != null && !this.channel.isClosed()) {
			Log.i(logTag, "chanel closing ...");
			this.channel.close();
			this.channel = null;
		}
		if (this.session != null && !this.session.isClosed()) {
			Log.i(logTag, "session closing..");
			this.session.close();
			this.session = null;
		}

		if (this.seService != null) {
			Log.i(logTag, "SEService shutdown ...");
			this.seService.shutdown();
			this.seService = null;
		}
	}

	@Override
	public final boolean isSessionOpen() {
		if(this.session!=null && !this.session.isClosed()){
			return true;
		}else{
			Log.d(logTag, "session is not available.");
			return false;
		}

	}

	
}
