/*
 * Drives an over-the-air provisioning session between a remote server, reached through
 * HttpTransport, and a secure element reached through SeiChannel. A session is opened by posting
 * an initSession form; buildSession appends the session id from the reply to the transport URL.
 * runOtaFlow then loops: it asks the server for APDU batches, runs them on the SE with
 * executeApdus and reports each outcome, and destroySession finally strips the id from the URL.
 * selectOta runs a separate pre-check that may select an applet on the SE, hand off to a SeiAgent
 * and then start provisioning. The responseCode field and the transport URL are shared state, so
 * overlapping calls on one instance would mix their codes and URLs.
 */
package com.solrilio.ota.session;

import core.log.util.Logger;

import com.c.a.codec.ByteUtil;
import com.common.lib.base.crypto.CryptoUtil;
import com.c.a.net.HttpTransport;
import com.c.a.net.ResponseData;
import com.seapi.core.base.net.channel.SeiChannel;
import com.solrilio.ota.protocol.ApduCommand;
import com.solrilio.ota.protocol.ApduEntry;
import com.solrilio.ota.protocol.ApduResponse;
import com.solrilio.ota.protocol.ApduResult;
import com.solrilio.ota.protocol.ByteUtils;
import com.solrilio.ota.protocol.DeviceInfo;
import com.solrilio.ota.protocol.OtaCommandParams;
import com.solrilio.ota.protocol.OtaConstants;
import com.solrilio.ota.protocol.OtaTransport;

