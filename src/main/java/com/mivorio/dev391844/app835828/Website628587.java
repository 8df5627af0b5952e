/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, a restored history, or a configured start URL. Every navigation goes through a scheme
 * dispatcher that decides whether the WebView follows the link or another app is launched.
 * onCreate configures the WebView. The pause and resume methods pause it, resume it and toggle
 * cookie syncing, and onSaveInstanceState stores its history. Page callbacks write lastPageUrl and
 * loading, which the refresh menu item and the load-error dialog read. Geolocation prompts park
 * their callback in geoCallback and geoOrigin until the runtime permission result or the rationale
 * dialog answers them.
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

public class Website628587 extends MivorioActivity
{
	/**
	 * Order matters: the chrome client checks index 0 and 1 one at a time, and the whole array is
	 * requested with request code 1.
	 */
	private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	WebView webView;
	/**
	 * Shared by all instances and read only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it in only while it still holds -1.
	 */
	int themeId = -1;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is built, so each use checks for null
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the last started page other than about:blank. Refresh reloads it, and handleLoadError
	 * uses it to tell errors on the current page from errors on anything else.
	 */
	private String lastPageUrl;
	@SuppressWarnings({ "FieldCanBeLocal", "UnusedDeclaration" })
	private int defaultIndex = -1;
	/**
	 * With this value false, sms and smsto links go through launchIntent, and handleUrl's
	 * external-link branch is never entered.
	 */
	private boolean handleExternalLinks = false;
	/**
	 * True between onResume and onPause; the load-error dialog is only shown while it is true.
	 */
	private boolean resumed;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built in the middle of a load still
	 * shows the loading state.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting stays off and every geolocation prompt is
	 * answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;
	/**
	 * Pending answer for a geolocation prompt, held while the permission request or the rationale
	 * dialog is open.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method, an
	 * access failure or an exception thrown inside the method (wrapped as
	 * InvocationTargetException) is dropped, so the call quietly does nothing. It also does
	 * nothing once webView is null, which happens after a renderer crash.
	 */
	private void invokeWebViewMethod(@SuppressWarnings("SameParameterValue") String methodName) {
		if (webView != null) {
			try {
				//noinspection JavaReflectionMemberAccess
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

    /**
     * The loading state is shown by expanding the refresh item's action view; onPageFinished
     * collapses it again.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website628587_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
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
		return helper.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) themeId = ThemeUtils.getAppNameResId(this);

		setToolbarTitle(R.string.Website628587_activity_title);

		// CookieSyncManager.getInstance throws unless createInstance ran first, and onResume,
		// onPause and onPageFinished all call getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, built from the package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// API 21+
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is switched on for API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        //noinspection deprecation
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        //noinspection deprecation
        webView.getSettings().setDisplayZoomControls(false);
		// All zoom and viewport settings follow zoomEnabled. With it false there is no pinch zoom,
		// no wide viewport and no overview mode. The on-screen zoom controls are always hidden.
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as a VIEW intent carrying the URL and its MIME type.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, @SuppressWarnings("unused") String userAgent, @SuppressWarnings("unused") String contentDisposition, String mimetype, @SuppressWarnings("unused") long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
        	        startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No app for this content type: open the URL instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
			}
		});

		// If there is a navigation page passed in then use that.
		String activityNavigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			activityNavigationPage = intent.getStringExtra("com.mivorio.dev391844.app835828.NAVIGATION_PAGE");
		}

		// Priority is navigation extra first, then saved WebView state, then the configured start
		// URL. A null or empty extra counts as absent.
		if (activityNavigationPage != null && !activityNavigationPage.equals("")) {
			String webContentUrl = "file:///android_asset/Website628587" + activityNavigationPage;
			webView.loadUrl(webContentUrl);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Website628587_webview_content));
			}
		}

		// LOAD AD!
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call into the same layout.
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// onPageStarted may run before this item exists, so the loading state is applied here if a
		// load is already under way.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // LOAD AD!
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Allow navigating back in the web view.
    @SuppressWarnings({ "deprecation" })
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webView is null after a renderer crash, so the back key then falls through to the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Refresh loads lastPageUrl rather than the current URL. After an error has
					// replaced the page with about:blank, this brings back the failed page. reload
					// is used only when no page has started yet.
					if (lastPageUrl != null) {
						webView.loadUrl(lastPageUrl);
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
	public void onPause() {
		super.onPause();

		// Pauses the WebView's own processing while the activity is in the background.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		// Clearing this keeps handleLoadError from showing its dialog while the activity is in the
		// background.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the one the geolocation prompt uses. This branch handles a result only
		// when a prompt is still waiting; every other result goes to super.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = false;
			if (grantResults.length > 0) {
				// Access is allowed only if every entry is 0, which is PERMISSION_GRANTED. An
				// empty array, as from an interrupted request, leaves it false. For example, {0,
				// -1} gives false.
				for (int permissionResult : grantResults) {
					if (permissionResult != 0) {
						allowed = false;
						break;
					}
					allowed = true;
				}
			}

			// The retain argument is false, so the WebView does not remember the decision and asks
			// again on the next request.
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saved history is restored in onCreate only when no navigation extra was passed.
		if (webView != null) webView.saveState(outState);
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size. For
            // example, an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Access is granted without asking only if both the fine and the coarse permission
                // are already held.
                boolean hasAllLocationPermissions =
                        ContextCompat.checkSelfPermission(Website628587.this, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website628587.this, LOCATION_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED;
                if (hasAllLocationPermissions) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored so that the dialog listeners or onRequestPermissionsResult can answer
                    // the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system reports that either permission was denied before, an
                    // explanation dialog comes first. Otherwise the permissions are requested
                    // right away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website628587.this, LOCATION_PERMISSIONS[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Website628587.this, LOCATION_PERMISSIONS[1])) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener geoOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE, which denies. -1 is
                            // BUTTON_POSITIVE, which starts the permission request, whose answer
                            // arrives in onRequestPermissionsResult.
                            case -2:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                            case -1:
                            ActivityCompat.requestPermissions(Website628587.this, LOCATION_PERMISSIONS, 1);
                            break;
                        }

                        }
                        };
                        DialogInterface.OnCancelListener geoOnCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without pressing a button counts as a denial.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                        };
                        new AlertDialog.Builder(Website628587.this).setMessage(message).setPositiveButton(android.R.string.ok, geoOnClickListener).setNegativeButton(android.R.string.cancel, geoOnClickListener).setOnCancelListener(geoOnCancelListener).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Website628587.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
            else {
                // With geolocation switched off, every origin is denied and the choice is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * Target of the last navigation that handleUrl or the launch helpers handled, including
         * non-web schemes. An about:blank navigation uses it to replay that target. It starts
         * empty.
         */
        String lastUrl = "";

        private void handleLoadError(WebView view, String failingUrl) {
            // Only display a message if the failing URL is the last one loaded.
            if (lastPageUrl != null && lastPageUrl.equals(failingUrl)) {
                // onPageStarted skips about:blank, so lastPageUrl keeps the failed URL for Retry
                // and for the refresh item. The page is blanked even when no dialog is shown.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website628587.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

		/**
		 * lastUrl is recorded before launching so an about:blank navigation can replay this URI.
		 * Any exception from building or starting the intent shows a toast and returns false.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent =  IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returning true stops the WebView from loading the URI; false lets it load. App URIs are
		 * checked first, then the fixed schemes in order, then the generic fallback.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String fullUrl = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                // Even when opening fails, the method returns true, so the WebView never loads an
                // app URI itself.
                if (!IntentHelper.openAppUri(Website628587.this, uri)) {
                    String failedToOpenText = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                    Toast.makeText(getApplicationContext(), failedToOpenText, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the normalized number; it does not place the
				// call.
				launchIntentWithToast(Intent.ACTION_DIAL, UriIntentFactory.build(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(UriIntentFactory.build(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else {
				if (handleExternalLinks) {
					Uri actionableUri = null;
					String redirectedUrl = null;
					try {
                        // Web URIs stay inside the WebView; any other URI is converted and opened
                        // outside it.
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = fullUrl;
                            return false;
                        }

						actionableUri = UriIntentFactory.toExternalUri(uri);
						redirectedUrl = actionableUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), redirectedUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = redirectedUrl;
						return true;
					}
					catch (Exception e) {
                        String unableToOpenText;
                        if (UriUtils.isWebUri(uri)) {
                            unableToOpenText = getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.getDisplayString(uri)));
                        }
                        else if (actionableUri != null) {
                            String failedToOpenText = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(actionableUri));
                            Toast.makeText(getApplicationContext(), failedToOpenText, Toast.LENGTH_SHORT).show();
                            lastUrl = redirectedUrl;
                            return true;
                        }
                        else {
                            unableToOpenText = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                        }
                        Toast.makeText(getApplicationContext(), unableToOpenText, Toast.LENGTH_SHORT).show();
                        lastUrl = fullUrl;
                        return true;
                    }
				}
				// This exact URL loads in the WebView without being recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(fullUrl)) {
					return false;
				}
				// An about:blank navigation replays lastUrl instead. For example, after a tel
				// link, lastUrl holds the dial URI, so the dialer is launched again. After an
				// ordinary page, that page is reloaded.
				if ("about:blank".equalsIgnoreCase(fullUrl)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean wasSpecialScheme = lastUri != null && (
							"mivorio".equals(lastUri.getScheme()) ||
							"tel".equals(lastUri.getScheme()) ||
							"mailto".equals(lastUri.getScheme()) ||
							"geo".equals(lastUri.getScheme()) ||
							"market".equals(lastUri.getScheme()) ||
							"vnd.youtube".equals(lastUri.getScheme()) ||
                            "sms".equals(lastUri.getScheme()) ||
                            "smsto".equals(lastUri.getScheme())
					);
					if (wasSpecialScheme) {
						// The last URL had a special scheme, so handle it again instead of loading it.
						handleUrl(view, lastUri);
					}
					else {
						// Reset the URL to the last good 'lastUrl'
						view.loadUrl(lastUrl);
					}
					return true;
				}
				// Ordinary links are recorded so a later about:blank navigation can return to
				// them.
				lastUrl = fullUrl;
				return false; // Allow WebView to follow URL
			}
		}

		/**
		 * Works like launchIntent but builds a plain Intent from the given action. A message id of
		 * 0 suppresses the toast.
		 */
		private boolean launchIntentWithToast(String action, Uri uri, int toastMessageIfFailed) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (toastMessageIfFailed != 0) {
					Toast.makeText(getApplicationContext(), toastMessageIfFailed, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onPageFinished(WebView view, String url){
            // Loading finished: restore the refresh item.
            loading = false;
            if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

            //Sync cookies on page load.
            CookieSyncManager.getInstance().sync();

            // Once an error has blanked the page, clearing the history makes the back key skip the
            // WebView and leave through the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favIcon) {
			// Show the loading state on the refresh item.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}
			loading = true;
			refreshMenuIcon();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older callback; both overloads pass the failing URL to handleLoadError.
			handleLoadError(view, failingUrl);
		}

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also reports errors on sub-resources. handleLoadError ignores those
            // because their URL does not match lastPageUrl.
            handleLoadError(view, request.getUrl().toString());
        }

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The dead WebView is destroyed and the field nulled, and the later null checks on
			// webView rely on this. Returning true tells the system the crash was handled, so the
			// app process is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// handle the crash
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            Uri uri = request.getUrl();

            // API 24 and above route the request's URI through the same dispatcher.
            return handleUrl(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String overrideUrl) {
			// A null or empty URL is blocked, and lastUrl is set to that value.
			if (overrideUrl == null || overrideUrl.equals("")) {
				lastUrl = overrideUrl;
				return true;
			}
			final Uri uri = Uri.parse(overrideUrl);
			return handleUrl(view, uri);
		}
	}
}
