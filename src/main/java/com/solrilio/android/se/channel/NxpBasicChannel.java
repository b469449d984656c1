/*
 * Gives callers APDU access to an embedded secure element through its basic channel, using the
 * nfceeapi SEService. Binding starts in the constructor, and NxpBasicServiceCallback calls
 * connectBasicChannel once the service connects; that call opens a new session and a basic channel
 * without passing an AID. Applets are then chosen by sending a SELECT command built by
 * SelectCommand over that channel. selectApplet does this after reconnecting, and transmitApdu
 * sends a SELECT for the stored AID again whenever it has to reopen. The session, reader, channel,
 * stored AID and last select response are shared fields.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.smartcard.lib.base.net.channel.SelectCommand;
import com.nxp.nfceeapi.Channel;
import com.nxp.nfceeapi.Reader;
import com.nxp.nfceeapi.SEService;
import com.nxp.nfceeapi.Session;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * <pre>
 * <b>SE basic channel class .</b>
 * Opens the basic channel to the eSE, manages the underlying channel and closes it.
 * </pre>
 * 
 */
public final class NxpBasicChannel extends AbstractSeiChannel implements SmartIo {

    static String logTag = "NXPBasicChannelImpl";

    private SEService seService = null;
    private Session session = null;
    private Channel channel = null;
    private boolean cardMode = false;
    private String packageName = null;
   
    /**
     * Holds the raw reply to the last SELECT sent by selectApplet, or the channel's own select
     * response right after connecting. It is reset to null when opening the channel fails.
     */
    private byte[] selectResponse = null;
    
