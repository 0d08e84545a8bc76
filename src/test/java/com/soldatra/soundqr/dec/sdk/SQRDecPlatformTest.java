/*
 * Takes SQRDecPlatform through start, one heard code, a timed sleep, stop and release, with
 * decoding driven by ShadowSQRDecClass.hear. Errors are logged as "error <code>", so the one-entry
 * list also shows that none was raised.
 */
package com.soldatra.soundqr.dec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.ShadowSQRDecClass;

@RunWith(RobolectricTestRunner.class)
public class SQRDecPlatformTest {

    @Test
    public void decoderListensDeliversWhatItHearsAndStops() {
        Application application = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        SQRDecPlatform platform = new SQRDecPlatform(application);
        platform.SetSDKEventListener(new SQRDecSDKEventListener() {
            @Override
            public void OnResult(String result) {
                heard.add(result);
            }

            @Override
            public void OnError(int errorCode, String errorMsg) {
                heard.add("error " + errorCode);
            }
        });

        platform.StartDecoder(false, 0);
        assertTrue(platform.IsRunningState());
        // Idling before hear lets the start settle, and idling after it delivers the posted result
        // to OnResult.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowSQRDecClass.hear("5501"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("5501"), heard);

        platform.SetForegroundStatus(true);
        // The sleep length is in seconds: 3 gives a wake alarm at the elapsed realtime plus 3000
        // ms. The match is exact because Robolectric's clock does not advance between these calls.
        platform.SleepDecoder(3);
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm wake = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 3000, wake.getTriggerAtMs());
        assertFalse("the wake-up can still fire", shadowOf(wake.operation).isCanceled());

        platform.StopDecoder();
        assertFalse(platform.IsRunningState());
        // After StopDecoder nothing is listening, so the code reaches no decoder.
        assertEquals(0, ShadowSQRDecClass.hear("5502"));

        platform.Release();
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }
}
