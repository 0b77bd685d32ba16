package com.velnenor.flix.components.util;

import android.content.res.Configuration;

/**
 * Receives activity events that are not part of the life cycle, relayed by the
 * {@link ActivityEventDispatcher}.
 */
public interface ActivityEventListener {

    void onConfigurationChanged(Configuration newConfig);

    void onTrimMemory(int level);
}
