/*
 * Hosts one WebView screen that shows a bundled asset page named by an intent extra, a restored
 * session, or a default page from resources, and sends many link types to other apps. onCreate
 * configures the WebView and installs two inner clients: ChromeClient answers storage quota and
 * location prompts, and PageClient decides for each URL whether the WebView loads it or an intent
 * handles it. A location prompt that needs runtime permission parks the WebView callback and
 * origin in fields that onRequestPermissionsResult later answers and clears. PageClient's page
 * start and finish callbacks switch the loading flag and the refresh item's expanded state, and
 * onCreateOptionsMenu reads that flag when the menu is built after loading began.
 */
package frog.makcrit.mak.plekenture;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class HtmlArchiveActivity extends AndromoActivity {
    /**
     * One checker shared by every instance of this activity; isParentReachable passes it this
     * activity and the fixed key it tests.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the id as not yet fetched, so onCreate looks it up at most once per instance.
     */
    int cachedStyle = -1;
    private int selectedIndex = -1;
    /**
     * handleUri branches on this: when false, sms and smsto links go to an SMS intent and unlisted
     * URLs load in the WebView; when true, URLs the WebView should not load are handed to other
     * apps.
     */
    private boolean externalSchemesAllowed = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    // Invokes a no-argument WebView method by name, ignoring failures.
    private void callWebViewMethod(String name) {
        // The method is looked up by name at run time, so a WebView without it throws
        // NoSuchMethodException, which is swallowed and the call does nothing; a null webView also
        // makes this a no-op.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // Expanding the refresh item's action view is what shows the loading animation;
            // onPageFinished collapses it. Before the menu is created the item is null and nothing
            // happens.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html75094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.cachedStyle == -1) {
            this.cachedStyle = AppNames.getId(this);
        }
        // Starts empty so that an absent intent falls through to the saved-state or default-page
        // path below.
        String page = "";
        setToolbarTitle(R.string.Html75094_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private data folder, built from its package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings only exist from API 21 onward.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zoomEnabled turns pinch zoom on.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to any app that views its URL and MIME type; if none exists,
        // IntentHelper.openUrl gets a second try with the URL alone.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    HtmlArchiveActivity.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(HtmlArchiveActivity.this.webView.getContext(), url);
                }
            }
        });
        Intent i = getIntent();
        if (i != null) {
            // The extra may be absent, giving null, which the check below treats like an empty
            // string.
            page = i.getStringExtra("frog.makcrit.mak.plekenture.NAVIGATION_PAGE");
        }
        // A non-empty page extra always wins, even over saved state; without one, saved state
        // restores the WebView history, and only a fresh start loads the default page.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html75094_webview_content));
            }
        } else {
            this.webView.loadUrl(("file:///android_asset/Html75094" + page));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page that started loading before the menu existed could not animate then, since
        // refreshItem was null, so the animation is started here.
        if (this.loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key; it is consumed only while the WebView has history to go back
        // to, otherwise default handling runs.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh reloads the current page; the page callbacks then restart and stop the
        // animation.
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stopped while the activity is hidden; onResume
        // reverses both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Set together with the origin only while a permission request or rationale dialog is
     * outstanding; cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback pendingGeolocationCallback = null;

    private String pendingGeolocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasAllPermissions = true;
        // Results for other request codes, or with no pending prompt, go to the superclass.
        if (requestCode != 1 || this.pendingGeolocationCallback == null || this.pendingGeolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if every result is 0, the granted value; results [0, -1] stop at
        // index 1 and deny. An empty array, as for an interrupted request, also denies.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (grantResults[index] != 0) {
                        hasAllPermissions = false;
                        break;
                    }
                    index++;
                } else {
                    break;
                }
            }
        } else {
            hasAllPermissions = false;
        }
        // The third argument false tells the WebView not to remember this answer, so the page
        // prompts again next time.
        this.pendingGeolocationCallback.invoke(this.pendingGeolocationOrigin, hasAllPermissions, false);
        this.pendingGeolocationCallback = null;
        this.pendingGeolocationOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView's history is saved; onCreate restores it when no page extra is given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long quota, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested size, so a page asking for a 5 MB quota gets 10 MB.
            quotaUpdater.updateQuota(quota * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: deny when the feature is off, allow at once when both permissions
            // are held, otherwise ask the user.
            if (!HtmlArchiveActivity.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog callbacks below.
                HtmlArchiveActivity.this.pendingGeolocationCallback = callback;
                HtmlArchiveActivity.this.pendingGeolocationOrigin = origin;
                // When the system asks for a rationale, a dialog explains first; OK leads to the
                // permission request and Cancel or dismissal denies.
                if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = HtmlArchiveActivity.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // -2 is the negative button and -1 the positive button of the
                                // dialog.
                                case -2:
                                    HtmlArchiveActivity.this.pendingGeolocationCallback.invoke(HtmlArchiveActivity.this.pendingGeolocationOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(HtmlArchiveActivity.this, HtmlArchiveActivity.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            HtmlArchiveActivity.this.pendingGeolocationCallback.invoke(HtmlArchiveActivity.this.pendingGeolocationOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // Without a rationale, the permissions are requested directly.
                ActivityCompat.requestPermissions(HtmlArchiveActivity.this, HtmlArchiveActivity.locationPermissions, 1);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * The last URL handled or loaded; when about:blank shows up, handleUri re-handles or
         * reloads it. Starts empty.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later call this overload; both overloads end in handleUri.
            return handleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUri(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URI itself, either because an intent or
         * toast handled it or because a load was started here.
         */
        private boolean handleUri(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Internal actions are handled by IntentHelper.openAppUri. A toast shows only when it
            // returns false, and the URL is consumed either way.
            if (!UriUtils.isAppUri(uri)) {
                // tel links become a dial URI, rewritten and opened with the DIAL action; true is
                // returned even if no dialer exists, since startIntent shows the toast.
                if ("tel".equals(scheme)) {
                    startIntent("android.intent.action.DIAL", UriRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                }
                // This branch only runs when external schemes are off; when they are on, sms links
                // skip it and reach the general external branch below.
                if (!HtmlArchiveActivity.this.externalSchemesAllowed && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    Uri data = UriRewriter.rewrite(uri, 5432);
                    this.lastUrl = data.toString();
                    try {
                        HtmlArchiveActivity.this.startActivity(IntentHelper.createSmsIntent(data, scheme));
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                        return true;
                    }
                } else if ("mailto".equals(scheme)) {
                    // mailto, geo, market and vnd.youtube links are each rewritten with a fixed
                    // argument and opened with VIEW; startIntent's result is ignored and the URL
                    // is consumed.
                    startIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else {
                    if ("geo".equals(scheme)) {
                        startIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
                    }
                    if ("market".equals(scheme)) {
                        startIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    }
                    if ("vnd.youtube".equals(scheme)) {
                        startIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    }
                    if (HtmlArchiveActivity.this.externalSchemesAllowed) {
                        Uri uri2 = null;
                        String str = null;
                        try {
                            // Web-loadable URLs stay in the WebView; everything else is normalized
                            // and opened by another app.
                            if (UriUtils.shouldLoadInWebView(uri)) {
                                this.lastUrl = url;
                                return false;
                            }
                            uri2 = UriRewriter.normalize(uri);
                            str = uri2.toString();
                            try {
                                IntentHelper.openUrl(webView.getContext(), str);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                            }
                            this.lastUrl = str;
                            return true;
                        } catch (Exception e) {
                            // Any exception here, including one from normalize, shows a failure
                            // toast, choosing the display URL by case: a web-loadable URI gets its
                            // formatted display URL, a normalized URI is shown if it exists, else
                            // the original.
                            if (UriUtils.shouldLoadInWebView(uri)) {
                                Context applicationContext = HtmlArchiveActivity.this.getApplicationContext();
                                HtmlArchiveActivity htmlArchiveActivity = HtmlArchiveActivity.this;
                                int messageId = R.string.failed_to_open_url;
                                Object[] formatArgs = new Object[1];
                                formatArgs[0] = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
                                Toast.makeText(applicationContext, htmlArchiveActivity.getString(messageId, formatArgs), 0).show();
                                this.lastUrl = url;
                                return true;
                            } else if (uri2 != null) {
                                Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), HtmlArchiveActivity.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri2)}), 0).show();
                                this.lastUrl = str;
                                return true;
                            } else {
                                Context applicationContext2 = HtmlArchiveActivity.this.getApplicationContext();
                                HtmlArchiveActivity htmlArchiveActivity2 = HtmlArchiveActivity.this;
                                int messageId2 = R.string.failed_to_open_url;
                                Object[] formatArgs2 = new Object[1];
                                formatArgs2[0] = UriUtils.getDisplayUrl(uri);
                                Toast.makeText(applicationContext2, htmlArchiveActivity2.getString(messageId2, formatArgs2), 0).show();
                                this.lastUrl = url;
                                return true;
                            }
                        }
                    } else if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else {
                        // Any other URL loads in the WebView and is remembered.
                        if (!"about:blank".equalsIgnoreCase(url)) {
                            this.lastUrl = url;
                            return false;
                        }
                        // A blank page after an external link: re-handle the previous link or reload it.
                        Uri previous = Uri.parse(this.lastUrl);
                        boolean isSpecialScheme = false;
                        if (previous != null) {
                            String previousScheme = previous.getScheme();
                            if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                                isSpecialScheme = true;
                            }
                        }
                        if (isSpecialScheme) {
                            handleUri(webView, previous);
                            return true;
                        }
                        webView.loadUrl(this.lastUrl);
                        return true;
                    }
                }
            } else {
                // App URIs go to IntentHelper.openAppUri; a toast shows only when it returns
                // false, and the URL is consumed either way.
                if (!IntentHelper.openAppUri(HtmlArchiveActivity.this, uri)) {
                    Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), HtmlArchiveActivity.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), 0).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
        }

        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            // Recorded before starting, so an about:blank that follows can replay this URI.
            this.lastUrl = uri.toString();
            try {
                HtmlArchiveActivity.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // An errorMessageId of 0 suppresses the toast; the caller learns of failure only
                // through the false result.
                if (errorMessageId != 0) {
                    Toast.makeText(HtmlArchiveActivity.this.getApplicationContext(), errorMessageId, 0).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, stops the refresh animation and flushes cookies to storage
            // once a page finishes.
            HtmlArchiveActivity.this.loading = false;
            if (HtmlArchiveActivity.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(HtmlArchiveActivity.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading so a menu created later still animates, then starts the animation if
            // the menu exists.
            HtmlArchiveActivity.this.loading = true;
            HtmlArchiveActivity.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }
    }
}
