package com.zenvilin.base.text;

import android.content.Context;
import android.text.Spanned;

import com.zenvilin.base.config.HtmlHelper;

/**
 * Text whose colours come from {@code <font color>} marks in a string resource.
 */
public final class ColoredText {

    private final Spanned text;

    public ColoredText(Spanned text) {
        this.text = text;
    }

    /** The string resource, formatted with the arguments, with its marks as coloured spans. */
    public static Spanned getSpannedString(Context context, int resId, Object... formatArgs) {
        // Formats before parsing, so the marks inside the arguments are also turned into spans.
        return HtmlHelper.toSpanned(context.getString(resId, formatArgs));
    }

    /** The text without its colours. */
    public String fallbackText() {
        // The plain characters, with the marks already removed.
        return text.toString();
    }
}
