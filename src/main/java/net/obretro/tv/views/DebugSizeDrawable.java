/*
 * Debug overlay drawable that darkens its host view and prints the host's size in dp and its
 * width-to-height ratio near the centre. addForView attaches it to the host's overlay, and from
 * then on the view system calls draw using the host's current size.
 */
package net.obretro.tv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import net.obretro.utils.ScreenUtils;

/**
 * Overlay showing the host view's size in dp and its aspect ratio.
 *
 * Usage:
 *
 * DebugSizeDrawable.addForView(view);
 */
public class DebugSizeDrawable extends Drawable {

    public static void addForView(View view) {
        // View overlays exist from API 18, so on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.getOverlay().add(new DebugSizeDrawable(view));
        }
    }

    private final View host;
    private final Context context;
    private final Paint colorPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Rect textBounds = new Rect();

    public DebugSizeDrawable(View host) {
        this.host = host;
        this.context = host.getContext();

        colorPaint.setColor(Color.BLACK);
        // An alpha of 150 out of 255 lets the view show through the black tint.
        colorPaint.setAlpha(150);

        textPaint.setColor(Color.WHITE);
        // Paint text size is in pixels, so the labels do not scale with screen density.
        textPaint.setTextSize(48);
    }

    @Override
    public void draw(Canvas canvas) {
        final int width = host.getWidth();
        final int height = host.getHeight();
        canvas.drawRect(0, 0, width, height, colorPaint);

        // Pixel sizes are converted to dp and truncated to whole numbers before the ratio is
        // computed.
        final int wDp = (int)ScreenUtils.convertPixelsToDp(context, width);
        final int hDp = (int)ScreenUtils.convertPixelsToDp(context, height);
        final float sRatio = 1.0f * wDp / hDp;

        final String wText = String.valueOf(wDp);
        final String hText = String.valueOf(hDp);
        final String sizeText = wText + "x" + hText;
        textPaint.getTextBounds(sizeText, 0, sizeText.length(), textBounds);
        final float y = (height - textBounds.height()) * 0.5f;
        canvas.drawText(sizeText, (width - textBounds.width()) * 0.5f, y, textPaint);

        // Rounds to two decimals: 1920 by 1080 dp gives 1.7777, which becomes 178 / 100 = 1.78.
        final String ratioText = String.valueOf(Math.round(sRatio * 100) / 100.0f);
        textPaint.getTextBounds(ratioText, 0, ratioText.length(), textBounds);
        // The ratio line is drawn two text heights below the size line's baseline.
        canvas.drawText(ratioText, (width - textBounds.width()) * 0.5f, y + textBounds.height() * 2, textPaint);
    }

    /**
     * Alpha and colour filters are ignored, and the opacity is reported as UNKNOWN.
     */
    @Override
    public void setAlpha(int i) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
