/*
 * Shows web content in a WebView, loading the asset page named by the launching intent, else a
 * saved state, else a default URL from resources. PageClient decides for each navigation whether
 * the WebView loads it or another app gets an intent, and records the URL it dealt with in lastUrl
 * so a later about:blank can resend it. ChromeClient answers storage-quota and geolocation
 * prompts; when location permission is missing it parks the WebView's callback in
 * pendingGeoCallback and pendingGeoOrigin until the rationale dialog or onRequestPermissionsResult
 * answers it. Page start and finish toggle pageLoading and the refresh item's action view.
 */
package frog.makcrit.mak.plekenture;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html75095 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult treats only code 1 as the answer to a geolocation prompt.
	 */
	static private String[] locationPermissions = { 
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };

	static private AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the id as not yet looked up; onCreate fills it from AppNames only in that case.
	 */
	int themeId = -1;
	WebView webView;
	private int lastState = -1;
	/**
	 * When false, sms and smsto links take the SMS path and other URLs load in the WebView; when
	 * true, URLs that UriUtils does not mark for the WebView are opened by another app.
	 */
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built in the middle of a load still shows the loading state.
	 */
	private boolean pageLoading = false;

	/**
	 * Callback and origin of a geolocation prompt still waiting for the rationale dialog or the
	 * system permission result; onRequestPermissionsResult answers them and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	MenuItem refreshMenuItem;
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * geolocationEnabled also gates every prompt in ChromeClient, where false denies each origin;
	 * zoomEnabled drives all four zoom and viewport settings in onCreate.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Calls a WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// The lookup passes no parameter types, so only no-argument WebView methods can be
				// called this way.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (themeId == -1)
			themeId = AppNames.getId(this);
		
		setToolbarTitle(R.string.Html75095_activity_title);
		// The sync manager has to exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package "a.b" stores databases in
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// These two calls exist only from Lollipop on, so older systems skip mixed-content and
			// third-party-cookie setup.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to an app that views the file's MIME type instead of being fetched
		// by the WebView.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ex)
				{
					// No app handles this type; fall back to opening the URL.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			pageName = intent.getStringExtra("frog.makcrit.mak.plekenture.NAVIGATION_PAGE");
		}
		// With no page extra, a saved bundle wins over the default URL, so recreation keeps the
		// current page and its history.
		if (pageName == null || pageName.equals(""))
		{
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html75095_webview_content));
		} else {
			String navigationPage = "file:///android_asset/Html75095" + pageName;
			webView.loadUrl(navigationPage);
		}
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdSettings.Position.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed found no item to expand, so the loading view
		// is applied here.
		if (pageLoading)
			updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad(); 
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdSettings.Position.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.refresh)
		{
			// Reloading fires onPageStarted again, which expands the refresh item until the page
			// finishes.
			if (webView != null)
				webView.reload();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState)
	{
		// Writes the WebView's history into the bundle that onCreate hands to restoreState when no
		// page extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Forwards the pause to the WebView and stops cookie syncing while the activity is hidden;
		// onResume undoes both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Returning true from a handler means the URL was dealt with here and the WebView does not
	 * load it; false lets the WebView load it.
	 */
	private final class PageClient extends WebViewClient
	{
		String lastUrl = "";

		/**
		 * This overload exists from API 24; older systems call the String overload below, and both
		 * end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Null or empty URLs are consumed without loading anything.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			Uri u = Uri.parse(url);
			boolean handled = handleUrl(view, u);
			return handled;
		}

		/**
		 * Any failure to start the SMS intent shows a toast and returns false, but handleUrl
		 * consumes the link either way.
		 */
		private boolean openIntentForUri(Uri uri, String type)
		{
			lastUrl = uri.toString();
			try
			{
				Intent smsIntent = IntentHelper.createSmsIntent(uri, type);
				startActivity(smsIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * A messageId of 0 suppresses the toast; lastUrl is set before the attempt, so it changes
		 * even when no app handles the intent.
		 */
		private boolean startIntentWithToast(String action, Uri uri, int messageId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0)
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Schemes are checked in order: app URIs, tel, sms/smsto, mailto, geo, market,
		 * vnd.youtube; each goes to another app and is consumed even if that fails, and anything
		 * else falls to the externalLinks branch.
		 */
		private boolean handleUrl(WebView view, Uri u)
		{
			String scheme = u.getScheme();
			String uString = u.toString();
			if (UriUtils.isAppUri(u))
			{
				if (!IntentHelper.openAppUri(Html75095.this, u))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
				lastUrl = u.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// The tel URI becomes a dial URI first, and ACTION_DIAL only opens the dialer
				// without placing the call.
				startIntentWithToast(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialUri(u), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openIntentForUri(UriRewriter.rewrite(u, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme))
			{
				startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(u, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme))
			{
				startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(u, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme))
			{
				startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(u, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme))
			{
				startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(u, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// In external mode only URLs UriUtils marks for the WebView load in place; everything
			// else is normalized and opened outside.
			if (externalLinks)
			{
				Uri ytUri = null;
				String ytUrl = null;
				try
				{
					if (UriUtils.shouldLoadInWebView(u))
					{
						lastUrl = uString;
						return false;
					}
					// normalizing the URL
					ytUri = UriRewriter.normalize(u);
					ytUrl = ytUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), ytUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = ytUrl;
					return true;
				} catch (Exception e)
				{
					// Whether normalizing or opening threw, the toast names the URL that was being
					// handled, and each of the three cases returns true so the WebView does not
					// load it.
					if (UriUtils.shouldLoadInWebView(u))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(u))), Toast.LENGTH_SHORT).show();
					else if (ytUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(ytUri)), Toast.LENGTH_SHORT).show();
						lastUrl = ytUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uString;
					return true;
				}
			} else {
				// Outside external mode this exact asset URL loads in the WebView and lastUrl is
				// left unchanged.
				if ("file:///android_asset/webkit/".equals(uString))
				{
					return false;
				} else if ("about:blank".equalsIgnoreCase(uString))
				{
					// Resubmit the last link that led to a blank page.
					Uri facebookUri = Uri.parse(lastUrl);
					if (facebookUri != null
							&& ("andromo".equals(facebookUri.getScheme())
								|| "tel".equals(facebookUri.getScheme())
								|| "mailto".equals(facebookUri.getScheme())
								|| "geo".equals(facebookUri.getScheme())
								|| "market".equals(facebookUri.getScheme())
								|| "vnd.youtube".equals(facebookUri.getScheme())
								|| "sms".equals(facebookUri.getScheme())
								|| "smsto".equals(facebookUri.getScheme())))
						handleUrl(view, facebookUri);
					else
						view.loadUrl(lastUrl);
					return true;
				} else {
					// Ordinary URLs load in the WebView and become the URL an about:blank would
					// resend.
					lastUrl = uString;
					return false;
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag, collapses the refresh item and pushes cookies to storage
			// once the page is done.
			pageLoading = false;
			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			WebResourceResponse resp = super.shouldInterceptRequest(view, url);
			return resp;
		}
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress and onPageFinished
	 * collapses it; this does nothing until onCreateOptionsMenu has set refreshMenuItem.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimate, so a 5 MB estimate raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// The third argument false tells the WebView not to retain the decision, so the origin
			// is asked again next time.
			if (geolocationEnabled)
			{
				// Only when both permissions are already granted is the origin allowed at once.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html75095.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html75095.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				} else {
					// A newer prompt replaces an older one still pending, so only the latest
					// origin gets the asynchronous answer.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The system request is shown directly unless Android asks for a rationale for
					// either permission, in which case the dialog explains first.
					if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html75095.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							&& !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html75095.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						android.support.v4.app.ActivityCompat.requestPermissions(Html75095.this, locationPermissions, 1);
					} else {
						String rationaleString = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) 
								{
									case DialogInterface.BUTTON_POSITIVE:
										android.support.v4.app.ActivityCompat.requestPermissions(Html75095.this, locationPermissions, 1);
										return;

									case DialogInterface.BUTTON_NEGATIVE:
										// Declining denies the origin without asking the system;
										// cancelling the dialog below does the same.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										return;

									default:
										return;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html75095.this)
								.setMessage(rationaleString)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create()
								.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Other request codes, or results with nothing pending, go to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		boolean allGranted = true;
		// An empty result array counts as denied; otherwise every entry must be granted, so fine
		// granted with coarse denied gives false.
		if (grantResults.length > 0)
		{
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					allGranted = false;
					break;
				}
			}
		} else
			allGranted = false; 
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		// Clearing both fields makes a repeated result for code 1 fall through to the superclass
		// instead of answering twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html75095_activity_title);
	}

}
