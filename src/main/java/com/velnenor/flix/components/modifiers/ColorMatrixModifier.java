package com.velnenor.flix.components.modifiers;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A color matrix modifier that applies color shifts to the drawing of
 * components.
 */
public class ColorMatrixModifier extends MultiComponentModifier {

    /**
     * A 4x5 matrix as 20 floats, row by row. Used as the start matrix when only an end matrix is
     * given.
     */
    private static final float[] IDENTITY_MATRIX = new float[] {
        1, 0, 0, 0, 0,
        0, 1, 0, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 1, 0
    };

    /**
     * The number of precomputed filters is 255 / precision + 1. With PRECISION_BEST that gives 256
     * filters, and with precision 16 it gives 16.
     */
    public static final int PRECISION_BEST = 1;

    /**
     * 255 / MAX_VALUE is 0, so only one filter exists and it always holds the start matrix.
     */
    public static final int PRECISION_NONE = Integer.MAX_VALUE;

    private static Method sSetColorMatrixMethod;

    static {
        // If the method cannot be found it stays null, and filters are taken from the precomputed
        // array instead of one mutable filter.
        try {
            sSetColorMatrixMethod = ColorMatrixColorFilter.class.getDeclaredMethod(
                    "setColorMatrix", float[].class);
            sSetColorMatrixMethod.setAccessible(true);
        } catch (NoSuchMethodException e) { }
    }

    protected float[] mStartMatrix;

    protected float[] mEndMatrix;

    protected ColorMatrixColorFilter[] mColorFilters;

    protected final float[] mTempMatrix;

    protected Object[] mTempMatrixVarArgs;

    protected final int mPrecision;

    protected boolean mRecursive;

    protected ColorMatrixColorFilter mVariableColorFilter;

    /**
     * Constructor.
     */
    public ColorMatrixModifier() {
        this(PRECISION_BEST);
    }

    /**
     * Constructor.
     *
     * @param precision
     *            sets precision, lower values generate more filters (more
     *            memory)
     */
    public ColorMatrixModifier(int precision) {
        // Clamped to at least 1 so that 255 / mPrecision never divides by zero.
        mPrecision = precision < 1 ? 1 : precision;
        mTempMatrix = new float[20];
        if (sSetColorMatrixMethod != null) {
            mVariableColorFilter = new ColorMatrixColorFilter(IDENTITY_MATRIX);
            // Wrapped once so that each reflective call does not allocate a new argument array.
            mTempMatrixVarArgs = new Object[] {mTempMatrix};
        }
    }

    /**
     * @return this For chaining
     */
    public ColorMatrixModifier setRecursive() {
        return setRecursive(true);
    }

    /**
     * @param recursive Whether to be recursive
     * @return this For chaining
     */
    public ColorMatrixModifier setRecursive(boolean recursive) {
        mRecursive = recursive;
        return this;
    }

    /**
     * Sets the interpolation colors from the specified start color to the
     * specified end color by creating an appropriate color matrix and setting
     * that as the colors.
     *
     * @param startColor start color ARGB int
     * @param endColor end color ARGB int
     *
     * @return this For chaining
     */
    public ColorMatrixModifier setColorInterpolation(int startColor, int endColor) {
        // Each color channel is scaled by end / start, and alpha is left unchanged. Example: start
        // red 0x80 and end red 0x40 give a factor of 0.5. A start channel of 0 gives Infinity or
        // NaN, because float division does not throw.
        float sr = (startColor >> 16) & 0xff;
        float sg = (startColor >> 8) & 0xff;
        float sb = startColor & 0xff;
        // sa should be the same
        float er = (endColor >> 16) & 0xff;
        float eg = (endColor >> 8) & 0xff;
        float eb = endColor & 0xff;

        float[] m = new float[] {er / sr, 0, 0, 0, 0,
                                 0, eg / sg, 0, 0, 0,
                                 0, 0, eb / sb, 0, 0,
                                 0, 0, 0, 1, 0};
        return setColorMatrices(m);
    }

    /**
     * @param endMatrix Set the end matrix
     *
     * @return this For chaining
     */
    public ColorMatrixModifier setColorMatrices(ColorMatrix endMatrix) {
        return setColorMatrices(IDENTITY_MATRIX, endMatrix.getArray());
    }

    /**
     * @param startMatrix Set the start matrix
     * @param endMatrix Set the end matrix
     *
     * @return this For chaining
     */
    public ColorMatrixModifier setColorMatrices(ColorMatrix startMatrix, ColorMatrix endMatrix) {
        return setColorMatrices(startMatrix.getArray(), endMatrix.getArray());
    }

    /**
     * @param endMatrix Set the end matrix
     *
     * @return this For chaining
     */
    public ColorMatrixModifier setColorMatrices(float[] endMatrix) {
        return setColorMatrices(IDENTITY_MATRIX, endMatrix);
    }

