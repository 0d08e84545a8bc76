/*
 * Shows an arbitrary page in a full-screen web view. MainActivity.handleUrl passes the URL through
 * putExternalUrl, and onCreate loads it with JavaScript and zoom enabled. finish plays the
 * slide-down transition that matches the slide-up used to open it.
 */
package co.kr.tordeno.a111coffee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalWebViewActivity extends Activity
{
	private WebView webView;
	public static void putExternalUrl(Intent intent, String url)
	{
		intent.putExtra("external_url", url);
	}
	public void clickBack(View v)
	{
		finish();
	}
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

		webView = findViewById(R.id.externalWebView);
		String externalURL = getIntent().getStringExtra("external_url");
		// A default WebViewClient keeps link navigation inside this web view rather than handing
		// it to another app.
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webView.loadUrl(externalURL);
	}
}
