/*
 * Hosts a GameFragment inside the inherited guide screen, giving it the launching intent's extras
 * as arguments, and offers a view-click entry that forwards to the inherited logIn().
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.widget.GuideActivity;

public class GameActivity extends GuideActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation, when the fragment manager restores the tagged fragment on its
        // own.
        if (savedInstanceState == null) {
            final Fragment frag = new GameFragment();
            Bundle bundle = this.getIntent().getExtras();
            frag.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, frag, "game_fragment_tag")
                    .commit();

        }
    }

    public void logIn(final View v) {
        logIn();
    }
}
