package com.pelnenix.bearing.widget;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * Base of the screens that carry a navigation drawer. The layout named by specifyContentViewId
 * may hold a DrawerLayout with the id drawer_layout; without one the drawer calls do nothing.
 */
public abstract class BaseDrawerActivity extends FragmentActivity {
    private DrawerLayout drawerLayout;

    protected abstract int specifyContentViewId();

    protected abstract void onDrawerOpen();

    protected abstract void onDrawerClose();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(specifyContentViewId());

        View view = findViewById(R.id.drawer_layout);
        if (view instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) view;
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    onDrawerClose();
                }
            });
        }
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /** State loss is allowed, so this also works after onSaveInstanceState. */
    protected void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * The theme comes from the manifest; only the action bar's menu is rebuilt.
     */
    protected void updateTheme() {
        invalidateOptionsMenu();
    }

    protected boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    protected boolean isBadgeable() {
        return true;
    }

    /**
     * All contexts share the application's resources. Subclasses that override getResources()
     * call this, so it must not call getResources() itself.
     */
    public Resources getResources(DBContext.DBContextType type) {
        return super.getResources();
    }
}
