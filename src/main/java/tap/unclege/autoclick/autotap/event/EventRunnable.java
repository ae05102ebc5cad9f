package tap.unclege.autoclick.autotap.event;

import android.os.Handler;
import android.view.MotionEvent;

import java.util.List;

/**
 * Replays recorded touches on a handler. Each touch runs after its recorded delay (from the
 * previous touch, or from the start of the recording for the first one) divided by the speed;
 * the runnable re-posts itself, so removeCallbacks on the handler stops it. A repeat count of 0
 * repeats forever.
 */
public abstract class EventRunnable implements Runnable {

    private final Handler mHandler;
    private final List<MotionEvent> mEventList;
    private final int mSpeed;
    private final int mRepeatCount;
    private int mRemainRepeatCount;
    /**
     * The touch this run executes; -1 at the start of a pass.
     */
    private int mIndex = -1;

    public EventRunnable(Handler handler, List<MotionEvent> eventList, int speed, int repeatCount) {
        mHandler = handler;
        mEventList = eventList;
        mSpeed = speed;
        mRepeatCount = repeatCount;
        mRemainRepeatCount = repeatCount;
    }

    @Override
    public void run() {
        if (mIndex >= 0) {
            executeEvent(mEventList.get(mIndex));
        }
        mIndex++;
        if (mIndex < mEventList.size()) {
            long lastTime = mIndex == 0 ? 0 : mEventList.get(mIndex - 1).getEventTime();
            mHandler.postDelayed(this, (mEventList.get(mIndex).getEventTime() - lastTime) / mSpeed);
            return;
        }
        mIndex = -1;
        if (mRepeatCount == 0) {
            onRepeatEvent(-1);
            mHandler.post(this);
        } else {
            mRemainRepeatCount--;
            onRepeatEvent(mRemainRepeatCount);
            if (mRemainRepeatCount > 0) {
                mHandler.post(this);
            } else {
                onReplayFinished();
            }
        }
    }

    protected abstract void executeEvent(MotionEvent event);

    /**
     * Called after each pass with the passes left, or -1 when repeating forever.
     */
    protected void onRepeatEvent(int remainRepeatCount) {
    }

    protected void onReplayFinished() {
    }
}
