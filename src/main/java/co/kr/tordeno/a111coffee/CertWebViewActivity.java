/*
 * Hosts a web page that must hand a user id back to its caller. MainActivity starts it for a
 * result with a URL stored by putExternalUrl, and onCreate loads that URL. When the page navigates
 * to a URL beginning with "uid:", the text after that prefix is returned with RESULT_OK as an
 * extra under MainActivity.GET_UID_KEY. Closing the page's window, or the page logging the
 * specific console message checked below, finishes with RESULT_CANCELED instead. Every exit goes
 * through finish, which plays the slide-down transition.
 */
package co.kr.tordeno.a111coffee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CertWebViewActivity extends Activity
{
	private WebView webView;
	/**
	 * Bound to the main looper in onCreate so the uid result can be delivered after the navigation
	 * callback has returned.
	 */
	private Handler handler;
	/**
	 * Stores the URL under the same "external_url" key that onCreate reads; an intent without it
	 * leaves the web view unloaded.
	 */
	public static void putExternalUrl(Intent intent, String url)
	{
		intent.putExtra("external_url", url);
	}
	public void clickBack(View v)
	{
		finish();
	}
	/**
	 * Applying the transition here after super.finish covers every exit path, including the uid
	 * and cancel callbacks, not only the back button.
	 */
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external);
		handler = new Handler(getMainLooper());
		webView = findViewById(R.id.externalWebView);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				final String url = request.getUrl().toString();
				if(url.startsWith("uid:"))
				{
					// The result and finish are posted rather than run inline, so they happen
					// after this callback returns; for "uid:abc123" the split yields ["",
					// "abc123"] and "abc123" becomes the result.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent();
							intent.putExtra(MainActivity.GET_UID_KEY, url.split("uid:")[1]);
							setResult(RESULT_OK, intent);
							CertWebViewActivity.this.finish();
						}
					});
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

			// Older WebView versions call this String overload instead of the WebResourceRequest
			// one, so it repeats the same uid handling.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(url.startsWith("uid:"))
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent();
							intent.putExtra(MainActivity.GET_UID_KEY, url.split("uid:")[1]);
							setResult(RESULT_OK, intent);
							CertWebViewActivity.this.finish();
						}
					});
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onCloseWindow(WebView window)
			{
				super.onCloseWindow(window);
				setResult(Activity.RESULT_CANCELED);
				CertWebViewActivity.this.finish();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				// When a script's window.close is refused, WebView logs this message instead of
				// calling onCloseWindow, so matching it still turns such an attempt into a cancel.
				if(consoleMessage.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it."))
				{
					setResult(Activity.RESULT_CANCELED);
					CertWebViewActivity.this.finish();
				}
				return super.onConsoleMessage(consoleMessage);
			}
		});
		// Without the extra nothing is loaded, and the screen stays blank until the user goes
		// back.
		String externalURL = getIntent().getStringExtra("external_url");
		if(externalURL != null)
		{
			Log.d("test", "url : " + externalURL);
			webView.loadUrl(externalURL);
		}
	}
}
