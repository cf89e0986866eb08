// Replacement of the support library's ActionBar: a wrapper of the framework action bar that keeps
// the title itself and tolerates a window without one.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {
    private final Activity activity;
    private CharSequence title;

    ActionBar(Activity activity) {
        this.activity = activity;
        this.title = activity.getTitle();
    }

    private android.app.ActionBar bar() {
        return activity.getActionBar();
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (bar() != null) {
            bar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar() != null) {
            bar().setHomeButtonEnabled(enabled);
        }
    }

    public void setIcon(int resId) {
        if (bar() != null) {
            bar().setIcon(resId);
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (bar() != null) {
            bar().setTitle(title);
        }
    }

    public CharSequence getTitle() {
        return title;
    }

    public void hide() {
        if (bar() != null) {
            bar().hide();
        }
    }
}
