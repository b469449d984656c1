package com.solrilio.ota.protocol;

import core.log.util.Logger;

import com.c.a.codec.ByteUtil;
import com.c.a.codec.error.ErrorCodeException;
import com.c.a.net.HttpTransport;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.SeiChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries APDU commands to the OTA server and single APDUs to the SE.
 *
 * The server speaks a binary form in which every number is two bytes, big-endian, and every byte
 * string is its two-byte length followed by its bytes:
 * request = command id [, previous result: index, failed (1 or 0), command, response];
 * reply = status word (9000 when the server accepts the command), next command id, exception
 * command id, last (1 or 0), APDU count, then each APDU: index, command, expected response (empty
 * for none).
 */
public final class OtaTransport {

	private static final Logger LOG = Logger.getLogger(OtaTransport.class);

	private static final int STATUS_OK = 0x9000;

	/** ResponseData status of a successful exchange with the SE. */
	private static final int SE_SUCCESS = 3100;

	/**
	 * Sends the command and returns the server's batch, or null when no reply came. A reply whose
	 * status word is not 9000 throws ErrorCodeException with that status.
	 */
	public static ApduResponse sendCommand(HttpTransport httpIo, ApduCommand command) {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		writeShort(request, command.getCommandId());
		ApduResult previous = command.getPreviousResult();
		if (previous != null) {
			writeShort(request, previous.index);
			writeShort(request, previous.failed ? 1 : 0);
			writeBytes(request, previous.command);
			writeBytes(request, previous.response);
		}

		byte[] reply;
		try {
			InputStream in = httpIo.openStream(request);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			reply = body.toByteArray();
		} catch (Exception e) {
			LOG.exception("No reply to OTA command " + command.getCommandId(), e);
			return null;
		}
		if (reply.length == 0) {
			LOG.error("Empty reply to OTA command " + command.getCommandId());
			return null;
		}

		int status = ByteUtil.readShort(reply, 0) & 0xFFFF;
		if (status != STATUS_OK) {
			throw sneakyThrow(new ErrorCodeException("OTA command " + command.getCommandId()
					+ " refused", (short) status));
		}
		ApduResponse response = new ApduResponse();
		response.setNextCommandId(ByteUtil.readShort(reply, 2));
		response.setExceptionCommandId(ByteUtil.readShort(reply, 4));
		response.setLast(ByteUtil.readShort(reply, 6) != 0);
		int count = ByteUtil.readShort(reply, 8) & 0xFFFF;
		List<ApduEntry> apdus = new ArrayList<ApduEntry>(count);
		int pos = 10;
		for (int i = 0; i < count; i++) {
			ApduEntry entry = new ApduEntry();
			entry.index = ByteUtil.readShort(reply, pos) & 0xFFFF;
			entry.command = readBytes(reply, pos + 2);
			pos += 4 + entry.command.length;
			byte[] expected = readBytes(reply, pos);
			pos += 2 + expected.length;
			entry.expectedResponse = (expected.length == 0) ? null : expected;
			apdus.add(entry);
		}
		response.setApdus(apdus);
		return response;
	}

	/**
	 * Sends one APDU on the channel and returns the SE's whole response, data and status word. A
	 * failed exchange throws ErrorCodeException with the channel's status.
	 */
	public static byte[] exchangeApdu(SeiChannel channel, byte[] apdu) {
		ResponseData data = channel.transmit(apdu, apdu.length);
		if (data == null || data.statusCode != SE_SUCCESS) {
			throw sneakyThrow(new ErrorCodeException("APDU " + ByteUtil.toHex(apdu) + " not exchanged",
					(short) ((data == null) ? 0 : data.statusCode)));
		}
		return data.body;
	}

	public static byte[] sendApdu(SeiChannel channel, byte[] apdu) {
		return exchangeApdu(channel, apdu);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(ByteUtil.toTwoBytes(value), 0, 2);
	}

	private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
		int length = (bytes == null) ? 0 : bytes.length;
		writeShort(out, length);
		if (length > 0) {
			out.write(bytes, 0, length);
		}
	}

	private static byte[] readBytes(byte[] data, int pos) {
		int length = ByteUtil.readShort(data, pos) & 0xFFFF;
		byte[] bytes = new byte[length];
		System.arraycopy(data, pos + 2, bytes, 0, length);
		return bytes;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
