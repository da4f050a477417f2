/*
 * Static colour lookups. Theme attributes are resolved against the context's theme, a style's
 * background is read from the style itself, and the contrast and blend helpers work on packed ARGB
 * ints.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours for the toolbar and the player controls: the active colour contrasts with the toolbar
 * theme's background, the inactive colour is a blend of the two.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to; 0 if none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value; an
        // attribute absent from the theme gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour of a style. */
    public static int resolveBackgroundColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.background});
        int color = a.getColor(0, Color.TRANSPARENT);
        // TypedArrays are pooled, so each is recycled once its value is read; a missing value
        // falls back to transparent.
        a.recycle();
        return color;
    }

    /** Black or white, whichever contrasts with the background. */
    public static int getTextColor(int background) {
        // White, luminance 1.0, gets black text; black, luminance 0, gets white.
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Halfway between the background and the colour. */
    public static int blendColor(int background, int color) {
        // Each channel, alpha included, lands halfway and is truncated, e.g. 0 and 255 give 127.
        return ColorUtils.blendARGB(background, color, 0.5f);
    }

    /** The colour value of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }
}
