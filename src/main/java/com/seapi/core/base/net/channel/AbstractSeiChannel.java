package com.seapi.core.base.net.channel;

import com.c.a.net.ResponseData;
import com.smartcard.lib.base.net.channel.SelectCommand;

/**
 * The base of every channel. The channels name the same member in different ways; each name here
 * hands on to the next one of its kind, so a channel overrides the one it names and every other
 * name ends in it.
 */
public abstract class AbstractSeiChannel implements SeiChannel {

    public ResponseData selectApplet(byte[] aid) {
        return selectInstance(aid);
    }

    public ResponseData selectInstance(byte[] aid) {
        return transmit(SelectCommand.build(aid).toBytes());
    }

    public ResponseData transmit(byte[] command, int length) {
        return transmitApdu(command, length);
    }

    public ResponseData transmitApdu(byte[] command, int length) {
        return exchangeApdu(command, length);
    }

    public ResponseData exchangeApdu(byte[] command, int length) {
        return transmit(command, length);
    }

    public ResponseData transmit(byte[] command) {
        return transmit(command, command.length);
    }

    public ResponseData exchange(byte[] command) {
        return transmit(command);
    }

    public ResponseData sendApdu(byte[] command) {
        return transmit(command);
    }

    public boolean isSessionOpen() {
        return isCardConnected();
    }

    public boolean isCardConnected() {
        return isConnected();
    }

    public boolean isConnected() {
        return waitConnected();
    }

    public boolean waitConnected() {
        return isSessionOpen();
    }

    public void close() {
        disconnect();
    }

    public void disconnect() {
        powerOff();
    }

    public void powerOff() {
        close();
    }
}
