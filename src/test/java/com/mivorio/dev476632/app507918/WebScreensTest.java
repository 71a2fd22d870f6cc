/*
 * Runs the same checks on each web screen in SCREENS: an activity that hosts a WebView with id
 * webView1 and is started through Robolectric with an optional page extra. Helpers read what a
 * screen did through shadows, namely the last URL loaded, the WebViewClient set on the view, and
 * the next activity started from the application. Tests call the client and chrome-client
 * callbacks directly to simulate link taps, load errors, renderer loss and geolocation prompts.
 * They then check the intents, toasts, dialogs and loads that follow.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * Extra read by the screens: a path starting with a slash that is resolved inside the screen's
	 * own asset folder.
	 */
	private static final String NAVIGATION_PAGE = "com.mivorio.dev476632.app507918.NAVIGATION_PAGE";
	private static final String PAGE = "https://www.example.com/a";
	/**
	 * Both location permissions are granted, denied and requested together in the geolocation
	 * test.
	 */
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Tests that loop cover only the screens listed here.
	 */
	private static final List<Class<? extends Activity>> SCREENS = new ArrayList<>();
	static {
		SCREENS.add(Html30650.class);
		SCREENS.add(Website_1587861215_675c783ce3.class);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A null page leaves the extra out entirely, which exercises the no-extra path; setup() takes
	 * the activity through create, start and resume before any callback is fired.
	 */
	private static <T extends Activity> T start(Class<T> type, String page) {
		Intent intent = new Intent(app(), type);
		if (page != null) {
			intent.putExtra(NAVIGATION_PAGE, page);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity screen) {
		return shadowOf(webView(screen)).getWebViewClient();
	}

	private static String loaded(Activity screen) {
		return shadowOf(webView(screen)).getLastLoadedUrl();
	}

	/**
	 * Each call removes one intent from the shadow's queue and returns null when the queue is
	 * empty, so tests call it once first to discard intents from start-up.
	 */
	private static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	// Job 1: each screen opens its content or the page the intent names
	@Test
	public void htmlScreenOpensItsBundledPageOrTheNamedPage() throws Exception {
		Html30650 screen = start(Html30650.class, null);
		String content = screen.getString(R.string.Html30650_webview_content);
		assertEquals(content, loaded(screen));
		screen.getAssets().open(content.substring("file:///android_asset/".length())).close();

		// The page extra is appended to the screen's asset folder, so "/page2.html" loads
		// page2.html from Html30650.
		assertEquals("file:///android_asset/Html30650/page2.html", loaded(start(Html30650.class, "/page2.html")));
	}

	@Test
	public void websiteOpensItsUrlAndRefusesAPageOutsideItsFolder() {
		Website_1587861215_675c783ce3 screen = start(Website_1587861215_675c783ce3.class, null);
		String url = screen.getString(R.string.Website_1587861215_675c783ce3_webview_content);
		assertTrue(url.startsWith("https://"));
		assertEquals(url, loaded(screen));

		assertEquals("file:///android_asset/Website_1587861215_675c783ce3/help.html",
				loaded(start(Website_1587861215_675c783ce3.class, "/help.html")));
		// A page that climbs out with "/../" is refused, and the screen loads its own URL instead.
		assertEquals(url, loaded(start(Website_1587861215_675c783ce3.class, "/../Html30650/index.html")));
	}

	// Job 2: links are routed by scheme
	@Test
	public void linksAreRoutedByScheme() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = start(type, null);
			WebView view = webView(screen);
			WebViewClient client = client(screen);
			nextStarted();

			// A tel link becomes a dial intent, not a call, and returning true means the WebView
			// does not load the link itself.
			assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
			Intent dial = nextStarted();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel", dial.getData().getScheme());
			assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

			// These schemes go to ACTION_VIEW with the URL passed through unchanged.
			for (String url : new String[] { "mailto:info@example.com", "geo:0,0?q=Greenwich", "market://details?id=x", "vnd.youtube:abc" }) {
				assertTrue(client.shouldOverrideUrlLoading(view, url));
				Intent intent = nextStarted();
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertEquals(url, intent.getDataString());
			}

			for (String url : new String[] { "sms:+15550100", "smsto:+15550100" }) {
				assertTrue(client.shouldOverrideUrlLoading(view, url));
				Intent intent = nextStarted();
				assertEquals(Intent.ACTION_SENDTO, intent.getAction());
				assertEquals(url, intent.getDataString());
			}

			// The app's own scheme names a screen class by host and passes the path on as the page
			// extra.
			assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Html30650/page2.html"));
			Intent appScreen = nextStarted();
			assertEquals(Html30650.class.getName(), appScreen.getComponent().getClassName());
			assertEquals("/page2.html", appScreen.getStringExtra(NAVIGATION_PAGE));

			// A web page returns false so the WebView loads it; an empty URL is consumed and
			// starts nothing.
			assertFalse(client.shouldOverrideUrlLoading(view, PAGE));
			assertTrue(client.shouldOverrideUrlLoading(view, ""));
			assertNull(nextStarted());
		}
	}

	@Test
	public void linksThatNoAppTakesShowAToast() {
		// With this set, starting an activity that nothing resolves throws, which sends each
		// scheme to its own toast text.
		shadowOf(app()).checkActivities(true);
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = start(type, null);
			WebView view = webView(screen);
			WebViewClient client = client(screen);

			String[][] cases = {
				{ "tel:1", screen.getString(R.string.dialer_not_available) },
				{ "mailto:a@example.com", screen.getString(R.string.no_email_clients_configured) },
				{ "geo:0,0", screen.getString(R.string.no_app_found_to_open_map_location) },
				{ "market://details?id=x", screen.getString(R.string.no_app_found_to_open_market_link) },
				{ "vnd.youtube:abc", screen.getString(R.string.no_app_found_to_open_url) },
				{ "sms:1", screen.getString(R.string.no_app_found_to_open_url) },
				{ "mivorio://NoSuchScreen", screen.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen") },
			};
			for (String[] c : cases) {
				ShadowToast.reset();
				assertTrue(client.shouldOverrideUrlLoading(view, c[0]));
				// The URL serves as the failure message, so a failing case names itself.
				assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void blankPageReplaysTheLastLink() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = start(type, null);
			WebView view = webView(screen);
			WebViewClient client = client(screen);
			nextStarted();

			client.shouldOverrideUrlLoading(view, "tel:1");
			nextStarted();
			// about:blank replays the last link: after an external link it fires that intent
			// again, and after a web page it reloads the page without starting anything.
			assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
			assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

			client.shouldOverrideUrlLoading(view, PAGE);
			assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
			assertEquals(PAGE, loaded(screen));
			assertNull(nextStarted());
		}
	}

	// Job 3: a failed current page is blanked and offered again
	@Test
	public void loadErrorOfTheCurrentPageBlanksItAndRetryLoadsItAgain() {
		for (Class<? extends Activity> type : SCREENS) {
			ShadowDialog.reset();
			Activity screen = start(type, null);
			WebView view = webView(screen);
			WebViewClient client = client(screen);
			client.onPageStarted(view, PAGE, null);

			// An error for a URL other than the one being loaded is ignored, and no dialog
			// appears.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", "https://www.example.com/other");
			assertNull(ShadowDialog.getLatestDialog());

			// An error on the current page loads about:blank and offers a retry dialog.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE);
			assertEquals("about:blank", loaded(screen));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The retry click takes effect only after the main looper runs, so idle() is needed
			// before the reload can be seen.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(PAGE, loaded(screen));
		}
	}

	@Test
	public void loadErrorWhilePausedShowsNoDialog() {
		for (Class<? extends Activity> type : SCREENS) {
			ShadowDialog.reset();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity screen = controller.get();
			client(screen).onPageStarted(webView(screen), PAGE, null);
			// Once the activity is paused, the failed page is still blanked, but no dialog is
			// shown.
			controller.pause();

			client(screen).onReceivedError(webView(screen), WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE);
			assertEquals("about:blank", loaded(screen));
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	// Job 4: refresh with its spinner, and back
	@Test
	public void refreshReloadsTheCurrentPageAndBackStepsBack() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = start(type, null);
			WebView view = webView(screen);
			// Idling first lets posted main-looper work finish before refreshItem is read.
			shadowOf(Looper.getMainLooper()).idle();
			// The field is read without setAccessible, so it must stay visible from this package.
			MenuItem refresh = (MenuItem) type.getDeclaredField("refreshItem").get(screen);
			client(screen).onPageStarted(view, PAGE, null);
			// Starting a page expands the item into a ProgressBar spinner, and finishing the page
			// collapses it.
			assertTrue(refresh.isActionViewExpanded());
			assertTrue(refresh.getActionView() instanceof ProgressBar);
			client(screen).onPageFinished(view, PAGE);
			assertFalse(refresh.isActionViewExpanded());
			// Blanking the view proves that refresh reloads the last started page, not whatever
			// the view shows now.
			view.loadUrl("about:blank");

			assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
			assertEquals(PAGE, loaded(screen));

			// Two history entries let the view go back, so Back calls goBack once and the activity
			// keeps running.
			shadowOf(view).pushEntryToHistory("file:///android_asset/Html30650/index.html");
			shadowOf(view).pushEntryToHistory(PAGE);
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(1, shadowOf(view).getGoBackInvocations());
			assertFalse(screen.isFinishing());

			// Once the renderer is gone, Back goes to the system
			assertTrue(client(screen).onRenderProcessGone(view, null));
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(1, shadowOf(view).getGoBackInvocations());
		}
	}

	// Job 5: geolocation prompts
	@Test
	public void geolocationPromptsFollowTheFlagAndThePermissions() throws Exception {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = start(type, null);
			WebChromeClient chrome = shadowOf(webView(screen)).getWebChromeClient();
			final List<Boolean> answers = new ArrayList<>();
			GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
				@Override
				public void invoke(String origin, boolean allow, boolean retain) {
					answers.add(allow);
				}
			};

			// Both screens ship with geolocation off: every origin is refused
			chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
			assertEquals("[false]", answers.toString());

			// The flag is private, hence setAccessible before it is switched on for this screen.
			Field flag = type.getDeclaredField("geolocationEnabled");
			flag.setAccessible(true);
			flag.setBoolean(screen, true);

			// With the permissions granted, the prompt is allowed at once.
			shadowOf(app()).grantPermissions(LOCATION);
			chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
			assertEquals("[false, true]", answers.toString());

			shadowOf(app()).denyPermissions(LOCATION);
			chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
			// With the permissions denied, the screen requests them with code 1; the result is
			// delivered twice but answered only once, and the mixed grant counts as a refusal.
			assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
			int[] results = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED };
			screen.onRequestPermissionsResult(1, LOCATION, results);
			screen.onRequestPermissionsResult(1, LOCATION, results);
			assertEquals("[false, true, false]", answers.toString());

			// With a rationale to show, the dialog's negative button refuses the page
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
			chrome.onGeolocationPermissionsShowPrompt(PAGE, callback);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("[false, true, false, false]", answers.toString());
			// Resetting the rationale keeps it from leaking into the next screen in the loop.
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);
		}
	}

	// An app URI without a page opens its screen on the screen's own content
	@Test
	public void appUriWithoutAPageOpensTheScreenWithoutOne() {
		Activity screen = start(Html30650.class, null);
		nextStarted();
		// A host with no path starts that screen with no page extra, so it opens its own content.
		assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Website_1587861215_675c783ce3"));
		Intent intent = nextStarted();
		assertEquals(Website_1587861215_675c783ce3.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra(NAVIGATION_PAGE));
	}

	// The HTML page screen is not a root: Up leads back to the dashboard; the website screen has no Up
	@Test
	public void upOnTheHtmlScreenLeadsToTheDashboard() {
		Html30650 screen = start(Html30650.class, null);
		// The HTML screen shows Up with MainActivity as its parent, while the website screen
		// leaves home-as-up off.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The support library navigates Up to this intent.
		assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
		Website_1587861215_675c783ce3 website = start(Website_1587861215_675c783ce3.class, null);
		assertEquals(0, website.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}
}
