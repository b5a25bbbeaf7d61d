/*
 * Mutable holder for one TV package's state: id, purchase flag, title, price, expiration,
 * description and channel count. Values are set through setters after the no-argument constructor,
 * or copied from another instance. setTitle and setDescription return this so they can be chained;
 * the other setters return nothing.
 */
package net.obretro.model;

public class TvPackageStatus{
    private int id;
    private boolean purchased;

    private String title;
    private String price;
    private String expiration;
    private String description;
    private int channelsCount;

    /**
     * Copies id, title, price, purchased and description from item. expiration and channelsCount
     * are not copied and stay at null and 0.
     */
    public TvPackageStatus(TvPackageStatus item) {
        id = item.id;
        title = item.title;
        price = item.price;
        purchased = item.purchased;
        description = item.description;
    }

    public TvPackageStatus() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getPrice() {
        return price;
    }

    public void setChannelsCount(int channelsCount) {
        this.channelsCount = channelsCount;
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getTitle() {
        return title;
    }

    public TvPackageStatus setTitle(String title) {
        this.title = title;
        return  this;
    }
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
    public TvPackageStatus setDescription(String description) {
        this.description = description;
        return this;
    }
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Prints id, purchased, price, expiration and description; title and channelsCount are
        // left out.
        return "TvPackageStatus{" +
                "id=" + id +
                ", purchased=" + purchased +
                ", price='" + price + '\'' +
                ", expiration='" + expiration + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
