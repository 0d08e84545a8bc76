/*
 * Checks MainActivity under Robolectric: certification and the mic request on first launch, the
 * saved-id path, how links are routed, the offline view, back-key history, and the dialog shown
 * when the mic is denied. Each test launches through AppHost, seeding CoffeePrefs first when a
 * returning user is needed. Tests drive the WebView clients directly with requests from
 * AppHost.request. Page addresses are built from the stamp.server system property, so they compare
 * equal only when the build passes that property.
 */
package co.kr.tordeno.a111coffee;

import static co.kr.tordeno.a111coffee.AppHost.launch;
import static co.kr.tordeno.a111coffee.AppHost.loaded;
import static co.kr.tordeno.a111coffee.AppHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.kr.tordeno.a111coffee.util.CoffeePrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Null when the property is missing, and then every expected address starts with the text
     * null.
     */
    private static final String BASE = System.getProperty("stamp.server");
    private static final String MAIN_PAGE = BASE + "/main.php?store=PS000092&uid=alice";

    private static MainActivity launchAs(String uid) {
        // The id has to be saved before launch for the activity to take the returning path.
        CoffeePrefs.setCoffeeId(RuntimeEnvironment.getApplication(), uid);
        return launch();
    }

    private static ConnectivityManager network() {
        // Setting the shadow's active network here changes what getActiveNetworkInfo returns to
        // the app, and NetworkChecker treats a null network as offline.
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void firstLaunchLoadsCertificationAndAsksForTheMic() {
        // No id is seeded, so launch loads the certification page and asks for RECORD_AUDIO.
        MainActivity main = launch();

        assertNotNull(main.mimeRexStampRelativeLayout);
        assertEquals(View.GONE, main.notOnlineLayout.getVisibility());
        assertEquals(View.GONE, main.drawCircleView.getVisibility());
        assertEquals(BASE + "/cert.php?store=PS000092", loaded(main.webView));
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void returningLaunchLoadsTheSavedIdsMainPage() {
        MainActivity main = launchAs("alice");

        assertEquals(MAIN_PAGE, loaded(main.webView));
        assertEquals("alice", main.webView.getUID());
    }

    @Test
    public void certificationSavesTheIdAndLoadsItsMainPage() {
        MainActivity main = launch();
        // The popup finishing its first page starts the certification activity, and that
        // activity's view loads the popup address.
        CertWebViewActivity cert = AppHost.openCertification(main, BASE + "/cert_popup.php");
        WebView certView = cert.findViewById(R.id.externalWebView);
        assertEquals(BASE + "/cert_popup.php", loaded(certView));

        // A uid: link carries the id. After returnResult the id is saved, set on the main view,
        // and the main page for it is loaded.
        shadowOf(certView).getWebViewClient().shouldOverrideUrlLoading(certView, request("uid:alice"));
        AppHost.returnResult(main, cert);

        assertEquals("alice", CoffeePrefs.getCoffeeId(main));
        assertEquals("alice", main.webView.getUID());
        assertEquals(MAIN_PAGE, loaded(main.webView));
    }

    @Test
    public void certificationClosedWithoutAnIdOrOfflineChangesNothing() {
        MainActivity main = launch();
        // Kept to show that none of the three cancellations makes the main view load anything
        // else.
        String cert = loaded(main.webView);

        CertWebViewActivity closed = AppHost.openCertification(main, BASE + "/cert_popup.php");
        WebView closedView = closed.findViewById(R.id.externalWebView);
        // Three ways to close without an id: the page closing its window, the console warning a
        // script prints when it may not close a window, and the back button, which is the first
        // child of the web view's parent.
        shadowOf(closedView).getWebChromeClient().onCloseWindow(closedView);
        AppHost.returnResult(main, closed);

        CertWebViewActivity scripted = AppHost.openCertification(main, BASE + "/cert_popup.php");
        WebView scriptedView = scripted.findViewById(R.id.externalWebView);
        shadowOf(scriptedView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Scripts may close only the windows that were opened by it.", "", 1, ConsoleMessage.MessageLevel.WARNING));
        AppHost.returnResult(main, scripted);

        CertWebViewActivity backed = AppHost.openCertification(main, BASE + "/cert_popup.php");
        ((ViewGroup) backed.findViewById(R.id.externalWebView).getParent()).getChildAt(0).performClick();
        AppHost.returnResult(main, backed);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
        // No cancellation saved an id or moved the main view away from the certification page.
        assertEquals("-1", CoffeePrefs.getCoffeeId(main));
        assertEquals(cert, loaded(main.webView));

        // With no active network, opening the popup yields no window and shows the offline layout
        // instead.
        shadowOf(network()).setActiveNetworkInfo(null);
        assertNull(AppHost.openCertification(main, BASE + "/cert_popup.php"));
        assertEquals(View.VISIBLE, main.notOnlineLayout.getVisibility());
    }

    @Test
    public void linksRouteToDialerMailInPlaceOrExternalView() {
        MainActivity main = launchAs("alice");
        WebViewClient client = shadowOf(main.webView).getWebViewClient();

        // callto: is rewritten to a tel: dial intent, while tel: and mailto: go to the dialer and
        // the mail sender. A true return means the web view does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("callto:0212345678")));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
        client.shouldOverrideUrlLoading(main.webView, request("tel:0299998888"));
        assertEquals("tel:0299998888", shadowOf(main).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(main.webView, request("mailto:shop@coffee.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());

        // Addresses under AppConfig.baseUrl load in the same view and start nothing. Any other
        // address opens ExternalWebViewActivity, and its back button, the first child beside its
        // web view, finishes it.
        String inPlace = AppConfig.baseUrl + "coupons/notice.php";
        client.shouldOverrideUrlLoading(main.webView, request(inPlace));
        assertEquals(inPlace, loaded(main.webView));
        assertNull(shadowOf(main).getNextStartedActivity());

        client.shouldOverrideUrlLoading(main.webView, request("https://maps.example/shop"));
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), external.getComponent().getClassName());
        ExternalWebViewActivity page = Robolectric.buildActivity(ExternalWebViewActivity.class, external).setup().get();
        assertEquals("https://maps.example/shop", loaded(page.findViewById(R.id.externalWebView)));
        ((ViewGroup) page.findViewById(R.id.externalWebView).getParent()).getChildAt(0).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void offlineViewShowsOnErrorRefreshesOnlyOnlineAndHidesOnTheNextPage() {
        MainActivity main = launchAs("alice");
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // The second child of the offline layout serves as the refresh button.
        View refresh = ((ViewGroup) main.notOnlineLayout).getChildAt(1);
        // Kept so the online state can be restored after going offline.
        NetworkInfo online = network().getActiveNetworkInfo();

        // A host-lookup failure while disconnected; only the error's code and description are
        // overridden.
        WebResourceError offline = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        };
        client.onReceivedError(main.webView, request(MAIN_PAGE), offline);
        assertEquals(View.VISIBLE, main.notOnlineLayout.getVisibility());

        shadowOf(network()).setActiveNetworkInfo(null);
        // Refresh while offline reloads nothing; once back online, it reloads exactly once.
        refresh.performClick();
        assertEquals(0, shadowOf(main.webView).getReloadInvocations());

        shadowOf(network()).setActiveNetworkInfo(online);
        refresh.performClick();
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());

        client.onPageFinished(main.webView, MAIN_PAGE);
        // idleFor runs tasks posted up to one second ahead; the hiding that follows a finished
        // page is checked after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.notOnlineLayout.getVisibility());

        // Second case: an error, then a link under the base address. The finished linked page must
        // also hide the offline view.
        client.onReceivedError(main.webView, request(MAIN_PAGE), offline);
        String linked = AppConfig.baseUrl + "coupons/notice.php";
        client.shouldOverrideUrlLoading(main.webView, request(linked));
        client.onPageStarted(main.webView, linked, null);
        client.onPageFinished(main.webView, linked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a link after an error", View.GONE, main.notOnlineLayout.getVisibility());
    }

    /** The pages that the web view went through, as its history keeps them. */
    private static void visit(WebView view, String... urls) {
        for (String url : urls) {
            shadowOf(view).pushEntryToHistory(url);
        }
    }

    private static boolean back(Activity activity) {
        // Back is sent as key down then key up, and the up event's return value tells whether the
        // activity handled it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeySkipsEntriesOfTheSamePage() {
        MainActivity main = launchAs("alice");
        // Three entries, two of them list.php with different page numbers. Back lands on the main
        // page, treating both list.php entries as one page.
        visit(main.webView, MAIN_PAGE, BASE + "/list.php?page=1", BASE + "/list.php?page=2");

        assertTrue(back(main));
        assertEquals(MAIN_PAGE, main.webView.getUrl());
        assertFalse(main.isFinishing());

        // From the first entry nothing is behind, so back finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backKeyWithOnlyTheSamePageBehindUsesTheActivitysBack() {
        MainActivity main = launchAs("alice");
        // After goBack the current entry is the main page with tab=2, and the only earlier entry
        // is the same page with another query, so back finishes the activity instead of going
        // there.
        visit(main.webView, MAIN_PAGE, MAIN_PAGE + "&tab=2", BASE + "/notice.php");
        main.webView.goBack();

        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedMicPermissionOffersTheAppSettings() {
        MainActivity main = launchAs("alice");
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // A RECORD_AUDIO denial shows a dialog, and its positive button opens the application
        // details settings for this package.
        main.onRequestPermissionsResult(100, asked, denied);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:co.kr.tordeno.a111coffee", settings.getDataString());

        // Asked again, the negative button only dismisses the dialog and starts nothing.
        main.onRequestPermissionsResult(100, asked, denied);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
