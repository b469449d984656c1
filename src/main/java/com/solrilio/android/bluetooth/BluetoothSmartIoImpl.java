/*
 * Adapts a BluetoothLink to the SmartIo channel. The constructor creates the link and, if it is
 * not yet connected, hands a DeviceOpener to a thread pool so the device address is opened in the
 * background. DeviceOpener stores the open result in cardConnected and posts message 0 to
 * ConnectHandler, which tells the SmartIoCallback whether the connection succeeded. selectApplet
 * builds an ISO 7816 SELECT-by-name command and passes it to the inherited exchange. transmit
 * sends APDUs straight to the link and follows a 61xx or 6Cxx status word with one extra command.
 * disconnect closes the link and shuts the pool down.
 */
package com.solrilio.android.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velraria.bluetooth.BluetoothLink;
import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;
import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BluetoothSmartIoImpl extends AbstractSeiChannel implements SmartIo {

    /**
     * Address handed to BluetoothLink.open by DeviceOpener, which reads this package-private field
     * directly.
     */
    String deviceAddress = "";

    /**
     * Shared with DeviceOpener, which opens it on a pool thread; disconnect closes it and then
     * sets it to null.
     */
    BluetoothLink qhBluetooth = null;

    /**
     * Written by DeviceOpener from the open result and read by ConnectHandler and isCardConnected;
     * it stays false until the opener task has run.
     */
    boolean cardConnected = false;

    /**
     * Runs the DeviceOpener task; disconnect shuts it down and leaves the field null.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Holds the link reply across the steps of transmit, where a follow-up reply may be joined
     * onto it; each call overwrites it.
     */
    private byte[] response = null;

    /**
     * Created by a field initializer during construction, so the handler binds to the looper of
     * the thread running the constructor, and callback calls arrive on that thread.
     */
    Handler handler = new ConnectHandler(this);

    /**
     * Receives onConnected or onError from ConnectHandler once the open attempt finishes.
     */
    SmartIoCallback callback = null;

    /**
     * Rebuilt at the start of each transmit call and returned from it.
     */
    private ResponseData lastResponse = null;

    /**
     * Seconds for each of the two awaitTermination waits in disconnect, so disconnect can block
     * for up to 120 seconds in total.
     */
    private long shutdownTimeout = 60;

    /**
     * Returns before the device is open; the outcome arrives later through the callback. If
     * creating the link throws, message 0 is posted while cardConnected is still false, so the
     * callback receives onError.
     */
    public BluetoothSmartIoImpl(Context context, String deviceAddress,
                                SmartIoCallback smartioCallback) {

        this.deviceAddress = deviceAddress;

        this.callback = smartioCallback;

        try {
            Log.d("BTQHSmartIOImpl", "QH begin...");
            qhBluetooth = new BluetoothLink(context);
            if (qhBluetooth == null) {
                Log.e("BTQHSmartIOImpl",
                        "Failed to new QHBluetooth,null " + deviceAddress);
                handler.sendEmptyMessageDelayed(0, 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BTQHSmartIOImpl",
                    "Failed to new QHBluetooth " + e.getMessage());
            // The short delay lets the constructor return before ConnectHandler reports the
            // failure.
            handler.sendEmptyMessageDelayed(0, 10);
        }

        // connect for the first time
        if (qhBluetooth != null && !qhBluetooth.isConnected()) {

            if (executor == null) {
                Log.d("BTQHSmartIOImpl", "Executors init");
                executor = Executors.newFixedThreadPool(5);
            }

            // The open runs on a pool thread and posts message 0 when it is done, so the callback
            // is never called from inside this constructor.
            executor.execute(new DeviceOpener(this));
        }
    }

    /**
     * Returns null for a null aid. Otherwise statusCode is 3100 once exchange returns, and 3101 if
     * it throws. For a 7-byte aid the command is 12 bytes: 00 A4 04 00 07 followed by the aid.
     */
    @Override
    public ResponseData selectApplet(byte[] aid) {

        ResponseData selectAidResp = new ResponseData();

        selectAidResp.statusCode = 3101;

        // nothing is selected without an aid
        if (aid == null) {
            return null;
        }

        byte[] cmd = null;
        if (aid != null) {
            // The aid length is cast to one byte and used both as Lc in byte 4 and as the copy
            // length.
            byte l = (byte) aid.length;
            cmd = new byte[aid == null ? 5 : 5 + l];
            cmd[0] = 0x00;
            cmd[1] = (byte) 0xA4;
            cmd[2] = (byte) 0x04;
            cmd[3] = 0x00;
            if (aid != null) {
                cmd[4] = l;
                System.arraycopy(aid, 0, cmd, 5, l);
            }
            Log.d("BTQHSmartIOImpl", "Get APDU By InstanceID: " + ByteUtil.toHex(cmd));
        }

        try {

            selectAidResp = super.exchange(cmd);

            if (selectAidResp != null && selectAidResp.body != null) {

                Log.d("BTQHSmartIOImpl", "Select appid response apdu: "
                        + ByteUtil.toHex(selectAidResp.body));

            }

            // finished select
            selectAidResp.statusCode = 3100;

        } catch (Exception e) {

            // Reached only when exchange or the logging of its result throws.
            selectAidResp.statusCode = 3101;

        }

        return selectAidResp;
    }

    /**
     * Sends one APDU over the link and returns the reply with statusCode 3100. A null or empty
     * command returns statusCode 3101 with no body. Any failure, including a null reply, is
     * rethrown as RuntimeException.
     */
    @Override
    public ResponseData transmit(byte[] command, int recvLength) {

        lastResponse = new ResponseData();

        lastResponse.statusCode = 3101;

        if (command == null || command.length == 0) {
            return lastResponse;
        }

        Log.d("BTQHSmartIOImpl", "input apdu: " + ByteUtil.toHex(command));

        try {

            byte[] temp = command;

            // drop a trailing Le byte
            if (temp.length > 5) {
                int len = temp.length;
                Log.d("BTQHSmartIOImpl", "apdu's len: " + len);
                short lc = (short) (temp[4] & 0xFF);
                Log.d("BTQHSmartIOImpl", "apdu's lc: " + lc);
                short le = (short) (len - 5);
                Log.d("BTQHSmartIOImpl", "apdu's dataAndLeLen: " + le);
                // If the bytes after the 5-byte header number exactly Lc + 1, the last one is Le
                // and is removed. Example: 00 A4 04 00 02 3F 00 00 has 8 bytes and Lc 2, with 3
                // bytes after the header, so the final 00 is dropped.
                if (le == lc + 1) {
                    // has le
                    byte[] newapdu = new byte[len - 1];
                    System.arraycopy(temp, 0, newapdu, 0, len - 1);
                    temp = newapdu;
                    Log.d("BTQHSmartIOImpl", "new apdu: " + ByteUtil.toHex(temp));
                } else {
                    Log.d("BTQHSmartIOImpl", "APDU no le.");
                }
            }

            Log.d("BTQHSmartIOImpl", "Begin to exchange apdu:"
                    + ByteUtil.toHex(temp));
            // Blocks on the link; the reply ends with the two status bytes SW1 and SW2, which the
            // checks below read.
            response = qhBluetooth.sendApdu(temp);
            if (response == null) {
                throw new RuntimeException("Failed to no data received.");
            }

            Log.d("BTQHSmartIOImpl", "response apdu: " + ByteUtil.toHex(response));

            // SW1 0x61 means SW2 more bytes are waiting, so a GET RESPONSE (00 C0 00 00) is sent
            // with Le set to SW2.
            if (response[response.length - 2] == 0x61) {

                byte[] temp2 = new byte[5];

                Log.d("BTQHSmartIOImpl", "Send apdu again by 61.");

                temp2[0] = 0x00;
                temp2[1] = (byte) 0xC0;
                temp2[2] = 0x00;
                temp2[3] = 0x00;
                temp2[4] = response[response.length - 1];

                Log.d("BTQHSmartIOImpl", "temp: " + ByteUtil.toHex(temp2));

                byte[] secondResponse = qhBluetooth.sendApdu(temp2);

                Log.d("BTQHSmartIOImpl", "Response second: " + ByteUtil.toHex(secondResponse));

                // Only one follow-up is made. A second 61 or 6C in secondResponse is returned as it
                // stands.
                byte[] totalResponse = new byte[response.length - 2
                        + secondResponse.length];

                // The first reply's data, without its 61xx status, is followed by the whole second
                // reply, including its status. Example: AA BB 61 10 plus an 18-byte second reply
                // gives 2 + 18 = 20 bytes.
                System.arraycopy(response, 0, totalResponse, 0,
                        response.length - 2);
                System.arraycopy(secondResponse, 0, totalResponse, response.length
                        - 2, secondResponse.length);

                Log.d("BTQHSmartIOImpl", "Response 61 total response2: "
                        + ByteUtil.toHex(totalResponse));

                response = totalResponse;
            } else if (response[response.length - 2] == 0x6c) {

                // SW1 0x6C means the Le was wrong and SW2 gives the right length, so the original
                // 4-byte header is resent with SW2 as its fifth byte.
                byte[] temp2 = new byte[5];

                Log.d("BTQHSmartIOImpl", "Send apdu again by 6c.");

                temp2[0] = temp[0];
                temp2[1] = temp[1];
                temp2[2] = temp[2];
                temp2[3] = temp[3];
                temp2[4] = response[response.length - 1];

                Log.d("BTQHSmartIOImpl", "temp: " + ByteUtil.toHex(temp2));

                byte[] secondResponse = qhBluetooth.sendApdu(temp2);

                Log.d("BTQHSmartIOImpl", "Response second: " + ByteUtil.toHex(secondResponse));

                // Joined the same way as in the 61 case; for a bare 6C xx first reply, 0 bytes are
                // kept and the result is just the second reply.
                byte[] totalResponse = new byte[response.length - 2
                        + secondResponse.length];

                System.arraycopy(response, 0, totalResponse, 0,
                        response.length - 2);
                System.arraycopy(secondResponse, 0, totalResponse, response.length
                        - 2, secondResponse.length);

                Log.d("BTQHSmartIOImpl", "Response 6C total response: "
                        + ByteUtil.toHex(totalResponse));

                response = totalResponse;

            }

        } catch (Exception e) {
            Log.e("BTQHSmartIOImpl", "Exchange error occured: " + e.getMessage());
            // Callers get an unchecked exception, not a ResponseData, when the link fails or
            // returns nothing.
            throw new RuntimeException(e);
        }
        lastResponse.statusCode = 3100;
        lastResponse.body = response;

        if (lastResponse.body != null) {
            Log.d("BTQHSmartIOImpl", "response: "
                    + ByteUtil.toHex(lastResponse.body));
        }

        return lastResponse;

    }

    /**
     * Closes the link first, then shuts the pool down: shutdown, wait up to shutdownTimeout
     * seconds, then shutdownNow and wait again. A failed close is logged and qhBluetooth stays
     * set. The executor field ends up null on every path, even when tasks did not stop.
     */
    @Override
    public void disconnect() {
        Log.d("BTQHSmartIOImpl", "---------disconnecting--------");

        // close bluetooth
        if (qhBluetooth != null) {
            try {
                qhBluetooth.close();
                qhBluetooth = null;
                Log.d("BTQHSmartIOImpl", "QH bluetooth closed.");
            } catch (Exception e) {
                Log.e("BTQHSmartIOImpl",
                        "failed to close hBluetooth :" + e.getMessage());
                e.printStackTrace();
            }
        }

        if (executor != null) {
            try {
                Log.d("BTQHSmartIOImpl", "start to shutdown executor");
                try {

                    Log.d("BTQHSmartIOImpl", "executor shutdown");

                    executor.shutdown(); // Disable new tasks from being
                    // submitted
                    if (executor.awaitTermination(shutdownTimeout,
                            TimeUnit.SECONDS) == false) {

                        // shutdownNow interrupts running tasks, such as a DeviceOpener still
                        // inside open.
                        executor.shutdownNow(); // Cancel currently executing
                        // tasks
                        // Wait a while for tasks to respond to being cancelled
                        if (executor.awaitTermination(shutdownTimeout,
                                TimeUnit.SECONDS) == false) {
                            Log.e("BTQHSmartIOImpl",
                                    "executor did not terminate");
                        } else {
                            Log.d("BTQHSmartIOImpl", "finished to shut down 1");
                            executor = null;
                        }
                    } else {
                        Log.d("BTQHSmartIOImpl", "finished to shut down");
                        executor = null;
                    }

                } catch (Exception e) {
                    Log.e("BTQHSmartIOImpl",
                            "failed to shutdown executor:" + e.getMessage());
                    e.printStackTrace();
                }
                executor = null;
            } catch (Exception e) {
                Log.e("BTQHSmartIOImpl",
                        "faild to shutdownAndAwaitTermination" + e.getMessage());
                e.printStackTrace();
            }
        }

        Log.d("BTQHSmartIOImpl", "---------disconnected--------");
    }

    /**
     * Reports the last DeviceOpener result; neither transmit nor disconnect changes it.
     */
    @Override
    public boolean isCardConnected() {
        Log.d("BTQHSmartIOImpl", "isCardConnected:" + cardConnected);
        return cardConnected;
    }

}
