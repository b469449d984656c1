/*
 * Stand-in logic shared by the vendor SE APIs' Session classes (org.simalliance.openmobileapi,
 * com.nxp.nfceeapi and its ver_3_1_0 / ver_4_1_2 packages): opens the basic channel or logical
 * channels 1-3 on standin.se.SecureElement, selecting the AID given. An AID the card refuses
 * (status word not 9000) throws NoSuchElementException, as the service does. C is the package's
 * own Channel class, made by the factory the subclass hands in.
 */
package standin.se;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

public abstract class SeSession<C extends SeChannel> {

    private final BiFunction<Integer, byte[], C> channelFactory;
    private final List<C> channels = new ArrayList<>();
    private boolean closed = false;

    protected SeSession(BiFunction<Integer, byte[], C> channelFactory) {
        this.channelFactory = channelFactory;
    }

    public C openBasicChannel(byte[] aid) {
        return open(0, aid);
    }

    public C openLogicalChannel(byte[] aid) {
        for (int number = 1; number <= 3; number++) {
            boolean used = false;
            for (C channel : channels) {
                used |= !channel.isClosed() && channel.number == number;
            }
            if (!used) {
                return open(number, aid);
            }
        }
        return null;
    }

    private C open(int number, byte[] aid) {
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
            response = SeChannel.send(number, select);
            int n = response.length;
            if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0x00) {
                throw new NoSuchElementException("Applet not found");
            }
        }
        C channel = channelFactory.apply(number, response);
        channels.add(channel);
        return channel;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        for (C channel : channels) {
            channel.close();
        }
        channels.clear();
        closed = true;
    }
}
