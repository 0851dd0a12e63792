package com.pelrovex.frasesdeamigosyamigas;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the app's screens: a plain Activity with the platform action bar. Subclasses give their
 * layout through {@link #setContentView()} and their parent screens through
 * {@link #getParentClassNamesArray()}; the action bar's Up goes to that parent.
 */
public abstract class AndromoActivity extends Activity {

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentNavigationHelper().isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the subclass's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        this.setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            Class<?> parent = ParentNavigationHelper.findParentClass(this);
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentNavigationHelper {

        /**
         * A parent is reachable when getParentClassNamesArray names an activity class of this app
         * other than the activity itself. The style does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParentClass(activity) != null;
        }

        static Class<?> findParentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next name.
                }
            }
            return null;
        }
    }
}
