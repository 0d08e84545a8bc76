/*
 * Runs the app's main screen around a custom web view and a sound-stamp layout. onCreate loads
 * either a certification page or, when a user id is stored, the main page. The web view's
 * callbacks open CertWebViewActivity for a result, whose returned id is saved and used to load the
 * main page, or ExternalWebViewActivity for other URLs. Stamp layout callbacks show a ring
 * animation, then send a stamp or coupon request on a worker thread; replies are parsed as JSON
 * and pushed back into the page on the main thread. Back presses skip history entries that share a
 * page prefix.
 */
package co.kr.tordeno.a111coffee;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.a111coffee.util.CoffeePrefs;
import co.kr.tordeno.a111coffee.util.NetworkChecker;

import com.mimerex.stamp.MimeRexStampInterface;
import com.mimerex.stamp.MimeRexStampRelativeLayout;
import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements WaldWebView.Callback
{
    /**
     * Shared by both permission requests and checked again in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CODE = 100;
    @BindView(R.id.drawCircleView)
    DrawCircleView drawCircleView;
    /**
     * Bound to the main looper in onCreate; moves work from stamp callbacks onto the UI thread.
     */
    private Handler handler;
    @BindView(R.id.notOnlineLayout)
    RelativeLayout notOnlineLayout;
    @BindView(R.id.activity_stamp)
    MimeRexStampRelativeLayout mimeRexStampRelativeLayout;
    @BindView(R.id.webView)
    WaldWebView webView;
    /**
     * Pairs startActivityForResult in onPageLoaded with the check in onActivityResult; GET_UID_KEY
     * is the extra under which CertWebViewActivity returns the user id.
     */
    public static int CERT_REQUEST_CODE = 101;
    public static String ID_KEY = "id";
    public static String GET_UID_KEY = "get_uid";
    /**
     * Posted to the main looper so the view is only touched on the UI thread whichever thread
     * calls this; the invalidate starts DrawCircleView's self-repeating animation.
     */
    private void showCircle(final PointF center)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawCircleView.setCenter(center);
                drawCircleView.setVisibility(View.VISIBLE);
                drawCircleView.invalidate();
            }
        });

    }

    /**
     * Sends a sound stamp identified by tid and version. On the main thread it checks which page
     * is shown. A coupon book page with a cid uses the coupon through useCoupon2, any other page
     * records a stamp through doStamp2, and a coupon page without a cid returns without sending
     * anything. The server call runs on a new thread, and every UI change from the reply goes back
     * through runOnUiThread.
     */
    private void submitSoundStamp(final String tid, final String version)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Thread thread = null;
                if(webView.isCouponBookPage())
                {
                    if(!webView.hasCid())
                    {
                        return;
                    }
                    thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ServerUtil.useCoupon2(new ServerUtil.ResultInterface() {
                                    @Override
                                    public void callbackResult(String result) {
                                        // The ring is hidden as soon as any reply arrives, before
                                        // its content is parsed, so it disappears even when the
                                        // JSON cannot be read.
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideCircle();
                                            }
                                        });
                                        try {
                                            JSONObject jObject = new JSONObject(result.trim());
                                            final String resultVal = jObject.getString("result");
                                            // A result of "200" counts as success: the cid from
                                            // the reply is passed to the page's useEndCoupon
                                            // function, and the web view's cid is cleared.
                                            if (resultVal.equalsIgnoreCase("200")) {
                                                final String cid = jObject.getString("cid");
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        webView.loadUrl("javascript:useEndCoupon('" + cid + "')");
                                                        webView.clearCid();
                                                    }
                                                });
                                            } else {
                                                final String resultMsg = jObject.getString("result_msg");
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // JSONObject.quote wraps each value in double quotes
                                                        // and escapes it, so the call stays a valid
                                                        // JavaScript string argument; result "500" with
                                                        // message No "stamp" becomes viewMessage("500", "No
                                                        // \"stamp\"").
                                                        webView.loadUrl("javascript:viewMessage(" + JSONObject.quote(resultVal) + ", " + JSONObject.quote(resultMsg) + ")");
                                                    }
                                                });
                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } , AppConfig.storeCode, webView.getUID(), webView.getCID(), String.valueOf(2), tid, version);
                            }
                            catch (IOException e)
                            {
                                // Hiding the ring here as well stops the animation when the
                                // request throws instead of replying.
                                hideCircle();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ServerUtil.doStamp2(new ServerUtil.ResultInterface()
                                {
                                    @Override
                                    public void callbackResult(String result)
                                    {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideCircle();
                                            }
                                        });
                                        try {
                                            JSONObject jObject = new JSONObject(result.trim());
                                            final String resultVal = jObject.getString("result");
                                            // On success the reply's url value is appended to the
                                            // stamp server path, followed by "&uid=" and the
                                            // current uid, and the web view navigates there.
                                            if(resultVal.equalsIgnoreCase("200")) {
                                                final String url = jObject.getString("url");
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        webView.loadUrl("http://stamp-server.example/stamp/" + url + "&uid=" + webView.getUID());
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                final String resultMsg = jObject.getString("result_msg");
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Same quoting as in the coupon branch, so any
                                                    // server message reaches the page's viewMessage as
                                                    // literal text.
                                                    webView.loadUrl("javascript:viewMessage(" + JSONObject.quote(resultVal) + ", " + JSONObject.quote(resultMsg) + ")");
                                                     }
                                                });
                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {

                                            e.printStackTrace();
                                        }
                                    }
                                }, AppConfig.storeCode, webView.getUID(), String.valueOf(2), tid, version);
                            }
                            catch (IOException e)
                            {
                                hideCircle();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Both branches assign thread before this point; only the early return for a
                // missing cid skips it.
                thread.start();

            }
        });
    }

    /**
     * Asks for the audio permissions at startup on Android 6.0 and later; earlier versions grant
     * them at install, so nothing is requested there. Only RECORD_AUDIO is checked, but all three
     * permissions are requested together.
     */
    private void requestAudioPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Clears the center before hiding, so DrawCircleView.onDraw stops calling invalidate and the
     * animation loop ends.
     */
    private void hideCircle()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawCircleView.setCenter(null);
                drawCircleView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Builds the certification and main page URLs from AppConfig.storeCode and the user id.
     */
    private WaldNDK ndk = new WaldNDK();
    /**
     * Same flow as submitSoundStamp, but for a single sound tag and through useCoupon and doStamp.
     * callbackSound hides the ring before calling this, so these reply handlers do not hide it.
     */
    private void submitStamp(final String sound)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Thread thread = null;
                if(webView.isCouponBookPage())
                {
                    if(!webView.hasCid())
                    {
                        return;
                    }
                    thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ServerUtil.useCoupon(new ServerUtil.ResultInterface() {
                                                         @Override
                                                         public void callbackResult(String result) {
                                                             try {
                                                                 JSONObject jObject = new JSONObject(result.trim());
                                                                 final String resultVal = jObject.getString("result");
                                                                 // Success handling matches submitSoundStamp: the
                                                                 // page's useEndCoupon receives the cid, then the web
                                                                 // view's cid is cleared.
                                                                 if (resultVal.equalsIgnoreCase("200")) {
                                                                     final String cid = jObject.getString("cid");
                                                                     MainActivity.this.runOnUiThread(new Runnable() {
                                                                         @Override
                                                                         public void run() {
                                                                             webView.loadUrl("javascript:useEndCoupon('" + cid + "')");
                                                                             webView.clearCid();
                                                                         }
                                                                     });
                                                                 } else {
                                                                     final String resultMsg = jObject.getString("result_msg");
                                                                     MainActivity.this.runOnUiThread(new Runnable() {
                                                                         @Override
                                                                         public void run() {
                                                                             webView.loadUrl("javascript:viewMessage(" + JSONObject.quote(resultVal) + ", " + JSONObject.quote(resultMsg) + ")");
                                                                         }
                                                                     });
                                                                     Log.d("test", "server error");
                                                                 }
                                                             } catch (JSONException e) {
                                                                 e.printStackTrace();
                                                             }
                                                         }
                                                     }
                                        , AppConfig.storeCode, webView.getUID(), webView.getCID(), String.valueOf(2), sound);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ServerUtil.doStamp(new ServerUtil.ResultInterface()
                                {
                                    @Override
                                    public void callbackResult(String result)
                                    {
                                        try {
                                            JSONObject jObject = new JSONObject(result.trim());
                                            final String resultVal = jObject.getString("result");
                                            // On success the web view opens the stamp page built
                                            // from the reply's url and the current uid, as in
                                            // submitSoundStamp.
                                            if(resultVal.equalsIgnoreCase("200")) {
                                                final String url = jObject.getString("url");
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        webView.loadUrl("http://stamp-server.example/stamp/" + url + "&uid=" + webView.getUID());
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                final String resultMsg = jObject.getString("result_msg");
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    webView.loadUrl("javascript:viewMessage(" + JSONObject.quote(resultVal) + ", " + JSONObject.quote(resultMsg) + ")");
                                                     }
                                                });
                                                Log.d("test", "server error");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } , AppConfig.storeCode, webView.getUID(), String.valueOf(2), sound);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                thread.start();

            }
        });
    }

    /**
     * Tells the user, in Korean, that microphone permission is missing. OK opens this app's system
     * details settings page, where the permission can be granted; Cancel only dismisses.
     */
    public void showPermissionDeniedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("마이크 권한");
        alertDialogBuilder.setMessage("마이크 권한이 없습니다. 설정으로 이동 후 마이크 권한에 체크 하시겠습니까");

        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + MainActivity.this.getPackageName())
                        );
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NEW_TASK starts the settings screen in its own task rather than on top
                        // of this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Opens the URL that WaldWebView passes here in ExternalWebViewActivity; the slide-up enter
     * animation pairs with that activity's slide-down exit.
     */
    @Override
    public void handleUrl(String url) {
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putExternalUrl(intent, url);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * Opens the URL that WaldWebView reports here in CertWebViewActivity and waits for a result
     * under CERT_REQUEST_CODE, which onActivityResult turns into the stored user id.
     */
    @Override
    public void onPageLoaded(String url) {
        Intent intent = new Intent(getApplicationContext(), CertWebViewActivity.class);
        CertWebViewActivity.putExternalUrl(intent, url);
        startActivityForResult(intent, CERT_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * Reloads only when NetworkChecker reports a connection; otherwise the tap does nothing.
     */
    public void clickRefrsh(View v)
    {
        if(NetworkChecker.isNetworkAvailable(getApplicationContext()))
        {
            webView.reload();
        }
    }

    /**
     * Only ACTION_UP of the back key is handled here; every other event, including the back key's
     * ACTION_DOWN, goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_UP)
        {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                if(webView.canGoBack())
                {
                    WebBackForwardList webBackForwardList =  webView.copyBackForwardList();
                    int i = 1;
                    // Keeps only the part of the URL before the first "php", so "/a/list.php?p=2"
                    // and "/a/list.php?p=3" both compare as "/a/list.".
                    String currentUrl = webView.getUrl().split("php")[0];
                    // skip back over history entries that share the same page before "php"
                    for(; i <= webBackForwardList.getCurrentIndex(); i++)
                    {
                        String tempUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - i).getUrl().split("php")[0];
                        // The loop also stops at an entry beginning with "uid:", so going back
                        // lands on that entry rather than skipping past it.
                        if(!(currentUrl.equalsIgnoreCase(tempUrl)) || tempUrl.startsWith("uid:"))
                        {
                            break;
                        }
                        currentUrl = tempUrl;
                    }
                    // With history a.php, b.php?x, b.php?y and current index 2, the loop breaks at
                    // i=2 on a's different prefix, and goBackOrForward(-2) jumps past both b
                    // entries to a. If every earlier entry shares the prefix, i ends at
                    // currentIndex+1 and the key falls through to the default dispatch.
                    if(i <= webBackForwardList.getCurrentIndex())
                    {
                        // A single step uses goBack; larger steps need goBackOrForward with a
                        // negative offset.
                        if(i == 1)
                        {
                            webView.goBack();
                        }
                        else
                        {
                            webView.goBackOrForward(-i);
                        }
                        // Returning true consumes the key, so the activity does not also handle
                        // back.
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only a RESULT_OK from the certification screen is handled here. The returned id is
     * persisted, so later launches skip certification, and it is also set on the web view and used
     * to load the main page. Any other result goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CERT_REQUEST_CODE && resultCode == RESULT_OK)
        {
            String uid = data.getExtras().getString(MainActivity.GET_UID_KEY);
            CoffeePrefs.setCoffeeId(this, uid);
            webView.setUID(uid);
            webView.loadUrl(ndk.getMainURL(AppConfig.storeCode, uid));
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Views must be bound, and the handler created, before the stamp callback and web view are
     * configured, because those callbacks use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        handler = new Handler(getMainLooper());
        mimeRexStampRelativeLayout.setCallback(new MimeRexStampInterface()
        {
            @Override
            public void callbackSound(String tag)
            {
                // Before Android 6.0 permissions are granted at install, so the check is skipped;
                // without RECORD_AUDIO the sound is ignored and no stamp is sent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {
                    hideCircle();
                    submitStamp(tag);
                }

            }

            @Override
            public void callbackStoreID(String s) {
                // A store id only ends the ring animation; nothing is sent to the server.
                hideCircle();
            }

            @Override
            public void callbackSound(String tid, String version)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {
                    // Unlike the tag variant, the ring stays visible here until submitSoundStamp's
                    // reply or failure hides it.
                    submitSoundStamp(tid, version);
                }
            }

            @Override
            public void confirmPattern(PointF center)
            {
                // Without the microphone permission, a recognised pattern triggers a permission
                // request instead of the ring animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                }
                else
                {
                    showCircle(center);
                }
            }
        });
        // Registers this activity to receive handleUrl and onPageLoaded.
        webView.setCallback(this);
        String uid = CoffeePrefs.getCoffeeId(this);
        // An id of "-1" or an empty string counts as not certified and leads to the certification
        // page.
        if(uid.equalsIgnoreCase("-1") || uid.equalsIgnoreCase(""))
        {
            webView.loadUrl(ndk.getCertURL(AppConfig.storeCode));
        }
        else
        {
            webView.setUID(uid);
            webView.loadUrl(ndk.getMainURL(AppConfig.storeCode, uid));
        }
        webView.setErrorView(notOnlineLayout);
        requestAudioPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only the first result, RECORD_AUDIO in the requested order, decides. An empty
                // array, which Android returns when the request is interrupted, is treated as a
                // denial and shows the settings dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("test", "Permission granted");
                } else {
                    showPermissionDeniedDialog();
                    Log.d("test", "Permission always deny");
                }
                break;
        }
    }
}
