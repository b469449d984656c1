/*
 * Gives callers APDU access to an embedded secure element through a logical channel for the
 * selected AID, using the nfceeapi SEService. The constructor starts binding and hands this object
 * to NxpLogicalServiceCallback. openChannel opens a session on the eSE reader, reuses it while it
 * stays open, and opens a logical channel for the stored AID. selectApplet moves the current AID
 * into previousAid before storing the new one, and openChannel keeps the open channel when the two
 * match, so selecting the same applet again returns the cached select response. exchangeApdu sends
 * a SELECT by name to selectApplet and sends all other commands over the current channel.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.nxp.nfceeapi.Channel;
import com.nxp.nfceeapi.Reader;
import com.nxp.nfceeapi.SEService;
import com.nxp.nfceeapi.Session;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

public final class NxpLogicalChannel extends AbstractSeiChannel implements SmartIo{
	static String logTag = "NXPLogicalChannelImpl";
	
	private SEService seService = null;
	private Session session = null;
	private Channel channel = null;
	private byte[] aid = null;
	private byte[] selectResponse = null;
	/**
	 * AID of the select before the current one. openChannel compares it with aid to decide whether
	 * the open channel can stay.
	 */
	private byte[] previousAid = null;

	protected NxpLogicalChannel(Context context,
			SmartIoCallback smartIoCallback) {
		 aid = null;
		 previousAid = null;
		Log.i(logTag, "Constuct mothod,input previousAID");

		NxpLogicalServiceCallback callBack = new NxpLogicalServiceCallback(
				this, smartIoCallback);
		this.seService = new SEService(context, callBack);
	}

	/**
	 * Returns true with nothing opened when no AID is stored. Returns false when there are no
	 * readers or no eSE reader, and true once a channel for the AID is opened or kept. Opening
	 * failures clear selectResponse and are rethrown.
	 */
	boolean openChannel(SEService service) throws IOException {
		boolean ret = false;

		if (null == aid) {
			Log.i(logTag, "No AID, this channel will be open in the next select APDU ");
			ret = true;
		}
		else
		{
			Reader[] readers = service.getReaders();
			if (readers == null || readers.length == 0) {
				Log.e(logTag, "Can not get any readers");
			} else {
				Reader tReader = null;
				for (int i = 0; i < readers.length; i++) {
					Log.d(logTag, i + " readers's name: " + readers[i].getName());
					if (readers[i].getName().startsWith("eSE")) {
						tReader = readers[i];
						break;
					}
				}
				
				if (null == tReader) {
					Log.e(logTag, "No eSE reader");
				} else {
					try {
						Log.d(logTag, "Create Session from " + tReader.getName()
								+ " reader...");
						if (null == session || session.isClosed()) {
							Log.d(logTag, "Begin to open session.");
							session = tReader.openSession();
							Log.d(logTag, "Opened session.");
						} else {// 不需要从新开，保留原来的session
							Log.d(logTag, "Session is avalibale.");
							Log.i(logTag, "Session is avalibale.");
						}
						if (null != aid && aid.length > 0) {
							if (null != channel && !channel.isClosed()) { 	
								// For example, selecting X and then Y closes the X channel and
								// opens one for Y. Selecting Y again finds previousAid equal to
								// aid, so the channel stays open and selectResponse keeps the
								// earlier reply.
								if(!ByteUtil.arraysEqual(previousAid, aid))
								{
									Log.d(logTag, "Closing the previous logical channel frist,previousAID:"+ByteUtil.toHex(previousAid)+" Open new logical Channel,AID: " + ByteUtil.toHex(aid) );								
									channel.close();
									Log.d(logTag, "Closed channel");						
									channel = null;							
									this.channel = session.openLogicalChannel(aid);
									Log.d(logTag, "Retrieve new session by channel is null.");
									this.selectResponse = this.channel.getSelectResponse();	
									Log.i(logTag, "Opened logical channel successfully,aid: " + ByteUtil.toHex(aid) );
								}
								else
								{
									Log.d(logTag, "Aid and previousAID is same,not need open again.");
								}
								
							} else {
								Log.d(logTag, "Opening logical channel directly by aid:"+ByteUtil.toHex(aid) );		
								this.channel = session.openLogicalChannel(aid);
								Log.d(logTag, "Retrieve new session.");
								this.selectResponse = this.channel.getSelectResponse();	
								Log.i(logTag, "Opened logical channel successfully,aid: " + ByteUtil.toHex(aid) );
							}							
							ret = true;
						}
						else
						{
							ret = true;
							Log.d(logTag, "No AID, this channel will be open in the next select APDU ");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 如果open channel 异常，则重置活动卡片
						this.selectResponse = null;
						String aidStr = ByteUtil.toHex(aid);			
						Log.e(logTag, "Failed to open logical channel, AID:" + aidStr);
						throw e;
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public ResponseData selectApplet(byte[] aid) {
		ResponseData response = new ResponseData();
		
		if (aid == null) {
			response = null;
		}else{
			try {
				
				//保留原来的aid，先不关闭
				this.previousAid = this.aid;
				this.aid = aid;
				
				//尝试打开对应通道否
				if (false == openChannel(seService)) {
					Log.d(logTag, "Failed to select. ");
					// No eSE reader gives status 3100 with body 6A82, the same result as the four
					// caught exceptions below.
					response.statusCode = 3100;
					try {
						Log.d(logTag, "set Responsed to 6A82.");								
						response.body = ByteUtil.fromHex("6A82");
						return response;
					} catch (Exception e) {							
						e.printStackTrace();
						return response;
					}
					
				}
			} catch(SecurityException e){	
				try {
			
				Log.w(logTag, "SecurityException no ara rule by aid : " + ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
				response.statusCode = 3100;
				Log.d(logTag, "Responsed 6A82.");							
				response.body = ByteUtil.fromHex("6A82");
				return response;
				} catch (Exception e1) {							
					e1.printStackTrace();
					return response;
				}
			} catch (NoAraRuleException e) {
				try {
				Log.w(logTag, "NoARARuleException no ara rule by aid : " + ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
				response.statusCode = 3100;
				Log.d(logTag, "Responsed 6A82.");							
				response.body = ByteUtil.fromHex("6A82");
				return response;
				} catch (Exception e1) {							
					e1.printStackTrace();
					return response;
				}
			}catch (NoSuchElementException e) {
				try {
				Log.w(logTag, "NoSuchElementException no ara rule by aid : " + ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
				response.statusCode = 3100;
				Log.d(logTag, "Responsed 6A82.");							
				response.body = ByteUtil.fromHex("6A82");
				return response;
				} catch (Exception e1) {							
					e1.printStackTrace();
					return response;
				}
			}catch (AppletNotFoundException e) {
				try {
				Log.w(logTag, "AppletNotFoundException no ara rule by aid : " + ByteUtil.toHex(aid)+" and error msg: "+e.getMessage());
				response.statusCode = 3100;
				Log.d(logTag, "Responsed 6A82.");							
				response.body = ByteUtil.fromHex("6A82");
				return response;
				} catch (Exception e1) {							
					e1.printStackTrace();
					return response;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "Cann't open basic channel when select applet: " + e.getMessage());
				throw new RuntimeException(e);			
			}
			// Reached after a successful open. For a repeated AID, the body is the cached response
			// from the original open.
			response.statusCode = 3100;
			if (null != this.selectResponse) {
				Log.d(logTag, "RespOfSelect value: " + ByteUtil.toHex(selectResponse));
			}
			response.body=this.selectResponse;
		}
		
		return response;
	}

	@Override
	public ResponseData exchangeApdu(byte[] commandApdu, int cmdLen) {
		// 如果有AID，使用该AID重新打开一次通道，但如果该AID已经打开，则不重复打开
		Log.d(logTag, "Begin to exchange apdu.");
		ResponseData response = new ResponseData();
		response.statusCode = 3101;
		if (null != commandApdu && commandApdu.length != 0) {
			Log.d(logTag, "Apdu content: " + ByteUtil.toHex(commandApdu));
			byte[] respData = null;
			byte[] command = commandApdu;
			try {
				if (cmdLen != commandApdu.length) {
					command = new byte[cmdLen];
					System.arraycopy(commandApdu, 0, command, 0, cmdLen);
				}

				// 使用INS和P1判断是否是select指令，如果是select指令，
				// 则执行选择的功能
				
				if (command[1] == (byte) 0xA4 && command[2] == 0x04) {
					Log.d(logTag, "Command is select...");

					byte[] aid = null;
					int aidLen = commandApdu[4];
					aid = new byte[aidLen];
					System.arraycopy(command, 5, aid, 0, aidLen);
					if (null != aid && aid.length > 0) {
						return this.selectApplet(aid);
						
					}
				}

				// 如果没有指定AID，则以channel存在情况处理程序
				// 如果AID下次需要选择，则会在下次select的是，重新打开通道
				Log.d(logTag, "Sending APDU command: "
						+ ByteUtil.toHex(command));
				if (null == this.channel || this.channel.isClosed()) {
					Log.d(logTag, "Channel is null and close.");
					// 如果未指定，则尝试打开对应通道
					if (false == openChannel(seService) || null == this.channel) {
						Log.e(logTag, "Failed to open connection");
						response.statusCode = 3101;
						return response;
					} else {
						Log.i(logTag, "Open Connection again when invoke closeChannel.");
					}
				}
				else
				{
					Log.d(logTag, "Channel isn't null and not is close.");
				} 
				respData = channel.transmit(command);
				Log.d(logTag, "Response:" + ByteUtil.toHex(respData));
				response.statusCode = 3100;
				response.body=respData;
			} catch (Exception e) {
				Log.e(logTag, "Exchange error occured: " + e.getMessage());
				if (null != respData) {
					Log.e(logTag, "Response:" + ByteUtil.toHex(respData));
				}
				// Every failure here leaves as a RuntimeException with the cause, including index
				// errors from a short command.
				throw new RuntimeException(e);
			} 

		}

		return response;
	}

	/**
	 * Releases the channel, then the session, then the service, children before parent. Channel and
	 * session are nulled only if they were still open; the service is shut down even before it has
	 * connected.
	 */
	@Override
	public void close() {
	
		if (null != channel && !channel.isClosed()) {
			Log.i(logTag, "chanel closing ...");
			channel.close();
			channel = null;
		}

		if (null != session && !session.isClosed()) {
			Log.i(logTag, "session closing..");
			session.close();
			session = null;
		}

		if (null != seService) {
			Log.i(logTag, "SEService shutdown....");
			seService.shutdown();
			seService = null;
		}
	}

	/**
	 * Checks only the session; the channel for the current AID may be closed.
	 */
	@Override
	public boolean isSessionOpen() {
		if (null != session && ! session.isClosed()) {
			return true;
		}else {
			Log.d(logTag, "session is not available.");
			return false;
		}
	}

}
