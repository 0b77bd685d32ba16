/*
 * Bundles a typeface, a text size and a color into one mutable value, with preset instances for
 * common text styles. The presets are shared static objects, and the setters change the object in
 * place and return it for chaining. Calling a setter on a preset therefore changes it for every
 * caller that holds that preset. The copy constructor gives an independent instance to adjust
 * instead.
 */
package com.velnenor.flix.components.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Wrapper for multiple text font parameters.
 */
public final class TextAppearance {

    /***
     * Material guidelines value. Public for better customization
     */
    public static final Typeface TYPEFACE_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface TYPEFACE_THIN = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    public static final Typeface TYPEFACE_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface TYPEFACE_CONDENSED = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    /**
     * Below Lollipop, medium and black both fall back to the regular typeface made bold, so they
     * look the same on those devices.
     */
    public static final Typeface TYPEFACE_MEDIUM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.create(TYPEFACE_REGULAR, Typeface.BOLD);
    public static final Typeface TYPEFACE_BLACK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Typeface.create("sans-serif-black", Typeface.NORMAL) : Typeface.create(TYPEFACE_REGULAR, Typeface.BOLD);

    /**
     * Material guidelines types. Public for better customization
     */
    public static final TextAppearance DISPLAY4 = new TextAppearance(TYPEFACE_LIGHT, 112f);
    public static final TextAppearance DISPLAY3 = new TextAppearance(TYPEFACE_REGULAR, 56f);
    public static final TextAppearance DISPLAY2 = new TextAppearance(TYPEFACE_REGULAR, 45f);
    public static final TextAppearance DISPLAY1 = new TextAppearance(TYPEFACE_REGULAR, 34f);
    public static final TextAppearance HEADLINE = new TextAppearance(TYPEFACE_REGULAR, 24f);
    /**
     * Title, body 2, menu and button use the medium weight; the rest use regular, apart from the
     * light DISPLAY4.
     */
    public static final TextAppearance TITLE = new TextAppearance(TYPEFACE_MEDIUM, 20f);
    public static final TextAppearance SUBHEAD = new TextAppearance(TYPEFACE_REGULAR, 16f);
    public static final TextAppearance BODY2 = new TextAppearance(TYPEFACE_MEDIUM, 14f);
    public static final TextAppearance BODY1 = new TextAppearance(TYPEFACE_REGULAR, 14f);
    public static final TextAppearance CAPTION = new TextAppearance(TYPEFACE_REGULAR, 12f);
    public static final TextAppearance MENU = new TextAppearance(TYPEFACE_MEDIUM, 14f);
    public static final TextAppearance BUTTON = new TextAppearance(TYPEFACE_MEDIUM, 13f);
    public static final TextAppearance CHECKBOX = new TextAppearance(TYPEFACE_REGULAR, 14f);

    private float mSize;

    private Typeface mTypeface;

    /**
     * Holds a packed ARGB color int as used by android.graphics.Color.
     */
    private int mColor;

    public TextAppearance(Typeface typeface, float size) {
        // Colour defaults to Color.WHITE, so every preset above draws white text unless setColor
        // is called.
        this(typeface, size, Color.WHITE);
    }

    public TextAppearance(Typeface typeface, float size, int color) {
        mTypeface = typeface;
        mSize = size;
        mColor = color;
    }

    /**
     * To derive a style from a preset, copy it first: new TextAppearance(TITLE).setSize(24f)
     * leaves TITLE at 20.
     */
    public TextAppearance(TextAppearance copy) {
        mTypeface = copy.mTypeface;
        mSize = copy.mSize;
        mColor = copy.mColor;
    }

    /**
     * Mutates this instance and returns it, so calls such as setSize(16f).setColor(c) can be
     * chained.
     */
    public TextAppearance setTypeface(Typeface typeface) {
        mTypeface = typeface;
        return this;
    }

    public TextAppearance setSize(float size) {
        mSize = size;
        return this;
    }

    public TextAppearance setColor(int color) {
        mColor = color;
        return this;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public float getSize() {
        return mSize;
    }

    public int getColor() {
        return mColor;
    }
}
