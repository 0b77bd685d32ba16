package com.velnenor.entrance.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.velnenor.entrance.dialogs.AboutView;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.BitmapCache;

/**
 * The main activity that creates a custom view called AboutView. AboutView holds all
 * components (layers) in About screen.
 */
public class AboutViewActivity extends Activity {

    private FlixView mSceneView;
    private AboutView mAboutView;

    /**
     * Handles what to do when AboutViewActivity is created.
     * @param savedInstanceState The old saved instance state.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        mSceneView = new FlixView(context);
        Scene scene = mSceneView.getScene();

        mAboutView = new AboutView(scene);
        scene.addChild(mAboutView);

        setContentView(mSceneView);

        // The cache is attached after setContentView and after AboutView is added to the scene.
        scene.setBitmapCache(new BitmapCache(0.01f), 262144L);

        // showView() waits for onSceneCreated, so the About view is only shown once the scene has
        // a size. Later size changes are ignored.
        scene.addLifeCycleListener(new Scene.LifeCycleListener() {
            @Override
            public void onSceneCreated(final Scene scene, final int width, final int height) {
                mAboutView.showView();
            }

            @Override
            public void onSceneSizeChanged(final Scene scene, final int prevWidth,
                    final int prevHeight, final int width, final int height) { }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() makes sure the activity ends after the default back handling, whatever that
        // handling did.
        finish();
    }

    /**
     * Pauses the scene when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scene is paused and resumed together with the activity.
        mSceneView.getScene().pause();
    }

    /**
     * Resumes the scene when the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mSceneView.getScene().resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is hidden before the reference is dropped. mAboutView is null from here on.
        mAboutView.hideView();
        mAboutView = null;
    }
}
