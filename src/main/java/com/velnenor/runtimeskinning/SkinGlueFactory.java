package com.velnenor.runtimeskinning;

import android.content.Context;

/**
 * Makes the {@link SkinGlue} of one skinning platform. RuntimeSkinningHelper asks each factory in
 * turn whether its platform is present and takes the first that is.
 */
interface SkinGlueFactory {

    /**
     * @return true if the platform this factory glues to is present on the device
     */
    boolean isApplicable(Context context);

    /**
     * Prepares the factory; called once, before produceInstance, and only when applicable.
     */
    void init(Context context);

    SkinGlue produceInstance();
}
