package com.zenvilin.android.engine.filter;

/**
 * Shader sources are static fields; each new instance takes whatever text is assigned there.
 */
public class BlurFilter extends BaseFilter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    public BlurFilter() {
        super(vertexSource, fragmentSource);
    }
}
