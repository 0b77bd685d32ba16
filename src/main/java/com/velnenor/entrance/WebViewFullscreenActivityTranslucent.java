/*
 * Fullscreen web view variant that reports itself translucent, enabling fade-in reveal.
 */
package com.velnenor.entrance;

public class WebViewFullscreenActivityTranslucent extends WebViewFullscreenActivity {

    @Override
    public boolean isTranslucentActivity() {
        return true;
    }
}
