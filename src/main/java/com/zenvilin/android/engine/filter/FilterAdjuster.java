/*
 * Maps an integer slider percentage onto one parameter of a bound filter. setFilter picks a
 * private adjuster by the filter's runtime class, and adjust forwards each percentage to it. Every
 * adjuster converts the percentage linearly through scale and calls setters on the filter it
 * wraps. For a ShaderFilter, the stored shader type picks the setter; a null type or an
 * unrecognized filter makes adjust do nothing.
 */
package com.zenvilin.android.engine.filter;

public class FilterAdjuster {
    /**
     * Null until setFilter recognizes a filter; adjust checks it, so unbound or unsupported
     * filters are ignored.
     */
    private Adjuster<? extends BaseFilter> filter;
    /**
     * ColorAdjuster reads this at each apply, because it is a non-static inner class of this
     * object.
     */
    private ShaderFilter.ShaderType filterType;
    public FilterAdjuster(BaseFilter filter) {
        setFilter(filter, null);
    }
    public FilterAdjuster(BaseFilter filter, ShaderFilter.ShaderType filterType) {
        setFilter(filter, filterType);
    }
    public void adjust(int percentage) {
        if(filter != null) {
            filter.apply(percentage);
        }
    }
    public void setFilter(BaseFilter filter, ShaderFilter.ShaderType type) {
        // A null argument returns early, so the adjuster and type already bound stay in effect.
        if(filter == null) return;
        // ShaderFilter is tested first, so it wins for any object that would match more than one
        // branch.
        if(filter instanceof ShaderFilter) {
            ColorAdjuster colorAdjuster = new ColorAdjuster();
            colorAdjuster.bind(filter);
            this.filter = colorAdjuster;
            this.filterType = type;
        } else if(filter instanceof TemperatureFilter) {
            TemperatureAdjuster temperatureAdjuster = new TemperatureAdjuster();
            temperatureAdjuster.bind(filter);
            this.filter = temperatureAdjuster;
            this.filterType = null;
        } else if(filter instanceof HueFilter) {
            HueAdjuster hueAdjuster = new HueAdjuster();
            hueAdjuster.bind(filter);
            this.filter = hueAdjuster;
            this.filterType = null;
        } else {
            // filterType is left as it was, but with no adjuster, adjust becomes a no-op.
            this.filter = null;
        }
    }

    private abstract class Adjuster<T extends BaseFilter> {
        private T filter;
        public abstract void apply(int percentage);
        public Adjuster<T> bind(BaseFilter filter) {
            // Unchecked cast: setFilter pairs each adjuster only with a filter it has just tested
            // by instanceof.
            this.filter = (T) filter;
            return this;
        }
        public T getFilter() {
            return filter;
        }
        /**
         * Linear map from [0, maxpercent] onto [min, max] with no clamping. (max - min) is a
         * float, so the division is not integral. Example: 50 of 100 for exposure gives 1.0 * 50 /
         * 100 - 0.51 = -0.01.
         */
        protected float scale(int percentage, float maxpercent, float min, float max) {
            float value = (max - min) * percentage / maxpercent + min;
            return value;
        }
    }

    private class ColorAdjuster extends Adjuster<ShaderFilter> {
        @Override
        public void apply(int percentage) {
            applyIntensity(percentage, 100);
        }
        public void applyIntensity(int percentage, float maxpercent) {
            // A ShaderFilter wrapped without a type has no parameter to drive.
            if (filterType == null) return;
            switch (filterType) {
                case LOOKUP:
                    getFilter().setLookupIntensity(scale(percentage, maxpercent, 0.f, 1.f));
                    break;
                case LOOKUP2:
                    getFilter().setLookupIntensity2(scale(percentage, maxpercent, 0.f, 1.f));
                    break;
                case EXPOSURE:
                    getFilter().setExposure(scale(percentage, maxpercent, -0.51f, 0.49f));
                    break;
                case STRETCHDISTORTION:
                    getFilter().setSdIntensity(scale(percentage, maxpercent, 0.f, 1.f));
                    break;
                case CROSSHATCH:
                    // Spacing and line width rise from the same percentage, so spacing stays ten
                    // times the width.
                    getFilter().setCrossHatchSpacing(scale(percentage, maxpercent, 0.f, 0.06f));
                    getFilter().setCrossHatchLineWidth(scale(percentage, maxpercent, 0.f, 0.006f));
                    break;
                case PIXELLATE:
                    getFilter().setPixelFractionalWidth(scale(percentage, maxpercent, 0.f, 0.1f));
                    break;
                case SHARPEN:
                    // Sharpness is centered on zero: 25 percent gives 4 * 25 / 100 - 2 = -1.
                    getFilter().setSharpness(scale(percentage, maxpercent, -2.0f, 2.0f));
                    break;
                case BRIGHTENESS:
                    getFilter().setBrightness(scale(percentage, maxpercent, -0.4f, 0.4f));
                    break;
                case SATURATION:
                    getFilter().setSaturation(scale(percentage, maxpercent, 0.f, 2.0f));
                    break;
                case VIGNETTE:
                    // min is larger than max here, so the start value falls as the percentage
                    // rises: 0 gives 0.75, 40 gives 0.45 and 100 gives 0.
                    getFilter().setVignetteStart(scale(percentage, maxpercent, 0.75f, 0));
                    break;
                case CONTRAST:
                    //[0.5, 1.5]
                    getFilter().setContrast(scale(percentage, maxpercent, 0.5f, 1.5f));
                    break;
                case TUNE:
                    getFilter().setTexelScale(scale(percentage, maxpercent, 0.0f, 5.0f));
                    break;
                case VIBRANCE:
                    getFilter().setVibrance(scale(percentage, maxpercent, -1.f, 1.f));
                    break;
                default:
            }
        }
    }

    private class HueAdjuster extends Adjuster<HueFilter> {
        @Override
        public void apply(int percentage) {
            applyIntensity(percentage, 100);
        }
        public void applyIntensity(int percentage, float maxpercent) {
            // Hue spans [-1, 1], so 50 percent maps to 0.
            getFilter().setHue(scale(percentage, maxpercent, -1.f, 1.f));
        }
    }

    private class TemperatureAdjuster extends Adjuster<TemperatureFilter> {
        @Override
        public void apply(int percentage) {
            applyIntensity(percentage, 100);
        }
        public void applyIntensity(int percentage, float maxpercent) {
            // Temperature spans 2000 to 8000; 50 percent gives 6000 * 0.5 + 2000 = 5000.
            getFilter().setTemperature(scale(percentage, maxpercent, 2000.f, 8000.f));
        }
    }
}
