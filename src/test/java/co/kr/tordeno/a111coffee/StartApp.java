/*
 * Runs as a JUnit method so that Robolectric supplies the Android classes. It walks one session
 * through AppHost: launch, certification with the given uid, then one stamp with the given code.
 * Each printed line shows the main view's current address after a step, and the server is stopped
 * even when a step throws.
 */
package co.kr.tordeno.a111coffee;

import static co.kr.tordeno.a111coffee.AppHost.loaded;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CouponServer;
import standin.ShadowSQRDecClass;

/**
 * The start, not a test (the test command leaves it out): starts the stand-in coupon service and
 * runs MainActivity in its host with the mic granted. The host plays only its own part: the
 * certification popup answering uid:&lt;uid&gt;, then a stamp's three feet and its sound code, with
 * -Duid and -Dcode from the command line. Each address the main web view loads is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The defaults apply when -Duid or -Dcode is not given.
        String uid = System.getProperty("uid", "alice");
        String code = System.getProperty("code", "5501");
        CouponServer server = new CouponServer();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            MainActivity main = AppHost.launch();
            show("launched", main.webView);

            // The popup address is whatever launch loaded with &popup=1 appended.
            CertWebViewActivity cert = AppHost.openCertification(main, loaded(main.webView) + "&popup=1");
            WebView certView = cert.findViewById(R.id.externalWebView);
            shadowOf(certView).getWebViewClient().shouldOverrideUrlLoading(certView, AppHost.request("uid:" + uid));
            AppHost.returnResult(main, cert);
            show("certified as " + uid, main.webView);

            String before = loaded(main.webView);
            AppHost.press(main::dispatchTouchEvent, AppHost.STAMP);
            // Prints how many decoders heard the code. With 0, the touch did not start listening
            // and the wait below times out.
            System.out.println("stamp touched, listening decoders: " + ShadowSQRDecClass.hear(code));
            AppHost.waitFor(() -> !loaded(main.webView).equals(before));
            show("sound code " + code, main.webView);
        } finally {
            server.stop();
        }
    }

    private static void show(String step, WebView webView) {
        System.out.println(step + " -> " + loaded(webView));
    }
}
