/*
 * Collects the fields of a recommendation through chained setters and turns them into one
 * notification in build(). The notification is in the recommendation category, uses the bitmap as
 * both its large icon and its big picture, and passes the background image URI as an extra. The id
 * is stored, but build() does not read it.
 */
package net.obretro.tv.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Builds a recommendation card for the TV home screen: a notification of the recommendation
 * category with the video's picture, its background image and the intent that opens it.
 */
public class RecommendationBuilder {

    /**
     * Needed by build(), because Notification.Builder is created from it.
     */
    private Context mContext;
    /**
     * A drawable resource id for the notification's small icon.
     */
    private int mSmallIcon;
    private String mBackgroundUri;
    private int mId;
    private int mPriority;
    private String mTitle;
    private String mDescription;
    private PendingIntent mIntent;
    private Bitmap mBitmap;

    public RecommendationBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public RecommendationBuilder setSmallIcon(int resourceId) {
        mSmallIcon = resourceId;
        return this;
    }

    /**
     * Passed on as the background-image extra, not loaded here.
     */
    public RecommendationBuilder setBackground(String uri) {
        mBackgroundUri = uri;
        return this;
    }

    public RecommendationBuilder setId(int id) {
        mId = id;
        return this;
    }

    public RecommendationBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public RecommendationBuilder setDescription(String description) {
        mDescription = description;
        return this;
    }

    public RecommendationBuilder setIntent(PendingIntent intent) {
        mIntent = intent;
        return this;
    }

    public RecommendationBuilder setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public Notification build() {
        Bundle extras = new Bundle();
        // The URI travels in the notification extras under the background-image key, so the home
        // screen can show it behind the card.
        extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, mBackgroundUri);
        // setLocalOnly keeps the notification off connected devices, and setOngoing stops the user
        // from dismissing it. The same bitmap serves as large icon and big picture.
        return new Notification.BigPictureStyle(new Notification.Builder(mContext)
                .setContentTitle(mTitle)
                .setContentText(mDescription)
                .setPriority(mPriority)
                .setLocalOnly(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLargeIcon(mBitmap)
                .setSmallIcon(mSmallIcon)
                .setContentIntent(mIntent)
                .setExtras(extras))
                .bigPicture(mBitmap)
                .build();
    }
}
