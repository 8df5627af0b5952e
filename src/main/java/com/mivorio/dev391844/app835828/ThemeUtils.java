/*
 * Static helpers that read a context's theme. The resource and colour lookups resolve attributes
 * through Theme.resolveAttribute. The text colours come from obtainStyledAttributes with a
 * fallback, and the app name from the ApplicationInfo label.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme lookups for the audio screens' toolbar icons, and the app name for the share text. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id (e.g. a style) that a theme attribute points at, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data is the attribute's direct value, so a style reference comes
        // back as that style's id and is not followed.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** A context that applies the given style over the context's theme. */
    public static Context wrapTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour, used for the active icons. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, or the primary colour at half its alpha when it has none. */
    public static int getSecondaryColor(Context themed, int primary) {
        // Only the alpha is halved: a primary of 0xDFFFFFFF (alpha 223) gives 0x6FFFFFFF (alpha
        // 111).
        int fallback = (primary & 0x00FFFFFF) | ((Color.alpha(primary) / 2) << 24);
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute (e.g. colorPrimary) resolves to, or 0 when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Here references are followed, so the value ends as either a literal colour or a resource
        // id.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The string resource of the application's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name from getAppNameResId's id, or the application's label when the id is 0. */
    public static String getAppName(Context context, int resId) {
        // Both 0 and -1 count as no resource and fall back to the loaded label.
        if (resId != 0 && resId != -1)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            a.recycle();
        }
    }
}
