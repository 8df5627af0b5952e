/*
 * Shows one page in a WebView, loaded at start from a navigation extra (resolved inside the
 * bundled assets), from saved state, or from a string resource. PageViewClient decides for each
 * navigation whether the WebView loads it or an intent opens it elsewhere, and records the last
 * handled URL in lastUrl so an about:blank navigation can replay it. onPageStarted and
 * onPageFinished keep currentUrl and loading in step with the refresh menu item, and a failure on
 * the current page blanks the view and offers a retry dialog. ChromeClient and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin to answer a page's
 * geolocation prompt after the runtime permission request with code 1 returns.
 */
package com.mivorio.dev391844.app835828;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage704064 extends MivorioActivity  {
    /**
     * Static, so every instance shares one checker; isParentReachable is its only user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the theme as unset; onCreate fills it from ThemeUtils only in that case.
     */
    int themeId = -1;
    /**
     * Last URL a load started with, excluding about:blank; the error dialog, its Retry button and
     * the refresh item all read it.
     */
    private String currentUrl;
    private int pageIndex = -1;
    private boolean handleExternalLinks=true;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already started.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Held from the geolocation prompt until the permission result or the rationale dialog answers
     * it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static final String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Custompage704064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(themeId == -1) {
            themeId = ThemeUtils.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Custompage704064_activity_title);

        // The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
       webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above SDK level 7.
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all the zoom and viewport settings together, while the on-screen zoom
        // buttons stay hidden, so pinch zoom works without overlay controls.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to a viewer intent with the server's MIME type; if no app accepts
        // it, IntentHelper opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });



        // getStringExtra returns null when the extra is absent, so the check below tests both null
        // and empty.
        String navigationUri = "";
        Intent intent = getIntent();
        if(null != intent) {
            navigationUri = intent.getStringExtra("com.mivorio.dev391844.app835828.NAVIGATION_PAGE");
        }

        if(navigationUri != null && !navigationUri.equals("")) {
            // Coming from a navigation page: load the relative page from the assets
            String url = "file:///android_asset/Custompage704064" + navigationUri;
            webView.loadUrl(url);
        } else if(savedInstanceState != null) {
          // Restores history written by saveState in onSaveInstanceState.
          webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage704064_webview_content));
        }

        // The same ad placement is loaded again in onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after onRenderProcessGone has destroyed it.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is nothing to go back to does the
        // key reach the activity and leave the page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	



    
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }



    /**
     * Looks up a public no-argument WebView method by name and calls it by reflection; a missing
     * method or a failed call is silently ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String method) {
      if(webView != null)
         try {
            WebView.class.getMethod(method).invoke(webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Method not available on this WebView
         }
    }


    @Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
	public void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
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
     * Expanding the refresh item's action view serves as the loading indicator; it does nothing
     * until onCreateOptionsMenu has set refreshItem.
     */
    protected final void startRefreshAnimation() {
      if(refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }
    }

	// Overrode the WebviewClient to prevent launching of an external client by default
    final class PageViewClient extends WebViewClient {
        /**
         * URL last handled or handed to another app; it starts empty and is replayed when an
         * about:blank navigation arrives.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based callback delegates to handleUrl; the string variant below does the
         * same for older WebViews.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // An empty or null URL is consumed, so the WebView does not navigate, and is recorded
            // as lastUrl.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            return handleUrl(view, Uri.parse(urlString));

        }

        /**
         * Returns true when the URL is consumed and false to let the WebView load it. Checks run
         * in order: app URIs, tel, sms/smsto (only when external links are not handled), mailto,
         * geo, market, vnd.youtube, then the handleExternalLinks branch.
         */
        private boolean handleUrl(WebView view,  Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App URIs are always consumed; if IntentHelper cannot open one, a toast names it.
            if(UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openAppUri(Custompage704064.this, uri)) {
                    Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils
                            .getDisplayString(uri)), Toast.LENGTH_SHORT);
                    msg.show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Phone links open the dialer with a normalized number rather than placing a call.
                launchActivityWithFallback(Intent.ACTION_DIAL, UriIntentFactory.build(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When handleExternalLinks is true, sms links skip this and reach the external branch
            // below.
            if(!handleExternalLinks) {
                if("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchIntentForUri(UriIntentFactory.build(uri, 5432), scheme);
                    return true;
                }
            }

            if("mailto".equals(scheme)) {
                launchActivityWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                launchActivityWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if("market".equals(scheme)) {
                launchActivityWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)) {
                launchActivityWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With handleExternalLinks (true by default), web URIs load in place and any other
            // scheme is converted by toExternalUri and opened outside the app.
            if (handleExternalLinks) {
                Uri appUri = null;
                try {
                    if(UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    appUri = UriIntentFactory.toExternalUri(uri);
                    urlString = appUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), urlString);
                    } catch (ActivityNotFoundException e) {
                        Toast msg = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        msg.show();
                    }
                    lastUrl = urlString;
                    return true;

                } catch (Exception e) {
                    Toast msg;
                    if(UriUtils.isWebUri(uri)) {
                        msg = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT);
                    } else if (appUri != null) {
                        msg = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(appUri)), Toast.LENGTH_SHORT);
                    } else {
                        msg = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT);
                    }
                  msg.show();
                    lastUrl = urlString;
                    return true;
                }
            } else {
                // The asset webkit page loads in place without updating lastUrl.
                if("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                // An about:blank navigation replays lastUrl: a listed scheme goes back through
                // handleUrl to its intent, and anything else is reloaded in the WebView. For
                // example, a lastUrl of "mailto:a@b" reopens the mail intent.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = lastUri != null ? lastUri.getScheme() : "";
                    boolean isOverrideScheme  =
                            "mivorio".equals(lastScheme)
                                    || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme)
                                    || "geo".equals(lastScheme)
                                    || "market".equals(lastScheme)
                                    || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme)
                                    || "smsto".equals(lastScheme);
                    if (isOverrideScheme) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left to the WebView.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Both error callbacks share one dialog, which acts only when the failing URL equals
         * currentUrl, so failures on other URLs are ignored.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String url = request.getUrl().toString();
            showConnectionErrorDialog(view, url);
        }

        /**
         * Destroys the WebView and nulls the field so later null checks skip it; returning true
         * reports the crash as handled so the app process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            if(currentUrl != null && currentUrl.equals(failingUrl)) {
                // The blank page replaces the error page. onPageStarted does not store about:blank
                // in currentUrl, so Retry still reloads the failed page, and onPageFinished clears
                // history so Back cannot return to the blank page.
                view.loadUrl("about:blank");

                // Only display this dialog if we're not in the process of quitting AND if we're in the foreground.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage704064.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl as it is when the button is pressed.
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

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh indicator and flushes cookies.
            loading = false;
            if(refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history here keeps the blank error page out of back navigation.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl pointing at the real page after the error
            // handler blanks the view.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        /**
         * Records lastUrl before trying, so it changes even if no activity can handle the intent.
         * A messageId of 0 suppresses the toast. The result reports whether an activity started;
         * the callers here ignore it.
         */
        private boolean launchActivityWithFallback(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (Exception e) {
                if (messageId != 0) {
                    Toast msg = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT);
                    msg.show();
                }
            }

            return false;
        }


        /**
         * Builds the intent through IntentHelper with the link's scheme; any failure shows a
         * generic toast.
         */
        private boolean launchIntentForUri(Uri uri, String subScheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, subScheme);
                startActivity(intent);
                return true;

            } catch (Exception e) {
                Toast msg = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                msg.show();
            }

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // With no pending geolocation callback, case 1 has no break and falls through to the
        // default handling.
        switch(requestCode) {
            case 1:
                if(pendingGeoCallback != null && pendingGeoOrigin != null) {
                    granted = false;
                    // granted ends true only if every result is granted, and an empty array leaves
                    // it false. For example, [GRANTED, DENIED] gives false.
                    if(grantResults.length > 0) {
                        for(int result : grantResults) {
                            if(result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                            granted = true;
                        }
                    }
                    // Passing false as the last argument answers for this request only, without
                    // keeping the decision; the pending fields are then cleared for the next
                    // prompt.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a quota of 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // With both permissions already held, the origin is allowed at once and nothing is
                // stored as pending.
                if (ContextCompat.checkSelfPermission(Custompage704064.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(
                        Custompage704064.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so the permission result or the rationale dialog can
                    // answer the page later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If either permission needs a rationale, a dialog appears first: OK requests
                    // the permissions, while Cancel or dismissing denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage704064.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage704064.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage704064.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }

                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Custompage704064.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage704064.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, every prompt is denied without retention.
                callback.invoke(origin, false, false);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, the indicator is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
           startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
                if(webView != null) {
                    // Refresh reloads currentUrl when known, which avoids reloading the blank
                    // error page; otherwise it reloads whatever the WebView shows.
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

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


}
