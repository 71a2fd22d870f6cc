/*
 * Shows web content in a WebView, loading one of three things: a bundled asset page named by an
 * intent extra, the saved WebView state, or a default URL from resources. WebClient tracks the
 * page being loaded and the last URL it handled. It sends non-web schemes such as tel, sms,
 * mailto, geo, market, YouTube and app URIs to other apps through intents. When the current page
 * fails to load, it swaps in a blank page and offers a retry dialog. ChromeClient answers
 * geolocation prompts by keeping the callback and origin in fields until
 * onRequestPermissionsResult receives the outcome of request code 1. The lifecycle methods pause
 * and resume the WebView by reflection and stop and start cookie syncing, while the refresh item's
 * action view stays expanded for as long as a page is loading.
 */
package com.mivorio.dev476632.app507918;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1587861215_675c783ce3 extends MivorioActivity {
	int savedIndex = -1;

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Holds the last non-blank URL whose load started. handleLoadError uses it to tell a main-page
	 * failure apart from other failures, and Retry and Refresh use it to reload that page.
	 */
	private String currentUrl;
	private int errorCode = -1;
	private boolean useExternalHandlers = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;
	/**
	 * True between onResume and onPause. handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;

	/**
	 * Holds a geolocation prompt that is waiting on a runtime permission request. The prompt is
	 * stored here and the answer is sent back later, in the rationale dialog or in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * A prompt is allowed at once only when both location permissions are granted. This same array
	 * is passed to requestPermissions.
	 */
	private static String[] permissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	static private AdPolicy adPolicy = new AdPolicy();

	// Returns whether the path of the given url has no parent-folder segments
	private static boolean isWithinAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	// Invokes a no-argument WebView method by name, ignoring it when unavailable
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only a public method with no parameters. Each reflection failure
				// is ignored, so a missing method does nothing. While webView is null the call is
				// also skipped.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

    @Override
    protected final boolean isAdEnabled() {
        return false;
    }

	@Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected final String getBaseName() {
		return "Website";
	}

	@Override
    protected final String getActivityTitle() {
		return getString(R.string.Website_1587861215_675c783ce3_activity_title);
	}

	@Override
    protected final boolean shouldShowNotice() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
    protected final void setMainLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
    public final void loadAds() {
		super.loadAds();
	}

	final class WebClient extends WebViewClient {
		/**
		 * Holds the last URL this client handled or passed to another app. When the WebView later
		 * asks to load about:blank, this is the URL that gets sent on again or reloaded.
		 */
		String lastUrl = "";

		@Override
        public void onLoadResource(WebView view, String url) {
		}

		@Override
        public void onPageFinished(WebView view, String url) {
			// The flag is cleared before the item collapses, so onCreateOptionsMenu will not
			// expand it again. Clearing history once about:blank finishes makes canGoBack false,
			// so Back goes to the activity instead of the failed page.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the page that failed, so Retry and Refresh
			// reload that page and not the blank one.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showRefreshing();
		}

		@Override
        @TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both onReceivedError overloads pass the failing URL to handleLoadError, which
			// ignores it unless it matches currentUrl.
			String url = request.getUrl().toString();
			handleLoadError(view, url);
		}

		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// if the WebView call onRenderProcessGone, returning true signals your
			// app that you have handled process termination and your app will not crash.
			// Failure to handle this callback will result in your app crashing.
			if (webView != null) {
				// webView is set to null here, and every later use checks for null first:
				// reflection calls, saveState, Back and Refresh.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
        @TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

			// A null or empty URL is recorded and consumed, so the WebView never tries to load it.
			if (urlString != null && !urlString.equals("")) {
				Uri uri = Uri.parse(urlString);
				return handleUrl(view, uri);
			} else {
				lastUrl = urlString;
				return true;
			}
		}

		private void handleLoadError(WebView view, String url) {
			// Only a failure of the main page counts; failed subresources with other URLs are
			// ignored. Loading about:blank leaves currentUrl unchanged, so Retry reloads the
			// original page.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// A paused or finishing activity still gets the blank page but no dialog.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1587861215_675c783ce3.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Returns true when the URL was consumed, because it was opened elsewhere or redirected,
		 * and false to let the WebView load it. The order of checks matters: app URIs and the
		 * named schemes are tested before the useExternalHandlers branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriSchemes.isAppUri(uri)) {
				if (!IntentHelper.openAppUri(Website_1587861215_675c783ce3.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				uri = UriBuilder.build(UriSchemes.toDialUri(uri), 5432);
				openIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(UriBuilder.build(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandlers) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// In external-handler mode, web URIs still load in the WebView. Every other
					// URI is converted and handed to a browser, with a toast if no app can open
					// it.
					if (UriSchemes.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}
					externalUri = UriBuilder.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openInBrowser(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception ex) {
					if (UriSchemes.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriSchemes.formatForDisplay(UriSchemes.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriSchemes.getDisplayUrl(externalUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriSchemes.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = urlString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean forwardToOriginalUri = false;
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					if (UriSchemes.APP_SCHEME.equals(scheme)  ||
							"tel".equals(scheme)  ||
							"mailto".equals(scheme)  ||
							"geo".equals(scheme)  ||
							"market".equals(scheme)  ||
							"vnd.youtube".equals(scheme)  ||
							"sms".equals(scheme)  ||
							"smsto".equals(scheme)) {
						forwardToOriginalUri = true;
					}
				}
				if (forwardToOriginalUri) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// An ordinary URL is remembered and left for the WebView to load.
				lastUrl = urlString;
				return false;
			}
		}

		/**
		 * The URI is recorded before the attempt, so the about:blank branch can retry it even if
		 * this attempt fails. Any exception while creating or starting the intent shows a toast
		 * and returns false.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Works like openExternalUri but uses a plain intent for the given action. An errorRes of
		 * 0 hides the failure toast.
		 */
		private boolean openIntentWithFallback(String action, final Uri uri, int errorRes) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorRes != 0) {
					Toast.makeText(getApplicationContext(),
							errorRes,
							Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

	}

	final class ChromeClient extends WebChromeClient {
		/**
		 * The quota is based only on the estimate. Example: an estimated 5 MB gets a 10 MB quota,
		 * and currentQuota and totalUsedQuota are ignored.
		 */
		@Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

			// Give twice the buffer as we need.
			quotaUpdater.updateQuota(estimatedSize * 2);

		}

		@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, the prompt is denied at once. When it is on and both
			// permissions are granted, the prompt is allowed with retain set to false, so the
			// WebView asks again next time. Otherwise a rationale dialog or a direct permission
			// request follows.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website_1587861215_675c783ce3.this, permissions[0]) ==
						PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website_1587861215_675c783ce3.this, permissions[1]) ==
								PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored before any dialog or request, because the
					// answer arrives later and outside this call.
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1587861215_675c783ce3.this, permissions[0]) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website_1587861215_675c783ce3.this, permissions[1])) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website_1587861215_675c783ce3.this, permissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Choosing Cancel or dismissing the dialog denies the
										// stored prompt. Choosing OK leaves the answer to
										// onRequestPermissionsResult.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1587861215_675c783ce3.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, click)
								.setNegativeButton(android.R.string.cancel, click)
								.setOnCancelListener(cancel);
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions(Website_1587861215_675c783ce3.this, permissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Website_1587861215_675c783ce3_activity_title);

		// The instance must exist before getInstance is called in onPageFinished, onPause and
		// onResume.
		android.webkit.CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// The geolocation setting is applied only when the flag is set. ChromeClient checks the
		// same flag again for each prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());

		WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
		// Database storage is placed in this package's private data directory.
		settings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed content is allowed in compatibility mode and
			// third-party cookies are accepted for this WebView.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		// All four zoom-related settings follow zoomEnabled, while the on-screen zoom controls
		// stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // First try an app registered for the content type. If none exists, the url is
                // handed to IntentHelper.openInBrowser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        // A toast is shown only when neither a viewer for the MIME type nor a
                        // browser could be started.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, and the check below handles
			// that.
			url = intent.getStringExtra("com.mivorio.dev476632.app507918.NAVIGATION_PAGE");
		}
		if (url != null && !url.equals("")) {
			String base = "file:///android_asset/Website_1587861215_675c783ce3";
			url = base + url;
			if (isWithinAssetFolder(url)) {
				webView.loadUrl(url);
				return;
			}
		}

		// A valid asset extra takes priority, so if the activity is recreated with the same
		// intent, it reloads that page instead of restoring the saved state.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			return;
		}

		// On a fresh start with no usable extra, the default content URL is read from string
		// resources.
		webView.loadUrl(getString(R.string.Website_1587861215_675c783ce3_webview_content));
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a page has started loading, when the earlier
		// showRefreshing call found no item. pageLoading lets the item be expanded here instead.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

    protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
    public void onPause() {
		super.onPause();
		// The WebView is paused through reflection and cookie sync is stopped. resumed is cleared
		// so load errors show no dialog.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;

	}

	@Override
    public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;

	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Save the Webview state
		if (webView != null) {
			// The WebView's navigation state goes into the bundle that onCreate restores. It is
			// skipped when the WebView was destroyed after its renderer died.
			webView.saveState(state);
		}

	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For request code 1 with a pending prompt, access is allowed only if the result array is
		// non-empty and every entry is granted. Example: [GRANTED, DENIED] gives false. The fields
		// are then cleared so a later result cannot reuse the callback. Any other case goes to
		// super.
		boolean ok;
		switch (requestCode) {
			case 1:
				if (geoCallback != null && geoOrigin != null) {
					ok = false;
					if (grantResults.length<=0) {
						// If request is cancelled, the result arrays are empty.
					} else {
						ok = true;
						for (int granted : grantResults) {
							if (granted != PackageManager.PERMISSION_GRANTED) {
								ok = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, ok, false);
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default system behaviour (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// currentUrl is loaded instead of calling reload(), because after an error the WebView
		// shows about:blank and reload() would reload the blank page. reload() is used only when
		// no page has started yet.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
