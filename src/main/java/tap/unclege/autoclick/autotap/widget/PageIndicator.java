/*
 * Draws a centred row of dots, one per page, tinting and widening them to show the current page
 * and the progress of a scroll between two pages. State arrives through direct calls to
 * setPageCount, setCurrentPage and setScrollProgress, or from an attached ViewPager. The pager's
 * page changes update the scroll state, and its adapter's data changes update the count. Styled
 * attributes set the drawable, the selected scale, the spacing and the two tints, while each dot's
 * base size comes from the drawable's intrinsic size. Measuring fits the dots plus padding, and
 * drawing blends each dot's width and colour by how far the scroll has moved toward or away from
 * it.
 */
package tap.unclege.autoclick.autotap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import tap.unclege.autoclick.autotap.deeptown.R;

public class PageIndicator extends View {
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

    private int currentPage;
    /**
     * These three fields hold the page the scroll starts from, the page it moves toward and the
     * fraction of the way between them, as last passed to setScrollProgress.
     */
    private int scrollPosition;
    private int scrollTarget;
    private float scrollOffset;
    private int pageCount;
    private int unselectedColor, selectedColor;
    private int indicatorGap;
    private Drawable indicatorDrawable;
    private ViewPager viewPager;
    private PagerChangeListener pageListener = new PagerChangeListener();
    private ViewPager.OnAdapterChangeListener adapterChangeListener = new AdapterChangeListener();
    private PagerAdapter pagerAdapter;
    /**
     * This is the width multiplier for a fully selected dot; at 1, selected dots are no wider.
     */
    private float selectedScale;

    /**
     * Keeps the dot count equal to the attached adapter's getCount whenever its data changes or is
     * invalidated.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePageCount();
        }

        @Override
        public void onInvalidated() {
            updatePageCount();
        }
    };

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.pageCount = 0;
        selectedScale = 1;
        // Values fall back to the ViewPagerPageIndicatorStyle style. If even that lacks them, the
        // scale is 1, the spacing 0 and both tints 0, which is fully transparent.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ViewPagerPageIndicator, defStyleAttr,
                R.style.ViewPagerPageIndicatorStyle);
        setIndicator(a.getDrawable(R.styleable.ViewPagerPageIndicator_indicatorDrawable));
        setIndicatorSelectedScale(a.getFloat(R.styleable.ViewPagerPageIndicator_indicatorScale, 1));
        setIndicatorGap(a.getDimensionPixelSize(R.styleable.ViewPagerPageIndicator_indicatorSpacing, 0));
        int selectedColor = a.getColor(R.styleable.ViewPagerPageIndicator_indicatorTintSelected, 0);
        int unselectedColor = a.getColor(R.styleable.ViewPagerPageIndicator_indicatorTintUnselected, 0);
        a.recycle();
        setColors(selectedColor, unselectedColor);
    }

    public void setIndicator(Drawable indicator) {
        indicatorDrawable = indicator;
        requestLayout();
    }

    public void setIndicatorSelectedScale(float indicatorSelectedScale) {
        selectedScale = indicatorSelectedScale;
        requestLayout();
    }

    public void setIndicatorGap(int indicatorGap) {
        this.indicatorGap = indicatorGap;
        requestLayout();
    }

    public void setColors(int selectedColor, int unselectedColor) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        invalidate();
    }

    /**
     * The indexes are compared with dot indexes in onDraw, so they only affect dots when they lie
     * within 0 to pageCount - 1. Any other value leaves every dot at zero progress.
     */
    public void setScrollProgress(int pos, int target, float offset) {
        this.scrollPosition = pos;
        this.scrollTarget = target;
        this.scrollOffset = offset;
        invalidate();
    }

    /**
     * Detaches the listeners from any earlier pager before attaching to this one. It then reads
     * the pager's current item and adapter so the dots match at once.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnAdapterChangeListener(adapterChangeListener);
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        syncCurrentPage();
        setPagerAdapter(this.viewPager.getAdapter());
        this.viewPager.addOnPageChangeListener(pageListener);
        this.viewPager.addOnAdapterChangeListener(adapterChangeListener);
        this.viewPager = viewPager;
        requestLayout();
    }

    private void syncCurrentPage() {
        setCurrentPage(this.viewPager.getCurrentItem());
    }

    /**
     * Moves the observer only when the adapter really changes, so the same adapter is never
     * registered twice. A null adapter gives a count of 0.
     */
    private void setPagerAdapter(PagerAdapter adapter) {
        if (this.pagerAdapter != adapter) {
            if (this.pagerAdapter != null) {
                this.pagerAdapter.unregisterDataSetObserver(dataSetObserver);
            }
            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
            this.pagerAdapter = adapter;
            updatePageCount();
        }
    }

