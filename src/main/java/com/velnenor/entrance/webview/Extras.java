/*
 * Holds the display options a page sends as JSON when it asks for a full-screen web view. Gson
 * fills each field from the snake_case key in its annotation, and the getters expose the values
 * read-only. A key missing from the JSON keeps the field's initial value, so the bars and their
 * translucency default to on and the other flags to off.
 */
package com.velnenor.entrance.webview;

import com.google.gson.annotations.SerializedName;

public class Extras {

    @SerializedName("trusted")
    private boolean trusted = false;

    @SerializedName("browser_back_behaviour")
    private boolean browserBackBehaviour = false;

    @SerializedName("navigation_bar")
    private boolean navigationBar = true;

    @SerializedName("translucent_navigation_bar")
    private boolean translucentNavigationBar = true;

    @SerializedName("status_bar")
    private boolean statusBar = true;

    @SerializedName("translucent_status_bar")
    private boolean translucentStatusBar = true;

    /**
     * Stays empty unless the JSON sets it, and is passed on unchanged as the orientation extra.
     */
    @SerializedName("orientation")
    private String orientation = "";

    @SerializedName("translucent_activity")
    private boolean translucentActivity = false;

    public boolean getTrusted() {
        return trusted;
    }

    public boolean useBrowserBackBehaviour() {
        return browserBackBehaviour;
    }

    public boolean useNavigationBar() {
        return navigationBar;
    }

    public boolean useTranslucentNavigationBar() {
        return translucentNavigationBar;
    }

    public boolean useStatusBar() {
        return statusBar;
    }

    public boolean useTranslucentStatusBar() {
        return translucentStatusBar;
    }

    public String getOrientation() {
        return orientation;
    }

    public boolean useTranslucentActivity() {
        return translucentActivity;
    }
}
