package com.google.android.exoplayer.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 1.x's subtitle view: it keeps the cues, style and text size it is given
 * and draws nothing.
 */
public final class SubtitleLayout extends View {

    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private List<Cue> mCues = Collections.emptyList();
    private CaptionStyleCompat mStyle;
    private float mTextSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCues(List<Cue> cues) {
        mCues = cues == null ? Collections.<Cue>emptyList() : cues;
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        mStyle = style;
        invalidate();
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        mTextSizeFraction = fractionOfHeight;
        invalidate();
    }
}
