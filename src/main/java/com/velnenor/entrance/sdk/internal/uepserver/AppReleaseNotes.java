/*
 * Holds one application's release notes: a title, five string lists and a promo image reference.
 * The lists start empty and grow through the add methods. The getters return the live lists, so
 * callers can change the stored contents. Feature, section and screenshot adders are
 * package-private, while the whats-new and promo setters are public.
 */
package com.velnenor.entrance.sdk.internal.uepserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the release notes for an application.
 */
public class AppReleaseNotes {
    /**
     * Starts as an empty string, not null, unless setTitle is given null.
     */
    private String mTitle = "";

    private List<String> mScreenShots = new ArrayList<>();
    private List<String> mFeatures = new ArrayList<>();
    private List<String> mSections = new ArrayList<>();
    private List<String> mWhatsNewSections = new ArrayList<>();
    private List<String> mWhatsNewFeatures = new ArrayList<>();
    /**
     * Stays null until addPromoDetailImage is called.
     */
    private String mPromoDetailImage;

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getScreenShots() {
        return mScreenShots;
    }

    public List<String> getFeatures() {
        return mFeatures;
    }

    public List<String> getSections() {
        return mSections;
    }

    /**
     * Returns the whats-new features, not the list filled by addFeature.
     */
    public List<String> getNewFeatures() {
        return mWhatsNewFeatures;
    }

    public List<String> getWhatsNew() {
        return mWhatsNewSections;
    }

    //<editor-fold desc="Methods for internal use">
    void addFeature(String feature) {
        mFeatures.add(feature);
    }

    void addSection(String section) {
        mSections.add(section);
    }

    void addScreenShot(String shotUrl) {
        mScreenShots.add(shotUrl);
    }

    public void addWhatsNewSection(String whatsNew) {
        mWhatsNewSections.add(whatsNew);
    }

    public void addWhatsNewFeature(String whatsNew) {
        mWhatsNewFeatures.add(whatsNew);
    }

    public void addPromoDetailImage(String promoDetailImage) {
        // Each call replaces the earlier value; only the last one is kept.
        mPromoDetailImage = promoDetailImage;
    }

    public String getPromoDetailImage() {
        return mPromoDetailImage;
    }
    //</editor-fold>

}
