/*
 * Sends a BuryPointBody as an HMAC-SHA256 signed POST. Request turns the body into a string once,
 * signs that exact string with SECRET_KEY, puts the result in an Authorization header and passes
 * everything to HttpRequestHelper. The key and URL come from system properties, and the URL falls
 * back to a built-in default. With no key set, nothing is sent and no callback runs.
 */
package com.meltevia.layagame.modulebase.Utils;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BuryingPoint {
    public static final String TAG = "埋点请求=========";
    /**
     * Read once when the class loads, so setting the property afterwards has no effect.
     */
    public static final String SECRET_KEY = System.getProperty("buryingpoint.secretKey", "");//secetKey
    private static final String ACTION_UPLOAD_URL = System.getProperty("buryingpoint.url", "https://ppscrowd-drcn.op.hicloud.com/action-lib-track/hiad/v2/actionupload");

    public static void Request(BuryPointBody body, HttpRequestHelper.HttpRequestCallback callback) {
        if (MyStringUtils.isEmpty(SECRET_KEY)) {
            return;
        }
        //body
        String bodyString = body.toString();
        // The signature covers exactly the string that is posted, so the body must not be rebuilt
        // between signing and sending.
        String authorization = buildAuthorizationHeader(bodyString, SECRET_KEY);
        Map<String, String> headsMap = new HashMap<>();
        headsMap.put("Authorization", authorization);
        // A null callback is replaced by one that only logs the outcome.
        HttpRequestHelper.sendRequest(ACTION_UPLOAD_URL, HttpRequestHelper.METHOD.POST, headsMap, bodyString, callback == null ? new HttpRequestHelper.HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(BuryingPoint.TAG, "onSuccess: " + result);
                System.out.println(result);
            }

            @Override
            public void onFailure(Exception error) {
                Log.d(BuryingPoint.TAG, "onFailure: " + error.getMessage());
            }
        } : callback);//可实现自定义回调
    }

    /**
     * @param body      报文body
     * @param secretKey 秘钥
     */
    private static String buildAuthorizationHeader(String body, String secretKey) {
        // Stays null if any step below throws, and the header is then put with a null value.
        String authorization = null;
        try {
            byte[] keyBytes = secretKey.getBytes(StandardCharsets.UTF_8);
            byte[] contentBytes = body.getBytes(StandardCharsets.UTF_8);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            byte[] signBytes = sha256_HMAC.doFinal(contentBytes);
            // The time is passed as a String because MessageFormat would format a number with
            // grouping, turning 1700000000000 into 1,700,000,000,000.
            authorization = MessageFormat.format("Digest validTime=\"{0}\", response=\"{1}\"", String.valueOf(System.currentTimeMillis()), signBytes == null ? null : bytesToHex(signBytes));
        } catch (Exception e) {
            System.err.println("build Authorization Header failed！");
            e.printStackTrace();
        }
        // Logs only whether a header was built, never the header itself.
        System.out.println("generate Authorization Header: " + (authorization != null));
        return authorization;
    }

    /**
     * Joins the entries as key=value pairs separated by commas, for example {a=1, b=2} gives
     * a=1,b=2; the final deleteCharAt needs at least one entry.
     */
    private static String mapToString(Map<String, String> headers) {
        StringBuilder responseHeader = new StringBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            responseHeader.append(entry.getKey());
            responseHeader.append("=");
            responseHeader.append(entry.getValue());
            responseHeader.append(",");
        }
        responseHeader.deleteCharAt(responseHeader.length() - 1);
        return responseHeader.toString();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The formatter treats a negative byte as its unsigned value, so -1 becomes ff, and a
            // 32-byte HMAC gives 64 characters, uppercased on return.
            hex.append(String.format("%02x", b));
        }
        return hex.toString().toUpperCase();
    }

}
