/*
 * Deep-link entry whose start intent targets TrustedEntranceActivity instead of the default
 * activity.
 */
package com.velnenor.entrance;

import android.content.Intent;

public class TrustedDeepLinkActivity extends DeepLinkActivity {

    @Override
    protected Intent createStartEntranceIntent() {
        return new Intent(this, TrustedEntranceActivity.class);
    }
}
