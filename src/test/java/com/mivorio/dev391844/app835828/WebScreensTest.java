/*
 * Checks what each web screen of the app does, without loading any pages. Each test opens a fresh
 * launcher and taps a screen by its title, then calls that screen's WebViewClient, WebChromeClient
 * or DownloadListener directly, as the WebView would. Results are read back through Robolectric
 * shadows: the last URL loaded, the next activity started, the latest toast or dialog, and the
 * permission requests. The private helpers only look these up on the screen's webView1.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The web screens' jobs, run through their own WebView clients as the WebView would call them. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The WebView URL root of the app's bundled assets; a path after it matches the path that
     * AssetManager opens.
     */
    private static final String ASSETS = "file:///android_asset/";

    /**
     * Starts a new launcher on every call, so each screen is a new activity with its own WebView
     * and clients.
     */
    private static Activity open(String title) throws Exception {
        return AppRunner.open(AppRunner.startLauncher(), title);
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    private static String loaded(Activity screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    /**
     * Robolectric removes each started intent as it is returned, so this gives the next one or
     * null. The link loop relies on that null to show that a refused link started nothing.
     */
    private static Intent nextStarted(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachScreenLoadsItsPageAndAppLinksOpenAssetPages() throws Exception {
        // Each row pairs a launcher title with the URL its screen loads first: two asset pages and
        // a local website.
        String[][] screens = {
                {"HTML Archive", ASSETS + "Html101879/index.html"},
                {"Website", "http://localhost:8391/index.html"},
                {"Custom Page", ASSETS + "Custompage704064/index.html"}};
        for (String[] screen : screens)
            assertEquals(screen[1], loaded(open(screen[0])));

        // The archive's first page links to its second page.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Html101879/index.html")) {
            // The "\A" delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"page2.html\""));
        }

        // An app link opens the screen it names with the page as its NAVIGATION_PAGE extra.
        Activity archive = open("HTML Archive");
        // In an app link the host picks the screen, and the path, leading slash included, becomes
        // the extra. The opened screen then loads that path under its own asset folder: Html101879
        // plus /page2.html.
        assertTrue(client(archive).shouldOverrideUrlLoading(webView(archive), "mivorio://Html101879/page2.html"));
        Intent intent = nextStarted(archive);
        assertEquals("/page2.html", intent.getStringExtra("com.mivorio.dev391844.app835828.NAVIGATION_PAGE"));
        assertEquals(ASSETS + "Html101879/page2.html", loaded(AppRunner.start(intent)));

        // A host that names no screen is still reported as handled, so the WebView loads nothing;
        // the screen only shows "Failed to open" and the link.
        assertTrue(client(archive).shouldOverrideUrlLoading(webView(archive), "mivorio://NoSuchScreen/x.html"));
        assertEquals("Failed to open mivorio://NoSuchScreen/x.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheirAppsOrShowTheScreensMessage() throws Exception {
        Activity site = open("Website");
        // With checkActivities on, starting an intent that no app resolves throws
        // ActivityNotFoundException. So on the first click of each link the screen's fallback
        // toast appears and nothing is recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Columns: the link clicked, the expected action and data, and the toast shown when no app
        // takes it. For example "tel:555 1234" dials "tel:5551234" with the space removed, and
        // "sms:555?body=hi" goes to "sms:555" with the body moved into an extra.
        String[][] links = {
                {"tel:555 1234", Intent.ACTION_DIAL, "tel:5551234", "No dialer is available."},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "No email app is set up."},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4", "No app found to open the map location."},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open the store link."},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open the link."},
                {"sms:555?body=hi", Intent.ACTION_SENDTO, "sms:555", "No app found to open the link."}};
        Intent started = null;
        for (String[] link : links) {
            assertTrue(client(site).shouldOverrideUrlLoading(webView(site), link[0]));
            assertNull(nextStarted(site));
            assertEquals(link[3], ShadowToast.getTextOfLatestToast());

            Intent expected = new Intent(link[1], Uri.parse(link[2]));
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "app.for." + Uri.parse(link[2]).getScheme();
            app.activityInfo.name = "App";
            // A resolver is registered for exactly the expected intent, so the second click
            // succeeds only if the screen builds a matching one. filterEquals then compares
            // action, data, type, component and categories, but not extras.
            shadowOf(site.getPackageManager()).addResolveInfoForIntent(expected, app);
            assertTrue(client(site).shouldOverrideUrlLoading(webView(site), link[0]));
            started = nextStarted(site);
            assertTrue(link[0], expected.filterEquals(started));
        }
        // started holds the last row's intent, the SMS one, whose query text has been moved into
        // sms_body.
        assertEquals("hi", started.getStringExtra("sms_body"));
    }

    @Test
    public void customPageKeepsWebLinksAndOpensIntentLinksOutside() throws Exception {
        Activity page = open("Custom Page");
        // Returning false leaves http(s) and asset URLs for the WebView to load inside the page.
        assertFalse(client(page).shouldOverrideUrlLoading(webView(page), "https://example.com/news"));
        assertFalse(client(page).shouldOverrideUrlLoading(webView(page), ASSETS + "Custompage704064/index.html"));
        assertNull(nextStarted(page));

        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), link));
        Intent app = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("zxing://scan/", app.getDataString());

        // The S. extra has no value; the screen still claims the link but only shows a failure
        // toast, and nothing starts.
        String malformed = "intent://scan/#Intent;scheme=zxing;S.broken;end";
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), malformed));
        assertNull(nextStarted(page));
        assertEquals("Failed to open " + malformed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingMainPageOffersRetryWhichReloadsIt() throws Exception {
        Activity site = open("Website");
        String url = loaded(site);
        // The error arrives for the same URL the page started with, the main-page failure; the
        // screen then blanks itself with about:blank.
        client(site).onPageStarted(webView(site), url, null);
        client(site).onReceivedError(webView(site), WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("about:blank", loaded(site));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The support AlertDialog has no title getter, so the title is read from appcompat's
        // alertTitle view.
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Clicking the positive button and idling the looper runs the retry, which loads the
        // failed URL again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(url, loaded(site));
    }

    @Test
    public void refreshReloadsAndBackStepsThroughHistory() throws Exception {
        Activity archive = open("HTML Archive");
        WebView web = webView(archive);
        String second = ASSETS + "Html101879/page2.html";

        // Following the archive's link: the WebView loads it, and the refresh item spins meanwhile.
        assertFalse(client(archive).shouldOverrideUrlLoading(web, second));
        web.loadUrl(second);
        client(archive).onPageStarted(web, second, null);
        MenuItem refresh = ((Toolbar) archive.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While a page loads, the refresh item's action view is expanded, acting as the spinner;
        // onPageFinished collapses it.
        assertTrue(refresh.isActionViewExpanded());
        client(archive).onPageFinished(web, second);
        assertFalse(refresh.isActionViewExpanded());

        // The blank page is loaded first, so the next assertion shows that refresh loaded the
        // archive page again rather than leaving the current URL.
        web.loadUrl("about:blank");
        assertTrue(archive.onOptionsItemSelected(refresh));
        assertEquals(second, loaded(archive));

        // With history, Back calls goBack once and the screen stays open; without history the same
        // key finishes it.
        shadowOf(web).setCanGoBack(true);
        pressBack(archive);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(archive.isFinishing());
        shadowOf(web).setCanGoBack(false);
        pressBack(archive);
        assertTrue(archive.isFinishing());

        // Once the page's renderer is gone, Back leaves each web screen.
        for (String title : new String[] { "HTML Archive", "Website", "Custom Page" }) {
            Activity screen = open(title);
            // After a renderer crash, Back finishes every web screen even when it could have gone
            // back.
            client(screen).onRenderProcessGone(webView(screen), new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            });
            pressBack(screen);
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Both halves of the key press are sent, as a real key would send them. The looper is idled so
     * that any posted goBack or finish has run before the caller asserts.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadLinkGoesToAnAppForItsType() throws Exception {
        Activity site = open("Website");
        // The user agent, content disposition and length never reach the intent; only the URL, as
        // data, and the MIME type are used.
        shadowOf(webView(site)).getDownloadListener()
                .onDownloadStart("http://localhost:8391/guide.pdf", "agent", "attachment", "application/pdf", 1234);
        Intent viewer = nextStarted(site);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("http://localhost:8391/guide.pdf", viewer.getDataString());
    }

    @Test
    public void geolocationPromptFollowsThePermissionFlow() throws Exception {
        Activity site = open("Website");
        List<Boolean> answers = new ArrayList<>();
        String origin = "http://localhost:8391/";

        // As shipped, geolocation is off: every origin is refused at once.
        shadowOf(webView(site)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);

        // Turned on: the location permissions are asked for, and the page gets the user's answer.
        java.lang.reflect.Field enabled = Website628587.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(site, true);
        answers.clear();
        shadowOf(webView(site)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        assertEquals(1, shadowOf(site).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(site).getLastRequestedPermission().requestedPermissions;
        // One of the two location permissions is denied and the page gets false, so only a full
        // grant lets it see the location.
        site.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);

        // Once granted, the page is answered without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(webView(site)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true), answers);
    }
}
