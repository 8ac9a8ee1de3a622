/*
 * Sets up screens that have a plain action bar. onCreate shows the subclass's layout, showUpButton
 * turns on the home-as-up arrow, and pressing that arrow finishes the activity.
 */
package com.pelnenix.bearing.widget;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Base of the screens with a plain action bar and an up button.
 */
public abstract class BaseToolbarActivity extends FragmentActivity {
    protected abstract int specifyContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(specifyContentViewId());
    }

    /**
     * Does nothing when the activity has no action bar, because getActionBar then returns null.
     */
    protected void showUpButton() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
