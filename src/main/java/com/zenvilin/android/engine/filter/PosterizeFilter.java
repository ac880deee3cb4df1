/*
 * Filter subclass whose only member is a static, initially empty vertexSource string.
 */
package com.zenvilin.android.engine.filter;

public class PosterizeFilter extends BaseFilter {
    public static String vertexSource = "";

}
