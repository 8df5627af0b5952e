/*
 * Shows HTML content in a WebView screen that has a toolbar, a refresh menu item and a content ad.
 * onCreate configures the WebView and picks the first page from a navigation extra (an asset
 * path), from saved state or from a string resource. The inner WebViewClient routes each
 * navigation by scheme to dialer, mail, map, market, SMS or video apps, or to an outside browser
 * when externalLinks is set. It records lastLoadedUrl so that a later about:blank navigation can
 * replay it. Page start and finish events toggle pageLoading and the refresh item, and currentUrl
 * keeps the last non-blank page for refresh, error matching and retry. The chrome client grants
 * geolocation only when geolocationEnabled is set and both location permissions are held, parking
 * the WebView callback until onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev391844.app835828;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

/**
 * Screen whose whole content is one WebView, with its own WebViewClient and WebChromeClient
 * subclasses declared at the bottom.
 */
public class Html101879
extends MivorioActivity
{

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   protected void setContentView() {
      setContentView(R.layout.webview_main);
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Html101879_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
    
   @Override
   public String[] getParentClassNamesArray(){
      // Parent class names are read from a string array resource rather than built in code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isParentReachable() {
      // Delegates to the static checker shared by every instance, passing the fixed key
      // "material".
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Static, so one checker serves all instances of this screen.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   
   /**
    * -1 means not yet set; onCreate fills it from ThemeUtils only while it still holds -1.
    */
   int themeColor = -1;

   private int unusedState = -1;

   MenuItem refreshItem;

   WebView webView;

   /**
    * When true, handleUrl sends every URL not caught by an earlier scheme branch, and not
    * internal, to an outside app. Its initial value of false keeps those links in the WebView and
    * lets sms/smsto links reach openWithScheme.
    */
   private boolean externalLinks = false;

   /**
    * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
    * menu can be built after a load has already begun.
    */
   private boolean pageLoading = false;

   /**
    * While false, onCreate leaves WebView geolocation off and the chrome client denies every
    * location prompt at once.
    */
   private boolean geolocationEnabled = false;
      
   /**
    * One switch drives five zoom and viewport settings together in onCreate.
    */
   private boolean zoomEnabled = true;

   /**
    * Holds the WebView callback only while a permission request or rationale dialog is
    * outstanding; onRequestPermissionsResult invokes it and then clears both pending fields.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;

   private String pendingGeoOrigin = null;

   /**
    * Requested as a pair under request code 1, the code onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = new String[]{
         Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION};

   /**
    * Calls a public no-argument WebView method by name through reflection, as onPause and onResume
    * do. It does nothing while the WebView is null, for example after onRenderProcessGone
    * destroyed it. Lookup, access and invocation failures are swallowed so the lifecycle callback
    * still completes.
    */
   private void invokeWebViewMethod(String method){
      if(webView == null)
         return;
      try {
         WebView.class.getMethod(method).invoke(this.webView);
      } catch (NoSuchMethodException ex) {
      } catch (IllegalAccessException ex) {
      } catch (InvocationTargetException ex) {
      }
   }
   
   /**
    * True between onResume and onPause; handleError only shows its dialog while this is true.
    */
   private boolean resumed;
   
   /* Updates the refresh menu item while a page is loading */
   protected final void showRefreshing() {
      // The item stays null until onCreateOptionsMenu runs, so a load that starts earlier only
      // sets pageLoading and the menu catches up later.
      if(refreshItem != null)
         MenuItemCompat.expandActionView(refreshItem);
   }
   
   /** Called when the activity is first created. */
   @SuppressLint("SdCardPath")
   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(themeColor == -1)
         themeColor = ThemeUtils.getAppNameResId(this);
      setToolbarTitle(R.string.Html101879_activity_title);

      // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished call
      // getInstance().
      CookieSyncManager.createInstance(this);
      
      this.webView = this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ArchiveChromeClient());
      
      // Only switched on when the field allows it; otherwise the WebView default is left in place.
      if(this.geolocationEnabled)
         this.webView.getSettings().setGeolocationEnabled(true);
      
      // Both clients are attached before any loadUrl below, so the very first navigation already
      // goes through handleUrl and the load callbacks.
      this.webView.setWebViewClient(new ArchiveWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // The database directory is built from the package name under the app data folder.
      this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      
      // Mixed content mode and per-WebView third-party cookies exist only from API 21, hence the
      // version guard.
      if (Build.VERSION.SDK_INT >= 21) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }
      
      if(Build.VERSION.SDK_INT > 7) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

      // A download asks the system for an app that can view the URL with its reported MIME type,
      // and falls back to opening the URL when none exists.
      this.webView.setDownloadListener(new DownloadListener(){
          @Override
          public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {

              try
              {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setDataAndType(Uri.parse(url), mimetype);
                  startActivity(intent);
              }
              catch (ActivityNotFoundException e)
              {
                  //No app on this phone handles the file: fall back to opening the URL.
                  IntentHelper.openUrl(webView.getContext(), url);
              }
          }
      });
      
      // Start page priority: a non-empty navigation extra, then saved WebView state, then the
      // default page from resources.
      String page = "";
      Intent intent = getIntent();
      if(intent != null)
         page = intent.getStringExtra("com.mivorio.dev391844.app835828.NAVIGATION_PAGE");

      if(page != null && !page.equals("")){
         String file = "file:///android_asset/Html101879" + page;
         this.webView.loadUrl(file);
      }
      else if(savedInstanceState != null){
         // Reached only without a navigation extra, so on recreation an extra still wins over the
         // saved history.
         this.webView.restoreState(savedInstanceState);
      }
      else{
         // Default page URL comes from a string resource.
         String url = getString(R.string.Html101879_webview_content);
         this.webView.loadUrl(url);
      }

      // The content ad is requested once here and again from onDelayedAdLoad.
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // Kept so showRefreshing and onPageFinished can expand and collapse the item later.
      this.refreshItem = menu.findItem(R.id.refresh);
      // Catches up when a page started loading before the menu existed.
      if(this.pageLoading){
         this.showRefreshing();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh:
            // Reloads currentUrl rather than calling reload(): after an error the WebView shows
            // about:blank, which reload() would repeat, while currentUrl never records
            // about:blank.
            if(webView != null) {
                if(currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @SuppressWarnings("deprecation")
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the content ad into the same container that onCreate used.
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      switch (requestCode) {
         case 1:
            // A result with no parked callback is passed on to the superclass like any other
            // request code.
            if(this.pendingGeoCallback == null || this.pendingGeoOrigin == null){
               break;
            }

            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied, and a
            // single denied entry denies the whole request.
            if(grantResults.length > 0){
               granted = true;
               for (int res : grantResults) {
                  if(res != PackageManager.PERMISSION_GRANTED){
                     granted = false;
                     break;
                  }
               }
            }

            // The third argument asks WebView not to retain the decision, so the origin is asked
            // again next time; the pending pair is then cleared and the superclass is skipped.
            this.pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
         default:
            break;
      }
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();      
   }

   @SuppressWarnings("deprecation")
   @Override 
   public boolean onKeyDown(int keyCode, KeyEvent event) { 
       // Back steps through WebView history first and only leaves the screen when there is nothing
       // to go back to.
       if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) { 
    	   this.webView.goBack(); 
           return true; 
       } 
       
       return super.onKeyDown(keyCode, event); 
   }

   @Override
   public void onPause() {
   	  super.onPause();
   	  // Pauses the WebView and stops cookie syncing before marking the screen as no longer
   	  // resumed.
   	  invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();      
      this.resumed = false;
   }
   
   @Override
   public void onResume() {
   	  super.onResume();
   	  invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }
   
   /**
    * Last URL whose load started, skipping about:blank; used by refresh, by handleError to match
    * failures and by the retry button.
    */
   private String currentUrl;

   @Override
   public void onBackPressed() {
       super.onBackPressed();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
	   super.onSaveInstanceState(outState);
	   // WebView history goes into the same bundle that onCreate later hands to restoreState.
	   if(this.webView != null)
	       this.webView.saveState(outState);
   }
   
   @Override
   public void onStart() {
      super.onStart();
   }
   
   @Override
   public void onStop() {
      super.onStop();
   }
   
   // Inner classes
   
   final class ArchiveWebViewClient extends WebViewClient {
      
	      /**
	       * Private, so only the enclosing activity creates it.
	       */
	      private ArchiveWebViewClient() {
	         super();
	      }
	   
	      /**
	       * URL of the last navigation handled, whether opened in an outside app or loaded here;
	       * the about:blank branch replays it.
	       */
	      String lastLoadedUrl = "";

	      
	      @TargetApi(24)
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	         // API 24 entry point; both overloads funnel into handleUrl.
	         return this.handleUrl(view, request.getUrl());
	      }
	   
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, final String unescapedUrl) {
	         // A null or empty URL is consumed so the WebView does not navigate, and lastLoadedUrl
	         // takes that value.
	         if(unescapedUrl == null || unescapedUrl.equals("")){
	            this.lastLoadedUrl = unescapedUrl;
	            return true; 
	         }
	         
	         return handleUrl(view, Uri.parse(unescapedUrl));
	      }
	      
	      /**
	       * Returns true when the app has dealt with the navigation and the WebView must stay put,
	       * and false to let the WebView load it. Branches are tested in order: app URIs, fixed
	       * schemes, the externalLinks rule, then two special URLs.
	       */
	      private boolean handleUrl(final WebView view, Uri uri) {
	         final String scheme = uri.getScheme();
	         final String unescapedUrl = uri.toString();
             		 
             // When opening an app URI fails, a toast shows its display string, but the navigation
             // is still consumed.
             if(UriUtils.isAppUri(uri)){
                 if(!IntentHelper.openAppUri(Html101879.this, uri)){
                    //Failed to handle the link
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                 }
                 
                 this.lastLoadedUrl = uri.toString();
                 return true;
             }
             else if("tel".equals(scheme)) {
	            // Phone URIs are normalized and then opened with the dialer action; a toast shows
	            // when no dialer can start.
	            startAction(Intent.ACTION_DIAL, UriIntentFactory.build(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
	            return true;
             }
    	     else if(!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    	        // Only reached while externalLinks is false; with it true, SMS links fall through
    	        // to the external-link branch instead.
    	        this.openWithScheme(UriIntentFactory.build(uri, 5432), scheme);
    	        return true;
    	     }
	         else if("mailto".equals(scheme)) {
	            // Mail, map, market and video links each open through a view intent with their own
	            // failure toast; the URI passed on is first rebuilt by UriIntentFactory.
	            startAction(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_email_clients_configured);
	            return true;
	         }
	         else if("geo".equals(scheme)) {
	            startAction(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_app_found_to_open_map_location);
	            return true;
	         }
	         else if("market".equals(scheme)) {
	            startAction(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5432), R.string.no_app_found_to_open_market_link);
	            return true;
	         }
	         else if("vnd.youtube".equals(scheme)) {
	            startAction(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5383), R.string.no_app_found_to_open_url);
	            return true;
	         }
	         else if(externalLinks){
            	String externalUrl = null;
            	Uri externalUri = null;
	            try {
                    // Internal URIs still load in the WebView even when external links are on.
                    if(UriUtils.isInternalUri(uri)){
                        this.lastLoadedUrl = unescapedUrl;
                        return false;
                    }

                    // Converts the URI for outside use before opening; an
                    // ActivityNotFoundException only shows a toast, and the navigation is still
                    // consumed.
                    externalUri = UriIntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
	            	
	            	try {
	            		IntentHelper.openUrl(view.getContext(), externalUrl);
	               	} catch (ActivityNotFoundException e) {
	               		Toast.makeText(
	               	    		getApplicationContext() ,
	               	    		R.string.no_app_found_to_open_url, 
	               	    		Toast.LENGTH_SHORT).show();		               		
	               	}
	               	
	            	this.lastLoadedUrl = externalUrl;
	            	return true;
	            } catch (Exception e) {}

	            Context context;
	            String url;

                // Message choice: internal URIs get a formatted display string; a non-null
                // externalUri means conversion worked but opening failed, so its own display
                // string is shown; otherwise the original URI's string is shown.
                if(UriUtils.isInternalUri(uri)) {
                    context = getApplicationContext();
                    url = getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.getDisplayString(uri)));
                }
	            else if(externalUri != null){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)),
                            Toast.LENGTH_SHORT)
                            .show();
	            	this.lastLoadedUrl = externalUrl;
	               	return true;
	            }
	            else {
    	           context = getApplicationContext();
    	           url = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
	            }

	            Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
	            this.lastLoadedUrl = unescapedUrl;
	            return true;
	         }
	         else if("file:///android_asset/webkit/".equals(unescapedUrl)){
	        	 return false;
	         }
	         else if("about:blank".equalsIgnoreCase(unescapedUrl)){
	        	 // about:blank replays the previous navigation. If lastLoadedUrl was a tel: link,
	        	 // the dialer is started again through handleUrl; if it was an ordinary web page,
	        	 // that page is reloaded into the WebView.
	        	 Uri lastLoaded = Uri.parse(this.lastLoadedUrl);
	        	 
	        	 boolean isSpecialUrl = false;
	        	 if(lastLoaded != null){
	        		 String pendingScheme = lastLoaded.getScheme();
	        		 isSpecialUrl = "mivorio".equals(pendingScheme) ||
				                    "tel".equals(pendingScheme) || 
			         				"mailto".equals(pendingScheme) || 
			         				"geo".equals(pendingScheme) || 
			         				"market".equals(pendingScheme) ||
	        		 			    "vnd.youtube".equals(pendingScheme) ||
	        		 			    "sms".equals(pendingScheme) ||
	        		 			    "smsto".equals(pendingScheme);	        				
	        	 }
	        	 
	        	 if(isSpecialUrl)
	        		 handleUrl(view, lastLoaded);
	        	 else
	        		 view.loadUrl(this.lastLoadedUrl);
	        	 
	        	 return true;
	         }
	         
	         // Any other URL is recorded and left for the WebView to load.
	         this.lastLoadedUrl = unescapedUrl;
	         return false;
	      }
	      
	      /**
	       * Records the URI before starting the activity so an about:blank replay finds it. Any
	       * exception shows the failure toast unless the resource id is 0. The boolean result is
	       * ignored by handleUrl, which returns true either way.
	       */
	      private boolean startAction(String actionId, Uri uri, int failResourceId){
	   		this.lastLoadedUrl = uri.toString();
	         
	         try {
	        	 Intent i = new Intent(actionId, uri);
	        	 startActivity(i);
	        	 return true;
	         }
	         catch (Exception e) {
	        	 if(failResourceId != 0){
	                 Toast.makeText(
	                  		getApplicationContext() ,
	                  		failResourceId, 
	                  		Toast.LENGTH_SHORT).show();		               		
	        	 }
	         }
	         
	         return false;
	      }

	      
	      /**
	       * Like startAction, but the intent comes from IntentHelper for the given scheme and the
	       * failure toast is always the generic one.
	       */
	      private boolean openWithScheme(Uri uri, String scheme) {
	    	  this.lastLoadedUrl = uri.toString();
	    	  
	         try {
	        	 Intent i = IntentHelper.createIntent(uri, scheme);
                 startActivity(i);
                 return true;
	         }
	         catch (Exception e) {
                 Toast.makeText(
                		 	getApplicationContext() ,
                		 	R.string.no_app_found_to_open_url, 
                		 	Toast.LENGTH_SHORT).show();		               		
	         }

	         return false;
	      }

	      /**
	       * Only errors for the main page in currentUrl are acted on, so failing images or scripts
	       * leave the page alone. The page is replaced by about:blank, and the retry dialog is
	       * skipped while the screen is paused or finishing.
	       */
	      private void handleError(final WebView view, String failingUrl){
		    	  if(!(Html101879.this.currentUrl != null && Html101879.this.currentUrl.equals(failingUrl))) return;

		    	  view.loadUrl("about:blank");

		         if(Html101879.this.resumed && !isFinishing()) {
                     AlertDialog.Builder builder = new AlertDialog.Builder(Html101879.this);
			         builder.setTitle("No Internet connection");
			         builder.setMessage("Please check your connection and try again.");
			         builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	// Retry reloads currentUrl, which still holds the failed page because
			            	// onPageStarted never records about:blank.
			            	if(Html101879.this.currentUrl != null)
			            		view.loadUrl(Html101879.this.currentUrl);
			            }
			         });
			         
			         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
			            }
			         });		         
	
			         builder.create().show();
		         }    
	      }
	      
	      @Override
	      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	  // Legacy and API 24 error callbacks both go through handleError with the failing URL
	    	  // as a string.
	    	  handleError(view, failingUrl);
	      }

	      @TargetApi(24)
	      @Override
	      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	  handleError(view, request.getUrl().toString());
	      }
	      
	      @Override
	      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {                 
	         return super.shouldInterceptRequest(view, url);
	      }
	      
	      @TargetApi(Build.VERSION_CODES.O)
	      @Override
	      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	          // Destroys the WebView and nulls the field; the null checks in the lifecycle,
	          // refresh, back and save code then skip it.
	          if(webView != null) {
	              webView.destroy();
	              webView = null;
	          }

	          // Returning true tells the system the app has handled the renderer loss.
	          return true; // The app continues executing.
	      }

	      @Override
	      public void onLoadResource(WebView view, String url) {
	      }
	      
	      @Override
	      public void onPageFinished(WebView view, String url) {
	    	 // Clears the loading state and collapses the refresh item if the menu exists.
	    	 Html101879.this.pageLoading = false;
	         if(refreshItem != null)
	         	MenuItemCompat.collapseActionView(refreshItem);
	         // Flushes cookies gathered during the load to storage.
	         CookieSyncManager.getInstance().sync();
	         
               // After an error replaced the page with about:blank, clearing history leaves the
               // back key in onKeyDown nothing to step back to.
               if(url.equals("about:blank"))
                   view.clearHistory();
	      }
	      
	   	 @Override
		  public void onPageStarted(WebView view, String url, Bitmap favicon) {
	   		// about:blank is not recorded so refresh and retry still target the real page.
	   		if(!url.equals("about:blank"))
	   			Html101879.this.currentUrl = url;
	   		 
             Html101879.this.pageLoading = true;
             showRefreshing();
          }
   }
   
   /**
    * Private constructor like ArchiveWebViewClient; the activity creates the only instance in
    * onCreate.
    */
   final class ArchiveChromeClient extends WebChromeClient {
      
      private ArchiveChromeClient() {
         super();
      }
   
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Doubles the site's estimate, so a database estimated at 5 MB is granted a 10 MB quota.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }
      
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         // With geolocation off every origin is denied at once, without retaining the answer.
         if(!geolocationEnabled){
            callback.invoke(origin, false, false);            
            return;
         }

         // Both fine and coarse permission must already be granted to allow the origin
         // immediately.
         if(ContextCompat.checkSelfPermission(Html101879.this,
               Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(Html101879.this,
                     Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            callback.invoke(origin, true, false);
            return;
         }
            
         //store the callback reference somewhere so we can be sure to invoke it once we get the decision about granting the permissions
         pendingGeoCallback = callback;
         // onRequestPermissionsResult and the dialog listeners below read this pair when the
         // answer arrives.
         pendingGeoOrigin = origin;
         
         //Request permissions
         //Explain first if a rationale should be shown for either permission
         if(ActivityCompat.shouldShowRequestPermissionRationale(Html101879.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
               ActivityCompat.shouldShowRequestPermissionRationale(Html101879.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // When the system advises a rationale for either permission, a dialog explains first
            // and only OK actually requests the permissions.
            String message = getString(R.string.location_permission_request);
            
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html101879.this, 
                              locationPermissions, 1);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel answers the pending callback with a denial and requests nothing.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);  
                        break;
                     default:
                        break;
                  }
               }
            };
            
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Dismissing the dialog some other way, such as with back, also denies.
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);  
               }
            };

            // The dialog uses the system OK and Cancel labels, with one listener serving both
            // buttons.
            AlertDialog.Builder alerter = new AlertDialog.Builder(Html101879.this);
            alerter.setMessage(message)
                  .setPositiveButton(android.R.string.ok, onClickListener)
                  .setNegativeButton(android.R.string.cancel, onClickListener)
                  .setOnCancelListener(onCancelListener);
            alerter.create().show();
            return;
         }  

         // No explanation needed, we can request the permission.
         ActivityCompat.requestPermissions(Html101879.this, 
               locationPermissions, 1);
      }
   }
}
