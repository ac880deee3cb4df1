package com.zenvilin.android.engine.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvilin.base.util.AppLog.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the shader chain of a colour filter: skin softening (two blur passes and the skin tone
 * blend), then one ShaderFilter with the filter's lookup tables and the optional preview
 * vignette. The beauty level and filter intensity act on the chain last built; all settings are
 * kept for the next one.
 */
public class FilterPipeline {

    /**
     * Told whenever a setting changed the chain, so the view can redraw.
     */
    public interface Callback {
        void onChanged();
    }

    private Callback callback;
    private float beautyLevel;
    /**
     * The default of 100 applies the lookup tables at full strength. -1 below keeps the vignette
     * hidden.
     */
    private int filterIntensity = 100;
    private int vignette = -1;
    private SkinToneFilter skinFilter;
    private ShaderFilter colorFilter;

    public FilterPipeline(Callback callback) {
        // The callback may be null; applySettings checks for it.
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Subclasses that hold a shared instance drop it here.
     */
    public void clearInstance() {
    }

    /**
     * A lookup table or mask at its stored pixel size, not scaled for the screen density.
     */
    public Bitmap loadBitmap(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, the table is not resampled for the screen density, which would change
        // the colours it maps.
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * A lookup table from a resource id, or else from an asset path; null when neither is given.
     */
    private Bitmap loadLookup(Context context, int resId, String assetPath) {
        // A resource id takes precedence over the asset path.
        if (resId != 0) {
            return loadBitmap(context.getResources(), resId);
        }
        if (assetPath == null || assetPath.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Logger.error("lookup table not found: " + assetPath);
            return null;
        }
    }

    /**
     * @param filterType the filter's type code, used by subclasses
     * @param withBeauty whether the skin softening passes come first
     */
    public Shader createFilter(Context context, int filterType, int lookup1Id, int lookup2Id,
                               String lookup1Name, String lookup2Name, boolean withBeauty) {
        // Each call replaces colorFilter and skinFilter, so later settings act only on the newest
        // chain.
        colorFilter = new ShaderFilter();
        Bitmap lookup1 = loadLookup(context, lookup1Id, lookup1Name);
        if (lookup1 != null) {
            colorFilter.addBitmapShader(ShaderFilter.ShaderType.LOOKUP, lookup1);
        }
        Bitmap lookup2 = loadLookup(context, lookup2Id, lookup2Name);
        if (lookup2 != null) {
            colorFilter.addBitmapShader(ShaderFilter.ShaderType.LOOKUP2, lookup2);
        }
        // The vignette setting is read only here, so it changes only chains built after it was
        // set.
        if (vignette >= 0) {
            colorFilter.addSimpleShader(ShaderFilter.ShaderType.PREVIEW_VIGNETTE);
        }
        Shader shader;
        if (withBeauty) {
            skinFilter = new SkinToneFilter();
            // The order is blur along x, blur along y, skin blend, then colour. The offsets are in
            // texture coordinates, and both passes use blur size 2.135.
            shader = new MasterFilterGroup(new TexelWidthBlurFilter(0.003f, 0f, 2.135f),
                    new TexelHeightBlurFilter(0f, 0.004f, 2.135f), skinFilter, colorFilter);
        } else {
            // This is cleared so that the beauty level no longer reaches a chain without skin
            // passes.
            skinFilter = null;
            shader = new Shader(colorFilter);
        }
        // The stored settings go onto the new chain, and the callback fires from here too.
        applySettings();
        return shader;
    }

    private void applySettings() {
        if (skinFilter != null) {
            skinFilter.setIntensity(beautyLevel);
            // The skin pass is off only at exactly 0; any positive level turns it on.
            skinFilter.setSkinEnabled(beautyLevel > 0);
        }
        if (colorFilter != null) {
            // Both lookup types get the same intensity, even when a table was not loaded.
            new FilterAdjuster(colorFilter, ShaderFilter.ShaderType.LOOKUP).adjust(filterIntensity);
            new FilterAdjuster(colorFilter, ShaderFilter.ShaderType.LOOKUP2).adjust(filterIntensity);
        }
        if (callback != null) {
            callback.onChanged();
        }
    }

    /**
     * Skin softening strength, 0 (off) to 1.
     */
    public void setBeautyLevel(float level) {
        beautyLevel = level;
        // applySettings also notifies the callback, once for each setter call.
        applySettings();
    }

    /**
     * Strength of the lookup tables, 0 to 100 percent.
     */
    public void setFilterIntensity(int percent) {
        filterIntensity = percent;
        applySettings();
    }

    /**
     * 0 or more shows the preview vignette, -1 hides it, from the next chain built.
     */
    public void setVignette(int value) {
        vignette = value;
        applySettings();
    }
}
