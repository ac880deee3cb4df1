/*
 * Wraps one Shader reference given at construction; there is no setter, so it stays fixed.
 */
package com.zenvilin.album.camera.camera;

import com.zenvilin.android.engine.filter.Shader;

public class ProcessorHolder {
    private Shader processor;
    public ProcessorHolder(Shader processor) {
        this.processor = processor;
    }

    public Shader getProcessor() {
        return this.processor;
    }
}
