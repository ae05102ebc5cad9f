/*
 * A list row with title, speed and repeat text, a selection indicator, and an action sheet that
 * slides in over the row. Child views are bound in onFinishInflate, so the setters work only after
 * inflation has completed. The action button shows the sheet and cancel hides it. Edit and delete
 * both hide the sheet and then notify the ActionListener. Every state change goes through
 * animateActionSheet, which keeps sheetShown in step with the animation and reports each change to
 * the ActionSheetListener.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListItem extends FrameLayout {
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.speed)
    TextView mSpeed;
    @BindView(R.id.repeat)
    TextView mRepeat;
    @BindView(R.id.indicator)
    View mIndicator;
    @BindView(R.id.action)
    View mAction;
    @BindView(R.id.actionSheet)
    View mActionSheet;

    /**
     * Current sheet animation, kept so that a new request can start from its in-progress value.
     */
    private ValueAnimator sheetAnimator;
    private ActionSheetListener sheetListener = null;
    private ActionListener actionListener = null;
    /**
     * Target state of the sheet; animateActionSheet ignores any request equal to it.
     */
    private boolean sheetShown = false;

    interface ActionSheetListener {
        void onActionSheetChanged(boolean shown);
    }

    interface ActionListener {
        void onEdit();
        void onDelete();
    }

    public EventListItem(Context context) {
        super(context);
    }

    public EventListItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EventListItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the annotated fields and click handlers to child views; the fields are null before
        // this runs.
        ButterKnife.bind(this);
    }

    @OnClick
    void showActionSheet() {
        animateActionSheet(true, true);
    }

    @OnClick
    void hideActionSheet() {
        animateActionSheet(false, true);
    }

    @OnClick
    void onClickEdit() {
        hideActionSheet();
        if (actionListener != null) actionListener.onEdit();
    }

    @OnClick
    void onClickDelete() {
        hideActionSheet();
        if (actionListener != null) actionListener.onDelete();
    }

    /**
     * color fills the row background and sheetColor fills the action sheet.
     */
    public void setColors(@ColorInt int color, @ColorInt int sheetColor){
        setBackgroundColor(color);
        mActionSheet.setBackgroundColor(sheetColor);

    }

    public void setTextColor(int col){
        mTitle.setTextColor(col);
        mSpeed.setTextColor(col);
        mRepeat.setTextColor(col);
    }

    public void setTitleText(@StringRes int resId) {
        setTitleText(getResources().getString(resId));
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    public void setSpeedText(@StringRes int resId) {
        setSpeedText(getResources().getString(resId));
    }

    public void setSpeedText(String speed) {
        mSpeed.setText(speed);
    }

    public void setRepeatText(@StringRes int resId) {
        setRepeatText(getResources().getString(resId));
    }

    public void setRepeatText(String repeat) {
        mRepeat.setText(repeat);
    }

    public void setIndicatorVisible(boolean visible) {
        mIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setActionButtonVisible(boolean visible) {
        mAction.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Jumps straight to the state with a zero-length animation, still using the animator so that
     * the listeners and visibility changes run the same way.
     */
    public void setActionSheetVisible(boolean visible) {
        animateActionSheet(visible, false);
    }

    /**
     * Animated value 0 means the sheet is hidden and the row details are opaque; 1 means the sheet
     * is in place and the details are transparent.
     */
    public void animateActionSheet(boolean show, boolean withAnimation) {
        if (sheetShown != show) {
            sheetShown = show;

            float start = show ? 0f : 1f;
            float end = show ? 1f : 0f;

            // Reversing mid-animation continues from the current value, so the sheet does not
            // jump; e.g. hiding at value 0.6 animates from 0.6 to 0.
            if (sheetAnimator != null) {
                start = (float) sheetAnimator.getAnimatedValue();
                // Cancelling fires the old animator's end callback; a cancelled hide sets the
                // sheet invisible, and the new show's start callback makes it visible again.
                sheetAnimator.cancel();
                sheetAnimator = null;
            }

            sheetAnimator = ValueAnimator.ofFloat(start, end);
            if (show) {
                // Decelerates when sliding in and accelerates when sliding out, both with factor
                // 2.
                sheetAnimator.setInterpolator(new DecelerateInterpolator(2));
            } else {
                sheetAnimator.setInterpolator(new AccelerateInterpolator(2));
            }
            sheetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // The offset is (1 - value) times the sheet width: at 0 the sheet sits one
                    // full width to the right, and at 1 it is at its laid-out position; with a
                    // width of 300 px and value 0.25 it is shifted 225 px.
                    mActionSheet.setTranslationX((1 - value) * mActionSheet.getMeasuredWidth());
                    mSpeed.setAlpha(1 - value);
                    mRepeat.setAlpha(1 - value);
                    mAction.setAlpha(1 - value);

                }
            });
            sheetAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The sheet becomes visible at the start of a show but invisible only after a
                    // hide ends, so it stays visible while it slides out.
                    if (!show) {
                        mActionSheet.setVisibility(INVISIBLE);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (show) {
                        mActionSheet.setVisibility(VISIBLE);
                    }
                }
            });
            // Uses the platform's medium animation time when animated, otherwise 0.
            sheetAnimator.setDuration(withAnimation ? getResources().getInteger(android.R.integer.config_mediumAnimTime) : 0);
            sheetAnimator.start();
            // The listener hears the new state at once, before the animation finishes.
            if (sheetListener != null) {
                sheetListener.onActionSheetChanged(show);
            }
        }
    }

    public void setActionSheetStateChangeListener(ActionSheetListener listener) {
        sheetListener = listener;
    }

    public void setActionButtonListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so selection affects only the indicator, which also
        // gets the chosen or the resting color.
        mIndicator.setSelected(selected);
        if(selected) {
            mIndicator.setBackgroundColor(getResources().getColor(R.color.eventListChoosedColor));
        } else {
            mIndicator.setBackgroundColor(getResources().getColor(R.color.eventListRestColor));
        }
    }


}
