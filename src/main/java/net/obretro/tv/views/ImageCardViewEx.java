package net.obretro.tv.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import net.obretro.tv.R;

/**
 * Image card with a title and a content line under the image, like leanback's ImageCardView, but
 * with its layout and build step open to subclasses.
 */
public class ImageCardViewEx extends BaseCardView {

    private ImageView mImageView;
    private View mInfoArea;
    private TextView mTitleView;
    private TextView mContentView;
    private ImageView mBadgeView;

    public ImageCardViewEx(Context context) {
        this(context, null, R.attr.baseCardViewStyle);
    }

    /**
     * The card is built in the given theme.
     */
    public ImageCardViewEx(Context context, int themeResId) {
        super(new ContextThemeWrapper(context, themeResId), null, R.attr.baseCardViewStyle);
        buildImageCardView(themeResId);
    }

    public ImageCardViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildImageCardView(0);
    }

    /**
     * Inflates the layout of onProvideLayoutId into the card and finds its parts.
     */
    protected void buildImageCardView(int themeResId) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setCardType(CARD_TYPE_INFO_UNDER);
        LayoutInflater.from(getContext()).inflate(onProvideLayoutId(), this);
        mImageView = (ImageView) findViewById(R.id.main_image);
        mInfoArea = findViewById(R.id.info_field);
        mTitleView = (TextView) findViewById(R.id.title_text);
        mContentView = (TextView) findViewById(R.id.content_text);
        mBadgeView = (ImageView) findViewById(R.id.extra_badge);
    }

    protected int onProvideLayoutId() {
        return R.layout.layout_image_card_view;
    }

    /**
     * The view that stands for the card when it moves to another screen.
     */
    public View getCardParent() {
        return mImageView;
    }

    public ImageView getMainImageView() {
        return mImageView;
    }

    public void setMainImageDimensions(int width, int height) {
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mImageView.setLayoutParams(lp);
    }

    public void setMainImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setBadgeImage(Drawable drawable) {
        if (mBadgeView != null) {
            mBadgeView.setImageDrawable(drawable);
            mBadgeView.setVisibility(drawable == null ? GONE : VISIBLE);
        }
    }

    public void setInfoAreaBackgroundColor(int color) {
        if (mInfoArea != null) {
            mInfoArea.setBackgroundColor(color);
        }
    }

    public void setTitleText(CharSequence text) {
        mTitleView.setText(text);
    }

    public CharSequence getTitleText() {
        return mTitleView.getText();
    }

    public void setContentText(CharSequence text) {
        mContentView.setText(text);
    }

    public CharSequence getContentText() {
        return mContentView.getText();
    }

    /**
     * Null when the layout has no content line.
     */
    public TextView getContentView() {
        return mContentView;
    }
}
