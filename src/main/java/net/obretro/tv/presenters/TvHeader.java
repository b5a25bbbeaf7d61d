/*
 * A row header that carries a TV package's status fields next to HeaderItem's id and name, for
 * TvPackageHeaderPresenter to show. Each field has a plain getter and setter, and fields left
 * unset keep Java's defaults: 0, false or null.
 */
package net.obretro.tv.presenters;

import androidx.leanback.widget.HeaderItem;

/**
 * Row header of a TV package: the package status fields that TvPackageHeaderPresenter shows. The
 * description is HeaderItem's own.
 */
public class TvHeader extends HeaderItem {

    private int channelsCount;
    private boolean purchased;
    /**
     * Expiration and price are held as ready-made strings to show; nothing here formats them.
     */
    private String expiration;
    private String price;

    public TvHeader(long id, String name) {
        super(id, name);
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public void setChannelsCount(int channelsCount) {
        this.channelsCount = channelsCount;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