import lombok.SneakyThrows;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtaHandlerImpl implements OtaHandler {

    private static final Logger LOG = Logger
            .getLogger(OtaHandlerImpl.class);

    /**
     * Result code of the most recent server reply, written by sendWithRetry, buildSession and
     * selectOta; callers of sendWithRetry read it afterwards to learn the code of the last retry.
     */
    private int responseCode;
    private SeiChannel seChannel = null;
    /**
     * Transport whose URL is rewritten per session: buildSession appends the session id and
     * destroySession cuts it off again.
     */
    private HttpTransport httpIo = null;
    private String apkToken = null;

    private String clientVersion = null;
    private int max_times = 5;//retry at most 5 times when the serviceID or funcCallerID verification fails (6050)

    /**
     * Five-byte command sent straight to the SE by getCplc; its answer carries a 3-byte header
     * before the CPLC data and the status word.
     */
    private static final byte[] CPLC_REQUEST = { (byte) 0x80, (byte) 0xCA,
            (byte) 0x9F, (byte) 0x7F, 0x00, };

    /**
     * Stores the collaborators as given without validation, so a null httpIo is only caught later
     * by the session methods that check it.
     */
    protected OtaHandlerImpl( HttpTransport httpIo, SeiChannel seChannel,
             String apkToken,  String clientVersion) {
        this.httpIo = httpIo;
        this.seChannel = seChannel;
        this.apkToken = apkToken;
        this.clientVersion = clientVersion;
    }

/**
 * Posts one command to the server and returns its APDU batch; runOtaFlow treats a null return as a
 * missing reply.
 */
private ApduResponse sendRequest(ApduCommand apduCommand){
    return OtaTransport.sendCommand(httpIo, apduCommand);
}

/**
 * Sends the server's APDUs to the SE in list order and stops at the first response that matches
 * neither the entry's expected response nor 9000, returning that entry with failed set. When every
 * response passes, it returns the last entry with its response and failed unset. It returns null
 * for a null or empty list. Example: for entries 0, 1 and 2, if entry 1 has no expected response
 * and the SE answers 6A82, a failed result with index 1 comes back and entry 2 is never sent.
 */
private ApduResult executeApdus(List<ApduEntry> Apdulist){

    ApduResult result =null;
    if (Apdulist == null || Apdulist.size() == 0) {
        LOG.warn("None APDUs received from server handler!");
        return null;
    }

    // Defaults to the success status 9000; an entry's own expectedResponse replaces it.
    byte[] exptResp = new byte[] {(byte) 0x90, 0x00 };
    byte[] apdu_send ;
    byte[] se_response;
    for (int i = 0; i < Apdulist.size(); i++) {
        ApduEntry apdu_pair = Apdulist.get(i);
        // An entry is run only when its index equals its position; other entries are skipped
        // without being sent or reported.
        if (apdu_pair.index == i) {
            apdu_send = apdu_pair.command;
            if (apdu_pair.expectedResponse != null) {
                exptResp = apdu_pair.expectedResponse;
            }

            try {
                se_response = OtaTransport.exchangeApdu(seChannel, apdu_send);

                // A null response is only logged here; the match check below still runs on it.
                if (se_response == null)
                {
                    LOG.error("Client APDU[" + i + "]["
                            + ((apdu_send == null) ? null : ByteUtil.toHex(apdu_send))
                            + "] Response is null!");
                }
                // APDU response not expected, redirecte to exception processor
                if (!ByteUtils.isEqual(se_response, exptResp)
                        && !ByteUtils.isEqual(se_response, new byte[] { (byte) 0x90, 0x00 })) {
                     result = new ApduResult();
                    result.index = apdu_pair.index;
                    result.command = apdu_send;
                    result.response = se_response;
                    result.failed = true;
                    LOG.error("Client APDU[" + i + "]["
                            + ((apdu_send == null) ? null : ByteUtil.toHex(apdu_send))
                            + "] Response[" + ((se_response == null) ? null : ByteUtil.toHex(se_response))
                            + "] not match Expected:" + ByteUtil.toHex(exptResp));
                    return result;
                }

                // A response that differs from 9000 but matches the entry's expected value is
                // accepted with a warning.
                if (!ByteUtils.isEqual(se_response, new byte[] { (byte) 0x90,
                        0x00 })) {
                    LOG.warn("Client APDU[" + i + "]["
                            + ((apdu_send == null) ? null : ByteUtil.toHex(apdu_send))
                            + "] Response[" + ((se_response == null) ? null : ByteUtil.toHex(se_response))
                            + "] match Expected:" + ByteUtil.toHex(exptResp));
                }

                //APDU response expected: return on the last one,
                // otherwise go through the loop
                if (i == Apdulist.size() - 1 ) {
                     result = new ApduResult();
                    result.index = apdu_pair.index;
                    result.command = apdu_send;
                    result.response = se_response;
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOG.exception("Client APDU[" + i + "]["
                        + ((apdu_send != null) ? ByteUtil.toHex(apdu_send) : null)
                        + "] Response[" + i + "] execute Exception.", e);
                result = new ApduResult();
                result.index = apdu_pair.index;
                result.command = apdu_send;
                result.response = ByteUtil.toTwoBytes(20);
                result.failed = true;
                return result;
            }
        }
    }

    // Reached only when the last entry's index did not match its position; result is then null,
    // because successful entries earlier in the loop never set it.
    return result;


}


    @SneakyThrows
    private static String readHttpResponse(ResponseData httpResultData) {
    String responseData = null;

        if (httpResultData == null) {
            LOG.error("None httpResult received from Server!");
            throw new Exception("None httpResult received from Server!");
        }
        int statusCode = httpResultData.statusCode;

        if (statusCode == 3205)
            throw new Exception("Network time out");
        if (statusCode != 200) {
            throw new Exception(" Http error code: " + statusCode);
        }

        byte[] data = httpResultData.body;
        if (data == null) {
            LOG.error("None Response Data received from Server!");
            throw new Exception("None Response Data received from Server!");
        }

        responseData = new String(data, "UTF-8");
        LOG.debug("Received data from Server: " + responseData);

    return responseData;
}

/**
 * Re-posts the same form up to max_times times while the server answers 6050, waiting 2 seconds
 * before every attempt, including the first, and stamping the attempt number into retry_time. It
 * returns the first reply whose leading code is not 6050 and leaves that code in responseCode; if
 * every attempt still gets 6050 it throws. Example: replies 6050, 6050, 200 go out with retry_time
 * 1, 2, 3, take about 6 seconds of waiting, and the third reply is returned.
 */
@SneakyThrows
private String sendWithRetry(Map m) {
    String responseDataCombo = null;

    int retry_times=0;
    while(retry_times < max_times) {
        Thread.sleep( 2000);
        retry_times += 1;
        m.put("retry_time", ""+retry_times);
        ResponseData httpResultData = httpIo.post(m);
        responseDataCombo =  readHttpResponse(httpResultData);

        if (responseDataCombo == null) {
            LOG.error("None httpResult received from Server!");
            throw new Exception("None httpResult received from Server!");
        }

        String[] responseParse = responseDataCombo.split("&");
        // The field before the first '&' must be a decimal integer, otherwise Integer.valueOf
        // throws NumberFormatException.
        responseCode = Integer.valueOf(responseParse[0]);
        LOG.debug("*** responseCode: " + responseCode + ", retry at " + retry_times + " of " + max_times);
        if (responseCode != 6050) {
            break;
        }

    }

    if (responseCode == 6050) {
        throw new Exception(" serviceID or funcCallerID verify failed: "
            + responseCode);
    }

    return responseDataCombo;
}

/**
 * Posts the initSession form and expects a reply of the form code&sessionId. On code 200, possibly
 * reached after 6050 retries, it points the transport at http_url plus ';jsessionid=' and the id,
 * then returns true. Known failure codes and any other non-200 code throw an exception carrying
 * the code instead of returning false.
 */
@SneakyThrows
private boolean buildSession( Map m, String http_url ) {
    boolean result = false;

    ResponseData httpResultData = httpIo.post(m);
    String responseData= readHttpResponse(httpResultData);


    if (responseData == null) {
        return false;
    }
    String responseParse[] = responseData.split("&");
    responseCode = Integer.valueOf(responseParse[0]);
    // Index 1 is read before any code is checked, so even an error reply needs at least two
    // '&'-separated fields or this line throws.
    String jsessionid = responseParse[1];
    if (responseCode == 6050) {

        // sendWithRetry updates responseCode, so the checks below judge the final retry's code,
        // and the session id comes from that reply.
        responseData=sendWithRetry(m);

        String responseParse2[] = responseData.split("&");
        jsessionid = responseParse2[1];
    }
    if (responseCode == 6020) {
        throw new Exception(" version verify failed: "
                + responseCode);
    }
    if (responseCode == 5801) {
        throw new Exception(" token verify failed: "
                + responseCode);
    }
    if (responseCode == 6051) {
        throw new Exception(" serviceID or funcCallerID timeout: "
                + responseCode);
    }
    if (responseCode == 5804) {
        throw new Exception(
                " spAPKToken not match the token get from sp company: "
                        + responseCode);
    }
    if (responseCode == 6055) {
        throw new Exception(" request is invalid: " + responseCode);
    }
    if (responseCode == 6043) {
        throw new Exception(
                " device not authorized to request inner provision : "
                        + responseCode);
    }
    if (responseCode != 200) {
        throw new Exception(" build session failed: "
                + responseCode);
    }


    // Example: base 'X' and id 'ABC' give 'X;jsessionid=ABC'; destroySession later cuts at the
    // first ';' to get 'X' back.
    String serverURL = http_url + ";jsessionid=" + jsessionid;
    LOG.debug("----buildSession serverURL: " + serverURL);
    httpIo.setUrl(serverURL);
    result = true;

    return result;
}

/**
 * Validates the transport, the request type and the APK token, fills the initSession form and
 * hands it to buildSession. Each local validation failure is logged and returns false, while
 * server-side failures surface as exceptions from buildSession.
 */
private boolean initSession( byte[] cplc_info, String req_type,
                             DeviceInfo deviceInfo, byte[] deviceAPKToken, String serviceID,
                             String fCallerID,  String pushtoken)
        throws NoSuchAlgorithmException {
    boolean result = false;

    if (httpIo == null) {
        LOG.error("Http IO is invalid!");
        return false;
    }

    if (req_type == null || "".equals(req_type)) {
        LOG.error("reqType is null!");
        return false;
    } else {
        LOG.debug("Request Type[" + req_type + "] sent up]!");
    }

    // record original http url
    String originalUrl = httpIo.getUrl();

    Map m = new HashMap();

    // genSecretToken reads the first 8 bytes, so a token shorter than 8 bytes throws instead of
    // returning false.
    if (deviceAPKToken == null) {
        LOG.error("APKToken is null");
        return false;
    } else {
        byte[] combo = genSecretToken(deviceAPKToken);
        String token_hex = ByteUtil.toHex(combo);
        m.put("token", token_hex);
    }
    LOG.debug("push token:"+pushtoken);

    // pushToken may be null; startProvision always passes null here.
    m.put("pushToken", pushtoken);
    String type = "initSession";
    m.put("session_operation_type", type);
    m.put("req_type", req_type);
    m.put("serviceId", serviceID);
    m.put("funcCallerId", fCallerID);
    m.put("client_version", clientVersion);
    m.put("cplc_info", ByteUtil.toHex(cplc_info));
    // Initial attempt is 0; sendWithRetry overwrites this field with 1, 2 and so on for retries.
    m.put("retry_time", "0");
    if (deviceInfo != null) {
            String device_info;
            // Fields are joined with '##', so vendor V, model M, id D, system S and firmware F
            // give 'V##M##D##S##F'; without device info no device_info field is sent.
            device_info = deviceInfo.vendor + "##" + deviceInfo.model + "##"
                    + deviceInfo.deviceId + "##" + deviceInfo.systemVersion + "##"
                    + deviceInfo.firmwareVersion;
        m.put("device_info", device_info);
        LOG.debug("DeviceInfo String: " + device_info);
    }

    result = buildSession(m, originalUrl);

    return result;
}

/**
 * Used only by getCplc; the APDUs from the server and the select command go through
 * OtaTransport.exchangeApdu instead.
 */
private byte[] transmit(byte[] apdu) {
    return OtaTransport.sendApdu(seChannel, apdu);
}

/**
 * Ends the server session and, on a 'success' body, restores the transport URL to the part before
 * the first ';', undoing buildSession. A null reply, an empty body or any other body returns false
 * with the URL unchanged; status 6020 and other non-200 statuses throw.
 */
@SneakyThrows
private boolean destroySession() {
    boolean result = false;
    if (httpIo == null) {
        LOG.error("Http IO is invalid!");
        return false;
    }
    Map m = new HashMap();
    String type = "destroySession";
    m.put("session_operation_type", type);
    ResponseData httpResultData = httpIo.post(m);

    if (httpResultData != null) {
        // Status 6020 is tested before the general non-200 case so that it raises its own
        // exception message.
        if (httpResultData.statusCode == 6020) {
            throw new Exception("2.00");
        }
        if (httpResultData.statusCode != 200) {
            throw new Exception(" Http error code: " + httpResultData.statusCode);
        }
        byte[] data = httpResultData.body;
        if (data == null) {
            LOG.error("None Response Data received from Server!");
        } else {
            String responseData = new String(data, "UTF-8");
            LOG.debug("Received data from Server: " + responseData);

            if ("success".equals(responseData)) {
                // strip the session id from the url
                String new_http_url = httpIo.getUrl();
                LOG.debug(new_http_url);
                String[] str = new_http_url.split(";");
                httpIo.setUrl(str[0]);
                LOG.debug("session destroyed!");

                result = true;
            }
        }
    }
    return result;
}

/**
 * Builds a 16-byte token: bytes 0 to 7 are the text CryptoUtil.fill wrote, and bytes 8 to 15 are
 * the first 8 bytes of CryptoUtil.transform over that text. The APK token must hold at least 8
 * bytes, and transform's output at least 8, or an arraycopy throws IndexOutOfBoundsException.
 * Bytes past the eighth of the APK token are not used.
 */
private static byte[] genSecretToken(byte[] apktoken) throws NoSuchAlgorithmException {
    // token = 8-byte text followed by its encryption keyed with the first 8 bytes of the apk token
    LOG.debug("start genSecretToken");
    byte[] key = new byte[8];
    System.arraycopy(apktoken, 0, key, 0, key.length);
    byte[] text = new byte[8];
    byte[] keyout = new byte[16];
    CryptoUtil.fill(text);
    byte[] c = CryptoUtil.transform(key, text);

    System.arraycopy(text, 0, keyout, 0, 8);
    System.arraycopy(c, 0, keyout, 8, 8);

    return keyout;

}
/**
 * Runs the command loop of an open session. Command 1 starts it; each reply's APDUs are then
 * executed, and the next request carries the previous result plus either the reply's next command
 * id or, after a failure, its exception command id. The loop ends when a reply marked last runs
 * without failure, or when the server gives no reply after a failure was already reported. The
 * session is destroyed on every exit. The method returns true only when the flow finished normally
 * and the destroy succeeded, and it throws when the loop ends right after reporting a failure or
 * when any step throws.
 */
@SneakyThrows
private boolean runOtaFlow(){
    boolean result = false;
    boolean execute_result = false;
    ApduCommand apduCommand;
    String errorCode = "";
    try {
        boolean isLast;
        boolean exceptionOccur = false;
        ApduResponse responseAPDUs = null;
        ApduResult lastResult = null;
        try {
            apduCommand = new ApduCommand();
            apduCommand.setCommandId((short) 1);

            responseAPDUs = sendRequest(apduCommand);

            if (responseAPDUs != null) {
                if (responseAPDUs.getApdus() != null) {
                    LOG.debug("APDUs's length: "
                            + responseAPDUs.getApdus().size());
                }

                lastResult = executeApdus(responseAPDUs.getApdus());
                isLast = responseAPDUs.isLast();

                if (isLast) {
                    if ((lastResult != null) && lastResult.failed) {
                        // the failed APDU still has to be reported to the server
                        isLast = false;
                    } else {
                        LOG.debug(
                                "OTAResponse is last, none request send out again!");
                        execute_result = true;
                    }
                }
            } else {
                // With no reply to command 1, a synthetic failure (code 6053, exception command id
                // -1) is queued, so the loop's first request reports it to the server.
                ApduResponse exceptionResponse = new ApduResponse();
                exceptionResponse
                        .setExceptionCommandId((short) -1);

                lastResult = new ApduResult();
                lastResult.index = 0;
                lastResult.command = new byte[0];
                lastResult.response =
                        ByteUtil.toTwoBytes(6053);
                lastResult.failed = true;
                responseAPDUs = exceptionResponse;
                LOG.error(
                        "OTAResponse is null, so jump to ExceptionHandler!");
                isLast = false;
            }

            LOG.debug("isLasteOTAResponse: " + isLast);

            // Every pass sends exactly one request; a null lastResult, as from an empty batch, is
            // treated like success and follows the next command id.
            while (!isLast) {
                apduCommand = new ApduCommand();
                if (lastResult != null) {
                    if (lastResult.failed) {
                        apduCommand.setCommandId(responseAPDUs.getExceptionCommandId());
                        LOG.warn(
                                "APDU response not expected, redirected to exception processor: "
                                        + responseAPDUs.getExceptionCommandId());
                        // errorCode keeps the hex of the failed response, so the exception thrown
                        // after the loop names it.
                        errorCode = ByteUtil.toHex(lastResult.response);
                        exceptionOccur = true;
                    } else {
                        apduCommand.setCommandId(responseAPDUs.getNextCommandId());
                        exceptionOccur = false;
                    }
                } else {
                    apduCommand.setCommandId(responseAPDUs.getNextCommandId());
                }
                // Sent after both success and failure, so the server always sees the outcome of
                // its previous batch; it is null when the previous batch gave no result.
                apduCommand.setPreviousResult(lastResult );

                responseAPDUs = sendRequest(apduCommand);
                if (responseAPDUs != null) {

                    lastResult = executeApdus(responseAPDUs.getApdus());
                    isLast = responseAPDUs.isLast();

                    if (isLast) {
                        if ((lastResult != null) && lastResult.failed) {
                            isLast = false;
                        } else {
                            LOG.info(
                                    "OTAResponse is last, none request send out again!");
                            execute_result = true;
                        }
                    }
                } else {
                    // stop only if the exception has already been reported
                    isLast = exceptionOccur;
                    // When the failed result was already reported, the loop stops here. Otherwise
                    // the synthetic 6053 failure is reported on the next pass, so two silent
                    // replies in a row end the flow.
                    ApduResponse exceptionResponse = new ApduResponse();
                    exceptionResponse
                            .setExceptionCommandId((short) -1);
                    lastResult = new ApduResult();
                    lastResult.index = 0;
                    lastResult.command = new byte[0];
                    lastResult.response =
                            ByteUtil.toTwoBytes(6053);
                    lastResult.failed = true;
                    responseAPDUs = exceptionResponse;
                    LOG.error(
                            "OTAResponse is null, none apdu recieved exception!");
                }

            }

            // Checked after the loop, so a reported failure becomes an exception even when the
            // server's reply to the report ended the loop normally.
            if (exceptionOccur) {
                LOG.error("Failed to execute APDU! errorCode: "
                        + errorCode);
                throw new Exception("APDU Exception: " + errorCode);
            }
        } catch (Exception e) {
            LOG.error("Error occurred: " + e.getMessage());
            throw e;
        }

    } catch (Throwable e) {
        // Destroy session whenever connection is over
        if (!destroySession()) {
            LOG.error("Failed to destroy session!");
        }
        // The caught exception is rethrown after the destroy attempt; if destroySession itself
        // throws, that new exception propagates instead.
        throw e;
    }
    // Destroy session whenever connection is over
    if (!destroySession()) {
        LOG.error("Failed to destroy session!");
    } else {
        // A failed destroy makes the whole flow return false even when every APDU succeeded.
        result = execute_result;
    }
    return result;
}

/**
 * Asks the server, with an ota_select_AMSD request, how this SE should be checked, and expects
 * code&selectApdu&expectedSw&funcCallerId&serviceId&requestSp. For code 200 it may send the select
 * APDU and demand the exact expected answer, then pass the returned ids to seiAgent; code 7000
 * skips both steps. If requestSp parses as true and the agent succeeded, it resets the agent and
 * runs startProvision. The method returns the agent's result or the provisioning result.
 */
@SneakyThrows
@Override
public final boolean selectOta(SeiAgent seiAgent, OtaCommandParams ota_params, DeviceInfo deviceInfo, byte[] cplc_info, String reqType) {
    String funcCaller_ID = null;
    String service_ID = null;
    String select_AMSD = null;
    String select_Result = null;
    String requestSp = null;
    boolean seiResult = true;
    try {
        /*
         * generate secret token
         */
        Map m = new HashMap();
        // Unlike initSession, this form has no session_operation_type or pushToken field, and
        // apkToken is decoded from hex before wrapping.
        m.put("token", ByteUtil.toHex(genSecretToken(ByteUtil.fromHex(apkToken))));
        m.put("req_type", "ota_select_AMSD");
        // The caller's parameters go up as serviceId and its functionId as funcCallerId, the same
        // mapping that provision and startProvision use.
        m.put("serviceId", ota_params.parameters);
        m.put("funcCallerId", ota_params.functionId);
        m.put("client_version", clientVersion);
        m.put("cplc_info",
                ByteUtil.toHex(cplc_info));
        m.put("retry_time", "0");
        // add device info
        if (deviceInfo != null) {
            String device_info = deviceInfo.vendor + "##"
                    + deviceInfo.model + "##" + deviceInfo.deviceId
                    + "##" + deviceInfo.systemVersion + "##"
                    + deviceInfo.firmwareVersion;
            m.put("device_info", device_info);
            LOG.debug("DeviceInfo String: " + device_info);
        }

        ResponseData httpResultData = this.httpIo.post(m);
        String responseData= readHttpResponse(httpResultData);


        if (responseData == null) {
            LOG.error("None httpResult received from Server!");
            throw new Exception("None httpResult received from Server!");
        }
        String[] responseParse = responseData.split("&");

        responseCode = Integer.valueOf(responseParse[0]);

        // After retries, responseCode holds the last retry's code and responseParse holds its
        // fields, so the checks below apply to that reply.
        if (responseCode == 6050) {
            String retriedData= sendWithRetry(m);

            responseParse = retriedData.split("&");
        }
        if (responseCode == 6020) {
            throw new Exception(" version verify failed: "
                    + responseCode);
        }
        if (responseCode == 5801) {
            throw new Exception(" token verify failed: "
                    + responseCode);
        }
        if (responseCode == 6051) {
            throw new Exception(" serviceID or funcCallerID timeout: "
                    + responseCode);
        }
        if (responseCode == 5804) {
            throw new Exception(
                    " spAPKToken not match the token get from sp company: "
                            + responseCode);
        }
        if (responseCode == 6055) {
            throw new Exception(" request is invalid: " + responseCode);
        }
        if (responseCode == 6043) {
            throw new Exception(
                    " device not authorized to request inner provision : "
                            + responseCode);
        }

        // Both codes need all six fields, so a shorter reply throws ArrayIndexOutOfBoundsException
        // here; the single '|' evaluates both comparisons but gives the same truth value as '||'.
        if (responseCode == 200 | responseCode == 7000) {

            select_AMSD = responseParse[1];
            select_Result = responseParse[2];
            funcCaller_ID = responseParse[3];
            service_ID = responseParse[4];
            requestSp = responseParse[5];

        } else {
            throw new Exception(
                    " request failed: " + responseCode);
        }

        // Code 7000 bypasses the SE select and the agent, so seiResult keeps its initial true and
        // only requestSp decides whether provisioning follows.
        if ((responseCode != 7000)) {

            /* Select AMSD on the SE */

            if (select_AMSD != null && !"".equals(select_AMSD)) {
                byte[] com = ByteUtil.fromHex(select_AMSD);
                byte[] expectedSW = ByteUtil.fromHex(select_Result);
                byte[] response = OtaTransport.exchangeApdu(seChannel, com);

                LOG.debug("select result is : "
                        + ByteUtil.toHex(response));
                // The whole SE response, status word included, must equal the server's expected
                // bytes.
                if (!ByteUtils.isEqual(response,
                        expectedSW)) {
                    LOG.error(
                            "SE info is not coincident with database!");
                    throw new Exception(
                            "SE info is not coincident with database:6056");
                }
            }
            // A fresh params object carries the server-chosen ids, not the caller's, to the agent.
            OtaCommandParams params = new OtaCommandParams();
            params.functionId = funcCaller_ID;
            params.parameters = service_ID;
            LOG.debug(
                    "request to seiAgent with functCallerID :" + funcCaller_ID + ", serviceID :" + service_ID);

            seiResult = seiAgent.executeCommand(params,
                    reqType);
            LOG.info(
                    "executeOTACmd result over SEI: " + seiResult);
        }

        // Boolean.parseBoolean accepts 'true' in any letter case; any other text, including null,
        // means no provisioning.
        if (Boolean.parseBoolean(requestSp) && seiResult) {
            seiAgent.reset();
            LOG.debug(
                    "Processing succeeded over SEI Agent, continue to request OTACMD ...");
            // startProvision gets the caller's original ota_params, not the ids the server
            // returned, and sends no push token.
            seiResult = startProvision(ota_params, deviceInfo,
                    cplc_info);
        } else {
            LOG.debug("requestSP is : " + requestSp + " and seiResult is : " + seiResult);
        }
    } catch (Exception e) {
        throw e;
    }
    return seiResult;
}

/**
 * Returns false without any network call when the caller or service id is null or empty. Otherwise
 * it opens a session with initSession and, only if that returns true, runs runOtaFlow and returns
 * its result.
 */
@Override
public final boolean provision(OtaCommandParams ota_params,
                               DeviceInfo deviceInfo,  byte[] cplc_info,
                         String pushtoken)
        throws NoSuchAlgorithmException {
    String reqType = "ota_provision";
    String funcCaller_ID = ota_params.functionId;
    String service_ID = ota_params.parameters;
    boolean result = false;
    if (funcCaller_ID == null || "".equals(funcCaller_ID)) {
        LOG.debug("funcCallerID is blank");
        return false;
    }
    if (service_ID == null || "".equals(service_ID)) {
        LOG.debug("serviceid is blank");
        return false;
    }

    // apkToken holds hex text and is decoded on each call.
    byte[] deviceAPKToken = ByteUtil.fromHex(apkToken);

    boolean isBuildSeesion = initSession(cplc_info, reqType,
            deviceInfo, deviceAPKToken, service_ID, funcCaller_ID,  pushtoken);
    if (!isBuildSeesion) {
        LOG.error("buildSeesion fail");
    } else {
        result = runOtaFlow();
    }
    return result;
}

/**
 * Same checks and flow as provision but with no push token; selectOta calls it after the agent
 * succeeds.
 */
private boolean startProvision(OtaCommandParams ota_params,
                               DeviceInfo deviceInfo,  byte[] cplc_info
) throws NoSuchAlgorithmException {
    String reqType = "ota_provision";
    String funcCaller_ID = ota_params.functionId;
    String service_ID = ota_params.parameters;
    boolean result = false;
    if (funcCaller_ID == null || "".equals(funcCaller_ID)) {
        LOG.debug("funcCallerID is blank");
        return false;
    }
    if (service_ID == null || "".equals(service_ID)) {
        LOG.debug("serviceid is blank");
        return false;
    }

    byte[] deviceAPKToken = ByteUtil.fromHex(apkToken);

    boolean isBuildSeesion = initSession(cplc_info, reqType,
            deviceInfo, deviceAPKToken, service_ID, funcCaller_ID,
            null);
    if (!isBuildSeesion) {
        LOG.error("buildSeesion fail");
    } else {
        result = runOtaFlow();
    }
    return result;
}

/**
 * Opens a session with an initSession_withoutsp form keyed by schemeId instead of the service and
 * caller ids, then runs runOtaFlow. Before any other check it reads the CPLC itself through
 * getCplc, which talks to both the server and the SE.
 */
@Override
public final boolean provisionWithoutSp(String schemeId,
                                        String spAPK_Token, DeviceInfo deviceInfo) throws NoSuchAlgorithmException {
    boolean result = false;

    byte[] cplc_info = getCplc();
    byte[] deviceAPKToken = ByteUtil.fromHex(apkToken);
    boolean isBuildSeesion = false;
    if (httpIo == null) {
        LOG.error("Http IO is invalid!");
        LOG.error("buildSeesion fail");
        return false;
    }

    String reqType = "ota_provision";
    if ("".equals(reqType)) {
        LOG.error("reqType is null!");
        LOG.error("buildSeesion fail");
        return false;
    } else {
        LOG.debug("Request Type[" + reqType + "] sent up]!");
    }

    // record original http url
    String originalUrl = this.httpIo.getUrl();

    Map m = new HashMap();

    if (deviceAPKToken == null) {
        LOG.error("APKToken is null");
        LOG.error("buildSeesion fail");
        return false;
    } else {
        byte[] combo = genSecretToken(deviceAPKToken);

        // The SP token is optional: when present it is wrapped by genSecretToken like the device
        // token, and buildSession turns a 5804 reply into an exception naming this token.
        if (spAPK_Token != null && !"".equals(spAPK_Token)) {
            byte[] spcombo = genSecretToken(ByteUtil.fromHex(spAPK_Token));
            String sptoken = ByteUtil.toHex(spcombo);
            m.put("spAPKToken", sptoken);

        } else {
            LOG.warn("spAPKToken is null");
        }
        m.put("token", ByteUtil.toHex(combo));
    }
    String type = "initSession_withoutsp";
    m.put("session_operation_type", type);
    m.put("req_type", "ota_provision");
    // schemeID takes the place of the serviceId and funcCallerId fields that initSession sends.
    m.put("schemeID", schemeId);
    m.put("client_version", clientVersion);
    m.put("cplc_info", ByteUtil.toHex(cplc_info));
    m.put("retry_time", "0");

    // add device info
    if (deviceInfo != null) {
        String device_info = deviceInfo.vendor + "##"
                + deviceInfo.model + "##" + deviceInfo.deviceId
                + "##" + deviceInfo.systemVersion + "##"
                + deviceInfo.firmwareVersion;
        m.put("device_info", device_info);
        LOG.debug("DeviceInfo String: " + device_info);
    }

    isBuildSeesion = buildSession(m, originalUrl);

    if (!isBuildSeesion) {
        LOG.error("buildSeesion fail");
    } else {

        result = runOtaFlow();
    }
    return result;
}

/**
 * Announces the CPLC read to the server with OtaConstants.CPLC_COMMAND and ignores its reply, then
 * sends CPLC_REQUEST to the SE and returns the bytes between the 3-byte header and the 2-byte
 * status word.
 */
@Override
@SneakyThrows
public final byte[] getCplc() {
    byte[] response = null;
    ApduCommand requestCplc = OtaConstants.CPLC_COMMAND;
    /*
     * Request Cplc
     */
    sendRequest(requestCplc);

    response = transmit(CPLC_REQUEST);
    // A response shorter than the header and status word holds no CPLC.
    if (response == null || response.length < 5) {
        throw new Exception("Failed to get CPLC, SE answered: " + ByteUtil.toHex(response));
    }
    // strip the 3-byte header and the 2-byte status word
    int responseData_len = response.length - 3 - 2;
    // A 50-byte response yields 45 data bytes copied from offset 3.
    byte[] result = new byte[responseData_len];
    System.arraycopy(response, 3, result, 0, responseData_len);
    LOG.debug("Get CPLC Result: " + ByteUtil.toHex(result));
    return result;
}
}
