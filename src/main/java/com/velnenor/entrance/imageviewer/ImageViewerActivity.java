/*
 * Hosts an ImageViewer inside a FlixView and passes it the launch parameters read from the intent
 * extras. onCreate borrows the application's shared image handler, keyed by this class. onDestroy
 * closes the viewer's preloader before returning that handler.
 */
package com.velnenor.entrance.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;

public class ImageViewerActivity extends Activity {
    /**
     * Keys for the intent extras; a missing index or stack depth defaults to 0, and a missing URL
     * list builds a viewer with no images.
     */
    public static final String EXTRA_IMAGE_URLS =
            "ImageUrls";

    public static final String EXTRA_THUMBNAIL_URL =
            "ThumbnailUrl";

    public static final String EXTRA_IMAGE_INDEX =
            "ImageIndex";

    public static final String EXTRA_STACK_DEPTH =
            "StackDepth";

    public static final String EXTRA_ANIMATION_INFO =
            "com.velnenor.entrance.extra.ANIMATION_INFO";

    private ImageViewer mImageViewer;
    private FlixView mSceneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Class<ImageViewerActivity> self = ImageViewerActivity.class;
        final Context app = getApplicationContext();
        // Must be matched by releaseImageHandler with the same class key, which onDestroy does
        // last.
        EntranceImageHandler imageHandler = EntranceApplication.obtainImageHandler(self, app);

        mSceneView = new FlixView(app);
        mSceneView.setupAccessibility();
        Scene s = mSceneView.getScene();

        Intent intent = getIntent();

        // NOTE: May change order if the scene is RTL, see ImageViewer constructor.
        ArrayList<String> urls = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS);
        String thumbUrl = intent.getStringExtra(EXTRA_THUMBNAIL_URL);
        int index = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);
        int stackDepth = intent.getIntExtra(EXTRA_STACK_DEPTH, 0);
        // When this extra is absent, the rectangle is null, and the viewer skips the zoom-in
        // animation and starts loading immediately.
        RectF sourceBounds = intent.getParcelableExtra(EXTRA_ANIMATION_INFO);
        mImageViewer = new ImageViewer(s, urls, thumbUrl, index, stackDepth, sourceBounds, this,
                imageHandler);
        mImageViewer.setName("ImageViewer");

        mSceneView.setContentComponent(mImageViewer);

        this.setContentView(mSceneView);
    }

    @Override
    protected void onDestroy() {
        // Closes the preloader before the image handler is released below.
        mImageViewer.destroy();
        mImageViewer = null;
        mSceneView = null;
        super.onDestroy();
        EntranceApplication.releaseImageHandler(ImageViewerActivity.class);
    }
}
