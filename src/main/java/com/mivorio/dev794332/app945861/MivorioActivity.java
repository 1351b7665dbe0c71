package com.mivorio.dev794332.app945861;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every page: it sets the page's layout and toolbar, loads the ads a moment after
 * the page is shown, and goes Up to the start, which lists the pages.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after onCreate the ads are loaded again, in milliseconds. */
    private static final long AD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a page can go Up to its parent.
     */
    public static class MivorioHelper {
        /**
         * A page listed in its parent class names array is reached from the start, so it can go
         * back there; the style names the navigation look, which is material throughout.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity && Arrays.asList(((MivorioActivity) activity)
                    .getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            final int background = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
            final int textColor = ThemeUtils.getContrastColor(background);
            toolbar.setTitleTextColor(textColor);
            // Told once the page has built its views in its own onCreate.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onToolbarSwatchReady(background, textColor);
                }
            });
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a page's options menu, whose own items the page has inflated; no items are shared
     * between the pages.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once, a moment after the page is created, to load its ads again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's background and title colours are known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Sets the page's layout. */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();
}
