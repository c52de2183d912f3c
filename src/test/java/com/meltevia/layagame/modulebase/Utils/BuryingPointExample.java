/*
 * Builds one report body in a Robolectric activity from the conversion and callback system
 * properties, sends it through BuryingPoint, and prints the body and the answer. It asserts
 * nothing, so it passes whether or not an answer comes.
 */
package com.meltevia.layagame.modulebase.Utils;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends one conversion report, as a game would: mvn test -Dtest=BuryingPointExample
 * -Dconversion=register -Dcallback=click-1 (see README for the endpoint and key settings).
 */
@RunWith(RobolectricTestRunner.class)
public class BuryingPointExample {
    @Test
    public void sendReport() throws InterruptedException {
        // Sends Android Log output to the console, so the module's log lines appear beside the
        // printed body.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A conversion name that is not in ConversionType makes valueOf throw
        // IllegalArgumentException.
        BuryPointBody.ConversionType type = BuryPointBody.ConversionType.valueOf(System.getProperty("conversion", "keyAction"));
        BuryPointBody body = new BuryPointBody(activity, type, System.getProperty("callback", ""));
        System.out.println("body: " + body);
        // The callback runs on another thread, so the latch holds the test until either branch
        // counts it down.
        CountDownLatch answered = new CountDownLatch(1);
        BuryingPoint.Request(body, new HttpRequestHelper.HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("answer: " + result);
                answered.countDown();
            }

            @Override
            public void onFailure(Exception error) {
                System.out.println("failure: " + error);
                answered.countDown();
            }
        });
        if (!answered.await(10, TimeUnit.SECONDS)) {
            System.out.println("no answer within 10 s: nothing was sent (is buryingpoint.secretKey set?) or the endpoint did not reply");
        }
    }
}
