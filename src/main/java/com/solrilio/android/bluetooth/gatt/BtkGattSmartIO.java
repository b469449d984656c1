/*
 * Carries smart-card APDUs to a device over a Bluetooth LE GATT link and implements the SmartIo
 * channel. The constructor starts the connection. Outgoing requests are built as ApduFrame
 * objects. writeBytes escapes each frame, wraps it in 0xC0 delimiters and splits it into 20-byte
 * pieces. Notification chunks come back through onReceive, which reassembles, unescapes and parses
 * them into the shared response field. sendAndWait pairs the two halves: it clears response,
 * writes, and polls until onReceive fills it. transmitApdu runs activateSe and getAtr until
 * activation succeeds, then relays each APDU through transmitFrame, and close sends a release
 * frame and tears the link down.
 */
package com.solrilio.android.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solrilio.android.se.channel.SmartIo;
import com.solrilio.android.se.channel.SmartIoCallback;
import com.solrilio.android.smartio.BluetoothIOHelper;
import com.c.a.codec.ByteUtil;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.AbstractSeiChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * BTK蓝牙方式IO通道。继承AbstractSeiChannel。
 * @see com.seapi.core.base.net.channel.AbstractSeiChannel
 */
public final class BtkGattSmartIO extends AbstractSeiChannel implements SmartIo {

    //服务
    public final static UUID serviceUuid = UUID.fromString("48eb9001-f352-5fa0-9b06-8fcaa22602cf");
    //write处理
    public final static UUID writeUuid = UUID.fromString("48eb9002-f352-5fa0-9b06-8fcaa22602cf");
    //monitor标志位
    public final static UUID notifyUuid = UUID.fromString("48eb9003-f352-5fa0-9b06-8fcaa22602cf");
    /**
     * The standard Client Characteristic Configuration descriptor UUID, written to switch on
     * notifications for a characteristic.
     */
    public final static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Guards pendingChunks; writeBytes adds every chunk after the first under this lock.
     */
    ReentrantLock writeLock;
    boolean notifyReady;
    boolean writeReady;
    boolean connected;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeChar;
    /**
     * Raw list of byte[] chunks. For a long frame, writeBytes writes only the first chunk itself
     * and leaves the rest here in order.
     */
    ArrayList pendingChunks;
    /**
     * Holds the frame being gathered from notifications, and the unescaped bytes once it is
     * complete. sendAndWait clears it before each send.
     */
    private byte[] receiveBuffer;
    /**
     * The low nibble of seqHigh plus all of seqLow form a 12-bit sequence counter, and the high
     * nibble of seqHigh is carried unchanged. activateSe seeds both.
     */
    private byte seqHigh;
    private byte seqLow;
    private Context context;
    private String address;
    /**
     * Held by sendAndWait for the whole send-and-poll cycle, so exchanges through it run one at a
     * time.
     */
    private ReentrantLock responseLock;
    private ReentrantLock receiveLock;
    private int lastError;
    /**
     * Volatile so the polling loop in sendAndWait sees changes made on other threads. Waiting
     * continues only while this equals BT_CONNECTED.
     */
    volatile int state;
    /**
     * Written by onReceive only after every field is filled, and polled by sendAndWait.
     */
    private volatile ApduFrame response;
    private final static int BT_IDLE = 0;
    private final static int BT_CONNECTING = 2;
    private final static int BT_CONNECTED = 3;
    private BluetoothGattCallback gattCallback;
    int authResult;
    /**
     * Stays true until activateSe returns 0, so transmitApdu repeats activation and the ATR read
     * on each call until then.
     */
    private boolean needsInit;
    /**
     * Lets close send the release frame and disconnect only once.
     */
    private boolean sessionOpen;
    Handler handler;
    SmartIoCallback listener;

