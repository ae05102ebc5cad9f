/*
 * Round-trips a profile setting and a recorded two-finger gesture through EventRecordUtil's
 * database, reading them back with a separate instance. It checks that touch times are stored
 * relative to the start of the recording. An empty recording is refused and leaves the stored one
 * in place. Deleting a setting removes its touches too.
 */
package tap.unclege.autoclick.autotap.event;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventRecordUtilTest {

    @Test
    public void settingsAndTouchesRoundTripThroughTheDatabase() {
        Context app = RuntimeEnvironment.getApplication();
        EventRecordUtil recorder = new EventRecordUtil(app);
        EventRecordUtil.EventSetting setting = EventRecordUtil.EventSetting.createEmpty(true);
        setting.mProfileName = "Mine";
        setting.mRepeatTimes = 0;
        setting.mForwardSpeed = 8;
        recorder.saveEventSetting(setting);

        // A two-finger gesture, recorded 300 ms and 450 ms after the recording starts.
        recorder.clearCache();
        // clearCache starts the recording clock, so the touch below lands 300 ms into it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        long down = SystemClock.uptimeMillis();
        recorder.addEventToCache(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 30.5f;
        at[1].y = 40;
        // Pointer-down for the second finger: its index, 1, goes into the action's pointer-index
        // bits.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Two pointers at event time down + 150. The remaining arguments are zero meta and button
        // state, precision 1 on both axes, and zero device, edge flags, source and flags.
        recorder.addEventToCache(MotionEvent.obtain(down, down + 150, pointerDown, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(recorder.saveEvent(setting.mProfileId));

        // Another process opens the same store.
        EventRecordUtil player = new EventRecordUtil(app);
        EventRecordUtil.EventSetting read = player.readEventSetting(setting.mProfileId);
        assertEquals(setting, read);
        assertEquals("Mine", read.mProfileName);
        assertEquals(0, read.mRepeatTimes);
        assertEquals(8, read.mForwardSpeed);
        // createEmpty(true) made this the default profile, and that flag survives the round trip.
        assertTrue(read.mIsDefault);
        assertEquals(setting.mCreateTime, read.mCreateTime);
        List<MotionEvent> events = player.readEvent(setting.mProfileId);
        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        // Absolute uptimes come back as offsets from the recording start.
        assertEquals(300, events.get(0).getEventTime());
        MotionEvent second = events.get(1);
        assertEquals(pointerDown, second.getAction());
        // The second touch keeps the gesture's down time, also turned into an offset.
        assertEquals(300, second.getDownTime());
        assertEquals(450, second.getEventTime());
        assertEquals(2, second.getPointerCount());
        assertEquals(1, second.getPointerId(1));
        assertEquals(30.5f, second.getX(1), 0);
        assertEquals(40, second.getY(1), 0);

        // Saving an empty recording keeps the old one; deleting the setting drops its touches.
        player.clearCache();
        // False for an empty cache; the two stored touches stay.
        assertFalse(player.saveEvent(setting.mProfileId));
        assertEquals(2, player.readEvent(setting.mProfileId).size());
        assertTrue(player.deleteEventSetting(setting.mProfileId));
        assertNull(player.readEventSetting(setting.mProfileId));
        assertTrue(player.readEvent(setting.mProfileId).isEmpty());
        // It was the only setting, so none remain.
        assertTrue(player.readAllEventSetting().isEmpty());
    }
}
