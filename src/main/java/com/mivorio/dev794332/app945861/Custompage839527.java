/*
 * An Android activity that shows a page in a WebView. The page comes from one of three places: a
 * string resource, a saved instance state, or an asset path built from an intent extra.
 * PageWebViewClient routes each navigation: app URIs and the tel, mailto, geo, market and
 * vnd.youtube schemes go to other apps through intents, while other links open outside the WebView
 * or load inside it depending on openExternally. Its page start, finish and error callbacks keep
 * pageUrl, the refresh spinner and a retry dialog up to date. PageChromeClient answers geolocation
 * prompts, parking the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult completes it. The refresh spinner only appears once
 * onCreateOptionsMenu has set refreshItem.
 */
package com.mivorio.dev794332.app945861;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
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

/** Shows content from a URL or inline HTML content
 * with the ability to load non-http URIs
 */
public class Custompage839527 extends MivorioActivity {

    /**
     * One helper shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.MivorioHelper parentChecker = new MivorioActivity.MivorioHelper();

    /**
     * Assigned in onCreate from R.id.webView1; onSaveInstanceState and onKeyDown use it without a
     * null check, so they rely on onCreate having run first.
     */
    WebView webView;

    /**
     * -1 means not yet resolved; onCreate asks AppUtils.getParentIndex only while the value is
     * still -1.
     */
    int parentIndex = -1;

    // Last URL started in the WebView, used for refresh and retry
    private String pageUrl;
    private int savedIndex = -1;

    // True if links are opened outside the WebView
    private boolean openExternally = true;

    // To keep track of when the page is loading and display a refresh spinner
    private boolean pageLoading = false;


    /**
     * With geolocationEnabled false, onCreate leaves WebView geolocation off and the chrome client
     * denies every prompt. zoomEnabled drives the four zoom and viewport settings in onCreate.
     */
    private boolean geolocationEnabled = false, zoomEnabled=true;

    /**
     * Null until onCreateOptionsMenu runs, so spinner updates made before the menu exists are
     * skipped by the null checks.
     */
    MenuItem refreshItem;

    /**
     * Decides, for every navigation, whether the WebView loads the URL itself (return false) or
     * the activity handles it with an intent (return true). It also tracks the last handled URL so
     * that a later about:blank can replay it.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by most branches of handleUrlLoading. The about:blank branch
         * reads it to decide what to reload.
         */
        String lastLoadedUrl = "";

        /**
         * Overridden with an empty body, so resource loads trigger nothing here.
         */
        @Override
        public void onLoadResource(WebView view, String url){
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * Path used on older API levels. A non-empty URL is routed like the API 24 variant. A null
         * or empty URL returns true, so the WebView does not load it.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            if ((urlString != null) && (!urlString.equals(""))){
                return handleUrlLoading(view,Uri.parse(urlString));
            }

            lastLoadedUrl = urlString;

            return true;
        }

