/*
 * Gives callers APDU access to an embedded secure element through logical channels opened per AID,
 * using the versioned nfceeapi SEService. The constructor starts binding the service, and
 * Nxp410LogicalServiceCallback calls connectLogicalChannel once the service connects; with no AID
 * stored yet, that call opens nothing. selectApplet stores the AID, opens a session (reused while
 * it stays open) and a fresh logical channel, and returns the channel's select response.
 * transmitApdu sends a SELECT by name to selectApplet and sends every other command over the
 * current channel, reopening it when needed. The session, channel, AID and select response are
 * shared mutable fields, and close releases them.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.nxp.nfceeapi.ver_4_1_2.Channel;
import com.nxp.nfceeapi.ver_4_1_2.Reader;
import com.nxp.nfceeapi.ver_4_1_2.SEService;
import com.nxp.nfceeapi.ver_4_1_2.Session;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * <pre>
 * <b>SE logical channel class .</b>
 * Opens logical channels to the eSE by AID, manages the underlying channel and closes it.
 * </pre>
 * 
 */
public final class Nxp410LogicalChannel extends AbstractSeiChannel implements SmartIo {

    /**
     * Package-visible so that Nxp410LogicalServiceCallback logs under the same tag.
     */
    static String logTag = "NXP410LogicalChannelImpl";

    private SEService seService = null;
    private Session session = null;
    private Channel channel = null;

    /**
     * AID from the last non-null selectApplet call. It stays stored even when that select fails,
     * so a later reconnect in transmitApdu retries the same AID.
     */
    private byte[] aid = null;
    /**
     * Select response of the most recently opened channel, returned as the body of selectApplet.
     * It is reset to null when opening a channel fails.
     */
    private byte[] selectResponse = null;    

    /**
     * Only starts the asynchronous service binding. No session or channel exists until an AID has
     * been stored and connectLogicalChannel runs.
     */
    protected Nxp410LogicalChannel(Context context, SmartIoCallback callback) {
        Log.i(logTag, "Constuct mothod,input previousAID");        
                
        Nxp410LogicalServiceCallback serviceCallback =
                new  Nxp410LogicalServiceCallback(this, callback);        
        seService = new SEService(context, serviceCallback);
        
    }    

