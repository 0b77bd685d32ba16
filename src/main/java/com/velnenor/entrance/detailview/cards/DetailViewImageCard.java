package com.velnenor.entrance.detailview.cards;

import android.graphics.Bitmap;

import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

import java.util.ArrayList;

/**
 * Displays an image and optionally shows a fullscreen image when the image is clicked.
 */
public class DetailViewImageCard extends DetailViewCard {

    /**
     * An aspect of 1 makes the image slot square: height = width / aspect.
     */
    private final static float IMAGE_ASPECT = 1f;

    private RippleButton mRippleButton;
    private PreloaderPicnicImage mImage;

    private int mImageWidth;
    private int mImageHeight;

    /**
     * @param scene this scene.
     * @param url The url of the picture that should be shown in the card.
     * @param width The width of the card.
     * @param height The height of the card.
     * @param imageHandler a reference to the EntranceImageHandler.
     */
    public DetailViewImageCard(Scene scene, final String url, float width, float height,
            EntranceImageHandler imageHandler) {
        super(scene, width, height);
        // Fixed at construction from the body width. For example, a body width of 600 gives a 600
        // x 600 slot.
        mImageWidth = getBodyWidth();
        mImageHeight = Math.round(mImageWidth / IMAGE_ASPECT);
        mImage = new PreloaderPicnicImage(scene, url, mImageWidth, mImageHeight, imageHandler) {
            @Override
            public Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage entranceImage) {
                // The bitmap is returned unchanged.
                layout(); // Layout will update the size of the image
                return bitmap;
            }
        };
        mImage.setAutoSizeToFitWidth(getBodyWidth());
        getCardContent().addChild(mImage);
        // Clipping cuts off any part of the image that extends past the square slot set in
        // onLayout.
        getCardContent().setClippingEnabled(true);
        mRippleButton = new RippleButton(scene, Theme.DetailPageRippleColor);
        // The ripple is a child of the image and is resized to it on every layout.
        mImage.addChild(mRippleButton);

        mRippleButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float absX, float absY) {
                super.onClick(button, absX, absY);
                DetailView detailView = findAncestorByClass(DetailView.class);
                // The viewer opens only inside a DetailView and with a non-null URL, as a
                // one-element list starting at index 0.
                if (detailView != null && url != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(url);
                    detailView.startImageViewer(getScene().getContext(), mImage, url, 0, list, false);
                }
            }
        });
    }

    /**
     * @see com.velnenor.flix.components.Component#onLayout(float, float)
     */
    @Override
    protected void onLayout(float w, float h) {
        Component content = getCardContent();
        // Order matters: the ripple copies the image size, and updateHeight runs last because it
        // reads the content height.
        mImage.setSizeToFitWidth(mImageWidth);
        mRippleButton.setSizeTo(mImage);

        content.setSize(mImageWidth, mImageHeight);

        Layouter.place(mImage, 0, 0, content, 0, 0);

        updateHeight();
    }
}
