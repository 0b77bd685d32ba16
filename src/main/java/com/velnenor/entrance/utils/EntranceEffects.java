/*
 * Static helpers and shared constants for the entrance UI. They cover component naming, fade
 * animations, bitmap compositing onto a background color, and dp conversions that pass straight
 * through to U. Every fade overload funnels into fadeTo or the five-argument fadeOut. Each of
 * those builds a ComponentAnimation and queues it on the component's own Scene through addTask,
 * with an optional animation id. addBackground reuses the caller's bitmap when it can, using a
 * locked scratch bitmap, and otherwise allocates a new one. RANDOM and RANDOM_SEED are mutable
 * shared state that initRandomSeed re-rolls.
 */
package com.velnenor.entrance.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.Random;

public class EntranceEffects {

    public static final int PRIO_TOP = 1000;
    public static final int PRIO_LOW = -1;


    public static final float APPS_SCALING = 0.9f;


    public static final int DURATION_FADE_SLOW = 800;
    public static final int DURATION_FADE_FAST = 250;

    public static final float BACKGROUND_PAGE_SCALING = 0.905f;

    public static final float BUTTON_HIGHLIGHT_STRENGTH = 0.3f;

    // Colors
    public static final int BLUE_HIGHLIGHT_COLOR = 0xFF42C1E5;
    public static final int HINT_PLATE_COLOR = 0xCC464646;

    // Buttons
    public static final int BUTTON_WIDTH_DP = 200;
    public static final int BUTTON_HEIGHT_DP = 48;
    public static final int BUTTON_COLOR_PRIMARY = 0xFFD6D7D7;
    public static final int BUTTON_COLOR_SECONDARY = 0xFF323333;
    public static final int BUTTON_RIPPLE_COLOR_PRIMARY = 0xFF000000;
    public static final int BUTTON_RIPPLE_COLOR_SECONDARY = 0x7FFFFFFF;
    public static final int BUTTON_TEXT_COLOR_PRIMARY = 0xFF000000;
    public static final int BUTTON_TEXT_COLOR_SECONDARY = 0xFFFFFFFF;

    // Text styles
    public static final TextAppearance DISPLAY = new TextAppearance
            (TextAppearance.TYPEFACE_MEDIUM, 30f);
    public static final TextAppearance TITLE2 = new TextAppearance
            (TextAppearance.TYPEFACE_REGULAR, 17f);
    public static final TextAppearance TITLE1 = new TextAppearance
            (TextAppearance.TYPEFACE_REGULAR, 20f);
    public static final TextAppearance DIALOG_TITLE = new TextAppearance
            (TextAppearance.TYPEFACE_LIGHT, 28f);
    public static final TextAppearance DRAWER_ITEM_TITLE = new TextAppearance
            (TextAppearance.TYPEFACE_MEDIUM, 14f);
    public static final TextAppearance DRAWER_ITEM_TITLE2 = new TextAppearance
            (TextAppearance.TYPEFACE_MEDIUM, 20f);
    public static final TextAppearance CAPTION_LIGHT = new TextAppearance
            (TextAppearance.TYPEFACE_LIGHT, 11f);
    public static final TextAppearance PERMISSION_TITLE = new TextAppearance
            (TextAppearance.TYPEFACE_MEDIUM, 13f);

    // Convenience interpolators
    public static final Interpolator DECELERATE = new DecelerateInterpolator(1.5f);
    public static final Interpolator ACCELERATE = new AccelerateInterpolator(1.5f);
    public static final Interpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();

    /**
     * Android API level 23 (Marshmallow), the same value as Build.VERSION_CODES.M.
     */
    public static final int VERSION_CODE_M = 23;

    /**
     * One unseeded generator shared by every caller; getRandom hands out this same instance.
     */
    public static final Random RANDOM = new Random();

    /**
     * Drawn once when the class loads and redrawn by initRandomSeed; it is always within 0 to
     * 9999.
     */
    public static int RANDOM_SEED = RANDOM.nextInt(10000);