    /**
     * Opens a session on the first reader whose name starts with eSE, then a channel for the
     * stored AID. Returns true without touching the service when no AID is stored. Returns false
     * when there are no readers or no eSE reader, and throws when the service stays null or
     * opening fails. It is called by selectApplet, by transmitApdu when the channel is gone, and
     * by the service callback.
     */
    boolean connectLogicalChannel(SEService service) throws IOException {

        // This check comes before the service wait, so a call with no AID never sleeps, even when
        // service is null.
        if (aid == null) { //no aid
            Log.i(logTag,
                    "No AID, this channel will be open in the next select APDU ");
            return true;
        }

        //wait for finishing service connection
        int cycles = 0;
        // Polls in 200 ms steps. cycles is checked only after each sleep, so up to eleven sleeps
        // happen before the break.
        while (service == null) {
            Log.d(logTag, "Se service is null, wait for " + cycles);
            try {
                // An interrupt during the sleep is swallowed and the loop keeps counting.
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (cycles >= 10) {
                Log.d(logTag, "Se service is null, " + cycles);
                break;
            }
            cycles++;
        }

        if (service == null) {
            Log.d(logTag,
                    "Se service is still not connected after wating for 2000 ms ");
            throw new RuntimeException("Se service is still not connected after waiting for 2000 ms");
        }

        Reader[] readers = service.getReaders();
        
        if (readers == null || readers.length == 0) {
            Log.e(logTag, "Can not get any readers");
            return false;
        }
        
        Reader eseReader = null;
        for (int i = 0; i < readers.length; i++) {
            Log.d(logTag, i + " readers's name: " + readers[i].getName());
            // Only the first matching reader is used; any later eSE readers are ignored.
            if (readers[i].getName().startsWith("eSE")) {
                eseReader = readers[i];
                break;
            }
        }        

        if (eseReader == null) {
            Log.e(logTag, "No eSE reader");
            return false;
        }

        try {
            Log.d(logTag, "Create Session from "
                    + eseReader.getName() + " reader...");
            // An open session from an earlier select is reused; only a missing or closed session
            // is replaced.
            if (session == null || session.isClosed()) {
                Log.i(logTag, "Begin to open session.");
                session = eseReader.openSession();
                Log.i(logTag, "Opened session.");
            } else {
                Log.i(logTag, "Session is avalibale.");
            }          
            
            if (aid != null && aid.length > 0) { //有aid执行到这里            
                // An open channel is closed and replaced even when the stored AID is unchanged, so
                // each select takes the select response of a newly opened channel.
                if (channel != null && !channel.isClosed()) {
                    //channel is opened for previous aid
                    try {
                        Log.d(logTag, "Closed channel");
                        // A failure to close is only logged, so it does not stop the new channel
                        // from opening.
                        channel.close();
                        channel = null;
                    } catch (Exception e) {
                        Log.w(logTag, "Failed to close channel:" + e.getMessage());
                    }        
                    
                    channel = openChannel(aid);
                    Log.i(logTag,
                            "Opened logical channel successfully,aid: "
                                    + ByteUtil.toHex(aid));
                    selectResponse = channel.getSelectResponse();
                } else {
                    Log.i(logTag, "Opening logical channel directly by aid:" + ByteUtil.toHex(aid));
                    channel = openChannel(aid);
                    selectResponse = channel.getSelectResponse();
                    Log.d(logTag,
                            "Opened logical channel successfully,aid: "
                                    + ByteUtil.toHex(aid));
                }
            } else {
                Log.i(logTag,
                        "No AID, this channel will be open in the next select APDU ");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the cached response so the previous applet's reply is not returned after a
            // failed open. The exception is then rethrown for selectApplet to map or wrap.
            selectResponse = null;
            Log.e(logTag,
                    "Failed to open logical channel, AID:"
                            + ByteUtil.toHex(aid));
            throw e;
        }
    }

    /**
     * Returns null for a null AID. The session must already be open, because both branches call it
     * directly.
     */
    private Channel openChannel(byte[] aid) throws IOException {

        Channel channel = null;
        if (aid == null) {
            Log.w(logTag, "AID is null, will not open channel");
        } else {

            String aidStr = ByteUtil.toHex(aid);
            Log.d(logTag, "aidStr:" + aidStr);
            
            // The hex comparison ignores case, so the casing that ByteUtil.toHex produces does not
            // matter for the match.
            if ("A00000015143525300".equalsIgnoreCase(aidStr)) {
                Log.d(logTag, "open CRS using basic channel");
                channel = session.openBasicChannel(aid);
            } else {
                channel = session.openLogicalChannel(aid);
            }
        }

        return channel;
    }

    /**
     * Returns null for a null AID. On success it returns status 3100 with the opened channel's
     * select response. When no eSE reader is found, or when one of the four caught access or
     * lookup exceptions occurs, it returns status 3100 with body 6A82. Any other exception is
     * wrapped in RuntimeException.
     */
    @Override
    public final ResponseData selectApplet(byte[] aid) {

        ResponseData rep = new  ResponseData();        
        if (aid == null) {
            rep = null;
        } else {
            try {
                // Stored before connecting, because connectLogicalChannel reads the field rather
                // than a parameter.
                this.aid = aid;
                if (!connectLogicalChannel(seService)) {
                    Log.d(logTag, "Failed to select. ");
                    rep.statusCode = 3100;
                    try {
                        Log.d(logTag, "set Responsed to 6A82.");
                        rep.body = ByteUtil.fromHex("6A82");
                        return rep;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return rep;
                    }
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
                    return rep;
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    return rep;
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
                    return rep;
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    return rep;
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
                    return rep;
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    return rep;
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
                    return rep;
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    return rep;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(logTag, "Cann't open logic channel when select applet: "
                        + ex.getMessage());
                throw new RuntimeException(ex);
            }

            // Reached only after a successful connect. The body is whatever getSelectResponse
            // returned, which may be null.
            rep.statusCode = 3100;
            if (this.selectResponse != null) {
                Log.d(logTag, "RespOfSelect value: " 
                        + ByteUtil.toHex(this.selectResponse));
            }        
            rep.body = this.selectResponse;
        }
        
        return rep;
    }

    /**
     * Sends one APDU, using only its first dataLen bytes. A SELECT by name with a nonempty AID
     * becomes a channel select instead of a transmit. A null or empty APDU, or one sent before any
     * applet is selected, returns status 3101 with no body, and failures are thrown as
     * RuntimeException.
     */
    @Override
    public final ResponseData transmitApdu(byte[] apdu, int dataLen) {

        Log.i(logTag,"Begin to exchange apdu.");

        ResponseData rep = new  ResponseData();
        
        rep.statusCode = 3101;
        if ((apdu == null) || apdu.length == 0) {
            return rep;
        }

        Log.d(logTag, "Apdu content: " + ByteUtil.toHex(apdu));

        byte[] responseAPDU = null;
        try {
            byte[] commandAPDU = null;
            if (dataLen != apdu.length) {
                commandAPDU = new byte[dataLen];
                System.arraycopy(apdu, 0, commandAPDU, 0, dataLen);
            } else {
                commandAPDU = apdu;
            }

            // Byte 1 is INS and byte 2 is P1; A4 with 04 is a SELECT by name. For example, 00 A4
            // 04 00 08 followed by eight AID bytes gives lcLen 8, and the eight bytes from offset
            // 5 become the AID.
            if (commandAPDU[1] == (byte) 0xA4 && commandAPDU[2] == 0x04) {
                Log.i(logTag,"Command is select...");
                // Lc is read from the caller's array as a signed byte. A value above 127 becomes
                // negative, the array allocation throws, and the caller gets a RuntimeException.
                int lcLen = apdu[4];
                byte[] selectedAid = new byte[lcLen];
                System.arraycopy(commandAPDU, 5, selectedAid, 0, lcLen);
                // A SELECT with Lc 0 is not treated as a select; it falls through and is sent as
                // an ordinary command.
                if (selectedAid.length > 0) {
                    return selectApplet(selectedAid);
                }
            }

            Log.d(logTag, "Sending APDU command: "
                    + ByteUtil.toHex(commandAPDU));

            if (channel != null && !channel.isClosed()) {
                Log.d(logTag, "Channel isn't null and not is close.");
                responseAPDU = channel.transmit(commandAPDU);

                Log.d(logTag, "Response:" + ByteUtil.toHex(responseAPDU));

                rep.statusCode = 3100;
                rep.body = responseAPDU;
            } else {
                Log.w(logTag, "Channel is null or close,open again.");
                // With no AID stored, connectLogicalChannel returns true but opens no channel, so
                // the null check sends this case to status 3101.
                if (connectLogicalChannel(seService) && channel != null) {

                    Log.i(logTag,"Open Connection again when invoke closeChannel.");
                    responseAPDU = channel.transmit(commandAPDU);

                    Log.d(logTag, "Response:" + ByteUtil.toHex(responseAPDU)); 
                    
                    rep.statusCode = 3100;
                    rep.body = responseAPDU;
                } else {
                    Log.e(logTag, "Failed to open connection");
                    rep.statusCode = 3101;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Exchange error occured: " + e.getMessage());
            if (responseAPDU != null) {
                Log.e(logTag, "Response:" + ByteUtil.toHex(responseAPDU));
            }
            // Every failure here leaves as a RuntimeException carrying the cause, including index
            // errors from a short command.
            throw new RuntimeException(e);
        }

        return rep;
    }

    /**
     * Releases the channel, then the session, then the service, nulling each. Afterwards seService
     * is null, so a later selectApplet waits through the service poll and then fails with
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
            Log.i(logTag, "session closing..");
            session.close();
            session = null;
        }
        if (seService != null) {
            Log.i(logTag, "SEService shutdown....");
            seService.shutdown();
            seService = null;
        }
        
    }

    /**
     * Reports only on the session; an open session does not mean a channel is open.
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
