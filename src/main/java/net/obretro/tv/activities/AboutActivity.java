/*
 * Activity that only shows the activity_about layout on top of the ContainerActivity base.
 */
package net.obretro.tv.activities;

import android.os.Bundle;

import net.obretro.tv.R;

public class AboutActivity extends ContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
