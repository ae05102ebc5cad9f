/*
 * Shows an endlessly looping, auto-advancing carousel with a dot indicator laid over its bottom
 * edge. The LoopPagerAdapter reports three copies of its real pages. Whenever a scroll settles,
 * the Banner jumps without animation to the same page in the middle copy, so there is always room
 * to swipe either way. Every three seconds a posted task advances one page using a slower scroller
 * swapped in by reflection; dragging or losing window focus cancels it, and settling or regaining
 * focus schedules it again. Positions are reduced modulo the real count before they reach the
 * PageIndicator.
 */
package tap.unclege.autoclick.autotap.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;

import tap.unclege.autoclick.autotap.deeptown.R;

public class Banner extends FrameLayout {
    private BannerViewPager viewPager;
    private LoopPagerAdapter adapter;

    public Banner(@NonNull Context context) {
        super(context);
        init();
    }

    public Banner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Banner(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Banner(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private PageIndicator indicator;

    private void init() {
        viewPager = new BannerViewPager(getContext());
        hookScroller(viewPager);

        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The target is the page being scrolled toward: position 5 at offset 0.3 gives
                // ceil(5.3) = 6, and with 4 real pages these reduce to 1 and 2 for the indicator.
                // At offset 0 the target equals the position.
                int targetPosition = (int) Math.ceil(position + positionOffset);
                int pageCount = adapter.getRealCount();
                if (pageCount > 0) {
                    position %= pageCount;
                    targetPosition %= pageCount;
                }
                indicator.setScrollProgress(position, targetPosition, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once the pager settles it snaps back into the middle copy before the next
                // advance is scheduled. A drag cancels the pending advance and restores the stock
                // scroller, so the user's own motion keeps normal timing.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    realignPosition();
                    startAutoScroll();
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopAutoScroll();
                }
            }
        });
        this.addView(viewPager);
        indicator = new PageIndicator(getContext());
        LayoutParams indicatorLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorLayoutParam.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.banner_page_indicator_bottom_margin);
        this.addView(indicator, indicatorLayoutParam);
    }

    public void setAdapter(LoopPagerAdapter adapter) {
        this.adapter = adapter;
        viewPager.setAdapter(this.adapter);
        // The adapter holds this single observer, so its notifyDataSetChanged also reruns refresh.
        // Calling setAdapter again replaces the observer.
        this.adapter.setObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refresh();
            }
        });
        refresh();
    }

    /**
     * Recentres the pager, resizes the dots and restarts the timer. With one page or none, swiping
     * is turned off, the indicator is hidden and startAutoScroll posts nothing.
     */
    private void refresh() {
        realignPosition();
        updateIndicator();
        startAutoScroll();
        boolean enableScroll = adapter.getRealCount() > 1;
        viewPager.setScrollEnabled(enableScroll);
        indicator.setVisibility(enableScroll ? VISIBLE : GONE);
    }

    private void updateIndicator() {
        int count = adapter.getRealCount();
        if (count > 0) {
            indicator.setPageCount(count);
            // Current item 6 with 4 real pages selects dot 2.
            int currentPage = viewPager.getCurrentItem() % count;
            indicator.setCurrentPage(currentPage);
        }
    }


    /**
     * Jumps without animation to the matching item in the middle copy, so the visible page does
     * not change; for example, item 8 with 4 real pages becomes 4.
     */
    private void realignPosition() {
        LoopPagerAdapter adapter = ((LoopPagerAdapter) viewPager.getAdapter());
        viewPager.setCurrentItem(adapter.getRealPosition(viewPager.getCurrentItem()), false);
    }

    /**
     * Swaps in the slow scroller, animates one page forward and reposts itself, giving one advance
     * every three seconds until it is removed. The settle to idle that follows realigns the
     * position.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            switchScroller(true);
            int nextPosition = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(nextPosition);
            startAutoScroll();
        }
    };

    public void startAutoScroll() {
        // Removing first keeps at most one pending advance, however often this is called.
        viewPager.removeCallbacks(autoScrollTask);
        if (adapter.getRealCount() > 1) {
            viewPager.postDelayed(autoScrollTask, 3000);
        }
    }

    public void stopAutoScroll() {
        viewPager.removeCallbacks(autoScrollTask);
        // Puts the stock scroller back, since the slow one stays installed after an advance and
        // would stretch drags and flings to one second.
        switchScroller(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    Scroller slowScroller;
    Scroller originalScroller;

    /**
     * Reads ViewPager's private mScroller field by reflection to keep the stock scroller. It then
     * builds a replacement that ignores any requested duration and always animates for 1000 ms
     * with strong deceleration. If the reflection fails, the trace is printed and neither scroller
     * is set.
     */
    private void hookScroller(ViewPager viewPager) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            originalScroller = (Scroller) scrollerField.get(this.viewPager);
            slowScroller = new Scroller(viewPager.getContext(), new DecelerateInterpolator(3)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, 1000);
                }

                @Override
                public void startScroll(int startX, int startY, int dx, int dy) {
                    super.startScroll(startX, startY, dx, dy, 1000);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the chosen scroller into the same private field, looking the Field up again on every
     * call.
     */
    private void switchScroller(boolean useSlowScroller) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Scroller scroller = useSlowScroller ? slowScroller : originalScroller;
            scrollerField.set(this.viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes three copies of the real pages so the pager can move past either end of the middle
     * copy. Subclasses supply the real count and create a view for a real index.
     */
    public abstract static class LoopPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getRealCount() * 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps any copy back to a real index; for example, position 7 with 4 real pages
            // creates real page 3.
            int realPosition = position % getRealCount();
            realPosition = realPosition >= 0 ? realPosition : (getCount() + realPosition);
            View view = createView(container, realPosition);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        protected abstract View createView(ViewGroup container, int position);

        protected abstract int getRealCount();

        /**
         * Returns the index of the same page in the middle copy: count 4 and source 9 give base 8
         * and a result of 9 - 8 + 4 = 5. With no pages the position is returned unchanged, which
         * avoids a division by zero.
         */
        public int getRealPosition(int sourcePosition) {
            int count = getRealCount();
            if (count != 0) {
                int base = sourcePosition / count * count;
                return sourcePosition - base + count;
            } else {
                return sourcePosition;
            }
        }

        private DataSetObserver observer;

        public void setObserver(DataSetObserver observer) {
            this.observer = observer;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Besides the pager's own registered observers, the single observer set through
            // setObserver is told too.
            if (observer != null) {
                observer.onChanged();
            }
        }
    }
}
