package com.rennonor.lagudjremix.lengkap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar, and calls the screen's
 * hooks once the toolbar's colours are known and when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * @param backgroundColor The toolbar's background colour, or -1 for none.
     * @param swatchColor     The colour for the controls drawn on it, or -1 to take it from the
     *                        toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int swatchColor);

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Ads load after the first frame, so they never hold up the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the screen is showing; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    static class ParentHelper {

        /**
         * @return True when the screen names a parent screen that the app declares.
         */
        boolean isParentReachable(Activity activity, String navigationStyle) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not one of the app's screens.
                }
            }
            return false;
        }
    }
}
