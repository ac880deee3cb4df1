package com.zenvilin.android.engine.filter;

/**
 * Shader sources are static fields; each new instance takes whatever text is assigned there.
 */
public class SketchFilter extends BaseFilter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    public SketchFilter() {
        super(vertexSource, fragmentSource);
    }
}
