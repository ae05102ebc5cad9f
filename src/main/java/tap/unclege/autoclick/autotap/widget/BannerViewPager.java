/*
 * A ViewPager whose swiping can be switched off by setScrollEnabled while paging from code keeps
 * working. With scrolling disabled, both touch methods return false, so the pager neither steals
 * nor consumes touches.
 */
package tap.unclege.autoclick.autotap.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; paging from code still works.
 */
public class BannerViewPager extends ViewPager {
    private boolean scrollEnabled = true;

    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the pager never intercepts, so children keep their touches.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, touches are not consumed, so no drag starts.
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
