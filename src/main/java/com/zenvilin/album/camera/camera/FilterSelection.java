/*
 * Bundles a Shader, a FilterItem, an int index and an enabled flag. All four are set by the
 * constructor and are only read afterwards through getters. The referenced objects are stored as
 * passed, not copied.
 */
package com.zenvilin.album.camera.camera;

import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.android.engine.filter.Shader;

public class FilterSelection {
    private Shader processor;
    private FilterItem filter;
    private int index;
    private boolean enabled;

    public FilterSelection(Shader processor, FilterItem filter, int index, boolean enabled) {
        this.processor = processor;
        this.filter = filter;
        this.index = index;
        this.enabled = enabled;
    }

    public FilterItem getFilter() {
        return this.filter;
    }

    public Shader getProcessor() {
        return this.processor;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
