package com.mivorio.dev391844.app835828;

import android.net.Uri;

/**
 * Gives the Uri that the web screens hand to another app for a link. The screens replay the result
 * by its scheme, so it always keeps the link's scheme.
 */
public final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The Uri for the intent that opens a link of one kind; the kind code (5432 dial, sms and market,
     * 5418 mail and map, 5383 video) asks for no change of the Uri in this app.
     */
    public static Uri build(Uri uri, int kind) {
        return uri;
    }

    /** The Uri that an outside app is given for a link that leaves the screen. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