    /**
     * @param startMatrix Set the start matrix
     * @param endMatrix Set the end matrix
     *
     * @return this For chaining
     */
    public ColorMatrixModifier setColorMatrices(float[] startMatrix, float[] endMatrix) {
        // Both arrays are kept by reference. Changing them later affects filters that are created
        // afterwards.
        mStartMatrix = startMatrix;
        mEndMatrix = endMatrix;
        int ncfM1 = 255 / mPrecision;
        // A fresh empty array drops any filters cached for the previous matrices.
        mColorFilters = new ColorMatrixColorFilter[ncfM1 + 1];
        return this;
    }

    /**
     * Force creating all filters instead of creating them lazily.
     */
    public void createFilters() {
        for (int i = 0; i < mColorFilters.length; i++) {
            createFilter(i);
        }
    }

    /**
     * Get the color filter that represents the specified amount between start and end.
     *
     * @param amount 0 to 1 represent start/end matrix; when filters are
     *        precreated, lower and higher values are clipped at 0 or 1
     *
     * @return The filter
     */
    public ColorMatrixColorFilter getFilter(float amount) {
        ColorMatrixColorFilter colorFilter;
        // With reflection, every call returns the same filter instance with its matrix replaced,
        // so filters returned earlier change too.
        if (sSetColorMatrixMethod != null) {
            updateFilter(amount);
        }

        // This is checked again because updateFilter clears the method after a failed call.
        if (sSetColorMatrixMethod == null) {
            int ncfM1 = mColorFilters.length - 1;
            // Example: with 256 filters, an amount of 0.5 rounds 127.5 to index 128. Out-of-range
            // amounts are clamped to the first or last filter.
            int index = Math.round(ncfM1 * amount);
            if (index < 0) {
                index = 0;
            } else if (index > ncfM1) {
                index = ncfM1;
            }
            if (mColorFilters[index] == null) {
                createFilter(index);
            }
            colorFilter = mColorFilters[index];
        } else {
            colorFilter = mVariableColorFilter;
        }
        return colorFilter;
    }

    @Override
    protected void onAddedTo(Component component) {
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        applyTo(component, null);
    }

    @Override
    public void apply() {
        // Position 0 applies the start matrix.
        apply(0);
    }

    @Override
    public void apply(float position) {
        // Nothing is applied until both matrices are set.
        if (mStartMatrix == null || mEndMatrix == null) {
            return;
        }

        ColorMatrixColorFilter filter = getFilter(position);

        int nbrComponents = getNbrComponents();
        for (int i = 0; i < nbrComponents; i++) {
            Component component = getComponent(i);
            if (component == null) {
                continue;
            }

            if (mRecursive) {
                applyRecursive(component, filter);
            } else if (component.getPaint() != null) {
                applyTo(component, filter);
            }
        }
    }

    /**
     * Applies the specified color filter to the specified component's paint.
     *
     * @param component Component to apply to
     * @param filter Filter to apply
     *
     */
    public void applyTo(Component component, ColorMatrixColorFilter filter) {
        if (component == null || component.getPaint() == null) {
            return;
        }
        Paint paint = component.getPaint();
        paint.setColorFilter(filter);
    }

    /**
     * Applies the specified color filter to the specified component's
     * paint and to the paint of all child components.
     *
     * @param component Component to apply to
     * @param filter Filter to apply
     *
     */
    public void applyRecursive(Component component, ColorMatrixColorFilter filter) {
        applyTo(component, filter);

        // Children are visited even when their parent has no paint, since applyTo only skips the
        // parent itself.
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = component.getChild(i);
            applyRecursive(child, filter);
        }
    }

    private void createFilter(int index) {
        float factor = 0;
        int ncfM1 = 255 / mPrecision;
        // When ncfM1 is 0, the single filter gets factor 0, which is the start matrix.
        if (ncfM1 > 0) {
            factor = (float) index / ncfM1;
        }
        // mTempMatrix is a shared scratch buffer, so interpolation and filter creation must not
        // interleave.
        synchronized (mTempMatrix) {
            Utils.linear(mStartMatrix, mEndMatrix, factor, mTempMatrix);
            mColorFilters[index] = new ColorMatrixColorFilter(mTempMatrix);
        }
    }

    private void updateFilter(float amount) {
        synchronized (mTempMatrix) {
            Utils.linear(mStartMatrix, mEndMatrix, amount, mTempMatrix);

            try {
                if (sSetColorMatrixMethod != null) {
                    sSetColorMatrixMethod.invoke(mVariableColorFilter, mTempMatrixVarArgs);
                }
            } catch (IllegalAccessException e1) {
                // Any reflection failure clears the static method for all instances, and later
                // calls fall back to the filter array.
                sSetColorMatrixMethod = null;
            } catch (IllegalArgumentException e1) {
                sSetColorMatrixMethod = null;
            } catch (InvocationTargetException e1) {
                sSetColorMatrixMethod = null;
            }
        }
    }
}
