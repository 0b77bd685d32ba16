package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * {@code ImageButton} is a button that uses {@link Image} components or
 * resources as content.
 *
 * @see StateButton
 */
public class ImageButton extends StateButton implements ButtonListener {

    /**
     * The interface definition for a callback to be invoked when a button event
     * occurs on an image button.
     *
     * @see Button
     */
    public interface Listener extends ButtonListener {

        /**
         * The adapter class for the {@link Listener} interface. It passes the
         * parent of the event's button, as an {@link ImageButton}, on to the
         * overridable callbacks.
         *
         * @see Listener
         */
        public static class Adapter implements Listener {

            /**
             * The typed callbacks are empty, so a subclass overrides only the events it needs.
             */
            public void onPress(ImageButton imageButton, float x, float y) {
            }

            public void onRelease(ImageButton imageButton, float x, float y) {
            }

            public void onClick(ImageButton imageButton, float x, float y) {
            }

            public void onLongPress(ImageButton imageButton, float x, float y) {
            }

            public void onDragStart(ImageButton imageButton, float x, float y) {
            }

            public void onDrag(ImageButton imageButton, float x, float y) {
            }

            public void onDragEnter(ImageButton imageButton, float x, float y) {
            }

            public void onDragExit(ImageButton imageButton, float x, float y) {
            }

            public void onHoverEnter(ImageButton imageButton) {
            }

            public void onHoverExit(ImageButton imageButton) {
            }

