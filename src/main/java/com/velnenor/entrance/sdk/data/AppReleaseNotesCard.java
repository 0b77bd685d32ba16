package com.velnenor.entrance.sdk.data;

import android.text.TextUtils;

import java.util.List;

/**
 * A card holding the sections of an app's release notes, shown as one text body with a
 * paragraph per section.
 */
public class AppReleaseNotesCard extends TextCard {

    private final List<String> sections;

    /**
     * @param titleResId the string resource id of the title
     * @param sections the sections, each one a paragraph
     */
    public AppReleaseNotesCard(int titleResId, List<String> sections) {
        super(titleResId);
        this.sections = sections;
    }

    @Override
    public String getText() {
        return sections != null ? TextUtils.join("<br><br>", sections) : null;
    }
}
