package com.velnenor.flix.components.modifiers;

import android.graphics.LightingColorFilter;

import com.velnenor.flix.components.Component;

/**
 * Modifier for modifying hue and luminance of the managed components.
 */
public class LightingModifier extends MultiComponentModifier {

    /**
     * Precision is set to best.
     */
    public static final int PRECISION_BEST = 1;

    /**
     * Shared across all instances and built lazily. Index 0 is left null, so strength 0 means no
     * filter at all.
     */
    private static LightingColorFilter[] sDarkenColorFilters;
    private static LightingColorFilter[] sLightenColorFilters;
    protected final int mPrecision;
    protected LightingColorFilter[] mLightingColorFilters;
    protected boolean mRecursive;

    /**
     * Initialize the modifier with best precision setting.
     */
    public LightingModifier() {
        this(PRECISION_BEST);
    }

    /**
     * Initialize the modifier with a specified precision setting.
     *
     * @param precision precision when setMultiplyAdd() with two states is used
     */
    public LightingModifier(int precision) {
        // Clamped to at least 1 so the span division in setMultiplyAdd never divides by zero.
        mPrecision = precision < 1 ? 1 : precision;
    }

    /**
     * Initialize the modifier with settings from another LightingModifier.
     *
     * @param source modifier to copy parameters from.
     */
    public LightingModifier(LightingModifier source) {
        mPrecision = source.mPrecision;
        // The array reference is shared, not copied. Setters always build a new array, so later
        // changes do not affect the source. mRecursive is not copied, so the new modifier starts
        // non-recursive.
        mLightingColorFilters = source.mLightingColorFilters;
    }

    /**
     * Set recursive mode.
     *
     * @return itself for chaining
     */
    public LightingModifier setRecursive() {
        return setRecursive(true);
    }

    /**
     * Set recursive mode.
     *
     * @param recursive true to apply modifier on all nested components recursively
     * @return itself for chaining
     */
    public LightingModifier setRecursive(boolean recursive) {
        mRecursive = recursive;
        return this;
    }

    /**
     * Convenience function darkening the lighting values of the
     * managed components upon apply() with maximum strength.
     *
     * @return itself for chaining
     */
    public LightingModifier setDarken() {
        // Best precision reuses the shared 256-step table. Amount 0 picks the null entry (no
        // filter) and amount 1 picks multiply 0x000000 (black).
        if (mPrecision == PRECISION_BEST) {
            mLightingColorFilters = getDarkenColorFilters();
        } else {
            setMultiply(0x00FFFFFF, 0x00000000);
        }
        return this;
    }

    /**
     * Convenience function lightening the lighting values of the
     * managed components upon apply() with maximum strength.
     *
     * @return itself for chaining
     */
    public LightingModifier setLighten() {
        if (mPrecision == PRECISION_BEST) {
            mLightingColorFilters = getLightenColorFilters();
        } else {
            setAdd(0x00000000, 0x00FFFFFF);
        }
        return this;
    }

    /**
     * Darkens the lighting values of the managed components upon apply().
     *
     * @param strength 0f to 1f
     * @return itself for chaining
     */
    public LightingModifier setDarken(float strength) {
        // Darkening multiplies by the remainder, e.g. strength 0.25 gives factor 0.75, which is
        // 191 per channel.
        return setMultiply(1f - strength);
    }

    /**
     * Lightens the lighting values of the managed components upon apply().
     *
     * @param strength 0f to 1f
     * @return itself for chaining
     */
    public LightingModifier setLighten(float strength) {
        return setAdd(strength);
    }

    /**
     * Multiplies the light parameters (0xrrggbb) of the managed components.
     *
     * @param factor 0f to 1f
     * @return itself for chaining
     */
    public LightingModifier setMultiply(float factor) {
        // Rounds to the nearest of 256 steps, e.g. factor 0.5 gives 128, which is 0x808080. factor
        // must stay within 0f to 1f so c fits in one byte; otherwise bits spill into the
        // neighbouring channel.
        int c = (int) (255f * factor + 0.5f);
        return setMultiply(c << 16 | c << 8 | c);
    }

    /**
     * Adds a value to the light parameters (0xrrggbb) of the managed components.
     *
     * @param amount 0f to 1f
     * @return itself for chaining
     */
    public LightingModifier setAdd(float amount) {
        int c = (int) (255f * amount + 0.5f);
        return setAdd(c << 16 | c << 8 | c);
    }

