/*
 * A WebView that sets up JavaScript, popup windows, error and logo overlays, and routes every
 * navigation itself. Page JavaScript can store an id through the PaperlotBridge object, which
 * callers read back through hasCid and getCID. Links use the dialer or mail apps for call and mail
 * schemes, load in place when they start with AppConfig.baseUrl, and go to Callback.handleUrl
 * otherwise. Popup windows load in a temporary view whose finished URL goes to
 * Callback.onPageLoaded. Call setCallback and setErrorView before the first load, because the
 * routing and error paths use those objects without null checks.
 */
package co.kr.tordeno.a111coffee;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import co.kr.tordeno.a111coffee.util.NetworkChecker;

public class WaldWebView extends WebView {
	/**
	 * Kept so the navigation handlers can start dialer and mail activities.
	 */
	private Context _context;
	private View errorView;
	private RelativeLayout mLogoLayout;
	/**
	 * Set only through setUID and returned by getUID; page handling never reads it.
	 */
	private String uid = null;
	/**
	 * Written by page JavaScript through CidBridge and cleared by clearCid.
	 */
	private String cid = null;
	/**
	 * Reset when a page starts or reloads and set by either error callback; onPageFinished hides
	 * the error view only while it is false.
	 */
	private boolean hasError = false;
	/**
	 * Becomes true after the first finished page and never goes back to false.
	 */
	private boolean isFirstLoad = false;
	/**
	 * Time at construction; the logo is hidden only by a page that finishes more than 2000 ms
	 * after it.
	 */
	private long startTime = 0;
	Callback callback;
	/**
	 * Bound to the main looper, so the delayed hiding of the error view runs on the UI thread.
	 */
	private Handler mHandler;
	
	public WaldWebView(Context context) {
		super(context);
		init(context);
	}

	public WaldWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WaldWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Exposed to pages as PaperlotBridge, so a script call PaperlotBridge.setCID('abc') makes
	 * hasCid true and getCID return "abc".
	 */
	private class CidBridge {
		@JavascriptInterface
		public void setCID(String cid) {
			WaldWebView.this.cid = cid;
		}
	}
	
	private void init(Context context) {
		_context = context;
		startTime = System.currentTimeMillis();
		mHandler = new Handler(_context.getMainLooper());

		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setJavaScriptEnabled(true);
		// The bridge is registered before any page loads, so scripts in the first page can already
		// reach it.
		addJavascriptInterface(new CidBridge(), "PaperlotBridge");
		getSettings().setDomStorageEnabled(true);
		setupClients();		
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				// When offline, the error view is shown and resultMsg is never sent, so no popup
				// view is handed to the page.
				if (NetworkChecker.isNetworkAvailable(context) == false) {
					errorView.setVisibility(View.VISIBLE);
					return true;
				}
				// Popup windows are loaded in a throwaway view and handed to the callback
				WebView result = new WebView(view.getContext());
				// The popup reports the URL of its first finished page, for example the target of
				// window.open, and is then destroyed.
				result.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						callback.onPageLoaded(url);
						view.destroy();
					}
				});
				// Handing the new view back through the transport message is what lets the page's
				// popup request go ahead.
				WebViewTransport transport = (WebViewTransport) resultMsg.obj;
				transport.setWebView(result);
				resultMsg.sendToTarget();
				return true;
			}

		});
		
		getSettings().setUseWideViewPort(false);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setSupportZoom(false);
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){			
			getSettings().setBuiltInZoomControls(true);
			getSettings().setDisplayZoomControls(false); // hide zoom buttons 		
		}
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Fixed at 100 percent so the system font size does not scale page text.
			getSettings().setTextZoom(100);
		}
	}

	private void setupClients() {
		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				hasError = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The error view is hidden one second after a page that finished without errors;
				// any error during that page leaves it showing.
				if(hasError == false && errorView != null) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							errorView.setVisibility(View.GONE);
						}
					}, 1000);					
				}			
				WebBackForwardList backList = copyBackForwardList();
				if (backList.getSize() > 1 && backList.getCurrentIndex() > 1) {
					backList.getItemAtIndex(backList.getCurrentIndex()-1).getUrl();
				}

				isFirstLoad = true;
				// Example: a page that finishes 1500 ms after construction leaves the logo up; the
				// next page to finish after 2000 ms hides it.
				if( (System.currentTimeMillis() - startTime) > 2000 && mLogoLayout != null && mLogoLayout.getVisibility() == View.VISIBLE ) {				
					mLogoLayout.setVisibility(View.GONE);					
				}
				// Cookies are written to storage after each page, through CookieSyncManager before
				// Lollipop and CookieManager.flush from Lollipop on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager.getInstance().sync();
				} else
					CookieManager.getInstance().flush();				
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Both overloads, the older one and the request-based one, mark the error and show
				// the error view.
				hasError = true;
				Log.d("test", "page Error+ "+errorCode+" : "+description);
				errorView.setVisibility(View.VISIBLE);
			}
			
			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
				super.onReceivedError(view, request, e);
				hasError = true;
				Log.d("test", "page Error + "+e.toString());
				errorView.setVisibility(View.VISIBLE);
			};

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Intent i;				
				String url = request.getUrl().toString();
				// Example: "callto:123" becomes "tel:123" and opens the dialer without placing a
				// call.
				if (url.startsWith("callto:")) {
					i = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace(
							"callto", "tel")));
					_context.startActivity(i);
					return true;
				} else if (url.startsWith("tel:")) {
					i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					_context.startActivity(i);
					return true;
				} else if (url.startsWith("mailto:")) {
					i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					_context.startActivity(i);
					return true;
				}
				// Returning true in every branch means the WebView never navigates on its own:
				// in-app links are loaded explicitly and everything else goes to the callback.
				if(url.startsWith(AppConfig.baseUrl))
					view.loadUrl(url);
				else
					callback.handleUrl(url);
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i;
				if (url.startsWith("callto:")) {
					i = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace(
							"callto", "tel")));
					_context.startActivity(i);
					return true;
				} else if (url.startsWith("tel:")) {
					i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					_context.startActivity(i);
					return true;
				} else if (url.startsWith("mailto:")) {
					i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					_context.startActivity(i);
					return true;
				}
				if(url.startsWith(AppConfig.baseUrl))
					view.loadUrl(url);
				else
					callback.handleUrl(url);
				return true;
			}
		});
	}

	public void clearCid(){
		cid = null;
	}
	
	/**
	 * Matches the current URL by substring, so query strings still count; a page must already be
	 * loaded, since getUrl is used directly.
	 */
	public boolean isCouponBookPage(){
		boolean res = false;
		String url = getUrl();
		
		if(url.contains("http://coupon-service.example/coupons/coupon_book.php") == true)
			res = true;
		
		return res;
	}
	
	public boolean hasCid() {
		// Both null and the empty string count as having no id.
		if (cid == null || cid.equals(""))
			return false;
		return true;
	}

	public String getCID() {
		return cid;
	}

	public boolean getIsFirstLoad() {
		return isFirstLoad;
	}

	public String getUID() {
		return uid;
	}

	@Override
	public void reload() {
		// Clearing the flag after the reload is requested keeps a stale error from blocking the
		// next onPageFinished from hiding the error view.
		super.reload();
		hasError = false;
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		public void onPageLoaded(String url);

		public void handleUrl(String url);
	}

	public void setErrorView(View v) {
		errorView = v;
	}

	public void setLogoLayout(RelativeLayout v) {
		mLogoLayout = v;
	}

	public void setUID(String uidStr) {
		uid = uidStr;
	}
}
