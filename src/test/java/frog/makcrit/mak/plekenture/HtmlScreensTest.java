/*
 * Drives the two HTML screens as a user would, each opened from its row in the launcher. open()
 * taps the row, starts the intent the launcher sent and keeps the screen's WebView. links() reads
 * the shown page's file from the assets and lists its href targets. follow() lets the screen's
 * WebViewClient claim a link first, and only otherwise loads it into the WebView and its shadow
 * history. Each test loops over both screens and reopens per screen, with SCREENS, TITLES and
 * STARTS as parallel arrays indexed by screen.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The two HTML screens, each opened from the launcher. The test plays the WebView's engine. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

	/**
	 * Index i gives a screen's class simple name, its title string and its start-page URL string.
	 */
	private static final String[] SCREENS = {"Html75095", "HtmlArchiveActivity"};
	private static final int[] TITLES = {R.string.Html75095_activity_title, R.string.Html75094_activity_title};
	private static final int[] STARTS = {R.string.Html75095_webview_content, R.string.Html75094_webview_content};

	/**
	 * Replaced by each open() call.
	 */
	private Activity activity;
	private WebView web;

	/** Taps the screen's row in the launcher and starts the intent it sends, with a page if given. */
	private void open(int screen, String page) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> classes = Arrays.asList(main.getResources().getStringArray(R.array.launcher_classes));
		// The row is the class name's position in launcher_classes, so this relies on that array
		// lining up with the list's rows.
		int row = classes.indexOf("frog.makcrit.mak.plekenture." + SCREENS[screen]);
		main.getListView().performItemClick(null, row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (page != null) {
			// The extra is added before the activity is built, so the screen sees it when it
			// creates its page.
			intent.putExtra("frog.makcrit.mak.plekenture.NAVIGATION_PAGE", page);
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		activity = Robolectric.buildActivity(type, intent).setup().get();
		web = (WebView) activity.findViewById(R.id.webView1);
		// The start page goes into the shadow history so that, after one followed link, there is a
		// page to go back to.
		shadowOf(web).pushEntryToHistory(web.getUrl());
	}

	/** The links of the shown page, read from its file in the assets. */
	private List<String> links() throws Exception {
		String url = web.getUrl();
		try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
			Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
			List<String> links = new ArrayList<>();
			while (m.find()) {
				String href = m.group(1);
				// An href that starts with a scheme, such as "tel:" or "file:", is kept; any other
				// is resolved against the page's folder, so "b2.html" on ".../a/b.html" becomes
				// ".../a/b2.html".
				links.add(href.matches("[a-z.]+:.*") ? href : url.substring(0, url.lastIndexOf('/') + 1) + href);
			}
			return links;
		}
	}

	/**
	 * Returns the first link to another asset page; the test fails if the page has none.
	 */
	private String pageLink() throws Exception {
		return links().stream().filter(l -> l.startsWith("file:")).findFirst().get();
	}

	/** A tap on a link: the screen's client may take it; else the WebView loads the page. */
	private void follow(String url) {
		// shouldOverrideUrlLoading returning true means the client handled the link itself, and
		// the WebView stays where it is.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
			web.loadUrl(url);
			shadowOf(web).pushEntryToHistory(url);
		}
	}

	/**
	 * Sends a full press, down then up.
	 */
	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensOnItsStartPageWithItsTitle() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			assertEquals(activity.getString(TITLES[i]), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			assertEquals(activity.getString(STARTS[i]), web.getUrl());
			assertTrue(links().size() > 1);
		}
	}

	@Test
	public void followingALinkLoadsTheSecondPage() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			String second = pageLink();
			follow(second);
			assertEquals(second, web.getUrl());
		}
	}

	@Test
	public void backReturnsToThePreviousPageThenLeaves() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			follow(pageLink());
			// With two history entries, the first back returns the WebView to the start page and
			// leaves the screen open; the second, with only the start page left, finishes it.
			pressBack();
			assertEquals(activity.getString(STARTS[i]), web.getUrl());
			assertFalse(activity.isFinishing());
			pressBack();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void refreshReloadsThePage() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
			// The refresh menu item must reload the WebView exactly once.
			assertEquals(1, shadowOf(web).getReloadInvocations());
		}
	}

	@Test
	public void specialLinksStartTheirIntents() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			for (String link : links()) {
				if (link.startsWith("file:")) {
					continue;
				}
				follow(link);
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(link, started.getData().toString());
				// The expected action depends on the scheme: tel: dials, any link starting with
				// "sms" (both sms: and smsto:) sends, and every other special link views.
				assertEquals(link.startsWith("tel:") ? Intent.ACTION_DIAL
						: link.startsWith("sms") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, started.getAction());
				// A special link never moves the WebView off its start page.
				assertEquals(activity.getString(STARTS[i]), web.getUrl());
			}
		}
	}

	@Test
	public void specialLinkWithoutAnAppShowsItsMessage() throws Exception {
		Map<String, Integer> messages = Map.of("tel", R.string.dialer_not_available,
				"sms", R.string.no_app_found_to_open_url, "smsto", R.string.no_app_found_to_open_url,
				"mailto", R.string.no_email_clients_configured, "geo", R.string.no_app_found_to_open_map_location,
				"market", R.string.no_app_found_to_open_market_link);
		// With activity checking on, a start with no matching activity throws, as on a device with
		// no app for the link, so each special link must show its scheme's message instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			for (String link : links()) {
				// The scheme is the text before the first colon, so "smsto:..." maps to "smsto"
				// rather than "sms".
				String scheme = link.substring(0, link.indexOf(':'));
				if (!scheme.equals("file")) {
					follow(link);
					assertEquals(link, activity.getString(messages.get(scheme)), ShadowToast.getTextOfLatestToast());
				}
			}
		}
	}

	@Test
	public void navigationPageExtraOpensThatPage() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			open(i, null);
			String second = pageLink();
			// The second page's file name with its leading slash, for example "/b2.html", is
			// passed as the navigation page of a fresh open.
			open(i, second.substring(second.lastIndexOf('/')));
			assertEquals(second, web.getUrl());
		}
	}
}
