package com.velnenor.entrance;

import android.content.Intent;

public class TrustedEntranceActivity extends EntranceActivity {

    @Override
    protected void filterUntrustedDeepLinkIntent(Intent i) {
        // Deep links are trusted here, so nothing is filtered
    }
}
