/*
 * Exercises the whole stamp path. Touches go to MainActivity, which runs the shape check and shows
 * the circle. ShadowSQRDecClass.hear hands a code to the listening decoder, and CouponServer
 * answers the request that follows, which the main view then loads. setUp saves an id, grants the
 * mic and launches before each test, and tearDown stops the server. Outcomes are read from the
 * last loaded address, which is either a stamp page or a javascript: call.
 */
package co.kr.tordeno.a111coffee;

import static co.kr.tordeno.a111coffee.AppHost.STAMP;
import static co.kr.tordeno.a111coffee.AppHost.loaded;
import static co.kr.tordeno.a111coffee.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;

import co.kr.tordeno.a111coffee.util.CoffeePrefs;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.CouponServer;
import standin.ShadowSQRDecClass;

@RunWith(RobolectricTestRunner.class)
public class StampTest {

    /**
     * The stamps= count follows the stamps made within one test, 1 then 2.
     */
    private static final String STAMP_PAGE = "http://stamp-server.example/stamp/stamp.php?store=PS000092&stamps=";
    private static final String COUPON_BOOK = "http://coupon-service.example/coupons/coupon_book.php?uid=alice";

    private CouponServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new CouponServer();
        CoffeePrefs.setCoffeeId(RuntimeEnvironment.getApplication(), "alice");
        // The mic is granted before launch because, with it denied, the same touch asks for the
        // permission instead of listening, as the first test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = AppHost.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stamp touches the screen, plays its sound, and the app answers with a page or a script. */
    private String stampAndHear(String code) throws InterruptedException {
        String before = loaded(main.webView);
        AppHost.press(main::dispatchTouchEvent, STAMP);
        // hear returns how many decoders were listening; exactly one means the press started
        // listening.
        assertEquals(1, ShadowSQRDecClass.hear(code));
        // Pumps the looper until the main view loads a new address, which the server's answer
        // brings about.
        waitFor(() -> !loaded(main.webView).equals(before));
        // Hearing a code also hides the circle.
        assertEquals(View.GONE, main.drawCircleView.getVisibility());
        return loaded(main.webView);
    }

    private void openCouponBook(String cid) throws Exception {
        main.webView.loadUrl(COUPON_BOOK);
        // A null cid leaves the bridge untouched, so the page has no coupon selected.
        if (cid != null) {
            Object bridge = shadowOf(main.webView).getJavascriptInterface("PaperlotBridge");
            Method setCid = bridge.getClass().getMethod("setCID", String.class);
            // setAccessible lets the test call the method even when the bridge's class is not
            // public.
            setCid.setAccessible(true);
            setCid.invoke(bridge, cid);
        }
    }

    @Test
    public void stampTouchShowsTheCircleAndListensOnlyWithTheMic() throws Exception {
        AppHost.press(main::dispatchTouchEvent, STAMP);

        assertEquals(View.VISIBLE, main.drawCircleView.getVisibility());
        int[] offset = new int[2];
        main.mimeRexStampRelativeLayout.getLocationInWindow(offset);
        // The circle's center is the stamp's center (160,200), the midpoint of its longest side,
        // moved into the layout's coordinates by subtracting the layout's window offset.
        assertEquals(new PointF(160 - offset[0], 200 - offset[1]), ReflectionHelpers.getField(main.drawCircleView, "center"));
        assertEquals(1, ShadowSQRDecClass.hear("5501"));
        waitFor(() -> loaded(main.webView).startsWith(STAMP_PAGE));

        // A second activity with the mic denied: the press asks for the permission again and shows
        // no circle.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity denied = AppHost.launch();
        ShadowActivity.PermissionsRequest atStart = shadowOf(denied).getLastRequestedPermission();
        AppHost.press(denied::dispatchTouchEvent, STAMP);
        assertNotSame(atStart, shadowOf(denied).getLastRequestedPermission());
        assertEquals(View.GONE, denied.drawCircleView.getVisibility());
    }

    @Test
    public void heardCodesAreStampedAndCounted() throws Exception {
        // A one-field code and a two-field code each count one stamp.
        assertEquals(STAMP_PAGE + "1&uid=alice", stampAndHear("5501"));
        assertEquals(STAMP_PAGE + "2&uid=alice", stampAndHear("7100,3"));
    }

    @Test
    public void unknownCodeShowsTheServicesMessage() throws Exception {
        // An unknown code keeps the page and calls viewMessage with the service's status and text.
        assertEquals("javascript:viewMessage(\"404\", \"unknown stamp code\")", stampAndHear("9999"));
    }

    @Test
    public void couponBookUsesTheCouponOnce() throws Exception {
        // With a coupon selected, a heard code uses the coupon instead of stamping: useEndCoupon
        // runs and the view drops its cid.
        openCouponBook("C-1");
        assertEquals("javascript:useEndCoupon('C-1')", stampAndHear("5501"));
        assertFalse(main.webView.hasCid());

        // Reusing the same cid with another code gets the service's conflict message.
        openCouponBook("C-1");
        assertEquals("javascript:viewMessage(\"409\", \"coupon already used\")", stampAndHear("5502"));

        openCouponBook("C-2");
        assertEquals("javascript:useEndCoupon('C-2')", stampAndHear("7100,3"));
    }

    @Test
    public void couponBookWithoutCouponSendsNothing() throws Exception {
        // With no cid, a heard code sends nothing and the coupon book stays loaded.
        openCouponBook(null);
        AppHost.press(main::dispatchTouchEvent, STAMP);
        assertEquals(1, ShadowSQRDecClass.hear("5501"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(COUPON_BOOK, loaded(main.webView));
    }

    @Test
    public void liftedStampHidesTheCircleAndStopsListening() {
        AppHost.press(main::dispatchTouchEvent, STAMP);
        assertEquals(View.VISIBLE, main.drawCircleView.getVisibility());

        // Lifting all three feet ends listening, leaving no circle, no center and no decoder to
        // hear.
        AppHost.lift(main::dispatchTouchEvent, STAMP);
        assertEquals(View.GONE, main.drawCircleView.getVisibility());
        assertNull(ReflectionHelpers.getField(main.drawCircleView, "center"));
        assertEquals(0, ShadowSQRDecClass.hear("5501"));
    }
}
