/*
 * Static checks on a Uri's scheme, all compared case-insensitively, plus tel: cleanup and display
 * text.
 */
package com.mivorio.dev391844.app835828;

import android.net.Uri;

/**
 * Sorts the links that the web screens meet (app links, internal pages, phone numbers) and gives
 * their readable form for messages.
 */
public final class UriUtils {
    /** The longest link shown in a message; longer ones are cut with an ellipsis. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** A link into the app itself, such as mivorio://Html101879/page2.html. */
    public static boolean isAppUri(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** A link that the WebView shows itself: http and https, and the internal pages. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // Internal pages count as web links, so isWebUri is true for every Uri that isInternalUri
        // accepts.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || isInternalUri(uri);
    }

    /**
     * A page that belongs to the screen's own content (bundled files, about:, data: and
     * javascript: URLs); it stays in the WebView even when outside links are handed to other apps.
     */
    public static boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /** A dialable tel: Uri: tel://555 12 34 becomes tel:5551234. */
    public static Uri normalizePhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//"))
            number = number.substring(2);
        return Uri.fromParts("tel", number.replaceAll("\\s", ""), null);
    }

    /** The Uri as a person reads it, with its escapes decoded. */
    public static String getDisplayString(Uri uri) {
        // Percent escapes are decoded, so "a%20b" reads "a b".
        return Uri.decode(uri.toString());
    }

    /** A link shortened for a message. */
    public static String formatDisplayString(String text) {
        // A 61-character text keeps its first 59 characters plus the ellipsis, so the result is
        // never longer than 60; text of 60 characters or fewer is returned unchanged.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
