/*
 * Draws a short-lived dot at each pointer of a touch and can replay a whole recording as dots.
 * playEvent adds one point for each pointer, then queues that point's removal for TOUCH_SHOW_TIME
 * later. onDraw paints whatever points are in the list at that moment. startEventShow hands the
 * recording to an EventRunnable on a main-looper handler, and that runnable feeds each touch back
 * into playEvent. The replay loops until stopEventShow is called.
 */
package tap.unclege.autoclick.autotap.event;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.deeptown.R;

/**
 * Full-screen overlay that draws a dot where each touch lands, for a short while. A recording is
 * shown on the main looper.
 */
public class EventPlayerView extends View {

    /**
     * Milliseconds a dot stays on screen.
     */
    private static final long TOUCH_SHOW_TIME = 300;

    /**
     * Points currently drawn; playEvent adds to it and the removal runnables take from it.
     */
    private final List<PointF> mTouches = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private EventRunnable mShowRunnable;

    public EventPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.touch_point));
    }

    public void playEvent(MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            final PointF touch = new PointF(event.getX(i), event.getY(i));
            mTouches.add(touch);
            // Posted on the view's own queue rather than mHandler, so stopEventShow does not
            // cancel these and dots already shown still fade out.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTouches.remove(touch);
                    invalidate();
                }
            }, TOUCH_SHOW_TIME);
        }
        // postInvalidate is used because it can be called from any thread.
        postInvalidate();
    }

    /**
     * Shows the recording's touches in their timing, over and over until stopEventShow.
     */
    public void startEventShow(List<MotionEvent> eventList) {
        // Stops any earlier show first, so only one replay runnable keeps re-posting itself.
        stopEventShow();
        // Speed 1 keeps the recorded timing; a repeat count of 0 makes EventRunnable loop forever.
        mShowRunnable = new EventRunnable(mHandler, eventList, 1, 0) {
            @Override
            protected void executeEvent(MotionEvent event) {
                playEvent(event);
            }
        };
        mHandler.post(mShowRunnable);
    }

    public void stopEventShow() {
        // The runnable re-posts itself on mHandler, so removing it from mHandler ends the loop.
        mHandler.removeCallbacks(mShowRunnable);
        mShowRunnable = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is read on every draw.
        float radius = getResources().getDimension(R.dimen.touch_point_radius);
        for (PointF touch : mTouches) {
            canvas.drawCircle(touch.x, touch.y, radius, mPaint);
        }
    }
}
