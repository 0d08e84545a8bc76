/*
 * Drives the four stamp layouts and MimeRexStampController with touches from AppHost.press,
 * logging each MimeRexStampInterface callback as a string in calls. A three-foot stamp press is
 * taken from the child and reported once as a pattern. Until a sound code is heard, further
 * touches are held back. Codes reach listening decoders only through ShadowSQRDecClass.hear.
 */
package com.mimerex.stamp;

import static co.kr.tordeno.a111coffee.AppHost.STAMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.kr.tordeno.a111coffee.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ShadowSQRDecClass;

@RunWith(RobolectricTestRunner.class)
public class MimeRexStampControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both tests and every layout in the loop share this list, so each step clears it and then
     * compares the whole list, which checks both order and count.
     */
    private final List<String> calls = new ArrayList<>();

    private final MimeRexStampInterface recorder = new MimeRexStampInterface() {
        @Override
        public void callbackStoreID(String storeID) {
            calls.add("store " + storeID);
        }

        @Override
        public void callbackSound(String sound) {
            calls.add("sound " + sound);
        }

        @Override
        public void callbackSound(String tid, String version) {
            calls.add("sound " + tid + " " + version);
        }

        @Override
        public void confirmPattern(PointF center) {
            calls.add("pattern " + center.x + "," + center.y);
        }
    };

    /** The stamp's sound reaches the decoders that listen once the main looper has run. */
    private static int hear(String code) {
        // The first idle runs queued main-looper work before the code plays; the second delivers
        // the posted results, so the callbacks are logged before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        int heard = ShadowSQRDecClass.hear(code);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /**
     * Calls go by name, so one loop can call the same methods on four classes that are seen only
     * as ViewGroup.
     */
    private static void call(Object layout, String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(layout, method, parameters);
    }

    @Test
    public void everyStampLayoutRoutesTouchesThroughTheController() {
        List<ViewGroup> layouts = Arrays.asList(new MimeRexStampRelativeLayout(context), new MimeRexStampFrameLayout(context),
                new MimeRexStampAbsoluteLayout(context), new MimeRexStampLinearLayout(context));
        for (ViewGroup layout : layouts) {
            List<Integer> childGot = new ArrayList<>();
            View child = new View(context);
            child.setOnTouchListener((v, event) -> childGot.add(event.getActionMasked()));
            layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 480, 800);
            calls.clear();
            call(layout, "setCallback", ClassParameter.from(MimeRexStampInterface.class, recorder));

            List<MotionEvent> sent = new ArrayList<>();
            AppHost.press(event -> sent.add(event) && layout.dispatchTouchEvent(event), STAMP);
            // The first foot reaches the child, then the child gets a cancel, and the other feet
            // never arrive.
            assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), childGot);
            assertEquals("the caller's own event stays as sent", MotionEvent.ACTION_DOWN, sent.get(0).getActionMasked());
            assertEquals(Arrays.asList("pattern 160.0,200.0"), calls);

            // While confirming, a one-finger touch is withheld from the child, so its count stays
            // at 2.
            AppHost.press(layout::dispatchTouchEvent, new float[][] {{10, 10}});
            assertEquals(2, childGot.size());
            // One decoder is listening, and "7100,3" is reported as tid 7100 and version 3, as the
            // last calls check shows.
            assertEquals(1, hear("7100,3"));
            // The heard code ended confirmation, so this touch reaches the child.
            AppHost.press(layout::dispatchTouchEvent, new float[][] {{10, 10}});
            assertEquals(3, childGot.size());
            assertEquals("7100", ReflectionHelpers.callInstanceMethod(layout, "getStoreID"));

            call(layout, "startSQR");
            call(layout, "setIsRetrieve", ClassParameter.from(boolean.class, false));
            // With isRetrieve off the stamp is not taken: the child gets all three feet and no
            // cancel.
            AppHost.press(layout::dispatchTouchEvent, STAMP);
            assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_DOWN),
                    childGot.subList(childGot.size() - 3, childGot.size()));
            call(layout, "cleanUp");
            // After cleanUp no decoder is left listening.
            assertEquals(0, hear("5501"));
            assertEquals(Arrays.asList("pattern 160.0,200.0", "sound 7100 3"), calls);
        }
        MimeRexStampRelativeLayout relative = (MimeRexStampRelativeLayout) layouts.get(0);
        // Only the relative layout's recorder is checked here: starting it makes one decoder
        // listen, and stopping it leaves none.
        relative.startRecorder();
        assertEquals(1, hear("5501"));
        relative.stopRecorder();
        assertEquals(0, hear("5501"));
    }

    /**
     * Sends the events straight to the controller and returns true if any callback fired during
     * the press.
     */
    private boolean confirms(MimeRexStampController controller, float[][] points) {
        calls.clear();
        AppHost.press(event -> {
            controller.transferTouchEvent(event);
            return true;
        }, points);
        return !calls.isEmpty();
    }

    @Test
    public void onlyAStampsShapeStartsConfirmationAndItsEndIsReported() {
        MimeRexStampController controller = new MimeRexStampController(context);
        controller.setCallback(recorder);
        assertTrue(controller.getIsretrieve());

        // A refused press fires no callback, but the test checks that confirmation stayed off only
        // after all four presses.
        assertFalse("too small", confirms(controller, new float[][] {{100, 200}, {130, 200}, {115, 226}}));
        assertFalse("too large", confirms(controller, new float[][] {{0, 200}, {400, 200}, {200, 546}}));
        assertFalse("a line", confirms(controller, new float[][] {{100, 200}, {150, 200}, {200, 200}}));
        assertFalse("a fourth foot", confirms(controller, new float[][] {{100, 200}, {150, 200}, {200, 200}, {150, 287}}));
        assertFalse(controller.getIsConfirm());

        assertTrue(confirms(controller, STAMP));
        assertTrue(controller.getIsConfirm());
        assertFalse("a second stamp while confirming", confirms(controller, STAMP));

        // A code without a comma goes to the one-argument callbackSound, becomes the store id and
        // ends confirmation.
        controller.OnResult("5501");
        assertEquals(Arrays.asList("sound 5501"), calls);
        assertEquals("5501", controller.getStoreID());
        assertFalse(controller.getIsConfirm());

        confirms(controller, STAMP);
        // An error ends confirmation, reports the store id kept from the last result and stops the
        // decoder.
        controller.OnError(-1, "");
        assertEquals(Arrays.asList("pattern 160.0,200.0", "store 5501"), calls);
        assertFalse(controller.getIsConfirm());
        assertEquals(0, hear("5501"));
    }
}
