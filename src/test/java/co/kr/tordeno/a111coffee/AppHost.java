/*
 * Drives Robolectric shadows to act as the user and the system around MainActivity. launch builds
 * the activity through setup. press and lift build multi-pointer MotionEvents and pump the main
 * looper. openCertification and returnResult walk the popup through onCreateWindow, the started
 * activity and receiveResult, and request builds a WebResourceRequest with a dynamic proxy. Tests
 * call these in the order the app would see them, and use waitFor when the outcome needs more
 * looper turns.
 */
package co.kr.tordeno.a111coffee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host's part around the app, for the tests and the start: launching MainActivity, a
 * stamp's feet on the screen, the certification popup and its answer.
 */
public final class AppHost {

    /** The three feet of a stamp, 0.6 to 0.75 inch apart at the host's 160 dpi; (100, 200)-(220, 200) is the longest side. */
    public static final float[][] STAMP = {{100, 200}, {220, 200}, {150, 287}};

    private AppHost() {
    }

    /** MainActivity started as the launcher starts it; the mic request it makes is answered later, if at all. */
    public static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the queue drops whatever launching started, so getNextStartedActivity in a test
        // sees only what the test's own steps start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    public static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Runs the main looper, while the app's threads work, until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled once before the first check, so a condition already met by queued
        // main-thread work returns without sleeping.
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Fails with the message timed out once 5000 ms have passed. The clock is checked only
            // after the condition, so a condition met on the last idle still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The points touch down one after another, then the main looper runs. */
    public static void press(Predicate<MotionEvent> target, float[][] points) {
        for (int n = 1; n <= points.length; n++) {
            // The first finger sends ACTION_DOWN. Finger n after it sends ACTION_POINTER_DOWN with
            // n-1 in the index bits, so for STAMP the third event is POINTER_DOWN for index 2 with
            // all three pointers present.
            int action = n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // Each event carries the first n points, so only the last event has the full count.
            // The Predicate's return value is ignored.
            target.test(touch(action, points, n));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The points leave the screen, the last one first, then the main looper runs. */
    public static void lift(Predicate<MotionEvent> target, float[][] points) {
        // Mirrors press with counts 3, 2, 1; only the final one-pointer event is ACTION_UP.
        for (int n = points.length; n >= 1; n--) {
            int action = n == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            target.test(touch(action, points, n));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float[][] points, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Times are 0 and both precisions are 1; only the action, the pointers and the coordinates
        // vary.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The certification page opens its popup window, whose first page starts CertWebViewActivity. */
    public static CertWebViewActivity openCertification(MainActivity main, String popupUrl) {
        WebView.WebViewTransport transport = main.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(main.webView).getWebChromeClient().onCreateWindow(main.webView, false, true, message);
        // Idling delivers the message posted to the main-thread handler before the transport is
        // read; a transport still without a web view means no popup was opened.
        shadowOf(Looper.getMainLooper()).idle();
        WebView popup = transport.getWebView();
        if (popup == null) {
            return null;
        }
        // Finishing the popup's first page is expected to start CertWebViewActivity for a result.
        // If it does not, started is null and the next line throws.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, popupUrl);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(CertWebViewActivity.class, started.intent).setup().get();
    }

    /** The certification activity closes, and its result reaches MainActivity as the system hands it on. */
    public static void returnResult(MainActivity main, CertWebViewActivity cert) {
        // Pending main-thread work runs first so the activity can finish; the assertion fails the
        // test if it has not finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cert.isFinishing());
        // The cert activity's launch intent stands for the request. receiveResult matches it to
        // the earlier startActivityForResult and delivers the result code and data to
        // onActivityResult.
        shadowOf(main).receiveResult(cert.getIntent(), shadowOf(cert).getResultCode(),
                shadowOf(cert).getResultIntent());
    }

    /** A navigation request for the url, as a WebView hands it to its WebViewClient. */
    public static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed url, every boolean method with false and
        // everything else with null, so isForMainFrame and hasGesture read false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? false : null);
    }
}
