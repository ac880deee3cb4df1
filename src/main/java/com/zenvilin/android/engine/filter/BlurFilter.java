package com.zenvilin.android.engine.filter;

/**
 * Shader sources are static fields, so every instance shares whatever text is assigned here.
 */
public class BlurFilter extends BaseFilter {
    public static String vertexSource = "";
    public static String fragmentSource = "";
}
