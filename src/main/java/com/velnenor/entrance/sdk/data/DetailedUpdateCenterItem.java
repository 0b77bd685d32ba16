package com.velnenor.entrance.sdk.data;

import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.internal.uepserver.AppReleaseNotes;
import com.velnenor.entrance.sdk.internal.uepserver.UepReleaseNotesParser;
import com.velnenor.entrance.utils.EntranceUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents an item that is described in a detailed view.
 * It is a delegate class that adds additional data to the normal item.
 */
public class DetailedUpdateCenterItem extends DetailedItem {

    /** The item we want to delegate to. */
    private final UpdateCenterItem mBaseItem;

    /** XML containing description and release notes for a detail page. */
    private final String mReleaseNotesXml;


    /**
     * DetailedUpdateCenterItem that forms a wrapper and delegate class to mBaseItem.
     * @param baseItem the item to delegate to
     * @param uepReleaseNotesXml the release notes in XML format
     */
    public DetailedUpdateCenterItem(UpdateCenterItem baseItem, String uepReleaseNotesXml) {
        // The XML is stored raw and parsed on every getCards call. Parse errors only surface
        // there.
        this.mBaseItem = baseItem;
        this.mReleaseNotesXml = uepReleaseNotesXml;
    }

    @Override
    public List<Card> getCards() {
        List<Card> cards = new ArrayList<>();
        AppReleaseNotes appReleaseNotes;
        try {
            // A new list is built on each call, so callers may modify it. Malformed XML yields an
            // empty list instead of an exception.
            appReleaseNotes = new UepReleaseNotesParser(mReleaseNotesXml).getAppReleaseNotes();
        } catch (XmlPullParserException e) {
            return cards; //empty list;
        }

        // Cards are added in a fixed order: what's new, new features, description, features,
        // screenshots. Empty sections are skipped, so the list may be shorter or empty.
        if (!EntranceUtils.CollectionsUtil.isEmpty(appReleaseNotes.getWhatsNew())) {
            cards.add(new AppReleaseNotesCard(R.string.card_title_uc_whats_new, appReleaseNotes.getWhatsNew()));
        }

        if (!EntranceUtils.CollectionsUtil.isEmpty(appReleaseNotes.getNewFeatures())) {
            cards.add(new TextListCard(R.string.card_title_uc_new_features, appReleaseNotes.getNewFeatures()));
        }

        if (!EntranceUtils.CollectionsUtil.isEmpty(appReleaseNotes.getSections())) {
            cards.add(new AppReleaseNotesCard(R.string.card_title_uc_description, appReleaseNotes.getSections()));
        }

        if (!EntranceUtils.CollectionsUtil.isEmpty(appReleaseNotes.getFeatures())) {
            cards.add(new TextListCard(R.string.card_title_uc_features, appReleaseNotes.getFeatures()));
        }

        // Every screenshot string becomes one ImageReference, keeping the server's order.
        if (!EntranceUtils.CollectionsUtil.isEmpty(appReleaseNotes.getScreenShots())) {
            List<ImageReference> imageReferences = new ArrayList<>();
            for (String screenShot : appReleaseNotes.getScreenShots()) {
                imageReferences.add(new ImageReference(screenShot, 512));
            }
            cards.add(new AppScreenshotsCard(imageReferences));
        }

        return cards;
    }

    /**
     * Get app type (operator or user)
     * @return app type
     */
    public String getAppType() {
        // Not part of DetailedItem. These extra getters expose update center data only this
        // wrapper has.
        return mBaseItem.getAppType();
    }

    /**
     * Get publisher
     * @return the publisher of the item.
     */
    public String getPublisher() {
        return mBaseItem.getPublisher();
    }

    @Override
    public String getId() {
        return mBaseItem.getId();
    }

    @Override
    public ItemType getType() {
        return mBaseItem.getType();
    }

    @Override
    public String getName() {
        return mBaseItem.getName();
    }

    @Override
    public String getLabel() {
        return mBaseItem.getLabel();
    }

    @Override
    public String getReason() {
        return mBaseItem.getReason();
    }

    public int getState() {
        return mBaseItem.getState();
    }

    public long getSumCurSize() {
        return mBaseItem.getSumCurSize();
    }

    public long getSumTotSize() {
        return mBaseItem.getSumTotSize();
    }

    public String getVersion() {
        return mBaseItem.getVersion();
    }

    @Override
    public ImageReference getIcon() {
        return mBaseItem.getIcon();
    }

    @Override
    public String getPackageName() {
        return mBaseItem.getPackageName();
    }

    public List<String> getPermissions() {
        return mBaseItem.getPermissions();
    }
}
