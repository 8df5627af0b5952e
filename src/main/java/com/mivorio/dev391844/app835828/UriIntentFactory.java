/*
 * Static helpers that give the Uri an outside app is handed: build passes any Uri through, and
 * toExternalUri unwraps intent: links.
 */
package com.mivorio.dev391844.app835828;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Gives the Uri that the web screens hand to another app for a link.
 */
public final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The Uri for the intent that opens a link of one kind; the kind code (5432 dial, sms and market,
     * 5418 mail and map, 5383 video) asks for no change of the Uri in this app.
     */
    public static Uri build(Uri uri, int kind) {
        // Every kind code gets the same Uri back.
        return uri;
    }

    /**
     * The Uri that an outside app is given for a link that leaves the screen: an intent: link gives
     * the Uri that it carries (its data, else its browser_fallback_url); any other link stays.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equalsIgnoreCase(uri.getScheme()))
            return uri;
        // Intent.parseUri reads the data and extras that the intent: link encodes.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        if (intent.getData() != null)
            return intent.getData();
        String fallback = intent.getStringExtra("browser_fallback_url");
        // A link with neither data nor a fallback fails with the same exception type as a link
        // that can't be parsed.
        if (fallback == null)
            throw new URISyntaxException(uri.toString(), "no data and no browser_fallback_url");
        return Uri.parse(fallback);
    }
}