    /**
     * Resolves the device through BluetoothIOHelper and calls connectGatt with autoConnect false,
     * which makes a direct connection attempt. The connection outcome arrives later through
     * gattCallback. Any exception in the try block, including a null device from the helper, is
     * printed and swallowed, so the object is still returned; gatt then stays null and writeBytes
     * declines to send.
     */
    public BtkGattSmartIO(final Context context, final String btAddress, final SmartIoCallback callback) {
        this.state = BT_IDLE;
        this.response = null;
        this.notifyReady = false;
        this.writeReady = false;
        this.connected = false;
        this.authResult = 0;
        this.listener = null;
        this.needsInit = true;
        this.sessionOpen = true;
        this.handler = new AuthHandler(this);

        this.context = context;
        this.address = btAddress;
        this.listener = callback;
        this.pendingChunks = new ArrayList();
        this.responseLock = new ReentrantLock();
        this.receiveLock = new ReentrantLock();
        this.writeLock = new ReentrantLock();
        this.gattCallback = new GattCallback(this, callback);

        try {
            BluetoothDevice btDevice = BluetoothIOHelper.getInstance(context).getDevice(btAddress);

            boolean connectStatus = true;
            if (this.state == 0) {
                this.notifyReady = false;
                this.writeReady = false;
                this.state = BT_CONNECTING;

                this.gatt = btDevice.connectGatt(this.context, false, this.gattCallback);
            } else {
                connectStatus = false;
            }

            Log.d("BTGDSmartIOImpl2", "Connect status: " + connectStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the frame, then busy-polls until onReceive publishes a response, the timeout in
     * milliseconds passes, or state leaves BT_CONNECTED. Returns -1 if the link is not connected
     * at the end, even when a response arrived. Returns -2 on timeout. Otherwise it returns the
     * reply's paramC, which callers treat as success only when it is 0.
     */
    private int sendAndWait(final ApduFrame sendApdu, final int timeout) {
        int respCode = -1;
        this.responseLock.lock();
        // Clearing before the write stops a frame left from an earlier exchange from ending this
        // wait at once.
        this.receiveBuffer = null;
        this.response = null;

        writeBytes(sendApdu.frame);
        long sendTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - sendTime < timeout && state == BT_CONNECTED) {
            if (response != null) {
                break;
            }
        }

        this.responseLock.unlock();
        if (state != BT_CONNECTED) {
            return respCode;
        }
        if (response == null) {
            return -2;
        }
        // In a reply, paramC is byte 5 of the decoded frame and carries the result code.
        respCode = response.paramC;
        return respCode;
    }

    /**
     * Sends the activation frame with zero sequence fields and waits up to one second. On code 0
     * with at least two payload bytes, those bytes seed seqHigh and seqLow for every later frame.
     * paramC selects the operation in outgoing frames: 1 in close, 2 here, 3 in getAtr, 4 in
     * transmitFrame and 5 in authenticate.
     */
    private int activateSe() {
        ApduFrame activeFrame = new ApduFrame();
        activeFrame.head = 1;
        activeFrame.type = 0;
        activeFrame.code = 0;
        activeFrame.paramA = 0;
        activeFrame.paramB = 1;
        activeFrame.paramC = 2;
        activeFrame.paramD = 0;
        activeFrame.paramE = 0;
        activeFrame.buildFrame();
        int respCode = sendAndWait(activeFrame, 1000);
        if (respCode == 0 && this.response.payload != null && this.response.payload.length >= 2) {
            this.seqHigh = this.response.payload[0];
            this.seqLow = this.response.payload[1];
        }
        return respCode;
    }

    /**
     * A chunk that starts with 0xC0 and has more than one byte begins a new frame and discards
     * anything gathered before. Any other chunk is appended, or dropped if no frame has begun. A
     * lone C0 chunk therefore acts as the closing delimiter of a frame already in progress.
     */
    final synchronized void onReceive(final byte[] btbuff) {
        int i = 0;
        receiveLock.lock();
        if (btbuff == null || btbuff.length == 0) {
            receiveLock.unlock();
            return;
        }
        if (btbuff[0] == -64 && btbuff.length > 1) {
            this.receiveBuffer = btbuff;
        } else {
            if (this.receiveBuffer == null) {
                receiveLock.unlock();
                return;
            }
            byte[] joined = new byte[this.receiveBuffer.length + btbuff.length];
            System.arraycopy(this.receiveBuffer, i, joined, i,
                    this.receiveBuffer.length);
            System.arraycopy(btbuff, i, joined, this.receiveBuffer.length, btbuff.length);
            this.receiveBuffer = joined;

        }

        // Only a trailing 0xC0 completes a frame; until then the bytes just accumulate.
        if (this.receiveBuffer[this.receiveBuffer.length - 1] == -64) {
            byte[] temp = this.receiveBuffer;
            int count = temp.length;
            ArrayList output = new ArrayList();

            // Undoes the stuffing done by writeBytes. Every 0xC0 is dropped, DB DC becomes C0, DB
            // DD becomes DB, and a DB before any other byte is dropped while that byte is kept.
            // Example: C0 01 DB DC 02 C0 decodes to 01 C0 02.
            for (int j = 0; j < count; j++) {
                if (temp[j] != -64) {
                    if (temp[j] != -37 || j >= count - 1) {
                        output.add(Byte.valueOf(temp[j]));
                    } else if (temp[j + 1] == -36) {
                        output.add(Byte.valueOf((byte) -64));
                        j++;
                    } else if (temp[j + 1] == -35) {
                        output.add(Byte.valueOf((byte) -37));
                        j++;
                    }
                }
            }

            byte[] decoded = new byte[output.size()];
            while (i < decoded.length) {
                decoded[i] = ((Byte) output.get(i)).byteValue();
                i++;
            }

            // A frame shorter than the seven fields head through paramD is discarded and response
            // stays null, so sendAndWait keeps waiting.
            if (decoded.length < 7) {
                Log.d("BTGDSmartIOImpl2", "onRecvData: frame too short, length " + decoded.length);
                this.receiveBuffer = null;
                receiveLock.unlock();
                return;
            }


            this.receiveBuffer = decoded;
            Log.d("BTGDSmartIOImpl2", "onRecvData: " + ByteUtil.toHex(this.receiveBuffer));
            ApduFrame tmpResp = new ApduFrame();

            // Bytes 0 to 7 are head, type, code and paramA to paramE, the payload follows, and the
            // last byte is the checksum. Example: a 12-byte frame gives payloadLen 3, payload
            // bytes 8 to 10 and checksum byte 11. With 9 bytes or fewer the payload is null.
            tmpResp.head = this.receiveBuffer[0];
            tmpResp.type = this.receiveBuffer[1];
            tmpResp.code = this.receiveBuffer[2];
            tmpResp.paramA = this.receiveBuffer[3];
            tmpResp.paramB = this.receiveBuffer[4];
            tmpResp.paramC = this.receiveBuffer[5];
            tmpResp.paramD = this.receiveBuffer[6];
            if (this.receiveBuffer.length > 7) {
                tmpResp.paramE = this.receiveBuffer[7];
            } else {
                tmpResp.paramE = 0;
            }

            int payloadLen = this.receiveBuffer.length - 9;
            if (payloadLen > 0) {
                byte[] tmpPayload = new byte[payloadLen];
                System.arraycopy(this.receiveBuffer, 8, tmpPayload, 0, payloadLen);
                tmpResp.payload = tmpPayload;
            } else {
                tmpResp.payload = null;
            }
            tmpResp.checksum = this.receiveBuffer[this.receiveBuffer.length - 1];
            // Assigning response last, after every field is set, is what ends the polling loop in
            // sendAndWait.
            this.response = tmpResp;

        }

        receiveLock.unlock();
    }

    /**
     * Replaces each 0xC0 with DB DC and each DB with DB DD, so a delimiter never appears inside
     * the body, then wraps the result in 0xC0. It sends the frame in 20-byte pieces, the payload
     * size of the default BLE ATT MTU of 23. Returns false when gatt or writeChar is null or when
     * any step throws.
     */
    private boolean writeBytes(byte[] sendBuf) {
        if (gatt == null || writeChar == null) {
            return false;
        }

        try {
            int count = sendBuf.length;
            ArrayList output = new ArrayList();
            for (int j = 0; j < count; j++) {
                if (sendBuf[j] == -64) {
                    output.add(Byte.valueOf((byte) -37));
                    output.add(Byte.valueOf((byte) -36));
                } else if (sendBuf[j] == -37) {
                    output.add(Byte.valueOf((byte) -37));
                    output.add(Byte.valueOf((byte) -35));
                } else {
                    output.add(Byte.valueOf(sendBuf[j]));
                }
            }

            output.add(0, Byte.valueOf((byte) -64));
            output.add(Byte.valueOf((byte) -64));
            int size = output.size();
            byte[] tempOutput = new byte[size];
            for (int idx = 0; idx < size; idx++) {
                tempOutput[idx] = ((Byte) output.get(idx)).byteValue();
            }
            sendBuf = tempOutput;

            int buffLen = sendBuf.length;

            // Example: a 45-byte stuffed frame gives ceil(45 / 20) = 3 chunks of 20, 20 and 5
            // bytes.
            int chunkCount = (int) Math.ceil((float) buffLen / 20);
            Log.d("BTGDSmartIOImpl2", "time=" + chunkCount);

            if (chunkCount > 1) {
                int k = 0;
                for (; k < chunkCount; k++) {
                    byte[] chunk = Arrays.copyOfRange(sendBuf, k * 20, k * 20 + (buffLen - k * 20 > 20 ? 20 : buffLen - k * 20));
                    // Only the first chunk is written here; the others go to pendingChunks and
                    // this method does not write them.
                    if (k == 0) {
                        Log.d("BTGDSmartIOImpl2", "time >1 writeBytes: " + ByteUtil.toHex(chunk));
                        writeChar.setValue(chunk);
                        gatt.writeCharacteristic(writeChar);
                    } else {
                        writeLock.lock();// 加锁
                        pendingChunks.add(chunk);// 将数据放入待发送队列
                        writeLock.unlock();
                    }
                }
            } else {
                byte[] data = Arrays.copyOfRange(sendBuf, 0, buffLen);
                Log.d("BTGDSmartIOImpl2", "writeBytes: " + ByteUtil.toHex(data));
                writeChar.setValue(data);
                gatt.writeCharacteristic(writeChar);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Advances the sequence and sends the ATR request with a one-second wait. Returns the reply
     * payload on code 0, or null otherwise.
     */
    private byte[] getAtr() {
        ApduFrame getAtrFrame = new ApduFrame();
        getAtrFrame.head = 1;
        getAtrFrame.type = 0;
        nextSeq();
        getAtrFrame.code = this.seqHigh;
        getAtrFrame.paramA = this.seqLow;
        getAtrFrame.paramB = 1;
        getAtrFrame.paramC = 3;
        getAtrFrame.paramD = 0;
        getAtrFrame.paramE = 0;
        getAtrFrame.buildFrame();
        int respCode = sendAndWait(getAtrFrame, 1000);
        Log.d("BTGDSmartIOImpl2", "getATR, mLastError: " + respCode);
        if (respCode != 0) {
            return null;
        }
        return this.response.payload;
    }

    /**
     * Advances the 12-bit counter, wrapping from 4095 to 1, and keeps the high nibble of seqHigh.
     * The 0x0F00 mask also strips the sign extension of a negative seqHigh. Example: seqHigh 0x21
     * and seqLow 0xFF read as 0x1FF = 511, which becomes 512 = 0x200 and is stored as seqHigh 0x22
     * and seqLow 0x00.
     */
    private void nextSeq() {
        int newSeq = (this.seqHigh << 8 & 0x0F00) + (this.seqLow & 0x00FF);
        if (newSeq == 4095) {
            newSeq = 1;
        } else {
            newSeq++;
        }

        this.seqHigh = (byte) ((this.seqHigh & 0x00F0) + (newSeq >> 8 & 0x000F));
        this.seqLow = (byte) (newSeq & 0x00FF);
    }

    /**
     * Sends the APDU with the next sequence number and its length split big-endian into paramD and
     * paramE, then waits up to three seconds. Example: a 261-byte APDU gives paramD 0x01 and
     * paramE 0x05. The code is stored in lastError, and the method returns the reply payload, or
     * null on any nonzero code.
     */
    private byte[] transmitFrame(byte[] apdu) {
        ApduFrame apduFrame = new ApduFrame();
        nextSeq();
        apduFrame.code = this.seqHigh;
        apduFrame.paramA = this.seqLow;
        apduFrame.paramB = 1;
        apduFrame.paramC = 4;

        int apduLen = apdu.length;

        apduFrame.paramD = (byte) (apduLen >> 8 & 0x00FF);
        apduFrame.paramE = (byte) (apduLen & 0x00FF);
        apduFrame.payload = apdu;
        apduFrame.buildFrame();

        this.lastError = sendAndWait(apduFrame, 3000);
        Log.d("BTGDSmartIOImpl2", "doTransAPDU, mLastError: " + this.lastError);

        if (this.lastError != 0) {
            return null;
        }
        return this.response.payload;

    }

    /**
     * Sends a fixed 23-byte payload, whose length paramE states, with zero sequence fields.
     * Returns the code from sendAndWait after waiting up to 100 seconds.
     */
    int authenticate() {
        ApduFrame authFrame = new ApduFrame();
        authFrame.head = 1;
        authFrame.type = 0;
        authFrame.code = 0;
        authFrame.paramA = 0;
        authFrame.paramB = 0;
        authFrame.paramC = 5;
        authFrame.paramD = 0;
        authFrame.paramE = 23;
        authFrame.payload = new byte[]{2, 49, 50, 51, 52, 53, 54, 49, 50, 51, 52, 53, 54, 49, 50, 51, 52, 53, 54, 49, 50, 51, 52};
        authFrame.buildFrame();
        return sendAndWait(authFrame, 100000);
    }

    /**
     * waitConnected polls the flag set here, and close clears it after a successful release.
     */
    final void onAuthenticated() {
        // Only an authentication answered with 0 marks the link connected.
        this.connected = this.authResult == 0;
    }

    /**
     * Builds the command 00 A4 04 00, then Lc, then the AID, and passes it to the inherited
     * sendApdu. Example: a 7-byte AID yields a 12-byte APDU with Lc 07. A null AID returns null.
     * An exception from sendApdu returns a new ResponseData with status 3101, and otherwise the
     * reply comes back with status 3100.
     */
    @Override
    public final ResponseData selectApplet(byte[] applicationId) {
        ResponseData respData = null;
        ResponseData failedData = new ResponseData();
        byte[] sendApdu = null;
        failedData.statusCode = 3101;
        if (applicationId != null) {
            if (applicationId != null) {

                byte appLen = (byte) applicationId.length;

                int apduLen = 5 + (applicationId == null ? 0 : appLen);
                sendApdu = new byte[apduLen];
                sendApdu[0] = 0;
                sendApdu[1] = -92;
                sendApdu[2] = 4;
                sendApdu[3] = 0;
                if (applicationId != null) {
                    sendApdu[4] = appLen;
                    System.arraycopy(applicationId, 0, sendApdu, 5, appLen);
                }
                Log.d("BTGDSmartIOImpl2", "Get APDU By InstanceID: " + ByteUtil.toHex(sendApdu));
            }
            try {
                respData = super.sendApdu(sendApdu);
            } catch (Exception e) {
                failedData.statusCode = 3101;
                return failedData;
            }
            try {
                if (respData != null && respData.body != null) {
                    Log.d("BTGDSmartIOImpl2", "Select appid response apdu: " + ByteUtil.toHex(respData.body));
                }
                respData.statusCode = 3100;
                return respData;
            } catch (Exception e) {
                respData.statusCode = 3101;
            }
        }

        return respData;
    }

    /**
     * Returns status 3100 with the reply bytes. For null or empty input it returns 3101 with no
     * body. The ATR is only logged. A missing reply or any other failure is logged and rethrown as
     * a RuntimeException.
     */
    @Override
    public final ResponseData transmitApdu(byte[] sendApdu, int timeout) {
        ResponseData respData = new ResponseData();
        respData.statusCode = 3101;
        if (sendApdu == null || sendApdu.length == 0) {
            return respData;
        }

        Log.d("BTGDSmartIOImpl2", "input apdu: " + ByteUtil.toHex(sendApdu));
        try {

            if (needsInit) {
                int seOn = activateSe();
                if (seOn == 0) {
                    needsInit = false;
                }
                Log.d("BTGDSmartIOImpl2", "SEON: " + seOn);

                byte[] atr = getAtr();
                Log.d("BTGDSmartIOImpl2", "ATR: " + ByteUtil.toHex(atr));
            }

            // When the bytes after the header number Lc + 1, the last byte is Le and is removed
            // before sending. Example: 00 A4 04 00 02 3F 00 00 has 3 such bytes and Lc 2, so it is
            // sent as 00 A4 04 00 02 3F 00.
            if (sendApdu.length > 5) {
                int apduLen = sendApdu.length;
                Log.d("BTGDSmartIOImpl2", "apdu's len: " + apduLen);
                short lc = (short) (0xFF & sendApdu[4]);
                Log.d("BTGDSmartIOImpl2", "apdu's lc: " + lc);
                byte tmpLe = (byte) (apduLen - 5);
                Log.d("BTGDSmartIOImpl2", "apdu's dataAndLeLen: " + tmpLe);
                if (tmpLe == lc + 1) {
                    byte[] tmp = new byte[apduLen - 1];
                    System.arraycopy(sendApdu, 0, tmp, 0, apduLen - 1);
                    sendApdu = tmp;
                    Log.d("BTGDSmartIOImpl2", "Split LE apdu: " + ByteUtil.toHex(sendApdu));
                } else {
                    Log.d("BTGDSmartIOImpl2", "APDU no le.");
                }
            }

            Log.d("BTGDSmartIOImpl2", "Exchange apdu: " + ByteUtil.toHex(sendApdu));
            byte[] recvApdu = transmitFrame(sendApdu);
            if (recvApdu == null) {
                throw new RuntimeException("Failed to no data received.");
            }

            // A 61xx status triggers 00 C0 00 00 xx, the ISO 7816 GET RESPONSE command, and the
            // second reply replaces the 61xx trailer. Example: a reply of just 61 10 is followed
            // by 00 C0 00 00 10, and the result is the second reply alone.
            if (recvApdu[recvApdu.length - 2] == 97) {
                byte[] temp = new byte[5];
                Log.d("BTGDSmartIOImpl2", "Send apdu again by 61.");

                temp[0] = 0;
                temp[1] = (byte) 0xc0;
                temp[2] = 0;
                temp[3] = 0;

                temp[4] = recvApdu[recvApdu.length - 1];

                Log.d("BTGDSmartIOImpl2", "temp: " + ByteUtil.toHex(temp));

                byte[] secondResponse = transmitFrame(temp);
                Log.d("BTGDSmartIOImpl2", "Response second: " + ByteUtil.toHex(secondResponse));

                byte[] totalResponse = new byte[recvApdu.length - 2 + secondResponse.length];
                System.arraycopy(recvApdu, 0, totalResponse, 0, recvApdu.length - 2);
                System.arraycopy(secondResponse, 0, totalResponse, recvApdu.length - 2, secondResponse.length);
                recvApdu = totalResponse;
                Log.d("BTGDSmartIOImpl2", "Response 61 total response2: " + ByteUtil.toHex(recvApdu));
            } else if (recvApdu[recvApdu.length - 2] == 108) {
                byte[] temp = new byte[5];
                Log.d("BTGDSmartIOImpl2", "Send apdu again by 6c.");

                temp[0] = sendApdu[0];
                temp[1] = sendApdu[1];
                temp[2] = sendApdu[2];
                temp[3] = sendApdu[3];

                temp[4] = recvApdu[recvApdu.length - 1];

                Log.d("BTGDSmartIOImpl2", "temp: " + ByteUtil.toHex(temp));
                byte[] secondResponse = transmitFrame(temp);
                Log.d("BTGDSmartIOImpl2", "Response second: " + ByteUtil.toHex(secondResponse));

                byte[] totalResponse = new byte[recvApdu.length - 2 + secondResponse.length];
                System.arraycopy(recvApdu, 0, totalResponse, 0, recvApdu.length - 2);
                System.arraycopy(secondResponse, 0, totalResponse, recvApdu.length - 2, secondResponse.length);
                recvApdu = totalResponse;
                Log.d("BTGDSmartIOImpl2", "Response 6C total response: " + ByteUtil.toHex(recvApdu));
            }

            respData.statusCode = 3100;
            respData.body = recvApdu;
        } catch (Exception e) {
            Log.e("BTGDSmartIOImpl2", "Exchange error occured: " + e.getMessage());
            throw new RuntimeException(e);
        }

        if (respData.body != null) {
            Log.d("BTGDSmartIOImpl2", "response: " + ByteUtil.toHex(respData.body));
            // When the reply begins with 60 followed by 61, 60, 90 or 6F, those two leading bytes
            // are overwritten with 90 00 and the rest is left as it is.
            if (respData.body[0] == 96 && respData.body[1] == 97) {
                respData.body[0] = -112;
                respData.body[1] = 0;
                Log.d("BTGDSmartIOImpl2", "response by 6061: " + ByteUtil.toHex(respData.body));
            } else if (respData.body[0] == 96 && respData.body[1] == 96) {
                respData.body[0] = -112;
                respData.body[1] = 0;
                Log.d("BTGDSmartIOImpl2", "response by 6060: " + ByteUtil.toHex(respData.body));
            } else if (respData.body[0] == 96 && respData.body[1] == -112) {
                respData.body[0] = -112;
                respData.body[1] = 0;
                Log.d("BTGDSmartIOImpl2", "response by 6090: " + ByteUtil.toHex(respData.body));
            } else if (respData.body[0] == 96 && respData.body[1] == 111) {
                respData.body[0] = -112;
                respData.body[1] = 0;
                Log.d("BTGDSmartIOImpl2", "response by 606F: " + ByteUtil.toHex(respData.body));
            }
        }

        return respData;
    }

    /**
     * On the first call, sends the release frame and waits up to one second, clearing connected
     * only on code 0. It then disconnects and closes the GATT client whatever the code, marks the
     * session closed and sleeps 350 ms. Later calls only log.
     */
    @Override
    public final void close() {
        Log.d("BTGDSmartIOImpl2", "-----destroy----");
        if (sessionOpen) {
            ApduFrame _release = new ApduFrame();
            nextSeq();
            _release.code = this.seqHigh;
            _release.paramA = this.seqLow;
            _release.paramB = 1;
            _release.paramC = 1;
            _release.paramD = 0;
            _release.paramE = 0;
            _release.buildFrame();
            int respCode = sendAndWait(_release, 1000);
            if (respCode == 0) {
                this.connected = false;
            }
            Log.d("BTGDSmartIOImpl2", "SEOff return : " + respCode);

            if (gatt != null) {
                try {
                    Log.d("BTGDSmartIOImpl2", "start to bluetooth gatt disconnnect.");
                    gatt.disconnect();
                    gatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("BTGDSmartIOImpl2", "Bluethooth Gatt disconnect.");
            this.sessionOpen = false;

            //SEOFF后延时
            try {
                Log.d("BTGDSmartIOImpl2", "after SEOff, start to wait ");
                Thread.sleep(350);
                Log.d("BTGDSmartIOImpl2", " finished to wait");
            } catch (Exception e) {

            }

        } else {
            Log.d("BTGDSmartIOImpl2", "Next SE off.");
        }

    }

    /**
     * Polls connected every 200 ms and gives up after eight polls, about 1.6 s. If the flag is
     * already set it returns at once, and an interrupted sleep ends the wait early.
     */
    @Override
    public final boolean waitConnected() {
        int i = 0;
        try {
            while (!connected) {
                Log.d("BTGDSmartIOImpl2", " connecting..." + i);
                Thread.sleep(200);
                i++;
                if (connected) {
                    Log.d("BTGDSmartIOImpl2", "Buletooth is connected.");
                    break;
                }
                if (i == 8) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("BTGDSmartIOImpl2", "Failed to retrieve connect state: "
                    + e.getMessage());
        }

        return connected;
    }


}