    /**
     * Multiplies the light parameters (0xrrggbb) of the managed components.
     *
     * @param rgb parameters as 0xrrggbb
     * @return itself for chaining
     */
    public LightingModifier setMultiply(int rgb) {
        // Equal start and end gives span 0, so the table holds a single filter.
        return setMultiply(rgb, rgb);
    }

    /**
     * Adds a value to the light parameters (0xrrggbb) of the managed components.
     *
     * @param rgb parameters as 0xrrggbb
     * @return itself for chaining
     */
    public LightingModifier setAdd(int rgb) {
        return setAdd(rgb, rgb);
    }

    /**
     * Prepares the modifier for color filter interpolation on apply().
     *
     * @param multRgb multiplication factor as 0xrrggbb
     * @param addRgb addition amount as 0xrrggbb
     * @return itself for chaining
     */
    public LightingModifier setMultiplyAdd(int multRgb, int addRgb) {
        return setMultiplyAdd(multRgb, addRgb, multRgb, addRgb);
    }

    /**
     * Prepares the modifier for multiplied color filter interpolation on apply().
     *
     * @param startRgb multiplication factor as 0xrrggbb
     * @param endRgb multiplication factor as 0xrrggbb
     * @return itself for chaining
     */
    public LightingModifier setMultiply(int startRgb, int endRgb) {
        return setMultiplyAdd(startRgb, 0, endRgb, 0);
    }

    /**
     * Prepares the modifier for added color filter interpolation on apply().
     *
     * @param startRgb addition amount as 0xrrggbb
     * @param endRgb addition amount as 0xrrggbb
     * @return itself for chaining
     */
    public LightingModifier setAdd(int startRgb, int endRgb) {
        // Multiplying by 0xFFFFFF leaves the colour unchanged, so only the add part takes effect.
        return setMultiplyAdd(0x00FFFFFF, startRgb, 0x00FFFFFF, endRgb);
    }

    /**
     * Prepares the modifier for color filter interpolation on apply().
     *
     * @param multStartRgb multiplication factor as 0xrrggbb
     * @param addStartRgb  addition amount as 0xrrggbb
     * @param multEndRgb multiplication factor as 0xrrggbb
     * @param addEndRgb  addition amount as 0xrrggbb
     * @return itself for chaining
     */
    public LightingModifier setMultiplyAdd(
            int multStartRgb, int addStartRgb, int multEndRgb, int addEndRgb) {

        int mr1 = (multStartRgb >> 16) & 0xFF;
        int mg1 = (multStartRgb >> 8) & 0xFF;
        int mb1 = multStartRgb & 0xFF;

        int mr2 = (multEndRgb >> 16) & 0xFF;
        int mg2 = (multEndRgb >> 8) & 0xFF;
        int mb2 = multEndRgb & 0xFF;

        int ar1 = (addStartRgb >> 16) & 0xFF;
        int ag1 = (addStartRgb >> 8) & 0xFF;
        int ab1 = addStartRgb & 0xFF;

        int ar2 = (addEndRgb >> 16) & 0xFF;
        int ag2 = (addEndRgb >> 8) & 0xFF;
        int ab2 = addEndRgb & 0xFF;

        // The step count is the largest per-channel difference across all six channels, divided by
        // precision. Example: multiply 0xFFFFFF to 0x000000 gives span 255 (256 filters) at
        // precision 1, and 63 (64 filters) at precision 4.
        int span = Math.abs(mr2 - mr1);
        span = Math.max(span, Math.abs(mg2 - mg1));
        span = Math.max(span, Math.abs(mb2 - mb1));
        span = Math.max(span, Math.abs(ar2 - ar1));
        span = Math.max(span, Math.abs(ag2 - ag1));
        span = Math.max(span, Math.abs(ab2 - ab1));
        span /= mPrecision;

        mLightingColorFilters = new LightingColorFilter[span + 1];

        for (int i = 0; i <= span; i++) {
            // With span 0 the single entry uses the start values.
            float t = span > 0 ? (float) i / span : 0;
            int mult = linear(mr1, mr2, t) << 16 | linear(mg1, mg2, t) << 8 | linear(mb1, mb2, t);
            int add = linear(ar1, ar2, t) << 16 | linear(ag1, ag2, t) << 8 | linear(ab1, ab2, t);
            // The identity filter (multiply white, add 0) is stored as null, so apply() clears the
            // filter instead of installing a no-op one.
            if (mult == 0x00FFFFFF && add == 0) {
                mLightingColorFilters[i] = null;
            } else {
                mLightingColorFilters[i] = new LightingColorFilter(mult, add);
            }
        }

        // The start state (amount 0) is shown immediately.
        apply();

        return this;
    }

