/*
 * Reads colours and resource ids from a context's theme, and wraps a context in another theme so
 * colours can be read from that theme instead. The primary and contrast helpers expect such a
 * wrapped context and fall back to fixed values when the theme gives nothing, so callers always
 * get a colour to use.
 */
package com.evvotia.md;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from the current theme (the toolbar theme tints the music controls). */
final class ThemeUtils {

    /**
     * Returned by resolvePrimaryColor when the theme has no textColorPrimary.
     */
    static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; 0 means the
        // attribute is absent.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context resolveThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int resolvePrimaryColor(Context themed) {
        ColorStateList colors = resolveColorStateList(themed, android.R.attr.textColorPrimary);
        return colors != null ? colors.getDefaultColor() : DEFAULT_COLOR;
    }

    static int resolveContrastColor(Context themed, int activeColor) {
        ColorStateList colors = resolveColorStateList(themed, android.R.attr.textColorSecondary);
        if (colors == null) {
            return activeColor;
        }
        // Keeps the alpha of the theme's secondary text colour and the RGB of activeColor:
        // 0x80FFFFFF with 0xFF112233 gives 0x80112233.
        return (colors.getDefaultColor() & 0xFF000000) | (activeColor & 0x00FFFFFF);
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    private static ColorStateList resolveColorStateList(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColorStateList(0);
        } finally {
            // Recycled in finally, so the array is returned even when reading the colour throws.
            array.recycle();
        }
    }
}
