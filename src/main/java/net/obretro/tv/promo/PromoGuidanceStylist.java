/*
 * Supplies the promo step's guidance panel from a custom layout. It fills in support contacts from
 * the app configuration, and adds IME show and hide animations on the content view. onCreateView
 * looks up the views that setupSupportInfo and the animator hooks use later, so those fields stay
 * null until the view exists.
 */
package net.obretro.tv.promo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.support.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.obretro.model.Configuration;
import net.obretro.model.SupportInfo;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;

public class PromoGuidanceStylist extends GuidanceStylist {

    private View content;
    private TextView supportTitleText;
    private TextView supportContactsText;

    @Override
    public int onProvideLayoutId() {
        return R.layout.promo_guidance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
        View view = super.onCreateView(inflater, container, guidance);

        content = view.findViewById(R.id.content);
        supportTitleText = (TextView) view.findViewById(R.id.promo_support_title);
        // The support views keep the visibility set in their layout unless setupSupportInfo finds
        // contacts to show.
        supportContactsText = (TextView) view.findViewById(R.id.promo_support_contacts);

        setupSupportInfo();

        return view;
    }

    private void setupSupportInfo() {
        Configuration config = AppConfig.getConfiguration();
        if (config == null) {
            return;
        }

        SupportInfo info = config.getSupportInfo();
        // The method returns without changes when there is no configuration, no support info, or
        // neither a phone nor an email.
        if (info == null || !(info.hasEmail() || info.hasPhone())) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        if (info.hasPhone()) {
            // Each contact is prefixed with a bullet and a space, and the phone always comes
            // first.
            builder.append("\u2022 ").append(info.getPhone());
        }

        if (info.hasEmail()) {
            // The newline goes in only between two entries. With both set the text is "• phone\n•
            // email", and with only an email it is "• email".
            if (info.hasPhone()) {
                builder.append("\n");
            }

            builder.append("\u2022 ").append(info.getEmail());
        }

        supportContactsText.setText(builder.toString());

        supportTitleText.setVisibility(View.VISIBLE);
        supportContactsText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onImeAppearing(@NonNull List<Animator> animators) {
        super.onImeAppearing(animators);

        // The base animators run on the default views, and this one is added so the custom content
        // block moves with them.
        createNewAnimator(animators, content, R.attr.guidedStepImeAppearingAnimation);
    }

    @Override
    public void onImeDisappearing(@NonNull List<Animator> animators) {
        super.onImeDisappearing(animators);

        createNewAnimator(animators, content, R.attr.guidedStepImeDisappearingAnimation);
    }

    private void createNewAnimator(List<Animator> animators, View v, int attrId) {
        // Before onCreateView the content view is null, and then no animator is added.
        if (v != null) {
            Context ctx = v.getContext();
            final TypedValue typedValue = new TypedValue();
            // The theme attribute resolves to an animator resource id, which is inflated and aimed
            // at the view.
            ctx.getTheme().resolveAttribute(attrId, typedValue, true);
            final Animator animator = AnimatorInflater.loadAnimator(ctx, typedValue.resourceId);
            animator.setTarget(v);
            animators.add(animator);
        }
    }
}
