/*
 * Checks report sending end to end against an in-process HTTP server, which queues each request it
 * gets and answers with the status the test chose. Each test builds BuryPointBody objects in a
 * fresh Robolectric activity. Reports are read back with next and callback results through send's
 * future. Side effects that happen later, such as stored preferences or log lines, are checked by
 * polling with waitFor.
 */
package com.meltevia.layagame.modulebase.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BuryingPointTest {
    /**
     * The same key is set as the signing property and used by hmac, so the expected signature is
     * recomputed with it.
     */
    private static final String KEY = "test-key";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    // Each request the endpoint gets, as {body, Authorization header}.
    private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private static volatile int status;
    private Activity activity;

    @BeforeClass
    public static void startEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into the URL property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request is recorded before the answer goes out, so it is already in the queue
            // when its callback runs.
            received.add(new String[]{body, exchange.getRequestHeaders().getFirst("Authorization")});
            // The answer carries the status, so a 200 answers "answer 200", which
            // reportIsSignedAndAnswered checks.
            byte[] answer = ("answer " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("buryingpoint.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/actionupload");
        System.setProperty("buryingpoint.secretKey", KEY);
    }

    @Before
    public void setUp() {
        // Clearing keeps a late report from an earlier test from being taken as this test's.
        received.clear();
        status = 200;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void reportIsSignedAndAnswered() throws Exception {
        // A stored time of now means building the body sends no activate or retain report first,
        // so next returns this report.
        SPUtils.put(activity, "", System.currentTimeMillis());
        BuryPointBody body = new BuryPointBody(activity, BuryPointBody.ConversionType.register, "click-1");
        CompletableFuture<String> answer = send(body);

        String[] report = next();
        assertEquals(body.toString(), report[0]);
        assertTrue(report[0], report[0].startsWith("{conversion_type='register', callback='click-1', "));
        assertTrue(report[0], report[0].endsWith(", app_version='1.0', app_packagename='com.meltevia.layagame.modulebase'}"));
        // The header must read Digest validTime="digits", response="hex", where the hex is the
        // upper-case HMAC-SHA256 of the exact body bytes sent.
        assertTrue(report[1], report[1].matches("Digest validTime=\"\\d+\", response=\"" + hmac(report[0]) + "\""));
        assertEquals("answer 200", answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void firstLaunchSendsActivateAndStoresLaunchTimeOnlyOnSuccess() throws Exception {
        // With no stored time, just building a body sends an activate report, and the 500 answer
        // must leave the time unstored.
        status = 500;
        new BuryPointBody(activity, BuryPointBody.ConversionType.keyAction, "");
        assertTrue(next()[0].startsWith("{conversion_type='activate', "));
        // onFailure runs on the request thread, so the test polls the log before checking that
        // nothing was stored.
        waitFor(() -> ShadowLog.getLogsForTag(BuryingPoint.TAG).stream().anyMatch(log -> log.msg.startsWith("onFailure: ")));
        assertNull(SPUtils.get(activity, "", 0L));

        status = 200;
        long before = System.currentTimeMillis();
        new BuryPointBody(activity, BuryPointBody.ConversionType.keyAction, "");
        assertTrue(next()[0].startsWith("{conversion_type='activate', "));
        waitFor(() -> SPUtils.get(activity, "", 0L) != null);
        assertTrue((Long) SPUtils.get(activity, "", 0L) >= before);
    }

    @Test
    public void retentionIsSentOnceOnTheNextDay() throws Exception {
        SPUtils.put(activity, "", System.currentTimeMillis() - DAY);
        new BuryPointBody(activity, BuryPointBody.ConversionType.keyAction, "");
        assertTrue(next()[0].startsWith("{conversion_type='retain', "));
        // The flag is set after the answer arrives, so the test waits for it before building a
        // second body.
        waitFor(() -> Boolean.TRUE.equals(SPUtils.get(activity, "retain", false)));

        // Had the second body sent a retention report, it would arrive before this report's answer.
        BuryPointBody again = new BuryPointBody(activity, BuryPointBody.ConversionType.keyAction, "");
        send(again).get(10, TimeUnit.SECONDS);
        assertEquals(again.toString(), next()[0]);
        assertTrue(received.isEmpty());
    }

    @Test
    public void refusalReachesOnFailureWithStatus() throws Exception {
        SPUtils.put(activity, "", System.currentTimeMillis());
        // The 401 becomes an IOException whose message is "HTTP 401: answer 401", and get wraps it
        // in ExecutionException.
        status = 401;
        try {
            send(new BuryPointBody(activity, BuryPointBody.ConversionType.login, "")).get(10, TimeUnit.SECONDS);
            fail("a 401 answer reached onSuccess");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("401"));
        }
    }

    @Test
    public void reportWithoutCallbackIsStillSent() throws Exception {
        SPUtils.put(activity, "", System.currentTimeMillis());
        BuryPointBody body = new BuryPointBody(activity, BuryPointBody.ConversionType.lottery, "");
        BuryingPoint.Request(body, null);
        String report = next()[0];
        assertEquals(body.toString(), report);
        assertTrue(report, report.startsWith("{conversion_type='lottery', "));
    }

    /**
     * onSuccess completes the future with the answer and onFailure completes it exceptionally, so
     * get throws ExecutionException with the error as its cause.
     */
    private static CompletableFuture<String> send(BuryPointBody body) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        BuryingPoint.Request(body, new HttpRequestHelper.HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                answer.complete(result);
            }

            @Override
            public void onFailure(Exception error) {
                answer.completeExceptionally(error);
            }
        });
        return answer;
    }

    private static String[] next() throws InterruptedException {
        // poll returns null when no report arrives within 10 s, which fails the test with the
        // message below.
        String[] report = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report reached the endpoint within 10 s", report);
        return report;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails after 500 unmet checks, about 10 s.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("not met within 10 s", i < 500);
            Thread.sleep(20);
        }
    }

    private static String hmac(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().withUpperCase().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
