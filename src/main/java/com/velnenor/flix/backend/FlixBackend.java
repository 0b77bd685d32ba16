package com.velnenor.flix.backend;

import com.velnenor.flix.components.Scene;

/**
 * Contract between a Scene and whatever displays it: a view, a wallpaper engine or a bitmap. The
 * scene calls back through it to request redraws and to post work for the next frame.
 */
public interface FlixBackend {

    /**
     * Get the scene.
     * @return The scene.
     */
    public Scene getScene();

    /**
     * Invalidate the whole view.
     * @param scene The scene calling.
     */
    public void invalidate(Scene scene);

    /**
     * Invalidate a part of the view.
     * @param scene The scene calling.
     */
    public void invalidate(Scene scene, int left, int top, int right, int bottom);

    /**
     * Needs to be invalidated.
     * @param scene The scene calling.
     * @return If it needs to be invalidated.
     */
    public boolean needsInvalidate(Scene scene);

    /**
     * Posts a runnable to be run on the next frame.
     *
     * @param runnable The runnable to post.
     * @return Whether this was supported or not.
     */
    boolean postOnNextFrame(Runnable runnable);

    /**
     * The scene destroyed.
     * @param scene The scene destroyed.
     */
    public void destroyBackend(Scene scene);
}
