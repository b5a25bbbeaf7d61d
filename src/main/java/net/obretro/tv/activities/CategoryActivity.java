/*
 * Opens a category screen: show puts the Category into the intent under EXTRA_CATEGORY, and
 * onCreate adds a CategoryFragment, which reads it back from the activity's intent.
 */
package net.obretro.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.obretro.model.Category;
import net.obretro.tv.fragments.CategoryFragment;

/**
 * The screen of a category's videos, opened from a "show all" card.
 */
public class CategoryActivity extends ContainerActivity {

    public static final String EXTRA_CATEGORY = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new CategoryFragment()).commit();
        }
    }

    public static void show(Activity context, Category category) {
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra(EXTRA_CATEGORY, category);
        context.startActivity(intent);
    }
}
