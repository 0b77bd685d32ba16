package com.velnenor.entrance.sdk.data;

import android.content.Context;

import com.velnenor.entrance.R;

import java.util.List;

/**
 * Card showing the screenshots of an app.
 */
public class AppScreenshotsCard extends ImageListCard {

    /**
     * Entrance custom card containing app screenshots
     * @param screenshots  List of ImageReference urls
     */
    public AppScreenshotsCard(List<ImageReference> screenshots) {
        super(screenshots);
    }

    @Override
    public String getName(Context context) {
        // Read from the given context's resources on each call, so the title follows that
        // context's configuration.
        return context.getResources().getString(R.string.card_title_screenshots);
    }

}
