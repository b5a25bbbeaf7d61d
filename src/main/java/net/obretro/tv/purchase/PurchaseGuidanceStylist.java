/*
 * Draws the guidance panel of the purchase steps with a custom layout. onCreateView lets the
 * leanback base class inflate the layout from onProvideLayoutId, then injects the title, subtitle
 * and poster views from its content child. update fills those views to suit the product type. The
 * IME callbacks add theme-defined animators that move the same content view.
 */
package net.obretro.tv.purchase;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import net.obretro.tv.R;
import net.obretro.tv.purchase.model.Product;
import net.obretro.tv.utils.FormatUtils;
import net.obretro.tv.utils.ImageHelper;
import net.obretro.utils.ViewUtils;

public final class PurchaseGuidanceStylist extends GuidanceStylist {

    @InjectView(R.id.title)
    TextView titleView;

    @InjectView(R.id.subtitle)
    TextView subtitleView;

    @InjectView(R.id.poster)
    ImageView posterView;

    /**
     * Null until onCreateView runs; update reads it without a check, so it must be called only
     * after the view exists.
     */
    private View content;

    @Override
    public int onProvideLayoutId() {
        return R.layout.purchase_guidance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
        View view = super.onCreateView(inflater, container, guidance);
        content = view.findViewById(R.id.content);
        // Injection searches only under content, so the three ids must sit inside that child of
        // the layout.
        ButterKnife.inject(this, content);

        return view;
    }

    public void update(Product product) {
        Resources resources = content.getContext().getResources();

        // Any type other than these three leaves the views as they are.
        switch (product.getType()) {
            case VIDEO: {
                titleView.setText(product.getTitle());
                // Only the title and poster are set for a video; the subtitle keeps its layout
                // text.
                ImageHelper.load(posterView, product.getPosterUrl());
                break;
            }

            case SUBSCRIPTION: {
                titleView.setText(content.getContext().getString(R.string.title_subscriptions));
                subtitleView.setText(content.getContext().getString(R.string.subscriptions_promo_message));
                ViewUtils.gone(posterView);
                break;
            }

            case TV_PACKAGE: {
                titleView.setText(product.getTitle());
                ViewUtils.gone(posterView);

                // Example: description "Sports" followed by a newline, then FormatUtils'
                // channel-count text for product.getChannels().
                StringBuilder subtitle = new StringBuilder();
                subtitle.append(product.getDescription());
                subtitle.append("\n");

                subtitle.append(FormatUtils.formatChannelsCount(resources, product.getChannels()));

                subtitleView.setText(subtitle);
                break;
            }
        }
    }

    @Override
    public void onImeAppearing(@NonNull List<Animator> animators) {
        super.onImeAppearing(animators);
        createNewAnimator(animators, content, R.attr.guidedStepImeAppearingAnimation);
    }

    @Override
    public void onImeDisappearing(@NonNull List<Animator> animators) {
        super.onImeDisappearing(animators);
        createNewAnimator(animators, content, R.attr.guidedStepImeDisappearingAnimation);
    }

    private void createNewAnimator(List<Animator> animators, View v, int attrId) {
        // IME events that arrive before onCreateView add no animator.
        if (v == null) {
            return;
        }
        Context ctx = v.getContext();
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute, following references, to the animator resource that
        // loadAnimator inflates.
        ctx.getTheme().resolveAttribute(attrId, typedValue, true);
        Animator detailsAnimator = AnimatorInflater.loadAnimator(ctx, typedValue.resourceId);
        detailsAnimator.setTarget(v);
        animators.add(detailsAnimator);
    }
}
