/*
 * Holds shared static display values and a highlight color, and turns HTML text into a styled
 * Spanned, choosing the Html.fromHtml overload by platform level.
 */
package com.zenvilin.base.config;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.zenvilin.base.util.AppLog.Logger;

public class HtmlHelper {

    public static int pixelDepth;
    public static int pixelWidth;
    public static int pixelHeight;
    public static Point cachedPoint;
    public static String sourceTitle;
    public static int orientation;
    public static final int highlightColor = Color.parseColor("#9055c0bb");


    /**
     * Parses an HTML string into a Spanned, using the legacy mode on API 24 and above.
     */
    public static Spanned toSpanned( String source) {
        // Every call logs the whole input string at debug level, so large HTML bodies end up in
        // the log.
        Logger.debug("alex source : " + source);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {

            return Html.fromHtml(source);
        }
    }
}
