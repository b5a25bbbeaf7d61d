/*
 * Activity that only sets the activity_tv_channels layout on top of the ContainerActivity base.
 */
package net.obretro.tv.activities;

import android.os.Bundle;

import net.obretro.tv.R;

public class TvChannelsActivity extends ContainerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_channels);
    }
}
