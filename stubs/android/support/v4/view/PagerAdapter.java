// Replacement of the support library's PagerAdapter: the page count that ViewPager asks for.
package android.support.v4.view;

public abstract class PagerAdapter {
    public abstract int getCount();
}