    /**
     * The AID that a reconnect in transmitApdu selects again. It starts as defaultAid and is
     * replaced by every non-null selectApplet call, including one that fails.
     */
    private byte[] aid = null;
    /**
     * Used as the starting AID and for any SELECT by name that carries no AID bytes.
     */
    private byte[] defaultAid = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00,
            0x03, 0x00, 0x00, 0x00 };
    
    /**
     * Kept across calls, so a later call that finds no eSE reader keeps using the reader found
     * before.
     */
    private Reader reader = null;
       

    /**
     * The AID starts as the default. The service binds asynchronously and NxpBasicServiceCallback
     * opens the basic channel once it is connected.
     */
    protected NxpBasicChannel(Context context, SmartIoCallback callback) {

        if (context != null) {
            packageName = context.getPackageName();  
            Log.i(logTag, "caller pkg Name: " + packageName);
        }        
        //(AID:A0 00 00 00 03 00 00 00) 
        this.aid = this.defaultAid;
        
        NxpBasicServiceCallback serviceCallback = new  NxpBasicServiceCallback(this, callback);        
        seService = new SEService(context, serviceCallback);
        
    }    

    /**
     * Rebuilds the connection each time: any open session is closed first, so every call opens a
     * new session and a new basic channel. Returns false when there are no readers, no eSE reader
     * or a null channel. Opening failures clear selectResponse and are rethrown. The stored AID is
     * only logged here; callers send the SELECT themselves.
     */
    boolean connectBasicChannel(SEService service) throws IOException {       

        Log.d(logTag, "Begin to open connect serivce.");
        
        if (session != null && !session.isClosed()) {
            //session is opened for previous aid
            Log.i(logTag, "Session is available,need not open again.");     
            session.close();
            session = null;
        }      
        Log.d(logTag, "Getting to get reader." + service);
        Reader[] readers = service.getReaders();
        Log.d(logTag, "Got to get reader.");
        if (readers == null || readers.length == 0) {
            Log.e(logTag, "Can not get any readers");
            return false;
        }

        for (int i = 0; i < readers.length; i++) {
            Log.d(logTag, "readers's name: " + readers[i].getName());
            if (readers[i].getName().startsWith("eSE")) {
                reader = readers[i];
                break;
            }
        }

        if (reader == null) {
            Log.e(logTag, "No eSE reader.");
            return false;
        }
        
        if (session == null || session.isClosed()) {
            Log.d(logTag, "Begin to open session.");
            session = reader.openSession();
            Log.d(logTag, "Opened session.");
        } else {
            Log.i(logTag, "Session is avalibale.");
        }
        Log.i(logTag, "Open session sucessfully.");
        Log.i(logTag, "Begin to open channel.");

        try {            
            Log.i(logTag,
                    "Begin to open channel by aid: " + ByteUtil.toHex(aid));
            // Opens the basic channel without passing an AID. The applet is chosen by the SELECT
            // that selectApplet or transmitApdu sends next.
            channel = session.openBasicChannel(null);

            if (channel == null) {
                Log.e(logTag, "Failed to open open channel,channel is null.");
                return false;
            }
            Log.d(logTag,"Open channel sucessfully.");            
            selectResponse = channel.getSelectResponse();
            Log.d(logTag,
                    "Open channel sucessfully and response select apdu: "
                            + ByteUtil.toHex(selectResponse));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag,
                    "Failed to open open channel error msg: " + e.getMessage());
            selectResponse = null;
            
            throw e;
        }
        
    }   

    /**
     * Stores the AID, reconnects, and sends a SELECT built from that AID over the new basic
     * channel, returning status 3100 with the raw reply. A failed connect gives status 3101 with
     * body 6A82. The four caught access or lookup exceptions give status 3100 with body 6A82, and
     * other exceptions are wrapped in RuntimeException. A null AID returns null.
     */
    @Override
    public final ResponseData selectApplet(byte[] aid) {

        ResponseData rep = new  ResponseData();
        if (aid == null) {
            rep = null;
        } else {
            try {
                this.aid = aid;                
                if (!connectBasicChannel(seService)) {
                    Log.d(logTag, "Failed to select. ");
                    // A failed connect reports 3101 here, whereas the exception paths below report
                    // 3100.
                    rep.statusCode = 3101;
                    try {
                        Log.d(logTag, "set Responsed to 6A82.");
                        rep.body = ByteUtil.fromHex("6A82");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }                    
                } else {

                    byte[] selectApdu = SelectCommand.build(this.aid).toBytes();

                    Log.d(logTag,
                            "Retrieved select apdu: "
                                    + ByteUtil.toHex(selectApdu));

                    // send select over the basic channel
                    selectResponse = channel.transmit(selectApdu);

                    // The reply is returned as received; its status word is not checked here.
                    rep.statusCode = 3100;
                    if (this.selectResponse != null) {   
                        Log.d(logTag, "RespOfSelect value: " 
                                + ByteUtil.toHex(this.selectResponse));
                    }        
                    rep.body = this.selectResponse;                    
                }
            } catch (SecurityException ex) {
                try {
                    Log.w(logTag,
                          "SecurityException no ara rule by aid : "
                                  + ByteUtil.toHex(aid)
                                  + " and error msg: " + ex.getMessage());
                    rep.statusCode = 3100;
                    Log.d(logTag, "Responsed 6A82.");
                    rep.body = ByteUtil.fromHex("6A82");
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                
            } catch (NoAraRuleException ex) {
                try {
                    Log.w(logTag,
                        "NoARARuleException no ara rule by aid : "
                                + ByteUtil.toHex(aid)
                                + " and error msg: " + ex.getMessage());
                    rep.statusCode = 3100;
                    Log.d(logTag, "Responsed 6A82.");
                    rep.body = ByteUtil.fromHex("6A82");
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                                
            } catch (NoSuchElementException ex) {
                try {
                    Log.w(logTag,
                        "NoSuchElementException no ara rule by aid : "
                                + ByteUtil.toHex(aid)
                                + " and error msg: " + ex.getMessage());
                    rep.statusCode = 3100;
                    Log.d(logTag, "Responsed 6A82.");
                    rep.body = ByteUtil.fromHex("6A82");                    
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                
            } catch (AppletNotFoundException ex) {
                try {
                    Log.w(logTag,
                        "AppletNotFoundException no ara rule by aid : "
                                + ByteUtil.toHex(aid)
                                + " and error msg: " + ex.getMessage());
                    rep.statusCode = 3100;
                    Log.d(logTag, "Responsed 6A82.");
                    rep.body = ByteUtil.fromHex("6A82");                     
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                
                Log.e(logTag, "Cann't open basic channel when select applet: "
                        + ex.getMessage());
                throw new RuntimeException(ex);
            }
        }

        return rep;
    }

    @Override
    public final ResponseData transmitApdu(byte[] apdu, int dataLen) {

        ResponseData rep = new  ResponseData();
        
        rep.statusCode = 3101;
        if ((apdu == null) || apdu.length == 0) {
            return rep;
        }  

        byte[] responseAPDU = null;
        try {
            byte[] commandAPDU = null;
            if (dataLen != apdu.length) {
                commandAPDU = new byte[dataLen];
                System.arraycopy(apdu, 0, commandAPDU, 0, dataLen);
            } else {
                commandAPDU = apdu;
            }

            // For example, 00 A4 04 00 00 has Lc 0, so the default AID is selected. With Lc 8, the
            // eight bytes from offset 5 are selected instead. In both cases the result of
            // selectApplet is returned in place of a transmit.
            if (commandAPDU[1] == (byte) 0xA4 && commandAPDU[2] == 0x04) {
                Log.d(logTag, "Command is select...");
                // Lc is read from the caller's array as a signed byte. A value above 127 becomes
                // negative, the allocation throws, and the failure surfaces as RuntimeException.
                int lcLen = apdu[4];
                byte[] selectedAid = new byte[lcLen];
                System.arraycopy(commandAPDU, 5, selectedAid, 0, lcLen);
                if (selectedAid.length > 0) {
                    rep = selectApplet(selectedAid);
                } else {
                    rep = selectApplet(this.defaultAid);
                }
            } else {

                Log.d(logTag,
                        "Sending APDU command: " + ByteUtil.toHex(commandAPDU));

                if (channel != null && !channel.isClosed()) {
                    Log.d(logTag, "Channel isn't null and not is close.");
                    // Exchange APDU
                    responseAPDU = channel.transmit(commandAPDU);
                    rep.body = responseAPDU;

                    Log.d(logTag, "Response:" + ByteUtil.toHex(responseAPDU));                
                    
                    rep.statusCode = 3100;
                    rep.body = responseAPDU;
                } else {
                    Log.d(logTag, "Channel is null and close.");
                    // Reconnecting opens a new session and basic channel and selects the stored AID
                    // again before this command.
                    if (connectBasicChannel(seService)) {
                        Log.i(logTag,
                                "Open Connection again when invoke closeChannel.");
                        // The reply to this SELECT is not examined; the command below is sent
                        // whatever it returns.
                        channel.transmit(SelectCommand.build(this.aid).toBytes());
                        // Exchange APDU
                        responseAPDU = channel.transmit(commandAPDU);

                        Log.d(logTag,
                                "Response:" + ByteUtil.toHex(responseAPDU));
                        
                        rep.statusCode = 3100;
                        rep.body = responseAPDU;
                    } else {
                        Log.e(logTag, "Failed to open connection");
                        rep.statusCode = 3101;                        
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Exchange error occured: " + e.getMessage());
            if (responseAPDU != null) {
                Log.e(logTag, "Response:" + ByteUtil.toHex(responseAPDU));
            }
            // All failures here leave as a RuntimeException carrying the cause, including a
            // dataLen beyond the array or a short select.
            throw new RuntimeException(e);
        }

        return rep;
    }

    /**
     * Releases the channel, then the session, then the service, nulling each. Once seService is
     * null, a later selectApplet or reconnect fails on the null service and ends as
     * RuntimeException.
     */
    @Override
    public final void close() {        

        if (channel != null && !channel.isClosed()) {
            Log.i(logTag, "chanel closing ...");
            channel.close();
            channel = null;
        }
        if (session != null && !session.isClosed()) {
            Log.i(logTag, "session closing ...");
            session.close();
            session = null;
        }
        if (seService != null) {
            Log.i(logTag, "SEService shutdown ...");
            if (this.cardMode) {
                try {
                    Log.i(logTag, "switched to card mode.");                                      
                } catch (Exception ex) {
                    Log.e(logTag, "Failed to switch to card mode.");
                    ex.printStackTrace();
                }
            }

            seService.shutdown();
            seService = null;
        }        
        
    }

    /**
     * Checks only the session; the basic channel may still be closed.
     */
    @Override
    public final boolean isSessionOpen() {

        if (session != null && !session.isClosed()) {
            return true;
        } else {
            Log.d(logTag, "session is not available.");
            return false;
        }
    }   


}