        /**
         * API 24+ path; it passes the request URI straight to handleUrlLoading, so both variants
         * share one routing rule set.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view,request.getUrl());
        }

        /**
         * Records the URI before launching, so about:blank replay can find it even if the launch
         * fails. Any exception from building or starting the intent is caught; an errorMessage of
         * 0 suppresses the toast. Callers in handleUrlLoading ignore the boolean and return true
         * either way.
         */
        private boolean launchExternalIntent(String action, Uri uri, int errorMessage)  {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action,uri);
                startActivity(intent);
            }catch(Exception e){
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessage,
                            Toast.LENGTH_SHORT).show();
            }
                return false;
            }
            return true;

        }

        /**
         * Like launchExternalIntent, but the intent comes from IntentUtils.buildSchemeIntent for
         * the given scheme, and a failure always shows the no_app_found_to_open_url toast.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme)  {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.buildSchemeIntent(uri,scheme);
                startActivity(intent);
            }catch(Exception e){
                    Toast.makeText(getApplicationContext(),
                            R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;

        }

        /**
         * Branch order matters. App URIs and the tel, mailto, geo, market and vnd.youtube schemes
         * are checked before openExternally, so they always leave the WebView. sms and smsto are
         * caught here only when openExternally is false; otherwise they fall into the
         * openExternally branch. Every path returns true (handled here) except the internal-load
         * cases, which return false.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are tried before any scheme test; on failure a toast shows the display form
            // of the URI, and the link is still marked handled.
            if(UriChecker.isAppUri(uri)){
                if(!IntentUtils.openAppUri(Custompage839527.this,uri)){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,UriChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;


            }else if ("tel".equals(scheme)){
                // The tel URI is first turned into a dial URI, then adjusted. ACTION_DIAL opens
                // the dialer with the number filled in rather than placing the call.
                uri = UriUtils.adjustUri(UriChecker.toDialUri(uri),5432);
                launchExternalIntent(Intent.ACTION_DIAL,uri,R.string.dialer_not_available);
                return true;
            }else if ((!openExternally) && (("sms".equals(scheme)) || "smsto".equals(scheme))){
                uri = UriUtils.adjustUri(uri,5432);
                launchSchemeIntent(uri,scheme);
                return true;
            }else if (("mailto".equals(scheme))){
                uri = UriUtils.adjustUri(uri,5418);
                launchExternalIntent(Intent.ACTION_VIEW,uri,R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriUtils.adjustUri(uri,5418);
                launchExternalIntent(Intent.ACTION_VIEW,uri,R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriUtils.adjustUri(uri,5432);
                launchExternalIntent(Intent.ACTION_VIEW,uri,R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriUtils.adjustUri(uri,5383);
                launchExternalIntent(Intent.ACTION_VIEW,uri,R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // Open the link outside the WebView unless it has to be loaded inside it
                Uri launchUri = null;
                String loadUrl = null;

                // Two failure levels. ActivityNotFoundException from openUrl is caught inside and
                // only shows a toast. Any other exception jumps to the outer catch, which chooses
                // the URL to display by how far the work got.
                try {
                    // URIs that UriChecker says must stay internal are loaded by the WebView, even
                    // in external mode.
                    if (UriChecker.shouldLoadInternally(uri)){
                        lastLoadedUrl = url;
                        return false;
                    }

                    launchUri = UriUtils.toExternalUri(uri);
                    loadUrl = launchUri.toString();

                    try{
                        IntentUtils.openUrl(view.getContext(),loadUrl);

                    }catch (ActivityNotFoundException exc){
                        Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = loadUrl;
                    return true;
                } catch (Exception exception){
                    // launchUri still null means toExternalUri itself failed, so the toast falls
                    // back to the original URI; otherwise the converted URI is shown and recorded.
                    if (UriChecker.shouldLoadInternally(uri)){
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,UriChecker.formatDisplayUrl(UriChecker.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,UriChecker.getDisplayUrl(launchUri)),
                                Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = loadUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,UriChecker.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)){
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)){
                // Replay the last link instead of showing a blank page
                Uri lastUri = Uri.parse(lastLoadedUrl);
                boolean loadExternally = false;
                if (lastUri != null){
                    String lastScheme = lastUri.getScheme();
                    // The scheme list covers the schemes handled by intents above, plus "mivorio".
                    // For those, the last link is re-routed through handleUrlLoading so its intent
                    // fires again. Example: after a mailto link, lastLoadedUrl holds the adjusted
                    // mailto URI and the blank page triggers the mail intent again. Any other last
                    // URL is simply reloaded in the WebView.
                    loadExternally = ("mivorio".equals(lastScheme) || ("tel".equals(lastScheme)) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme));
                }
                if (loadExternally){
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Default for links that stay inside: remember the URL and let the WebView load it.
            lastLoadedUrl = url;
            return false;
        }

        /**
         * about:blank is excluded from pageUrl so that Refresh and Retry target the real page, not
         * the blank page shown after an error. pageLoading lets onCreateOptionsMenu restart the
         * spinner if the menu is built mid-load.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")){
                pageUrl = url;
            }
            pageLoading = true;

            showRefreshSpinner();
        }

        /**
         * Clearing the action view puts the plain refresh icon back. Cookies are synced at the end
         * of each page load.
         */
        @Override
        public void onPageFinished(WebView view,String url) {
            pageLoading = false;


            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page leaves canGoBack false, so Back in onKeyDown
            // leaves the activity instead of returning to the blank page.
            if (url.equals("about:blank")){
                view.clearHistory();
            }
        }

        /**
         * Acts only when the failing URL is the main page (pageUrl), not a subresource. It swaps
         * the content for about:blank and offers Retry, which reloads pageUrl; onPageStarted
         * leaves pageUrl unchanged for the blank page.
         */
        private void showConnectionErrorDialog(final WebView view, String url) {
            if ((pageUrl != null) && (pageUrl.equals(url))){
                view.loadUrl("about:blank");
                AlertDialog.Builder builder = new AlertDialog.Builder(Custompage839527.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (pageUrl != null){
                            view.loadUrl(pageUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Both error callbacks, old and API 24+, feed the same dialog logic.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionErrorDialog(view, request.getUrl().toString());
        }
    }

    /**
     * Handles database quota requests and geolocation prompts from page scripts.
     */
    private final class PageChromeClient extends WebChromeClient {

        // Grant twice the estimated database size
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Example: an estimated size of 5,000,000 bytes yields a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With geolocation enabled, the prompt is granted at once if both location permissions are
         * already held. Otherwise the callback is parked and the runtime permission is requested,
         * sometimes after a rationale dialog. Every path ends in exactly one invoke, here or in
         * onRequestPermissionsResult.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
        GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(
                        Custompage839527.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(
                                Custompage839527.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED){
                    // The third argument false means the grant is not remembered, so the page is
                    // asked again next time.
                    callback.invoke(origin, true, false);
                } else {
                    // Request location permission

                    // Save the callback in case the user grants/denies the request
                    pendingGeoCallback = callback;
                    // Stored on the activity because the answer arrives later in
                    // onRequestPermissionsResult. A second prompt before that overwrites the
                    // first.
                    pendingGeoOrigin = origin;

                    // Should a rationale be shown before asking?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage839527.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage839527.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)){
                        // Provide an additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check the "Don't ask again" option.
                        String message = getString(R.string.location_permission_request);
                        // OK requests the permissions with request code 1. Cancel denies straight
                        // away so the page is not left waiting.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button){
                                switch(button){
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage839527.this,
                                                locationPermissions, 1);
                                        break;
                                }

                            }
                        };
                        // Dismissing the rationale by Back or by tapping outside is treated as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog){
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Custompage839527.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // Request the permission. The result will be returned in onRequestPermissionsResult()
                        ActivityCompat.requestPermissions(Custompage839527.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation not enabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Non-null only while a geolocation permission request is pending.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Location access is granted only if every result is PERMISSION_GRANTED; an empty result
     * array, as when the request is interrupted, counts as a denial. Example: {GRANTED, DENIED}
     * gives false. The pending fields are cleared after invoking, so a stray later result with
     * code 1 falls through to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Analyse permissions results
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;

                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reachability of the parent screen is delegated to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Start the refresh icon spinning
    protected final void showRefreshSpinner(){
        if (refreshItem != null){
            // Replaces the refresh icon with the refresh_progress layout; onPageFinished sets the
            // action view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * The clients and settings are applied before any loadUrl call, so the first page already goes
     * through PageWebViewClient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (parentIndex == -1) {
            parentIndex = AppUtils.getParentIndex(this);
        }
        setToolbarTitle(R.string.Custompage839527_activity_title);

        // Must run before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        // attach our custom chrome client to the view
        webView.setWebChromeClient(new PageChromeClient());

        // Geolocation in WebView settings is switched on only when geolocationEnabled is set; the
        // chrome client applies the same check.
        if (geolocationEnabled){
            webView.getSettings().setGeolocationEnabled(true);
        }

        // attach our custom web view client to the view
        webView.setWebViewClient(new PageWebViewClient());

        // We need to support JavaScript case it is needed
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name, e.g. "com.example" gives
        // "/data/data/com.example/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21+, mixed HTTP/HTTPS content runs in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Allow zooming in and out (built-in zoom controls, without the on-screen buttons)
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        // set the setSupportZoom method
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with the given MIME type. If none
        // exists, the URL is opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Hand the file to an app that can view it, else open the URL
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent; the null check below covers that.
        String action = "";
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getStringExtra("com.mivorio.dev794332.app945861.NAVIGATION_PAGE");
        }

        // Saved state is restored only when no navigation extra is given; an explicit page request
        // always wins over the restored history.
        if ((action == null) || (action.equals(""))) {
            if (savedInstanceState != null) {
                // Restore the saved state
                webView.restoreState(savedInstanceState);
            } else {
                // Load the page content
                webView.loadUrl(getString(R.string.Custompage839527_webview_content));
            }
        } else {
            String path = "file:///android_asset/Custompage839527" + action;
            if (hasNoParentSegments(path)) {
                webView.loadUrl(path);
            } else {
                webView.loadUrl(getString(R.string.Custompage839527_webview_content));
            }
        }

        // The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this,adLayout, AdPlacement.Slot.CONTENT);

    }

    /**
     * Backslashes are turned into slashes before parsing, so "\..\x" is checked like "/../x".
     * Example: ".../Custompage839527/../x" has the segments android_asset, Custompage839527, .., x
     * and returns false.
     */
    private static boolean hasNoParentSegments(String path) {
        return !Uri.parse(path.replace('\\', '/')).getPathSegments().contains("..");
    }

    /**
     * Writes the WebView history into the bundle that onCreate passes to restoreState.
     */
    @Override
    public void  onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back first steps back through WebView history; only with no history does it reach the
     * default Back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Captures refreshItem. If a page began loading before the menu existed, the spinner is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading){
            showRefreshSpinner();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh reloads pageUrl rather than calling reload(), so after an error it goes back to the
     * real page instead of the blank one. reload() is used only before any non-blank page has
     * started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
     */
    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeats the content ad load into the same layout once the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this,adLayout, AdPlacement.Slot.CONTENT);
    }

    /**
     * Invokes a no-arg method on the web view by name, ignoring any failure.
     *
     * @param methodName onPause, onResume
     */
    private void invokeWebViewMethod(String methodName){
        // Looks up a public no-argument WebView method by name. If the method is absent, nothing
        // happens, and failures during invocation are swallowed, so callers never see an
        // exception.
        if (webView != null){
            Method method;
            try {
                method = WebView.class.getMethod(methodName);
            } catch (NoSuchMethodException e) {
                return;
            }
            try {
                method.invoke(webView);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {

            }
        }
    }

/**
 * Fixed type label reported to analytics; the title comes from the same string resource as the
 * toolbar.
 */
@Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage839527_activity_title);
    }

    /**
     * These flags tell the base activity to leave the window color alone, to treat this screen as
     * not a detail view and to show the toolbar.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

/**
 * Supplies the webview_main layout, in which onCreate looks up R.id.webView1 and
 * R.id.contentAdLayout.
 */
@Override
    protected void setContentView() {
    setContentView(R.layout.webview_main);
    }

}
