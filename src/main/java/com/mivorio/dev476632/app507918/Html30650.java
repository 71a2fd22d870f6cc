/*
 * Hosts a WebView screen that opens a bundled asset page named by the launching intent, a saved
 * WebView state, or a default address from resources, and adds a refresh menu item, Back-key
 * history navigation and a content ad area. The inner WebClient records the page being loaded in
 * currentUrl and the last handled link in lastUrl, sends tel, sms, mailto, geo, market and
 * vnd.youtube links to other apps through intents, and swaps a failed page for about:blank plus a
 * retry dialog. The inner ChromeClient answers database quota and geolocation prompts, parking a
 * geolocation callback in shared fields until onRequestPermissionsResult delivers the user's
 * answer. Lifecycle callbacks pause and resume the WebView and cookie syncing, and the resumed
 * flag keeps the retry dialog from opening while the activity is not in the foreground.
 */
package com.mivorio.dev476632.app507918;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html30650 extends MivorioActivity {

   private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
   /**
    * Both location permissions go out in one request, and onRequestPermissionsResult grants the
    * web page location access only if every entry in that request was granted.
    */
   private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

   /**
    * -1 means the theme has not been looked up yet; onCreate fills it only while it still holds
    * this value.
    */
   int themeId = -1;
   private static AdPolicy adPolicy = new AdPolicy();

   WebView webView;
   MenuItem refreshItem;
   /**
    * Last address reported by onPageStarted other than about:blank; refresh and the retry dialog
    * reload it, and showRetryDialog acts only on errors for this exact address.
    */
   private String currentUrl;
   /**
    * Set true in onResume and false in onPause; showRetryDialog reads it so no dialog is built
    * while the activity is in the background.
    */
   private boolean resumed;
   private int lastPosition = -1;

   @SuppressLint("SetJavaScriptEnabled")
   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (themeId == -1) {
         themeId = ActivityLabels.getThemeId(this);
      }

      setActivityTitle(R.string.Html30650_activity_title);

      // Initialize WebView settings, etc.
      CookieSyncManager.createInstance(this);

      webView = findViewById(R.id.webView1);
      webView.setWebChromeClient(new ChromeClient());
      // The WebView setting follows the same flag that ChromeClient checks before granting any
      // location prompt, so both stay off together.
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new WebClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);

      // Activate HTML 5 Databases and Local Storage
      webView.getSettings().setDatabaseEnabled(true);
      // Databases go under the app's private data directory, built from the package name, e.g.
      // /data/data/<package>/databases/.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // Mixed content mode and per-WebView third-party cookie control exist only from API 21, so
      // older devices keep the WebView defaults.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

      // Enable Plugins
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // Enable Pinch Zoom and hide the zoom controls
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Built-in controls are hidden while pinch zoom itself still follows zoomEnabled.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);

      // With zoomEnabled true the page lays out at its own viewport width and opens zoomed out to
      // fit the screen.
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      // The WebView does not download files itself: the URL and MIME type go to an ACTION_VIEW
      // intent, then to a browser through IntentHelper if no app takes that type, and only if both
      // throw ActivityNotFoundException is a toast shown.
      webView.setDownloadListener(new DownloadListener() {
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
               startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException ex) {
               try {
                  IntentHelper.openInBrowser(webView.getContext(), url);
               }
               catch (android.content.ActivityNotFoundException noBrowser) {
                  Toast.makeText(Html30650.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });

      // Load the requested page, or restore the state of the WebView if it exists
      String pageName = "";
      // getStringExtra returns null when the extra is absent, which the null check below treats
      // the same as an empty name.
      Intent intent = getIntent();
      if (intent != null) {
         pageName = intent.getStringExtra("com.mivorio.dev476632.app507918.NAVIGATION_PAGE");
      }
      if (pageName != null && !pageName.equals("")) {
         String navigateTo = "file:///android_asset/Html30650" + pageName;
         webView.loadUrl(navigateTo);
      }
      else if (savedInstanceState != null) {
         // Runs only when no page name was passed, so a recreated activity returns to its previous
         // page and history instead of reloading the start page.
         webView.restoreState(savedInstanceState);
      }
      else {
         webView.loadUrl(getString(R.string.Html30650_webview_content));
      }

      // The same ad layout is filled again whenever loadAds runs.
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.loadContentAd(this, adLayout);
   }

   @Override
   protected boolean isAdEnabled() {
      return adPolicy.isAllowed(this, "none");
   }

   @Override
   protected void setMainLayout() {
      setContentView(R.layout.webview_main);
   }

   @Override
   public void loadAds() {
      // The base class's ad loading runs first, then the content ad is loaded into the layout set
      // up by setMainLayout.
      super.loadAds();
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.loadContentAd(this, adLayout);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Check if the key event was the Back button and if there's history
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
         webView.goBack();
         return true;
      }
      // If it wasn't the Back key or there's no web page history, bubble up to
      // the default
      // system behavior (probably exit the activity)
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         // currentUrl is preferred to reload because after a load error the WebView shows
         // about:blank; reload would repeat the blank page, while currentUrl still holds the
         // failed address.
         case R.id.refresh:
            if (webView != null) {
               if (currentUrl != null) {
                  webView.loadUrl(currentUrl);
               }
               else {
                  webView.reload();
               }
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (webView != null) {
         // Pairs with restoreState in onCreate; skipped when the render process was lost and
         // webView is null.
         webView.saveState(outState);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.webview_options_menu, menu);
      // Kept so the loading indicator can be expanded and collapsed later; if a page began loading
      // before the menu existed, the indicator is expanded now.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading) {
         showRefreshing();
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Calls a no-parameter method on the WebView instance.
    * 
    * @param methodName
    *           The name of the method to call.
    */
   private void callWebViewMethod(String methodName) {
      if (webView != null) {
         try {
            // Looks up a public no-argument method by name at run time; if it is missing or fails,
            // the exception is caught and ignored, so that lifecycle step is skipped without
            // affecting the activity.
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
         }
         catch (NoSuchMethodException e) {
         }
         catch (IllegalAccessException e) {
         }
         catch (InvocationTargetException e) {
         }
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Cookie syncing is stopped here and restarted in onResume; CookieSyncManager.getInstance
      // depends on createInstance having run in onCreate.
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
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * Expands the refresh item's action view as a loading indicator; does nothing until
    * onCreateOptionsMenu has stored the item.
    */
   protected void showRefreshing() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }
   }

   /**
    * When true, handleUrlOverride keeps web addresses in the WebView, opens other addresses in an
    * external browser and skips the sms branch.
    */
   private boolean externalHandling = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
    * indicator for a load already under way.
    */
   private boolean loading = false;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   final class WebClient extends WebViewClient {

      /**
       * Last address handed to handleUrlOverride or its launch helpers; an about:blank navigation
       * replays it.
       */
      String lastUrl = "";

      private void showRetryDialog(final WebView view, final String url) {
         // ensure the failed url is the current url being requested. This
         // prevents errors from prior pages from trying to handle the
         // current url
         if (currentUrl == null || !currentUrl.equals(url)) {
            return;
         }
         // The error page is replaced before the resumed check, so it is cleared even when no
         // dialog can be shown.
         view.loadUrl("about:blank");

         // Building a dialog for an activity that is paused or finishing is skipped; the blank
         // page remains until the user refreshes.
         if (!resumed || isFinishing()) {
            return;
         }

         AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html30650.this);
         alertBuilder.setTitle("No Internet connection");
         alertBuilder.setMessage("Please check your connection and try again.");

         DialogInterface.OnClickListener retry_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // Reads currentUrl when the button is pressed rather than the captured url; since
               // about:blank never updates currentUrl, it still names the failed page unless
               // another page started meanwhile.
               if (currentUrl != null) {
                  view.loadUrl(currentUrl);
               }
            }
         };
         alertBuilder.setPositiveButton("Retry", retry_listener);
         DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
         };
         alertBuilder.setNegativeButton("Cancel", cancel_listener);
         alertBuilder.create().show();
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         // Clears the loading state set in onPageStarted, collapses the indicator and flushes
         // cookies after every finished load.
         loading = false;
         if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
         }
         CookieSyncManager.getInstance().sync(); // Flush the cookies to storage
         // Clear the history for the "about:blank" page
         if (url.equals("about:blank")) {
            // After this, canGoBack is false, so Back leaves the activity through onKeyDown
            // instead of returning to the failed page.
            view.clearHistory();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
         // about:blank is excluded so refresh and retry keep targeting the page that failed.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         loading = true;
         showRefreshing();
      }

      @Override
      public void onReceivedError(final WebView view, int errorCode, String description, String url) {
         // Older callback, reporting only the failing address; showRetryDialog filters out errors
         // for other addresses.
         showRetryDialog(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
         // This callback also fires for subresources such as images or scripts; their addresses
         // differ from currentUrl, so showRetryDialog ignores them.
         final String url = request.getUrl().toString();
         showRetryDialog(view, url);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // Destroys and clears the WebView so the null checks elsewhere skip it; returning true
         // tells the system the loss was handled, so the app process is not ended.
         if (webView != null) {
            webView.destroy();
            webView = null;
         }
         return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Forwards to the same handler as the String overload, so both API levels route links
         // identically.
         Uri uri = request.getUrl();
         return handleUrlOverride(view, uri);
      }

      /**
       * Launches the intent built for the specified URI and scheme. If it cannot be
       * launched, display the "no app found" message. Before launching, set the value
       * of lastUrl to be the value of the passed Uri.
       *
       * @param uri
       *           The URI to request be opened.
       * @param scheme
       *           The scheme of the URI.
       * @return True if the intent was launched, false otherwise.
       */
      private boolean launchUriIntent(Uri uri, String scheme) {
         // Recorded before the attempt, so an about:blank navigation can replay this URI even when
         // launching failed.
         lastUrl = uri.toString();

         try {
            // The catch covers any exception from building the intent or starting it, not only a
            // missing app.
            Intent i = IntentHelper.createIntent(uri, scheme);
            startActivity(i);
            return true;
         }
         catch (Exception e) {
            Toast.makeText(Html30650.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }

         return false;
      }

      /**
       * Launches an intent activity with the given action and Uri. If the intent cannot be
       * launched, display the given error message. Before launching, set the value of lastUrl
       * to be the value of the passed Uri, regardless of whether or not the intent is
       * launched. If the error message is 0 (not valid), no message will be displayed.
       *
       * @param action
       *           The name of the action of the intent.
       * @param uri
       *           The URI with which to call the intent.
       * @param errorMessage
       *           The resource ID of the error message to display on failure.
       * @return True if the intent was launched, false otherwise.
       */
      private boolean launchIntentWithFallback(String action, Uri uri, int errorMessage) {
         // Callers in handleUrlOverride ignore the returned value and report the link as handled
         // either way.
         lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         }
         catch (Exception e) {
            if (errorMessage != 0) {
               Toast.makeText(Html30650.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
         }

         return false;
      }

      /**
       * Handle a URL override request by parsing the URI, reviewing the destination specified
       * and taking appropriate action.
       *
       * @param view
       *           The WebView initiating the request.
       * @param uri
       *           The URI to be navigated.
       * @return True if the URI was intercepted and no further URL handling should occur,
       *         false otherwise.
       */
      private boolean handleUrlOverride(WebView view, Uri uri) {
         // Checks run in order: app URIs, fixed schemes, the external-handling mode, the special
         // asset address, about:blank, and finally ordinary loading in the WebView.
         String scheme = uri.getScheme();
         String urlToLoad = uri.toString();

         // App URIs never load in the WebView; when opening fails, the toast names the link's
         // display form.
         if (UriSchemes.isAppUri(uri)) {
            if (!IntentHelper.openAppUri(Html30650.this, uri)) {
               Toast.makeText(
                  Html30650.this.getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(uri)),
                  Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         }

         if ("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriSchemes.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         }

         // With externalHandling on, sms links fall through to the external branch instead.
         if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            launchUriIntent(UriBuilder.build(uri, 5432), scheme);
            return true;
         }

         if ("mailto".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }

         if ("geo".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }

         if ("market".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }

         if ("vnd.youtube".equals(scheme)) {
            launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }

         // In this mode web URIs return false so the WebView loads them, while any other address
         // is converted and opened in a browser; every path out of this block reports the link as
         // handled.
         if (externalHandling) {
            Uri newUri = null;
            try {
               if (UriSchemes.isWebUri(uri)) {
                  lastUrl = urlToLoad;
                  return false;
               }

               newUri = UriBuilder.toExternalUri(uri);
               urlToLoad = newUri.toString();

               try {
                  IntentHelper.openInBrowser(view.getContext(), urlToLoad);
               }
               catch (android.content.ActivityNotFoundException ex) {
                  Toast.makeText(Html30650.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = urlToLoad;
               return true;
            }
            catch (Exception ex) {
               // The toast names the most specific address available: the original for web URIs,
               // the converted one if conversion succeeded, otherwise the original.
               if (UriSchemes.isWebUri(uri)) {
                  Toast.makeText(Html30650.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.formatForDisplay(UriSchemes.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
               }
               else if (newUri != null) {
                  Toast.makeText(Html30650.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
               }
               else {
                  Toast.makeText(Html30650.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
               }
               lastUrl = urlToLoad;
            }
            return true;
         }

         // This exact asset address is always left for the WebView to load.
         if ("file:///android_asset/webkit/".equals(urlToLoad)) {
            return false;
         }

         // For about:blank, handle the last requested URL again: app schemes are
         // dispatched once more, anything else is loaded in the WebView.
         if ("about:blank".equalsIgnoreCase(urlToLoad)) {
            // Schemes that map to outside apps are dispatched again through handleUrlOverride; any
            // other last address is loaded directly into the WebView.
            Uri lastUri = Uri.parse(lastUrl);
            boolean forwardToOriginalUri = false;
            if (lastUri != null) {
               String lastScheme = lastUri.getScheme();
               if (UriSchemes.APP_SCHEME.equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                  || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                  forwardToOriginalUri = true;
               }
            }
            if (forwardToOriginalUri) {
               handleUrlOverride(view, lastUri);
            }
            else {
               view.loadUrl(lastUrl);
            }
            return true;
         }

         // Ordinary addresses are recorded and returned as not handled, so the WebView loads them
         // itself.
         lastUrl = urlToLoad;
         return false;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty address is swallowed so nothing loads, and lastUrl takes that value.
         if (url == null || url.equals("")) {
            lastUrl = url;
            return true;
         }

         return handleUrlOverride(view, Uri.parse(url));
      }

   }

   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * Holds a geolocation prompt while a permission request or rationale dialog is open;
    * onRequestPermissionsResult answers it and clears both fields.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;

   @SuppressLint("NewApi")
   final class ChromeClient extends WebChromeClient {

      @SuppressWarnings("deprecation")
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
         WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes yields a quota of
         // 10,000,000.
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
         if (!geolocationEnabled) {
            // Denies without retaining the answer, so the page can prompt again later.
            callback.invoke(origin, false, false);
            return;
         }

         if (ContextCompat.checkSelfPermission(Html30650.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(Html30650.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions already held: allow at once without retaining, so the WebView asks
            // again on the next prompt.
            callback.invoke(origin, true, false);
            return;
         }

         // Ask user for location permissions
         pendingLocationCallback = callback;
         pendingLocationOrigin = origin;
         // When the system advises explaining the request, a dialog comes first: OK requests the
         // permissions, while Cancel or dismissing the dialog denies the pending prompt.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Html30650.this, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(Html30650.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Show some kind of explanation to the user about why the permission is required
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  // '-1' means positive button
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html30650.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                        return;
                     // '-2' means negative button
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        return;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
               }
            };
            new AlertDialog.Builder(Html30650.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
         }
         else {
            ActivityCompat.requestPermissions(Html30650.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results for other request codes, or arriving with no prompt waiting, go to the base class.
      if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingLocationCallback == null || pendingLocationOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }

      // An empty result array, as for an interrupted request, counts as denied; e.g. results
      // [GRANTED, DENIED] also deny because one entry failed.
      boolean granted = (grantResults.length > 0);
      for (int grantResult : grantResults) {
         if (grantResult != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
         }
      }
      // The fields are cleared after answering so a later result cannot call a callback that was
      // already used.
      pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
      pendingLocationCallback = null;
      pendingLocationOrigin = null;
   }


   @Override
   protected boolean isRootActivity() {
      // Tells the base class this screen is not the app's root activity.
      return false;
   }

   @Override
   protected String getBaseName() {
      return "HTML Archive";
   }

   @Override
   protected String getActivityTitle() {
      return getString(R.string.Html30650_activity_title);
   }

   @Override
   public String[] getActivityClassNames() {
      // Class names come from a resource array, so the list can change without code changes.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

}
