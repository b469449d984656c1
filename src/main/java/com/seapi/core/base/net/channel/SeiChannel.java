package com.seapi.core.base.net.channel;

import com.c.a.net.ResponseData;

/**
 * A channel to a secure element. Each ResponseData carries statusCode 3100 on success.
 */
public interface SeiChannel {
    ResponseData selectApplet(byte[] aid);

    /** Sends the first length bytes of command. */
    ResponseData transmit(byte[] command, int length);

    ResponseData transmit(byte[] command);

    boolean isSessionOpen();

    boolean isCardConnected();

    void close();
}