    /**
     * Interpolates between two color values.
     *
     * @param t 0f - 1f
     */
    protected static int linear(int start, int end, float t) {
        return Math.round(start + (end - start) * t);
    }

    @Override
    protected void onAddedTo(Component component) {
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        if (component.getPaint() != null) {
            component.getPaint().setColorFilter(null);
        }
    }

    @Override
    public void apply() {
        apply(0);
    }

    @Override
    public void apply(float amount) {
        if (mLightingColorFilters != null) {

            final int max = mLightingColorFilters.length - 1;

            // Maps amount onto a table index, rounded. Example: 256 filters and amount 0.5 give
            // round(127.5) = 128. Amounts outside 0 to 1 are clamped to the end filters.
            int filterIndex = Math.round(max * amount);
            if (filterIndex < 0) {
                filterIndex = 0;
            } else if (filterIndex > max) {
                filterIndex = max;
            }

            int nbrComponents = getNbrComponents();
            for (int i = 0; i < nbrComponents; i++) {
                Component component = getComponent(i);
                if (component != null) {
                    // Non-recursive mode touches only the managed components, not their children.
                    if (mRecursive) {
                        applyRecursive(component, filterIndex);
                    } else {
                        if (component.getPaint() != null) {
                            component.getPaint().setColorFilter(mLightingColorFilters[filterIndex]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the filter on every node that has a paint. It recurses into children even when the node
     * itself has no paint.
     */
    private void applyRecursive(Component component, int filterIndex) {
        if (component.getPaint() != null) {
            component.getPaint().setColorFilter(mLightingColorFilters[filterIndex]);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            applyRecursive(component.getChild(i), filterIndex);
        }
    }

    /**
     * Synchronized so the table is built once and is visible whole. Index i multiplies by 255 - i:
     * index 1 gives 0xFEFEFE and index 255 gives black.
     */
    protected synchronized static LightingColorFilter[] getDarkenColorFilters() {
        if (sDarkenColorFilters == null) {
            LightingColorFilter[] darkenColorFilters = new LightingColorFilter[256];
            for (int i = 1; i < 256; i++) {
                int c = 255 - i;
                int rgb = c << 16 | c << 8 | c;
                darkenColorFilters[i] = new LightingColorFilter(rgb, 0);
            }
            sDarkenColorFilters = darkenColorFilters;
        }
        return sDarkenColorFilters;
    }

    protected synchronized static LightingColorFilter[] getLightenColorFilters() {
        if (sLightenColorFilters == null) {
            LightingColorFilter[] lightenColorFilters = new LightingColorFilter[256];
            for (int i = 1; i < 256; i++) {
                // Index i adds i to each channel; multiply white keeps the source colour.
                int rgb = i << 16 | i << 8 | i;
                lightenColorFilters[i] = new LightingColorFilter(0x00FFFFFF, rgb);
            }
            sLightenColorFilters = lightenColorFilters;
        }
        return sLightenColorFilters;
    }

    /**
     * Sets brightness on a component.
     *
     * @param component component to set brightness on
     * @param brightness 1 = normal, > 1f lightens, < 1f darkens
     */
    public static void setBrightness(Component component, float brightness) {
        // The thresholds are half a step (0.5 / 255) from 1, so a brightness that would round to
        // index 0 gets no filter. brightness must stay within 0f to 2f, or the index passes 255
        // and throws ArrayIndexOutOfBoundsException. getPaint() must not return null here.
        if (brightness > 1.0019608f) {
            component.getPaint().setColorFilter(getLightenFilter(brightness - 1f));
        } else if (brightness < 0.9980392f) {
            component.getPaint().setColorFilter(getDarkenFilter(1f - brightness));
        } else {
            component.getPaint().setColorFilter(null);
        }
    }

    public static LightingColorFilter getDarkenFilter(float strength) {
        LightingColorFilter[] filters = getDarkenColorFilters();
        // Returns null for strength below half a step.
        return filters[(int) (255f * strength + 0.5f)];
    }

    public static LightingColorFilter getLightenFilter(float strength) {
        LightingColorFilter[] filters = getLightenColorFilters();
        return filters[(int) (255f * strength + 0.5f)];
    }

}