    /**
     * Returns a tenth of the gap from x to y, negative when y < x; for example x = 10 and y = 30
     * gives 2.
     */
    public static float alignText(float x, float y) {
        return (y-x) * 0.1f;
    }

    public static Random getRandom() {
        return RANDOM;
    }

    public static void setNameTree(Component component, String prefix) {
        setNameTree(component, prefix, false);
    }

    /**
     * The root always takes prefix as its name, replacing any existing one; only descendants get
     * derived names.
     */
    public static void setNameTree(Component component, String prefix, boolean addParentNamePrefix) {
        component.setName(prefix);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            setNameTreeRecursive(component.getChild(i), prefix, addParentNamePrefix);
        }
    }

    /**
     * Names grow as dotted paths: each child recurses with this component's final name as its
     * prefix. An unnamed Label under "menu" becomes "menu.Label", and its unnamed children become
     * "menu.Label.X". A component that already has a name keeps it unless addParentNamePrefix is
     * set. Its children are then prefixed with that kept name, not the parent's.
     */
    private static void setNameTreeRecursive(Component component, String prefix, boolean
            addParentNamePrefix) {
        String name = component.getName();
        if (name == null) {
            // Falls back to the class name after its last dot, so "a.b.Label" gives "Label"; a
            // name without a dot is used whole.
            name = component.getClass().getName();
            int index = name.lastIndexOf('.');
            if (index != -1) {
                name = name.substring(index+1);
            }
            name = prefix + "." + name;
            component.setName(name);
        } else if (addParentNamePrefix) {
            name = prefix + "." + name;
            component.setName(name);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            setNameTreeRecursive(component.getChild(i), name, addParentNamePrefix);
        }
    }


    //*********************************** add/fadeIn/fadeOut **********************************
    public static ComponentAnimation fadeIn(Component component, long duration) {
        return fadeIn(null, component, duration);
    }

    public static ComponentAnimation fadeIn(Component component, long duration, long startDelay) {
        return fadeIn(null, component, duration, startDelay);
    }

    public static ComponentAnimation fadeIn(Object animationId, Component component, long
            duration) {
        return fadeIn(animationId, component, duration, 0);
    }

    public static ComponentAnimation fadeIn(Object animationId, Component component, long
            duration, long startDelay) {
        // A fade-in is just fadeTo with a target alpha of 1.
        return fadeTo(animationId, component, 1f, duration, startDelay);
    }

    public static ComponentAnimation fadeOut(Component component, long duration) {
        // Unless a caller passes false, a fade-out defaults to making the component invisible when
        // it ends.
        return fadeOut(null, component, duration, 0, true);
    }

    public static ComponentAnimation fadeOut(Component component, long duration, long startDelay) {
        return fadeOut(null, component, duration, startDelay, true);
    }

    public static ComponentAnimation fadeOut(Component component, long duration, long startDelay,
                                             boolean invisibleOnEnd) {
        return fadeOut(null, component, duration, startDelay, invisibleOnEnd);
    }

    public static ComponentAnimation fadeOut(Object animationId, Component component, long
            duration) {
        return fadeOut(animationId, component, duration, 0, true);
    }

    public static ComponentAnimation fadeOut(Object animationId, Component component, long
            duration, long startDelay) {
        return fadeOut(animationId, component, duration, startDelay, true);
    }

    public static ComponentAnimation fadeOut(Object animationId, Component component, long
            duration, long startDelay, boolean invisibleOnEnd) {

        ComponentAnimation componentAnimation = new ComponentAnimation(component, duration,
                startDelay);
        // Always starts from POSITIVE_INFINITY, the same start value fadeTo uses for a visible
        // component, regardless of the component's visibility.
        componentAnimation.setAlpha(Float.POSITIVE_INFINITY, 0f);
        componentAnimation.setInvisibleOnEnd(invisibleOnEnd);

        // The component must already belong to a scene, because the result of getScene is used
        // without a null check.
        Scene scene = component.getScene();
        scene.addTask(animationId, componentAnimation);
        return componentAnimation;
    }

    public static ComponentAnimation fadeOutRemove(Component component, long duration) {
        return fadeOutRemove(null, component, duration, 0);
    }

    public static ComponentAnimation fadeOutRemove(Component component, long duration, long
            startDelay) {
        return fadeOutRemove(null, component, duration, startDelay);
    }

    public static ComponentAnimation fadeOutRemove(Object animationId, Component component, long
            duration, long startDelay) {
        ComponentAnimation componentAnimation = fadeOut(animationId, component, duration,
                startDelay);
        // Builds on the four-argument fadeOut, so invisibleOnEnd is also true, and adds removal
        // when the animation ends.
        componentAnimation.setRemoveOnEnd(true);
        return componentAnimation;
    }

    public static ComponentAnimation fadeTo(Component component, float alpha, long duration) {
        return fadeTo(null, component, alpha, duration, 0);
    }

    public static ComponentAnimation fadeTo(Component component, float alpha, long duration, long
            startDelay) {
        return fadeTo(null, component, alpha, duration, startDelay);
    }

    /**
     * This overload takes alpha before component, unlike the other fadeTo overloads.
     */
    public static ComponentAnimation fadeTo(Object animationId, float alpha, Component
            component, long duration) {
        return fadeTo(animationId, component, alpha, duration, 0);
    }

    public static ComponentAnimation fadeTo(Object animationId, Component component, float alpha,
                                            long duration, long startDelay) {
        ComponentAnimation componentAnimation = new ComponentAnimation(component, duration,
                startDelay);
        // A hidden component starts from alpha 0, so fading it in begins fully transparent. A
        // visible one gets POSITIVE_INFINITY as its start value. setVisibleOnStart then shows the
        // component as soon as the animation begins.
        componentAnimation.setAlpha((component.isVisible() ? Float.POSITIVE_INFINITY : 0f), alpha);
        componentAnimation.setVisibleOnStart(true);

        Scene scene = component.getScene();
        scene.addTask(animationId, componentAnimation);
        return componentAnimation;
    }


    //*********************************** Convenience methods for getting resources **********************************
    public static Bitmap getFailedBitmap(Scene scene) {
        // The cache is looked up by resource id; the load and the tinting below run only on a
        // miss.
        Bitmap failed = scene.getBitmapCache().get(R.drawable.loading_image);
        if (failed == null) {
            failed = scene.getBitmapCache()
                    .load(scene.getContext().getResources(), R.drawable.loading_image);
            Paint paint = new Paint();
            if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
                // With a zero multiply and a zero add, every RGB channel becomes 0 and alpha is
                // kept, so under the light theme the image is drawn as a black silhouette.
                paint.setColorFilter(new LightingColorFilter(0x000000, 0x000000));
            }
            failed = Utils.copyBitmap(failed, 0, paint);
        }
        return failed;
    }


    //*********************************** Add background ***********************************
    public static Bitmap addBackground(Bitmap main, float mainScale, int background) {
        // Without explicit sizes, the output keeps main's own dimensions.
        return addBackground(main, mainScale, background, main.getWidth(), main.getHeight());
    }

    public static Bitmap addBackground(Bitmap main, float mainScale, int background, Bitmap
            tempBitmap) {
        return addBackground(main, mainScale, background, main.getWidth(),
                main.getHeight(), tempBitmap);
    }

    /**
     * Always allocates a fresh ARGB_8888 bitmap filled with background and draws main scaled by
     * mainScale at its center. For example, a 100x100 main with mainScale 0.9 on a 100x100 canvas
     * is drawn as 90x90 at (5, 5), leaving a 5-pixel border of background.
     */
    public static Bitmap addBackground(Bitmap main, float mainScale, int background, int
            width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        int backgroundWidth = Math.round(main.getWidth() * mainScale);
        int backgroundHeight = Math.round(main.getHeight() * mainScale);
        int backgroundX = (width - backgroundWidth) / 2;
        int backgroundY = (height - backgroundHeight) / 2;
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(main, null, new Rect(backgroundX, backgroundY, backgroundX +
                backgroundWidth, backgroundY + backgroundHeight), paint);
        return bitmap;
    }

    /**
     * Works in place when main is mutable and its config can hold the result. That means either
     * the background is opaque, or main is ARGB_8888 or ARGB_4444 and can store the background's
     * alpha. Otherwise it falls back to allocating. Callers must use the return value, since it is
     * main in one case and a new bitmap in the other. tempBitmap should be at least width x
     * height, because main is copied to its origin and read back through that rectangle.
     */
    public static Bitmap addBackground(Bitmap main, float mainScale, int background, int
            width, int height, Bitmap tempBitmap) {
        // True when the background is not fully opaque; for example, 0x80FFFFFF gives true and
        // 0xFF000000 gives false.
        boolean hasAlpha = (background & 0xff000000) != 0xff000000;
        boolean alphaConfig = (main.getConfig() == Bitmap.Config.ARGB_8888 || main.getConfig()
                == Bitmap.Config.ARGB_4444);
        if (main.isMutable() && (!hasAlpha || alphaConfig)) {
            // The scratch bitmap is the lock, so callers sharing it, such as users of
            // getTempBitmap, take turns.
            synchronized (tempBitmap) {
                // Cleared to transparent first so leftovers from an earlier use do not show
                // through where main is transparent.
                tempBitmap.eraseColor(0x00000000);

                Canvas canvas = new Canvas(tempBitmap);
                // Main's original pixels are kept in the scratch bitmap, because main itself is
                // overwritten with the background next.
                canvas.drawBitmap(main, 0, 0, null);

                // Sets the alpha flag before filling so that it matches whether the background is
                // translucent.
                main.setHasAlpha(hasAlpha);
                main.eraseColor(background);

                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                int backgroundWidth = Math.round(main.getWidth() * mainScale);
                int backgroundHeight = Math.round(main.getHeight() * mainScale);
                int backgroundX = (width - backgroundWidth) / 2;
                int backgroundY = (height - backgroundHeight) / 2;
                canvas = new Canvas(main);
                // Draws the saved copy back into main, scaled and centered with the same
                // arithmetic as the allocating variant.
                canvas.drawBitmap(tempBitmap, new Rect(0, 0, width, height),
                        new Rect(backgroundX, backgroundY, backgroundX + backgroundWidth,
                                backgroundY + backgroundHeight), paint);
            }
        } else {
            main = addBackground(main, mainScale, background, width, height);
        }
        return main;
    }

    public static void copyBitmap(Bitmap src, Bitmap dst) {
        copyBitmap(src, dst, 0, 0);
    }

    /**
     * Draws src unscaled at (x, y) using the default paint, so its pixels are composited over dst
     * rather than replacing them.
     */
    public static void copyBitmap(Bitmap src, Bitmap dst, int x, int y) {
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, x, y, null);
    }

    //*********************************** Display units (see flix U) **********************************
    public static float dp(float dp) {
        return U.dp(dp);
    }

    public static int dpi(float dp) {
        return U.dpi(dp);
    }

    public static int adpi(float adp) {
        return U.adpi(adp);
    }

    public static int xdpi(float adp) {
        return U.xdpi(adp);
    }

    /**
     * The shared scratch bitmap of {@link TempBitmap}, at least as large as the one the activity
     * allocates, so it also serves callers outside the activity (the widget).
     */
    public static Bitmap getTempBitmap() {
        return TempBitmap.get(ImageSize.LARGE, ImageSize.LARGE);
    }

    /**
     * Rerolls the shared seed from RANDOM, again within 0 to 9999.
     */
    public static void initRandomSeed() {
        RANDOM_SEED = RANDOM.nextInt(10000);
    }

}
