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

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean enabled) {
        if (bar() != null) {
            bar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** setHomeButtonEnabled. */
    public void b(boolean enabled) {
        if (bar() != null) {
            bar().setHomeButtonEnabled(enabled);
        }
    }

    /** setIcon. */
    public void a(int resId) {
        if (bar() != null) {
            bar().setIcon(resId);
        }
    }

    /** setTitle. */
    public void a(CharSequence title) {
        setTitle(title);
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
