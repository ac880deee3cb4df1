package com.zenvilin.android.engine.filter;

import android.opengl.GLES20;

/**
 * White balance by colour temperature in kelvin, 5000 leaving colours as they are. The shader
 * reads "temperature" scaled so that 5000 K is 0 and each 1000 K below or above moves it by
 * 0.0004 or 0.00006.
 */
public class TemperatureFilter extends BaseFilter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float temperature = 5000f;

    public TemperatureFilter() {
        super(vertexSource, fragmentSource);
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    protected void onPreDraw() {
        // Two slopes with 0 at 5000 K: 4000 K gives 0.0004 * -1000 = -0.4, and 6000 K gives
        // 0.00006 * 1000 = 0.06.
        float value = temperature < 5000 ? 0.0004f * (temperature - 5000f) : 0.00006f * (temperature - 5000f);
        GLES20.glUniform1f(findLocation("temperature"), value);
    }

    @Override
    public TemperatureFilter clone() {
        // The new filter is built with the current static shader sources and takes over only the
        // temperature.
        TemperatureFilter clone = new TemperatureFilter();
        clone.temperature = temperature;
        return clone;
    }
}
