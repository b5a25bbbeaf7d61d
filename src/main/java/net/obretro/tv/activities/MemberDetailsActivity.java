/*
 * Details screen for a Member, whose content is the fragment with id member_details_fragment; show
 * starts it with the member as an extra and a shared-element transition, and activity results
 * reaching it are handed on to that fragment.
 */
package net.obretro.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import net.obretro.model.Member;
import net.obretro.tv.R;

public class MemberDetailsActivity extends ContainerActivity {

    public static final String EXTRA_MEMBER = "member";
    public static final String EXTRA_SHARED_ELEMENT = "hero";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_details);
    }

    @Override
    public boolean onSearchRequested() {
        // Search requests open SearchActivity instead of the system search UI; returning true
        // reports the request as handled.
        Intent search = new Intent(this, SearchActivity.class);
        startActivity(search);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving at the activity are passed on so the fragment can act on them.
        getFragmentManager().findFragmentById(R.id.member_details_fragment)
                .onActivityResult(requestCode, resultCode, data);
    }

    public static void show(Activity context, Member member, String sharedElementName, View sharedElementView) {
        Intent intent = new Intent(context, MemberDetailsActivity.class);
        intent.putExtra(MemberDetailsActivity.EXTRA_MEMBER, member);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context,
                sharedElementView, sharedElementName);
        context.startActivity(intent, options.toBundle());
    }
}
