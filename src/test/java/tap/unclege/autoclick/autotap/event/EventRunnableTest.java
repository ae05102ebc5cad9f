/*
 * Checks EventRunnable's replay timing with a test subclass that logs each executed action with
 * the time since the test began, plus each repeat and the end. Delays are divided by the speed,
 * and each pass starts where the previous pass's last event fired.
 */
package tap.unclege.autoclick.autotap.event;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventRunnableTest {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> log = new ArrayList<>();
    /**
     * Taken when the test instance is built, on the looper clock that idleFor advances.
     */
    private final long start = SystemClock.uptimeMillis();

    /**
     * A recording whose down comes 400 ms after the start and its up 200 ms later.
     */
    private EventRunnable replay(int speed, int repeatCount) {
        List<MotionEvent> events = Arrays.asList(
                MotionEvent.obtain(400, 400, MotionEvent.ACTION_DOWN, 5, 5, 0),
                MotionEvent.obtain(400, 600, MotionEvent.ACTION_UP, 5, 5, 0));
        return new EventRunnable(handler, events, speed, repeatCount) {
            @Override
            protected void executeEvent(MotionEvent event) {
                // Actions are logged as MotionEvent codes: 0 for down, 1 for up.
                log.add(event.getAction() + "@" + (SystemClock.uptimeMillis() - start));
            }

            @Override
            protected void onRepeatEvent(int remainRepeatCount) {
                log.add("remain " + remainRepeatCount);
            }

            @Override
            protected void onReplayFinished() {
                log.add("finished");
            }
        };
    }

    @Test
    public void replaysEachTouchAfterItsDelayOverSpeedForEachRepeat() {
        handler.post(replay(2, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // At 2x, down fires at 400/2 = 200 and up at 600/2 = 300. The second pass starts at 300,
        // giving 500 and 600, and the count falls to 0 before finishing.
        assertEquals(Arrays.asList("0@200", "1@300", "remain 1", "0@500", "1@600", "remain 0", "finished"), log);
    }

    @Test
    public void repeatCountZeroRepeatsForeverUntilRemoved() {
        EventRunnable runnable = replay(1, 0);
        handler.post(runnable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // A count of 0 reports -1 remaining and starts another pass, whose down comes at 600 + 400
        // = 1000.
        assertEquals(Arrays.asList("0@400", "1@600", "remain -1", "0@1000", "1@1200", "remain -1"), log);
        handler.removeCallbacks(runnable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(6, log.size());
    }
}
