// Replacement of the support library's ViewPager: shows one page at a time through its adapter,
// moves to the next or previous page on a horizontal swipe and tells its listener.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    private FragmentPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current;
    private float downX;
    private float downY;
    private final int touchSlop;

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setAdapter(PagerAdapter adapter) {
        // Unlike the support ViewPager, which takes any PagerAdapter or null, this stub casts to
        // FragmentPagerAdapter and calls it, so other adapters or null throw.
        this.adapter = (FragmentPagerAdapter) adapter;
        current = 0;
        this.adapter.showPage(getId(), 0);
    }

    private void moveTo(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount() || position == current) {
            return;
        }
        current = position;
        adapter.showPage(getId(), position);
        if (listener != null) {
            // The page jumps without scrolling, so onPageScrolled comes once with offset 0, unlike
            // the support class's many offsets.
            listener.onPageScrolled(position, 0f, 0);
            listener.onPageSelected(position);
            listener.onPageScrollStateChanged(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(ev.getX() - downX);
            return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    moveTo(dx < 0 ? current + 1 : current - 1);
                }
                return true;
            default:
                return true;
        }
    }
}
