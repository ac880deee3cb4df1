/*
 * Filter using BaseFilter's default pass-through shaders, plus a static variantName.
 */
package com.zenvilin.android.engine.filter;

public class SuperSample2Filter extends BaseFilter {
    public static String variantName = "";
}
