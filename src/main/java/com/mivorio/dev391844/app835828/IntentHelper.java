/*
 * Turns web-screen links into started activities or intents. mivorio: app links open one of the
 * listed screens by class name, other URLs go to an app that views them, and sms links become a
 * SENDTO intent with a body.
 */
package com.mivorio.dev391844.app835828;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Builds and starts the intents of the web screens' links. */
public final class IntentHelper {
    /** The page, under the screen's asset folder, that a web screen opens instead of its content. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev391844.app835828.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens an app link, mivorio://Screen/page: the screen (one of R.array.activity_000_classes)
     * with the page as its navigation page. False when the link names no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        // The host must equal an entry of the array exactly; the class name is then built as the
        // package name plus that entry.
        if (screen == null || !Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(screen))
            return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (uri.getPath() != null && !uri.getPath().isEmpty())
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        activity.startActivity(intent);
        return true;
    }

    /** Shows the URL in the app that views it, such as the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs NEW_TASK, since there is no
        // existing task to join.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent that writes the message of an sms: or smsto: link, its ?body= as the text. */
    public static Intent createIntent(Uri uri, String scheme) {
        String recipient = uri.getSchemeSpecificPart();
        String body = null;
        int query = recipient.indexOf('?');
        // For sms:555?body=hi&x=1 the recipient becomes 555 and the body becomes hi; with several
        // body= parameters, the last one wins.
        if (query >= 0) {
            for (String param : recipient.substring(query + 1).split("&"))
                if (param.startsWith("body="))
                    body = Uri.decode(param.substring(5));
            recipient = recipient.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipient, null));
        if (body != null)
            intent.putExtra("sms_body", body);
        return intent;
    }
}
