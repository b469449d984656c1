/*
 * Implements SmartIo over the Open Mobile API. The constructor starts an SEService, and
 * selectApplet then opens a session on the first reader whose name starts with selectedSeType,
 * plus a basic channel to the given aid. The channel's select response becomes the select result.
 * Access-rule, missing-element and applet-not-found errors, and a missing reader, give a 6A82 body
 * instead of an exception. transmit routes SELECT commands back into selectApplet and sends all
 * other APDUs on the open channel, reopening session and channel with the last aid when the
 * channel is closed.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.exception.AppletNotFoundException;
import com.solrilio.android.exception.NoAraRuleException;

import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public final class BasicChannelImpl extends AbstractSeiChannel implements SmartIo {

    /**
     * Tag name for log.
     */
    static String tag = "BasicChannelImpl";

    /**
     * se service of simaliance.
     */
    private SEService seService = null;

    /**
     * Session instance.
     */
    private Session session = null;

    /**
     * Channel instance.
     */
    private Channel channel = null;

    /**
     * NfcAdapter instance.
     */
    private NfcAdapter nfcAdapter = null;

    /**
     * Applet aid.
     */
    private byte[] aid = null;

    /**
     * selected SE type.
     */
    private String selectedSeType = SmartIoFactory.seTypeEse;

    /**
     * response to select command.
     */
    private byte[] selectResponse = null;

    /**
     * Protected constructor.
     *
     * @param context        context
     * @param smartIoCallback smartIoCallback
     */
    protected BasicChannelImpl(Context context, SmartIoCallback smartIoCallback) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // BasicChannelServiceCallback receives both this channel and the caller's callback;
        // SEService reports its connection to that object.
        BasicChannelServiceCallback seServiceImplCallback = new BasicChannelServiceCallback(this, smartIoCallback);
        // SEService binds asynchronously, so seService is set at once, but its readers may not be
        // usable until the service callback fires.
        seService = new SEService(context, seServiceImplCallback);
    }

    /**
     * Open connection.
     *
     * @param serviceTmp service
     * @throws Exception Exception
     */
    boolean openConnection(SEService serviceTmp) throws Exception {
        // Returns true once a new session and basic channel are open. It returns false when no
        // reader exists or none matches the prefix. Errors while opening the session or channel
        // are rethrown after selectResponse is cleared.
        boolean state = false;

        // check session
        if (session != null && session.isClosed() != true) {
            // Any open session is closed here, so each successful call ends with a newly opened
            // session.
            Log.i(tag, "Session is available,need not open again.");
            session.close();
            session = null;
        }

        // check service
        int i = 0;
        while (serviceTmp == null) {
            Log.d(tag, "Se service is null, wait for " + i);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (i >= 10) {
                Log.d(tag, "Se service is null, " + i);
                break;
            }

            i++;
        }

        // disconnect sets seService to null, so every later selectApplet reaches this throw and
        // rethrows it as RuntimeException.
        if (serviceTmp == null) {
            Log.d(tag, "Se service is still not connected after wating for 2000 ms ");
            throw new RuntimeException("Se service is still not connected after waiting for 2000 ms");
        }

        // get excepted type of readers
        Reader[] readers = serviceTmp.getReaders();
        // check readers
        if (readers != null && readers.length != 0) {
            Reader readerTmp = null;
            for (int j = 0; j < readers.length; j++) {
                Log.d(tag, "readers's name: " + readers[j].getName());
                // Prefix match: with selectedSeType "eSE", a reader named "eSE1" is chosen, and
                // the first match in the array wins.
                if (readers[j].getName().startsWith(selectedSeType)) {
                    readerTmp = readers[j];
                    break;
                }
            }

            if (readerTmp == null) {
                Log.e(tag, "No eSE reader.");
                // The caller turns this false into a 3101 result with a 6A82 body.
                return state;
            }

            // open session
            try {
                if (session == null || session.isClosed()) {
                    Log.i(tag, "Begin to open session.");
                    session = readerTmp.openSession();
                    Log.i(tag, "Opened session.");
                } else {
                    Log.i(tag, "Session is avalibale.");
                    /* check channel */
                    if (channel != null && channel.isClosed() != true) {
                        Log.d(tag, "close the old channel first ");
                        try {
                            channel.close();
                            channel = null;
                        } catch (Exception e) {
                            Log.w(tag, "Failed to close channel");
                        }
                    }
                }

                Log.i(tag, "Open session sucessfully.");

                // aid holds the value stored by the latest selectApplet call, including one made
                // for a SELECT sent through transmit.
                if (aid != null) {
                    Log.i(tag, "Begin to open channel by aid: " + ByteUtil.toHex(aid));
                    // open basic channel
                    channel = session.openBasicChannel(aid);
                } else {
                    Log.i(tag, "Begin to open channel without aid.");
                    // without an aid, a fixed default aid is used
                    byte[] defaultAid = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00};
                    // A null aid opens the channel to this fixed aid rather than passing null to
                    // openBasicChannel.
                    channel = session.openBasicChannel(defaultAid);
                }

                Log.i(tag, "Open channel sucessfully.");

                // save the select response.
                selectResponse = channel.getSelectResponse();

                Log.d(tag, "Open channel sucessfully and response select apdu: " + ByteUtil.toHex(selectResponse));
                state = true;

            } catch (Exception e) {
                Log.e(tag, "Error occured during open connection", e);

                e.printStackTrace();

                selectResponse = null;

                // selectApplet's catch clauses decide whether this becomes a 6A82 result or a
                // RuntimeException.
                throw e;
            }
        } else {
            // No readers at all returns false without throwing.
            Log.e(tag, "Can not get any readers.");
        }

        return state;
    }

    /**
     * Stores aidTmp as the current aid before connecting, so a later reopen in transmit reuses it
     * even when this select fails. A connected channel gives 3100 with the select response. No
     * matching reader gives 3101 with 6A82. The four named exceptions give 3100 with 6A82, and any
     * other exception is rethrown as RuntimeException.
     */
    @Override
    public ResponseData selectApplet(byte[] aidTmp) {
        ResponseData selectAidResp = new ResponseData();
        try {
            aid = aidTmp;

            boolean openConnState = openConnection(seService);

            Log.d(tag, "openConnState: " + openConnState);

            if (openConnState == false) {
                Log.d(tag, "Failed to select. ");

                selectAidResp.statusCode = 3101;
                try {
                    Log.d(tag, "set Responsed to 6A82.");
                    selectAidResp.body = ByteUtil.fromHex("6A82");
                } catch (Exception re) {
                    re.printStackTrace();
                }
            } else {
                // finished select
                selectAidResp.statusCode = 3100;
                // set response data
                if (selectResponse != null) {
                    Log.d(tag, "RespOfSelect value: " + ByteUtil.toHex(selectResponse));
                }

                // The raw response captured from the channel is returned with no status-word check
                // here.
                selectAidResp.body = selectResponse;
            }

        } catch (SecurityException se) {
            try {
                Log.w(tag, "SecurityException no ara rule by aid : " + ByteUtil.toHex(aidTmp) + " and error msg: "
                        + se.getMessage());

                // Status is 3100 even though the applet was not reached, so callers must look at
                // the 6A82 body to tell the cases apart.
                selectAidResp.statusCode = 3100;

                // set response data
                {
                    Log.d(tag, "Responsed 6A82.");
                    selectAidResp.body = ByteUtil.fromHex("6A82");
                }

            } catch (Exception re) {
                re.printStackTrace();
            }
        } catch (NoAraRuleException nu) {

            try {
                Log.w(tag, "NoARARuleException no ara rule by aid : " + ByteUtil.toHex(aidTmp) + " and error msg: "
                        + nu.getMessage());

                selectAidResp.statusCode = 3100;

                // set response data
                {
                    Log.d(tag, "Responsed 6A82.");
                    selectAidResp.body = ByteUtil.fromHex("6A82");
                }

            } catch (Exception re) {
                re.printStackTrace();
            }

        } catch (NoSuchElementException ne) {

            try {
                Log.w(tag, "NoSuchElementException no ara rule by aid : " + ByteUtil.toHex(aidTmp) + " and error msg: "
                        + ne.getMessage());

                selectAidResp.statusCode = 3100;

                // set response data
                {
                    Log.d(tag, "Responsed 6A82.");
                    selectAidResp.body = ByteUtil.fromHex("6A82");
                }

            } catch (Exception re) {
                re.printStackTrace();
            }
        } catch (AppletNotFoundException ae) {

            try {
                Log.w(tag, "AppletNotFoundException applet no found by aid : " + ByteUtil.toHex(aidTmp)
                        + " and error msg: " + ae.getMessage());

                selectAidResp.statusCode = 3100;

                // set response data
                {
                    Log.d(tag, "Responsed 6A82.");
                    selectAidResp.body = ByteUtil.fromHex("6A82");
                }

            } catch (Exception re) {
                re.printStackTrace();
            }
        } catch (Exception e) {

            e.printStackTrace();

            Log.e(tag, "Cann't open basic channel when select applet: " + e.getMessage());

            throw new RuntimeException(e);

        }
        return selectAidResp;
    }

    /**
     * commandLength is the number of command bytes to send and must not exceed the command
     * length. A 14-byte command with commandLength 13 sends the first 13 bytes.
     */
    @Override
    public ResponseData transmit(byte[] command, int commandLength) {
        byte[] response = null;

        ResponseData transmitResp = new ResponseData();

        // A null or empty command, a missing session and a failed reopen all return with this 3101
        // status and no body.
        transmitResp.statusCode = 3101;

        if (command == null || command.length == 0) {
            return transmitResp;
        }

        try {

            // check session
            if (!isCardConnected()) {
                // transmit never opens the first session itself, so even a SELECT sent here is
                // refused until selectApplet has opened one.
                return transmitResp;
            }

            byte[] apduCommand = command;
            // A commandLength larger than command.length makes arraycopy throw, which surfaces as
            // RuntimeException.
            if (commandLength != command.length) {
                apduCommand = new byte[commandLength];
                System.arraycopy(command, 0, apduCommand, 0, commandLength);
            }

            Log.d(tag, "Sending APDU command: " + ByteUtil.toHex(apduCommand));

            // select
            if (apduCommand[1] == (byte) 0xa4 && apduCommand[2] == (byte) 0x04) {

                Log.d(tag, "Command is select...");

                // select
                byte length = command[4];
                // For 00 A4 04 00 07 followed by a 7-byte aid, Lc 7 copies bytes 5 to 11 as the
                // aid. Lc 0 gives an empty array, so the select is made with a null aid and
                // therefore uses the fixed aid in openConnection.
                byte[] temp = new byte[length];
                System.arraycopy(apduCommand, 5, temp, 0, length);

                if (temp.length > 0) {
                    Log.d(tag, "aid2: " + ByteUtil.toHex(temp));
                    // select
                    transmitResp = selectApplet(temp);
                } else {
                    // select
                    transmitResp = selectApplet(null);
                }
            } else {

                // other command besides select
                if (channel != null && channel.isClosed() != true) {
                    Log.d(tag, "Channel is avaiable ");

                    // Send apdu
                    response = channel.transmit(apduCommand);

                    Log.d(tag, "Response:" + ByteUtil.toHex(response));

                    transmitResp.statusCode = 3100;
                    transmitResp.body = response;
                } else {
                    Log.d(tag, "Channel is null or closed, need open again");
                    // open connection
                    boolean isConnected = openConnection(seService);
                    // The reopen uses the aid from the last selectApplet call, and because
                    // openConnection closes the session first, both session and channel are
                    // rebuilt.
                    if (isConnected == true) {
                        Log.i(tag, "Open Connection again when invoke closeChannel.");
                        // send apdu
                        response = channel.transmit(apduCommand);
                    } else {
                        return transmitResp;
                    }

                }

                // not select
                Log.d(tag, "Response: " + ByteUtil.toHex(response));
                transmitResp.statusCode = 3100;
                transmitResp.body = response;

            }
        } catch (Exception e) {
            Log.e(tag, "Exchange error occured: " + e.getMessage());

            if (response != null) {
                Log.e(tag, "Response:" + ByteUtil.toHex(response));
            }

            // This also covers a SELECT whose selectApplet call rethrew, so every failure here
            // reaches the caller unchecked.
            throw new RuntimeException(e);
        }

        return transmitResp;
    }

    /**
     * Closes in order: channel, session, service. Channel and session become null only if they
     * were still open; the service is shut down even before it has connected. After the service is
     * gone, selectApplet throws RuntimeException.
     */
    @Override
    public void disconnect() {
        if (channel != null) {
            if (channel.isClosed() != true) {
                Log.i(tag, "chanel closing ...");
                channel.close();
                channel = null;
            }
        }

        if (session != null) {
            if (session.isClosed() != true) {
                Log.i(tag, "session closing ...");
                session.close();
                session = null;
            }
        }

        if (seService != null) {
            Log.i(tag, "SEService shutdown ....");
            seService.shutdown();
            seService = null;
        }
    }

    @Override
    public boolean isCardConnected() {
        // Only the session is checked; a closed channel still counts as connected, and transmit
        // reopens it.
        boolean isSessionOpen = false;
        if (session != null && session.isClosed() != true) {
            isSessionOpen = true;
        } else {
            Log.d(tag, "session is not available.");
        }

        return isSessionOpen;
    }
}
