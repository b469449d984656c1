/*
 * Stand-in for the OTA servers (the SEI TSM's kmsengine/ota and the SP TSM's rtsm/ota): one
 * server on 127.0.0.1 answering both paths; any other path gets 404. Form posts:
 * - initSession / initSession_withoutsp: checks the token (8 random bytes + their DES encryption
 *   under the first 8 bytes of the apk token), 5801 if it fails; 6020 without client_version;
 *   initSession also needs a funcCallerId/serviceId pair that the server knows (registered by the
 *   SP, or issued by ota_select_AMSD), else 6050 so that the client retries; withoutsp needs a
 *   schemeID, else 6055. Accepted: "200&<session id>", the session then lives at
 *   <url>;jsessionid=<id>.
 * - destroySession: ends the session, answered "success".
 * - req_type ota_select_AMSD: 7000 when the card (cplc_info) already holds the AMSD or the server
 *   holds none, else 200 with the SELECT of the AMSD and the answer the server's record expects;
 *   both with a newly issued funcCallerId/serviceId for the agent's command and requestSp true
 *   when the request's pair is known. A card is recorded as holding the AMSD once a session of
 *   such an issued pair has been given its last batch without an exception command.
 * Binary posts (OtaTransport's form): command 0 (the CPLC notice) gets an empty last batch;
 * in a session, command 1 gets batch 0 of the script, next command k+2 gets batch k+1, and the
 * exception command 0x100+k (after a failed APDU of batch k) gets an empty last batch.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class OtaServer {

    private static final int OK = 0x9000;
    private static final int NO_SESSION = 0x6A88;
    private static final int UNKNOWN_COMMAND = 0x6D00;
    private static final int EXCEPTION_BASE = 0x100;

    private static final class Session {
        String cplc;
        boolean issued;
        int next = 1;
        boolean failed;
        boolean ended;
    }

    private final HttpServer server;
    private final byte[] apkToken;
    private final List<String[]> script = new ArrayList<>();
    private final Map<String, String> pairs = new HashMap<>();
    private final Set<String> issued = new HashSet<>();
    private final Set<String> amsdCards = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private String amsdSelect = "";
    private String amsdResponse = "";
    private int counter;

    private OtaServer(String apkTokenHex) throws IOException {
        apkToken = hex(apkTokenHex);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kmsengine/ota", this::handle);
        server.createContext("/rtsm/ota", this::handle);
        server.start();
    }

    /** Starts a server that accepts the tokens made from this apk token (hex). */
    public static OtaServer start(String apkTokenHex) throws IOException {
        return new OtaServer(apkTokenHex);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** The SP announces a command: its funcCallerId and serviceId. */
    public synchronized void register(String funcCallerId, String serviceId) {
        pairs.put(funcCallerId, serviceId);
    }

    /** The script of every session: one string a batch, APDUs hex, "command/expected" or "command". */
    public synchronized void script(String... batches) {
        script.clear();
        for (String batch : batches) {
            script.add(batch.trim().split("\\s+"));
        }
    }

    /** The server's record of the card's AMSD: its AID and what the card answers to its SELECT. */
    public synchronized void amsd(String aidHex, String selectResponseHex) {
        amsdSelect = "00A40400" + String.format("%02X", aidHex.length() / 2) + aidHex;
        amsdResponse = selectResponseHex;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int cut = path.indexOf(";jsessionid=");
        String sessionId = (cut < 0) ? null : path.substring(cut + ";jsessionid=".length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] reply;
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            reply = form(parse(new String(body, StandardCharsets.ISO_8859_1)), sessionId)
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            reply = command(body, sessionId);
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String form(Map<String, String> m, String sessionId) {
        String operation = m.get("session_operation_type");
        if ("destroySession".equals(operation)) {
            Session session = sessions.remove(sessionId);
            if (session == null) {
                return "6051&unknown session";
            }
            if (session.issued && session.ended && !session.failed) {
                amsdCards.add(session.cplc);
            }
            return "success";
        }
        if (!tokenValid(m.get("token"))) {
            return "5801&token verify failed";
        }
        if (isBlank(m.get("client_version"))) {
            return "6020&version verify failed";
        }
        String caller = m.get("funcCallerId");
        boolean known = caller != null && pairs.containsKey(caller)
                && pairs.get(caller).equals(m.get("serviceId"));
        if ("initSession".equals(operation) || "initSession_withoutsp".equals(operation)) {
            if ("initSession".equals(operation) && !known) {
                return "6050&serviceId or funcCallerId unknown";
            }
            if ("initSession_withoutsp".equals(operation) && isBlank(m.get("schemeID"))) {
                return "6055&request is invalid";
            }
            Session session = new Session();
            session.cplc = m.get("cplc_info");
            session.issued = known && issued.contains(caller);
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, session);
            return "200&" + id;
        }
        if ("ota_select_AMSD".equals(m.get("req_type"))) {
            String newCaller = "AMSD" + (++counter);
            String newService = "SD" + counter;
            pairs.put(newCaller, newService);
            issued.add(newCaller);
            int code = (amsdSelect.isEmpty() || amsdCards.contains(m.get("cplc_info"))) ? 7000 : 200;
            return code + "&" + amsdSelect + "&" + amsdResponse + "&" + newCaller + "&" + newService
                    + "&" + known;
        }
        return "6055&request is invalid";
    }

    private byte[] command(byte[] body, String sessionId) {
        int id = readShort(body, 0);
        if (id == 0) {
            return batch(OK, 0, 0, true, new String[0]);
        }
        Session session = sessions.get(sessionId);
        if (session == null) {
            return batch(NO_SESSION, 0, 0, true, new String[0]);
        }
        if (id >= EXCEPTION_BASE && id < EXCEPTION_BASE + script.size()) {
            session.failed = true;
            return batch(OK, 0, 0, true, new String[0]);
        }
        if (id != session.next) {
            return batch(UNKNOWN_COMMAND, 0, 0, true, new String[0]);
        }
        int k = id - 1;
        session.next = id + 1;
        boolean last = k >= script.size() - 1;
        session.ended = last;
        String[] apdus = (k < script.size()) ? script.get(k) : new String[0];
        return batch(OK, id + 1, EXCEPTION_BASE + k, last, apdus);
    }

    private static byte[] batch(int status, int next, int exception, boolean last, String[] apdus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, status);
        writeShort(out, next);
        writeShort(out, exception);
        writeShort(out, last ? 1 : 0);
        writeShort(out, apdus.length);
        for (int i = 0; i < apdus.length; i++) {
            String[] parts = apdus[i].split("/");
            writeShort(out, i);
            writeBytes(out, hex(parts[0]));
            writeBytes(out, (parts.length > 1) ? hex(parts[1]) : new byte[0]);
        }
        return out.toByteArray();
    }

    private boolean tokenValid(String token) {
        try {
            byte[] t = hex(token);
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(apkToken, 8), "DES"));
            return t.length == 16
                    && Arrays.equals(des.doFinal(Arrays.copyOf(t, 8)), Arrays.copyOfRange(t, 8, 16));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> m = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return m;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    private static int readShort(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] b) {
        writeShort(out, b.length);
        out.write(b, 0, b.length);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