            /**
             * These are final so dispatch always goes through the typed callbacks. The event's
             * button must have an ImageButton as its parent, or the cast throws
             * ClassCastException; a null parent is passed on as null.
             */
            @Override
            public final void onPress(Button button, float x, float y) {
                onPress((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onRelease(Button button, float x, float y) {
                onRelease((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onClick(Button button, float x, float y) {
                onClick((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onLongPress(Button button, float x, float y) {
                onLongPress((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onDragStart(Button button, float x, float y) {
                onDragStart((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onDrag(Button button, float x, float y) {
                onDrag((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onDragEnter(Button button, float x, float y) {
                onDragEnter((ImageButton) button.getParent(), x, y);
            }

            @Override
            public final void onDragExit(Button button, float x, float y) {
                onDragExit((ImageButton) button.getParent(), x, y);
            }

            /**
             * Hover events carry no coordinates, so only the parent is passed on.
             */
            @Override
            public final void onHoverEnter(Button button) {
                onHoverEnter((ImageButton) button.getParent());
            }

            @Override
            public final void onHoverExit(Button button) {
                onHoverExit((ImageButton) button.getParent());
            }
        }
    }

    /**
     * Creates a new ImageButton given a scene.
     *
     * @param scene the scene.
     */
    public ImageButton(Scene scene) {
        // createDefaultImage is static because it runs as an argument to super, before the
        // instance exists. A single image is passed, so the pressed and released states share it.
        super(scene, createDefaultImage(scene));
    }

    /**
     * Creates a new ImageButton using the specified bitmap.
     *
     * @param scene the scene.
     * @param bitmap the bitmap to use for this button (it is used both when the
     *            button is pressed and released).
     */
    public ImageButton(Scene scene, Bitmap bitmap) {
        // The bitmap is set after super because the image must exist first. The shared image shows
        // it in both states.
        super(scene, createDefaultImage(scene));
        setBitmap(bitmap);
    }

    /**
     * Creates a new ImageButton using the specified released bitmap and
     * pressed bitmap.
     *
     * @param scene the scene.
     * @param bmpRelease the released bitmap to use.
     * @param bmpPressed the pressed bitmap to use.
     */
    public ImageButton(Scene scene, Bitmap bmpRelease, Bitmap bmpPressed) {
        // Two separate images are created, so the released and pressed bitmaps can differ.
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        setBitmaps(bmpRelease, bmpPressed);
    }

    /**
     * Creates a new ImageButton using the specified bitmap resource.
     *
     * @param scene the scene.
     * @param resId the resource for the image to use when the button is
     *            pressed and released.
     *
     * @see #setBitmap(int)
     */
    public ImageButton(Scene scene, int resId) {
        // May throw IllegalArgumentException when the resource cannot be decoded.
        super(scene, createDefaultImage(scene));
        setBitmap(resId);
    }

    /**
     * Creates a new ImageButton using the specified bitmap resource and an
     * Options object.
     *
     * @param scene the scene.
     * @param resId the resource for the image to use when the button is
     *            pressed and released.
     * @param opts an options object (configuration settings) for the decoded
     *            bitmap.
     *
     * @see Image#setBitmap(int, BitmapFactory.Options)
     */
    public ImageButton(Scene scene, int resId, BitmapFactory.Options opts) {
        super(scene, createDefaultImage(scene));
        setBitmap(resId, opts);
    }

    /**
     * Creates a new ImageButton using the specified released bitmap and pressed
     * bitmap resources.
     *
     * @param scene the scene.
     * @param resIdReleased resource for the image to use when the button is
     *            released.
     * @param resIdPressed resource for the image to use when the button is
     *            pressed.
     *
     * @see #setBitmaps(int, int)
     */
    public ImageButton(Scene scene, int resIdReleased, int resIdPressed) {
        // Separate images are needed, since a shared image would ignore resIdPressed.
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        setBitmaps(resIdReleased, resIdPressed);
    }

    /**
     * Creates a new ImageButton using the specified released bitmap and pressed
     * bitmap resources and an Options object. See {@link
     * Image#setBitmap(int,
     * android.graphics.BitmapFactory.Options)} for details on using this
     * Options argument.
     *
     * @param scene the scene.
     * @param resIdReleased resource for the image to use when the button is
     *            released.
     * @param resIdPressed resource for the image to use when the button is
     *            pressed.
     * @param opts options object (configuration settings) for the decoded
     *            bitmap.
     *
     * @see #setBitmaps(int, int, BitmapFactory.Options)
     */
    public ImageButton(Scene scene, int resIdReleased, int resIdPressed,
            BitmapFactory.Options opts) {
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        setBitmaps(resIdReleased, resIdPressed, opts);
    }

    /**
     * Creates and returns a default image which will serve as a building block
     * for this image button.
     *
     * @param scene the scene.
     * @return the new, empty image.
     */
    protected static Image createDefaultImage(Scene scene) {
        // Static calls are bound at compile time, so the constructors always use this method, even
        // if a subclass declares a static method with the same name. The new image has auto-size
        // on and takes the size of each bitmap set on it.
        return new Image(scene);
    }

    /**
     * Sets the bitmap for this button. The same bitmap will be used when the
     * button is released and pressed, and thus no visual state change will
     * occur if the button is pressed.
     *
     * @param bitmap the new bitmap for this button.
     *
     * @see #setBitmap(int)
     * @see #setBitmaps(Bitmap, Bitmap)
     */
    public void setBitmap(Bitmap bitmap) {
        // The same object is passed for both states. With a shared image only one setBitmap call
        // runs.
        setBitmaps(bitmap, bitmap);
    }

    /**
     * Sets the bitmap resource for this button. The same bitmap will be used
     * when the button is released and pressed, and thus no visual state change
     * will occur if the button is pressed. Specifying a value of zero here is
     * the same as supplying {@code null} with {@link #setBitmap(Bitmap)}.
     * <p>
     * For more information about caching and the loading of bitmap resources,
     * refer to the documentation for {@link Image#setBitmap(int)}.
     *
     * @param resId the resource identifier.
     *
     * @see #setBitmap(Bitmap)
     * @see #setBitmaps(int, int)
     */
    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    /**
     * Sets the bitmap resource for this button. The same bitmap will be used
     * when the button is released and pressed, and thus no visual state change
     * will occur if the button is pressed. Specifying a value of zero here is
     * the same as supplying {@code null} with {@link #setBitmap(Bitmap)}.
     * <p>
     * The Options object will be passed as options to {@link
     * BitmapFactory#decodeResource decodeResource} (via {@link
     * Image#setBitmap(int, BitmapFactory.Options)}).
     * <p>
     * For more information about caching and the loading of bitmap resources,
     * refer to the documentation for {@link Image#setBitmap(int)}.
     *
     * @param resId the new bitmap resource id for this button.
     * @param opts the options used to decode the image.
     *
     * @see #setBitmap(int)
     */
    public void setBitmap(int resId, BitmapFactory.Options opts) {
        // With two separate images, the first setBitmap caches the bitmap if it is small enough.
        // The second call then finds it in the cache instead of decoding again.
        setBitmaps(resId, resId, opts);
    }

    /**
     * Sets the individual bitmaps for this button, which will be used when the
     * button is released and pressed.
     *
     * @param releaseBitmap the bitmap to use when released.
     * @param pressedBitmap the bitmap to use when pressed.
     *
     * @see #setBitmaps(int, int)
     */
    public void setBitmaps(Bitmap releaseBitmap, Bitmap pressedBitmap) {
        // These casts require both state components to be Image, as the constructors create them.
        Image releaseImage = (Image) mReleasedComponent;
        Image pressedImage = (Image) mPressedComponent;
        releaseImage.setBitmap(releaseBitmap);
        // When one Image serves both states, pressedBitmap is ignored. For example, setBitmaps(a,
        // b) on a single-image button shows a when pressed too.
        if (pressedImage != releaseImage) {
            pressedImage.setBitmap(pressedBitmap);
        }
        if (mAutoSizeToGraphic) {
            // Only the released image sets the button size, even if the pressed bitmap is larger.
            setSizeTo(releaseImage);
        }
        // Runs last, with the current pressed state, after the images and size have changed.
        updateGraphic(isPressed());
    }

    /**
     * Sets the bitmap resources for this button, which will be used when the
     * button is released and pressed. If a zero resource id is specified for
     * any of the two states, the resulting image will not contain any bitmap
     * (in which case no image will be drawn) for the corresponding state.
     * <p>
     * For more information about caching and the loading of bitmap resources,
     * refer to the documentation for {@link Image#setBitmap(int)}.
     *
     * @param resReleased the resource for the image to use when the button is
     *            released.
     * @param resPressed the resource for the image to use when the button is
     *            pressed.
     *
     * @see #setBitmap(int)
     * @see #setBitmaps(Bitmap, Bitmap)
     */
    public void setBitmaps(int resReleased, int resPressed) {
        setBitmaps(resReleased, resPressed, null);
    }

    /**
     * Sets the bitmap resources for this button, which will be used when the
     * button is released and pressed. If a zero resource id is specified for
     * any of the two states, the resulting state's component will not contain
     * any bitmap while in that state.
     * <p>
     * The Options object will be passed as options to {@link
     * BitmapFactory#decodeResource decodeResource} (via {@link
     * Image#setBitmap(int, BitmapFactory.Options)}).
     * <p>
     * For more information about caching and the loading of bitmap resources,
     * refer to the documentation for {@link Image#setBitmap(int)}.
     *
     * @param resReleased resource for the image to use when the button is
     *            released.
     * @param resPressed resource for the image to use when the button is
     *            pressed.
     * @param opts options object (configuration settings) for the decoded
     *            bitmaps.
     *
     * @see #setBitmap(int, BitmapFactory.Options)
     * @see #setBitmap(int)
     * @see #setBitmaps(int, int)
     */
    public void setBitmaps(int resReleased, int resPressed, BitmapFactory.Options opts) {
        Image imgRelease = (Image) mReleasedComponent;
        Image imgPressed = (Image) mPressedComponent;
        // If this decode throws, the pressed image is left unchanged. Both decodes use the same
        // opts.
        imgRelease.setBitmap(resReleased, opts);
        if (imgPressed != imgRelease) {
            // Skipped for a shared image, so resPressed has no effect on a single-image button.
            imgPressed.setBitmap(resPressed, opts);
        }
        if (mAutoSizeToGraphic) {
            setSizeTo(imgRelease);
        }
        updateGraphic(isPressed());
    }

    @Override
    public Image getPressedGraphic() {
        // Narrows the return type. The cast requires the component to be an Image.
        return (Image) super.getPressedGraphic();
    }

    @Override
    public Image getReleasedGraphic() {
        return (Image) super.getReleasedGraphic();
    }

    /**
     * Returns the current pressed image. If the button was created with a
     * single image, the pressed image and the released image are the same
     * image.
     *
     * @return the image to draw when the button is in a pressed state.
     *
     * @see #getReleasedImage()
     * @see #getImage()
     */
    public Image getPressedImage() {
        // This is the same object as getReleasedImage for a single-image button.
        return getPressedGraphic();
    }

    /**
     * Returns the image drawn when the button is released.
     *
     * @return the image to draw when the button is in a released state.
     *
     * @see #getImage()
     */
    public Image getReleasedImage() {
        return getReleasedGraphic();
    }

    /**
     * Returns the same image as {@link #getReleasedImage}. This method exists
     * for easier readability.
     *
     * @return the image to draw when the button is in a released state.
     *
     * @see #getReleasedImage()
     */
    public Image getImage() {
        return getReleasedImage();
    }

    /**
     * A convenience method which sets the automatic size to bitmap property of
     * this button's images to the supplied value. If two separate images are
     * assigned to the button, this method sets the same value on both images.
     *
     * @param enable the new value.
     *
     * @see Image#setAutoSizeToBitmap(boolean) Image.setAutoSizeToBitmap
     */
    public void setAutoSizeToBitmaps(boolean enable) {
        ((Image) mReleasedComponent).setAutoSizeToBitmap(enable);
        // Only affects later setBitmap calls; current sizes stay as they are. A shared image is
        // set only once.
        if (mPressedComponent != mReleasedComponent) {
            ((Image) mPressedComponent).setAutoSizeToBitmap(enable);
        }
    }

    /**
     * Caches the bitmaps of the released and pressed images. For details on
     * the behavior, consult the documentation for {@link Image#cacheBitmap()}.
     *
     * @see #cacheBitmapsIfAbsent()
     * @see #uncacheBitmap()
     */
    public void cacheBitmaps() {
        ((Image) mReleasedComponent).cacheBitmap();
        // A shared image is cached only once.
        if (mPressedComponent != mReleasedComponent) {
            ((Image) mPressedComponent).cacheBitmap();
        }
    }

    /**
     * Caches the bitmaps of the released and pressed images, unless they are
     * already cached. For details on the behavior, consult the documentation
     * for {@link Image#cacheBitmapIfAbsent()}.
     *
     * @see #cacheBitmaps()
     * @see #uncacheBitmap()
     */
    public void cacheBitmapsIfAbsent() {
        ((Image) mReleasedComponent).cacheBitmapIfAbsent();
        // A shared image is processed only once.
        if (mPressedComponent != mReleasedComponent) {
            ((Image) mPressedComponent).cacheBitmapIfAbsent();
        }
    }

    /**
     * Removes the bitmaps of the released and pressed images from the cache.
     * For details on the behavior, consult the documentation for
     * {@link Image#uncacheBitmap()}.
     *
     * @see #cacheBitmaps()
     * @see #cacheBitmapsIfAbsent()
     */
    public void uncacheBitmap() {
        ((Image) mReleasedComponent).uncacheBitmap();
        // A shared image is removed only once. Separate images each remove the entry under their
        // own resource id, which is one entry when both use the same id.
        if (mPressedComponent != mReleasedComponent) {
            ((Image) mPressedComponent).uncacheBitmap();
        }
    }
}
