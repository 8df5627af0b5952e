/*
 * Gives each screen a fixed start. onCreate sets the layout through the subclass hook, then
 * installs the toolbar and the Up arrow; onPostCreate, once the views exist, reports the toolbar
 * colour and triggers the ad hook. Up returns to the launcher when the screen's parent is
 * reachable and otherwise just finishes. ParentChecker works out and caches that reachability.
 */
package com.mivorio.dev391844.app835828;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: the screen's layout hook, its Toolbar as the action bar, and Up to the
 * "material" launcher screen when that screen lists this one.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; it must hold a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById below, or the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // getSupportActionBar is non-null here because setSupportActionBar has just run.
            if (isParentReachable())
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now; hand it the toolbar's colour, or -1 when it has none.
        Toolbar toolbar = findViewById(R.id.toolbar);
        int color = toolbar != null && toolbar.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
        // The text colour is always -1 here; subclasses override these hooks, which do nothing in
        // this class.
        onToolbarSwatchReady(color, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(resId);
    }

    /** Called once the screen exists, with the toolbar's colour and its text colour (-1: none). */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen exists, when its ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** The base menu setup, after the screen has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        // CLEAR_TOP with SINGLE_TOP brings back the existing launcher and closes the screens above
        // it instead of stacking a new one; the screen finishes in both cases.
        if (isParentReachable())
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /** Finds whether a screen's "material" parent, the launcher, lists it; the answer is kept. */
    public static class ParentChecker {
        /**
         * Null until the first check; after that, the stored answer is returned, even for a later
         * activity or navigation type.
         */
        private Boolean reachable;

        public boolean isReachable(Activity activity, String navigationType) {
            // The activity must be a MivorioActivity, or the cast throws; its simple class name is
            // looked up in its own parent class names.
            if (reachable == null)
                reachable = MainActivity.NAVIGATION_TYPE.equals(navigationType)
                        && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
                        .contains(activity.getClass().getSimpleName());
            return reachable;
        }
    }
}
