/*
 * Stand-in for the NXP nfc-ee API's Session (com.nxp.nfceeapi.ver_4_1_2): opens the basic
 * channel or logical channels 1-3 on standin.se.SecureElement, selecting the AID given. An AID the
 * card refuses (status word not 9000) throws NoSuchElementException, as the service does.
 */
package com.nxp.nfceeapi.ver_4_1_2;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class Session {

    private final List<Channel> channels = new ArrayList<>();
    private boolean closed = false;

    public Channel openBasicChannel(byte[] aid) {
        return open(0, aid);
    }

    public Channel openLogicalChannel(byte[] aid) {
        for (int number = 1; number <= 3; number++) {
            boolean used = false;
            for (Channel channel : channels) {
                used |= !channel.isClosed() && channel.number == number;
            }
            if (!used) {
                return open(number, aid);
            }
        }
        return null;
    }

    private Channel open(int number, byte[] aid) {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        byte[] response = null;
        if (aid != null) {
            byte[] select = new byte[5 + aid.length];
            select[1] = (byte) 0xA4;
            select[2] = 0x04;
            select[4] = (byte) aid.length;
            System.arraycopy(aid, 0, select, 5, aid.length);
            response = Channel.send(number, select);
            int n = response.length;
            if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0x00) {
                throw new NoSuchElementException("Applet not found");
            }
        }
        Channel channel = new Channel(number, response);
        channels.add(channel);
        return channel;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
        closed = true;
    }
}