    private void updatePageCount() {
        setPageCount(pagerAdapter != null ? pagerAdapter.getCount() : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getContentWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getContentHeight() + getPaddingTop() + getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth, measuredHeight;
        // EXACTLY takes the parent's size, AT_MOST caps the desired size at it, and UNSPECIFIED
        // uses the desired size as it is.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(desiredWidth, widthSize);
        } else {
            measuredWidth = desiredWidth;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(desiredHeight, heightSize);
        } else {
            measuredHeight = desiredHeight;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int getRawDotWidth() {
        return indicatorDrawable != null ? indicatorDrawable.getIntrinsicWidth() : 0;
    }

    private int getRawDotHeight() {
        return indicatorDrawable != null ? indicatorDrawable.getIntrinsicHeight() : 0;
    }

    private int getContentWidth() {
        // Every dot but one takes its raw width plus a gap, and one takes the scaled width. For
        // example, 4 pages, 10 px dots, a 6 px gap and scale 1.5 give 3 * 16 + 15 = 63.
        return (getPageCount() - 1) * (getRawDotWidth() + indicatorGap) + (int) (getRawDotWidth() * selectedScale);
    }

    private int getContentHeight() {
        // With no pages the height is 0; otherwise the row is one drawable tall.
        return getPageCount() == 0 ? 0 : getRawDotHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();

        // Centres the dot row inside the padded area, then shifts it by the left and top padding.
        int startLeft = (availableWidth - contentWidth) / 2;
        int startTop = (availableHeight - contentHeight) / 2;

        startLeft += getPaddingLeft();
        startTop += getPaddingTop();

        int dotHeight = getRawDotHeight();
        // This is the extra width a dot gains at full selection, for example 0.5 for scale 1.5.
        float scaleFactor = selectedScale - 1;

        // Restoring to this save point undoes the per-dot translations, so later drawing is
        // unaffected.
        int originalCount = canvas.save();
        canvas.translate(startLeft, startTop);

        int pageCount = getPageCount();
        int currentPage = getCurrentPage();

        for (int i = 0; i < pageCount; i++) {
            //scrolling
            float progress = 0;
            // The dot being left gets progress 1 - offset and the dot being approached gets the
            // offset itself. At offset 0.25 they get 0.75 and 0.25, and every other dot gets 0.
            if (i == scrollPosition) {
                progress = 1 - scrollOffset;
            } else if (i == scrollTarget) {
                progress = scrollOffset;
            }
            // Width grows from the dot height with progress: height 10, scale 1.5 and progress
            // 0.75 give 10 * 1.375 = 13.75, truncated to 13.
            int width = (int) (dotHeight * (1 + scaleFactor * progress));
            int blendColor;
            // The current page's colour moves quickly along the decelerate curve, while other dots
            // move slowly along the accelerate curve, so the two dots in a scroll change at
            // different rates.
            if (i == currentPage) {
                blendColor = ColorUtils.blendARGB(unselectedColor, selectedColor,
                        decelerateInterpolator.getInterpolation(progress));
            } else {
                blendColor = ColorUtils.blendARGB(unselectedColor, selectedColor,
                        accelerateInterpolator.getInterpolation(progress));
            }
            // Bounds start at the translated origin, and SRC_IN recolours the drawable's opaque
            // pixels with the blended colour.
            indicatorDrawable.setBounds(0, 0, width, contentHeight);
            indicatorDrawable.setColorFilter(blendColor, PorterDuff.Mode.SRC_IN);
            indicatorDrawable.draw(canvas);

            // Steps by this dot's actual width, so a wider dot pushes the rest along.
            canvas.translate(indicatorGap + width, 0);
        }
        canvas.restoreToCount(originalCount);
    }

    /**
     * Tracks the scroll state so that a page selected while idle, as in a jump with no drag,
     * resets the progress to rest on that item.
     */
    private class PagerChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Position 2 at offset 0.4 targets ceil(2.4) = 3; at offset 0 the target equals the
            // position.
            int targetPosition = (int) Math.ceil(position + positionOffset);
            setScrollProgress(position, targetPosition, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                int currentOrTargetItem = PageIndicator.this.viewPager.getCurrentItem();
                setScrollProgress(currentOrTargetItem, currentOrTargetItem, 0);
            }
            setCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            // When scrolling ends, leftover progress is cleared so only the settled item is
            // marked.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                int currentOrTargetItem = PageIndicator.this.viewPager.getCurrentItem();
                setScrollProgress(currentOrTargetItem, currentOrTargetItem, 0);
            }
        }
    }

    private class AdapterChangeListener implements ViewPager.OnAdapterChangeListener {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldPagerAdapter, @Nullable PagerAdapter newPagerAdapter) {
            // Reads the adapter back from the pager rather than from the callback arguments.
            setPagerAdapter(viewPager.getAdapter());
        }
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public void setPageCount(int pageCount) {
        // A new count changes the row's width, so a new layout is requested rather than only a
        // redraw.
        this.pageCount = pageCount;
        requestLayout();
    }

    protected int getPageCount() {
        return pageCount;
    }

    protected int getCurrentPage() {
        return currentPage;
    }
}
