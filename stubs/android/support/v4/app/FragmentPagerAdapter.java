// Replacement of the support library's FragmentPagerAdapter: ViewPager shows getItem(position)
// through the fragment manager given here.
package android.support.v4.app;

import android.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager manager;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract Fragment getItem(int position);

    /** Puts page position's fragment into the container with the given id, unless it is there. */
    public void showPage(int containerId, int position) {
        String tag = "android:switcher:" + containerId + ":" + position;
        android.app.Fragment shown = manager.findFragmentById(containerId);
        if (shown == null || !tag.equals(shown.getTag())) {
            manager.beginTransaction().replace(containerId, getItem(position), tag).commit();
        }
    }
}
