package net.obretro.tv.activities;

import android.content.Intent;
import android.os.Bundle;

import net.obretro.tv.R;

/**
 * The launcher screen: hosts the main browse fragment.
 */
public class MainActivity extends ContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts some screens through this activity (the error screen, sign-in from
        // a channel), so their results are handed on to it.
        getFragmentManager().findFragmentById(R.id.main_fragment)
                .onActivityResult(requestCode, resultCode, data);
    }
}
