/*
 * Lets any Item be used where a DetailedItem is required, by holding one Item and forwarding each
 * overridden getter to it. Cards, actions, ratings and metadata all come straight from the wrapped
 * item, and toString, equals and hashCode are forwarded too. The wrapper keeps no state of its own
 * apart from that reference. Any DetailedItem method not overridden here runs the inherited
 * behaviour, not the wrapped item's.
 */
package com.velnenor.entrance.sdk.data;

import java.util.List;

/**
 * Detail item that delegates all calls to a wrapped item.
 * */
public class DelegatingDetailItem extends DetailedItem {
    /** The delegated item.*/
    private Item item;

    /** Construct the detail item given the source item. */
    public DelegatingDetailItem(Item item) {
        // No null check is done, so a null item makes every forwarded call throw
        // NullPointerException.
        this.item = item;
    }

    /**
     * Cards are taken as the item reports them; none are added here.
     */
    @Override
    public List<Card> getCards() {
        return item.getCards();
    }

    @Override
    public String getId() {
        return item.getId();
    }

    @Override
    public ItemType getType() {
        return item.getType();
    }

    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public String getPackageName() {
        return item.getPackageName();
    }

    @Override
    public List<Action> getActions() {
        return item.getActions();
    }

    /**
     * The rel is passed through unchanged, so DataUtil.getIntent gets the same Action from the
     * wrapper as from the item.
     */
    @Override
    public Action getAction(String linkRel) {
        return item.getAction(linkRel);
    }

    @Override
    public ImageReference getIcon() {
        return item.getIcon();
    }

    @Override
    public String getReason() {
        return item.getReason();
    }

    @Override
    public String getGenre() {
        return item.getGenre();
    }

    @Override
    public String getStudio() {
        return item.getStudio();
    }

    @Override
    public Rating getRating() {
        return item.getRating();
    }

    @Override
    public String getReleaseYear() {
        return item.getReleaseYear();
    }

    @Override
    public String getArtist() {
        return item.getArtist();
    }

    @Override
    public boolean isExplicit() {
        return item.isExplicit();
    }

    @Override
    public String getLabel() {
        return item.getLabel();
    }

    @Override
    public String getVendor() {
        return item.getVendor();
    }

    @Override
    public Link getDetailsLink() {
        return item.getDetailsLink();
    }

    @Override
    public String getProvider() {
        return item.getProvider();
    }

    @Override
    public String getReleaseDate() {
        return item.getReleaseDate();
    }

    @Override
    public String getPrice() {
        return item.getPrice();
    }

    @Override
    public List<String> getPlatform() {
        return item.getPlatform();
    }

    @Override
    public String getSubTitle() {
        return item.getSubTitle();
    }

    @Override
    public String getPublisherLogoUrlSimple() {
        return item.getPublisherLogoUrlSimple();
    }

    @Override
    public String getPublisherLogoUrlDetailed() {
        return item.getPublisherLogoUrlDetailed();
    }

    @Override
    public Item.ContentRating getContentRating() {
        return item.getContentRating();
    }

    @Override
    public Item.Installation getInstallation() {
        return item.getInstallation();
    }

    @Override
    public String toString() {
        return item.toString();
    }

    /**
     * Calling equals(o) gives the same result as item.equals(o), and hashCode matches the item's,
     * so the wrapper behaves like its item in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        return item.equals(o);
    }

    @Override
    public int hashCode() {
        return item.hashCode();
    }
}
