package com.velnenor.runtimeskinning;

import android.content.Context;

/**
 * Factory for revision 3a of the skinning platform, which predates the overlay manager
 * service. No device this build runs on carries it, so it never applies and the helper goes on
 * to the next factory.
 */
class Rev3aSkinGlueFactory implements SkinGlueFactory {

    @Override
    public boolean isApplicable(Context context) {
        return false;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public SkinGlue produceInstance() {
        return SkinGlue.DISABLED;
    }
}
