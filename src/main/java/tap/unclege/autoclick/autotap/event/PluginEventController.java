/*
 * Records a user's touches over a full-screen overlay and plays them back into the current
 * activity, driven from a floating control panel. One process-wide instance owns the window
 * manager, a hover view with its menu, the record store, a state machine and a background thread
 * for injecting input. Panel taps and settings actions become messages to the state machine, whose
 * states add or remove overlays, run a timed recording, start repeated playback and post menu
 * updates to the main looper. The active setting is shared state that most states read. Played
 * events go to views hit-tested in the activity's tree, and events no view takes are injected with
 * Instrumentation.
 */
package tap.unclege.autoclick.autotap.event;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import io.mattcarroll.hover.HoverView;
import io.mattcarroll.hover.window.WindowViewController;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.di.AppInitializer;
import tap.unclege.autoclick.autotap.di.AppOnceInitializer;
import tap.unclege.autoclick.autotap.statemachine.State;
import tap.unclege.autoclick.autotap.statemachine.StateMachine;
import tap.unclege.autoclick.autotap.core.ActivityProvider;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;

public class PluginEventController {

    /**
     * Also names the state machine and the SharedPreferences file that records which tutorials
     * were already shown.
     */
    private static final String TAG = PluginEventController.class.getSimpleName();

    /**
     * Only message code mInstrumentationHandler acts on; the MotionEvent to inject travels as the
     * message object.
     */
    private static final int MESSAGE_SEND_POINTER_EVENT = 1;

    /**
     * Set by the dependency component in the constructor, just before it is handed to
     * AppOnceInitializer.initialize.
     */
    @Inject
    AppOnceInitializer.EventInitializer appOnceInitializerCallback;

    /**
     * Created on the first getInstance call; the Context given then is kept, and contexts passed
     * to later calls are ignored.
     */
    private static PluginEventController sInstance;

    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Bound to the main looper; overlay, menu, toast and playback work is posted here from state
     * callbacks.
     */
    private Handler mHandler;
    private EventRecordUtil mEventRecordUtil;
    private HoverView mHoverView;
    /**
     * Inflated on first use and reused for every recording session; the replay overlay below works
     * the same way.
     */
    private View mEventCollector;
    private View mEventPlayer;
    private EventControllerMenu mEventControllerMenu;
    /**
     * Guards the hover view so it is added to and removed from the window at most once per
     * show/hide.
     */
    private boolean mIsControlPanelShowed = false;
    private EventStateMachine mStateMachine;
    /**
     * True between RecordingState's startRecord and stopRecord; hideControlPanel reads it to end a
     * recording in progress.
     */
    private boolean mIsRecording = false;
    private boolean mStartAutoEvent = false;
    /**
     * The playback runnable currently posted on mHandler, kept so stopAutoEvent can remove its
     * pending posts.
     */
    private Runnable mAutoEventRunnable;
    /**
     * Setting whose profile is recorded or played; null means no setting is active, which routes
     * IdleState to EmptyState.
     */
    private EventRecordUtil.EventSetting mActivateEventSetting;
    /**
     * Captured when recording starts so stopRecord saves to that profile even if the active
     * setting changes during recording.
     */
    private String mRecordingProfileId = null;

    /**
     * Instrumentation.sendPointerSync refuses to run on the main thread, so injection gets its own
     * HandlerThread and handler.
     */
    Instrumentation mInstrumentation;
    HandlerThread mInstrumentationThread;
    Handler mInstrumentationHandler;

    public static PluginEventController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginEventController(context);
        }
        return sInstance;
    }

    /**
     * Copies every pointer's properties and coordinates out of the queued event and builds a new
     * event with the current uptime as both down time and event time, keeping only the action and
     * pointers. Any failure is logged and swallowed, so one bad event does not end the
     * instrumentation thread.
     */
    private void onPointerMessage(Message message) {
        try {
            MotionEvent event = (MotionEvent) message.obj;
            Logger.debug(TAG, "onPointerMessage: %s", event);
            int pointerCount = event.getPointerCount();
            MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pointerCount];
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pointerCount];
            for (int idx = 0; idx < pointerCount; idx++) {
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                event.getPointerProperties(idx, properties);
                pp[idx] = properties;

                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(idx, coords);
                pc[idx] = coords;
            }
            // The trailing arguments set meta state and button state to 0, x and y precision to 1,
            // and device id, edge flags, source and flags to 0.
            event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), event.getAction(), event.getPointerCount(), pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            mInstrumentation.sendPointerSync(event);
        } catch (Exception e) {
            Logger.error(TAG, "sendPointerSync failed", e);
        }
    }

    /**
     * The constructor picks the stored setting flagged default as the active one and sets the tab
     * icon: record icon if its profile has no events, start icon if it has some. If settings exist
     * but none is default, the icon is left alone and no setting is active; with no settings at
     * all the add icon is shown.
     */
    private PluginEventController(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
        mEventRecordUtil = new EventRecordUtil(mContext);
        mHoverView = HoverView.createForWindow(mContext, new WindowViewController(mWindowManager));
        mEventControllerMenu = new EventControllerMenu(mContext);

        // Injection must come first so appOnceInitializerCallback is filled before it is passed to
        // initialize.
        AppInitializer.INSTANCE.getComponent().inject(this);
        AppOnceInitializer.initialize(appOnceInitializerCallback);

        // Only the first setting with mIsDefault set is taken; the break stops the scan.
        List<EventRecordUtil.EventSetting> eventSettings = mEventRecordUtil.readAllEventSetting();
        if (eventSettings != null && eventSettings.size() != 0) {
            for (EventRecordUtil.EventSetting eventSetting : eventSettings) {
                if (eventSetting.mIsDefault) {
                    mActivateEventSetting = eventSetting;
                    if (isEmptyRecord(mActivateEventSetting.mProfileId)) {
                        mEventControllerMenu.updateTabIcon(R.drawable.icon_rec_rest);
                    } else {
                        mEventControllerMenu.updateTabIcon(R.drawable.icon_start_rest);
                    }
                    break;
                }
            }
        } else {
            mEventControllerMenu.updateTabIcon(R.drawable.icon_add_rest);
        }

        // Started after the active setting is chosen because the initial IdleState reads it on
        // entry and may redirect to EmptyState or SettingEmptyState.
        mStateMachine = new EventStateMachine(TAG);
        mStateMachine.start();

        mInstrumentation = new Instrumentation();
        mInstrumentationThread = new HandlerThread("GAME_INSTRUMENTATION");
        mInstrumentationThread.start();
        // Runs onPointerMessage on the GAME_INSTRUMENTATION thread; other message codes are
        // ignored.
        mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case MESSAGE_SEND_POINTER_EVENT:
                    onPointerMessage(message);
                    break;
                }
            }
        };
    }

    /**
     * Among the states shown here, only EmptyState acts on EVENT_ON_DISPLAY, re-checking its
     * tutorial now that the panel is visible.
     */
    public void showControlPanel() {
        if (!mIsControlPanelShowed) {
            mIsControlPanelShowed = true;
            mHoverView.setMenu(mEventControllerMenu);
            mHoverView.addToWindow();
            mHoverView.collapse();
            mStateMachine.sendMessage(EventStateMachine.EVENT_ON_DISPLAY);
        }
    }

    /**
     * Hiding also ends an active recording: RecordingState treats a tap as stop, moves to
     * IdleState and saves on exit.
     */
    public void hideControlPanel() {
        if (mIsControlPanelShowed) {
            mIsControlPanelShowed = false;
            mHoverView.removeFromWindow();
        }
        if (mIsRecording) {
            mStateMachine.sendMessage(EventStateMachine.EVENT_ON_TAP);
        }
    }

    /**
     * Always persists the setting, but adopts it as active only when none is active yet and it is
     * flagged default. A newly adopted setting gets the record icon, on the assumption that it has
     * no events.
     */
    public void updateSettings(EventRecordUtil.EventSetting eventSetting) {
        mEventRecordUtil.saveEventSetting(eventSetting);
        if (hasNoActivatedSetting()) {
            if (eventSetting.mIsDefault) {
                mActivateEventSetting = eventSetting;
                mEventControllerMenu.updateTabIcon(R.drawable.icon_rec_rest);
            }
        }
    }

    /**
     * Moves the default flag from the current active setting to this one, persisting both sides
     * before making this one active.
     */
    public void activateSetting(EventRecordUtil.EventSetting eventSetting) {
        Logger.debug(TAG, "activateSetting profile:%s, settings %s", eventSetting.mProfileId, eventSetting);
        if (mActivateEventSetting != null) {
            // Clears the default flag on the previous setting first, so only one stored setting
            // stays default. It is saved through the stored copy, which may be newer than this one
            // or gone (deleted).
            mActivateEventSetting.mIsDefault = false;
            EventRecordUtil.EventSetting stored = mEventRecordUtil.readEventSetting(mActivateEventSetting.mProfileId);
            if (stored != null) {
                stored.mIsDefault = false;
                updateSettings(stored);
            }
        }
        eventSetting.mIsDefault = true;
        updateSettings(eventSetting);
        mActivateEventSetting = eventSetting;
    }

    public EventRecordUtil.EventSetting getActivateEventSetting() {
        return mActivateEventSetting;
    }

    /**
     * A profile with no stored list or an empty list both count as empty.
     */
    public boolean isEmptyRecord(String profileId) {
        List<MotionEvent> eventList = mEventRecordUtil.readEvent(profileId);
        return eventList == null || eventList.isEmpty();
    }

    public boolean hasNoActivatedSetting() {
        return mActivateEventSetting == null;
    }

    public List<EventRecordUtil.EventSetting> getAllEventSettings() {
        return mEventRecordUtil.readAllEventSetting();
    }

    public boolean deleteEventSetting(EventRecordUtil.EventSetting eventSetting) {
        return mEventRecordUtil.deleteEventSetting(eventSetting.mProfileId);
    }

    public void clearRecord(String profileId) {
        if (mEventRecordUtil.resetEvent(profileId)) {
            AppAnalytics.INSTANCE.trackEventReset();
        }
    }

    /**
     * Asks the app's content provider for billing status: the first row's "status" column above 0
     * means premium. No cursor or no rows gives false.
     */
    public boolean isPremium() {
        boolean isPremium = false;
        Cursor cursor = mContext.getContentResolver().query(EventContentProvider.BILLING_STATUS_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                isPremium = status > 0;
            }
            cursor.close();
        }
        return isPremium;
    }

    /**
     * Recording overlay: each touch is cached for saving and forwarded to the current activity.
     * When no view there takes it, the overlay draws it itself through playEvent. Returning true
     * keeps every touch on the overlay, and no Instrumentation fallback is used while recording.
     */
    private View getEventCollector() {
        if (mEventCollector == null) {
            mEventCollector = View.inflate(mContext, R.layout.event_collector_layout, null);
            mEventCollector.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEventRecordUtil.addEventToCache(event);
                    if (!sendEvent(event, ActivityProvider.getInstance().getActivity())) {
                        ((EventPlayerView) mEventCollector).playEvent(event);
                    }
                    return true;
                }
            });
        }
        return mEventCollector;
    }

    /**
     * Replay overlay: touches are forwarded to the activity but not cached, so they do not change
     * the stored recording.
     */
    private View getEventPlayer() {
        if (mEventPlayer == null) {
            mEventPlayer = View.inflate(mContext, R.layout.event_player_layout, null);
            mEventPlayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    sendEvent(event, ActivityProvider.getInstance().getActivity());
                    return true;
                }
            });
        }
        return mEventPlayer;
    }


    /**
     * Full-screen overlay window placed at the top-left origin; FLAG_NOT_FOCUSABLE keeps key input
     * away from it, while its match-parent size lets it receive touches anywhere on screen.
     */
    private WindowManager.LayoutParams getFullScreenLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.x = 0;
        params.y = 0;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = android.R.style.Animation_Dialog;
        return params;
    }

    /**
     * Used for live touches from the overlays, so no Instrumentation fallback is tried.
     */
    boolean sendEvent(MotionEvent event, Activity activity) {
        return sendEvent(event, activity, false);
    }

    /**
     * The result reflects only the view-tree attempt, so a caller sees false even when the event
     * was queued for injection. The same MotionEvent object is handed to the background thread,
     * which reads it there.
     */
    boolean sendEvent(MotionEvent event, Activity activity, boolean fallbackWithInstr) {
        ViewGroup contentView = getContentView(activity);
        boolean result = sendEvent(event, activity, contentView);
        if (!result && fallbackWithInstr) {
            mInstrumentationHandler.sendMessage(mInstrumentationHandler.obtainMessage(MESSAGE_SEND_POINTER_EVENT, event));
        }
        return result;
    }

    /**
     * The activity's content frame, root of the view tree that sendEvent hit-tests.
     */
    ViewGroup getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Walks children topmost first (reverse child order) and skips hidden ones. ViewGroups are
     * recursed into rather than hit-tested themselves, and only leaf views are matched against the
     * event's x and y as screen coordinates. The event is handed to a leaf without offsetting.
     * Only the content view's own call hands an event that no leaf took to the activity, so the
     * activity gets it once.
     */
    boolean sendEvent(MotionEvent event, Activity activity, ViewGroup container) {
        // Position array and rectangle are reused for every child in this call instead of
        // allocated per child.
        int[] viewPosition = new int[2];
        RectF viewRect = new RectF();
        float x = event.getX();
        float y = event.getY();
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (!child.isShown()) {
                continue;
            }
            if (child instanceof ViewGroup) {
                if (sendEvent(event, activity, ((ViewGroup) child))) {
                    return true;
                }
            } else {
                // Example: a leaf at screen position (100, 200) sized 50 by 40 gives the rectangle
                // 100..150 by 200..240, so a touch at (120, 210) hits it and one at (160, 210)
                // does not.
                child.getLocationOnScreen(viewPosition);
                viewRect.set(viewPosition[0], viewPosition[1],
                        viewPosition[0] + child.getWidth(),
                        viewPosition[1] + child.getHeight());
                if (viewRect.contains(x, y)) {
                    // A leaf that declines the event does not stop the search; lower siblings
                    // still get a chance.
                    if (child.dispatchTouchEvent(event)) {
                        return true;
                    }
                }
            }
        }
        // Identity check on the content view: nested groups return false here so their parent
        // keeps scanning its remaining children.
        return container == getContentView(activity) && activity.dispatchTouchEvent(event);
    }

    /**
     * What a tap does depends on the state: Idle starts playback, Playing and Replaying return to
     * Idle, Recording stops and saves, SettingEmpty starts recording. DefaultState does not handle
     * it, so states without their own tap case ignore it.
     */
    public void handleFloatingTabTap() {
        mStateMachine.sendMessage(EventStateMachine.EVENT_ON_TAP);
    }

    /**
     * DefaultState handles EVENT_REPLAY from any state that passes it up; the profile id goes with
     * the message, but ReplayingState.enter replays the active setting's profile.
     */
    void startReplay(String profileId) {
        mStateMachine.sendMessage(EventStateMachine.EVENT_REPLAY, profileId);
    }

    /**
     * DefaultState moves to SettingsViewState from any state that does not handle this message
     * itself.
     */
    void onEnterSetting() {
        mStateMachine.sendMessage(EventStateMachine.EVENT_ENTER_SETTING);
    }

    /**
     * DefaultState returns to IdleState unless a recording is running, so closing settings does
     * not cut a recording short.
     */
    void onLeaveSetting() {
        mStateMachine.sendMessage(EventStateMachine.EVENT_LEAVE_SETTING);
    }

    /**
     * Collapses the menu only; no state message is sent.
     */
    void closeSetting() {
        mHoverView.collapse();
    }

    /**
     * Like startReplay, the id goes with the message while RecordingState records the active
     * setting's profile.
     */
    void startRecord(String profileId) {
        mStateMachine.sendMessage(EventStateMachine.EVENT_RECORD, profileId);
    }

    /**
     * Every state has DefaultState as parent, so a message a state returns false for is passed up
     * to DefaultState.
     */
    private class EventStateMachine extends StateMachine {

        /**
         * Message codes are offsets from this base; the instrumentation handler's code lives on a
         * different Handler, so the two do not collide.
         */
        static final int EVENT_BASE = 87;

        static final int EVENT_ON_TAP = EVENT_BASE + 1;
        static final int EVENT_PLAY_FINISHED = EVENT_BASE + 2;
        static final int EVENT_REPEAT_REMAIN = EVENT_BASE + 3;
        static final int EVENT_SETTING_UPDATED = EVENT_BASE + 4;
        static final int EVENT_REPLAY = EVENT_BASE + 5;
        static final int EVENT_RECORD = EVENT_BASE + 6;
        static final int EVENT_ENTER_SETTING = EVENT_BASE + 7;
        static final int EVENT_LEAVE_SETTING = EVENT_BASE + 8;
        static final int EVENT_ON_DISPLAY = EVENT_BASE + 9;

        private DefaultState mDefaultState = new DefaultState();

        private EmptyState mEmptyState = new EmptyState();

        private IdleState mIdleState = new IdleState();

        private PlayingState mPlayingState = new PlayingState();

        private RecordingState mRecordingState = new RecordingState();

        private ReplayingState mReplayingState = new ReplayingState();

        private SettingEmptyState mSettingEmptyState = new SettingEmptyState();

        private SettingsViewState mSettingsViewState = new SettingsViewState();

        /**
         * States must be added before setInitialState and before the outer constructor calls
         * start.
         */
        protected EventStateMachine(String name) {
            super(name);

            addState(mEmptyState, mDefaultState);
            addState(mIdleState, mDefaultState);
            addState(mPlayingState, mDefaultState);
            addState(mRecordingState, mDefaultState);
            addState(mReplayingState, mDefaultState);
            addState(mSettingEmptyState, mDefaultState);
            addState(mSettingsViewState, mDefaultState);

            setInitialState(mIdleState);
        }

        /**
         * Menu updates are posted to the main-looper handler, so they run on the main thread
         * whichever thread the state callback runs on.
         */
        private void updateTabIcon(int resId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventControllerMenu.updateTabIcon(resId);
                }
            });
        }

        private void updateEventName(String name) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventControllerMenu.updateEventName(name);
                }
            });
        }

        private void updateRemainCount(final String text) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventControllerMenu.updateRemainText(text);
                }
            });
        }

        /**
         * Shows each tutorial string at most once, and only while the panel is visible. The flag
         * is saved before the delayed toast runs, so even if the toast never appears it is not
         * tried again.
         */
        private void showTutorialIfNeeded(final int resId) {
            if (mIsControlPanelShowed) {
                final SharedPreferences preferences = mContext.getSharedPreferences(TAG,
                        Context.MODE_PRIVATE);
                // One preference key per string resource, so each tutorial is tracked separately.
                final String key = String.format("tutorial_%d", resId);
                if (!preferences.getBoolean(key, false)) {
                    preferences.edit().putBoolean(key, true).apply();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                            Display display = windowManager.getDefaultDisplay();
                            Point screenSize = new Point();
                            display.getSize(screenSize);
                            int screenHeight = screenSize.y;

                            Resources res = mContext.getResources();
                            int iconSize = (int) res.getDimension(R.dimen.floating_icon_size);
                            int[] pos = new int[2];
                            mEventControllerMenu.getFloatingTabPosition(pos);

                            // Vertical offset from screen center to the tab's center, clamped to
                            // keep the toast on screen. Example: height 2000, icon 100, tab top
                            // 1800 gives 1800+50-1000 = 850, capped at 1000-200 = 800, floor
                            // -1000+100 = -900, so 800.
                            int offset = (pos[1] + iconSize / 2 - screenHeight / 2);
                            offset = Math.min(offset, screenHeight / 2 - iconSize * 2);
                            offset = Math.max(offset, -screenHeight / 2 + iconSize);

                            View layout = View.inflate(mContext, R.layout.custom_toast, null);
                            TextView text = layout.findViewById(R.id.toast_message);
                            text.setText(resId);

                            Toast toast = new Toast(mContext.getApplicationContext());
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, offset);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout);
                            toast.show();
                        }
                    }, 1000);
                }
            }
        }

        /**
         * Same emptiness rule as isEmptyRecord: a missing or empty event list counts as empty.
         */
        private boolean isSettingEmpty(String profileId) {
            List<MotionEvent> eventList = mEventRecordUtil.readEvent(profileId);
            return eventList == null || eventList.isEmpty();
        }

        /**
         * Fallback handler for every state; it handles navigation and setting messages only and
         * leaves taps to the child states.
         */
        private class DefaultState extends State {
            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_REPLAY:
                    transitionTo(mReplayingState);
                    break;

                case EVENT_RECORD:
                    transitionTo(mRecordingState);
                    break;

                case EVENT_ENTER_SETTING:
                    transitionTo(mSettingsViewState);
                    break;

                // getCurrentState is the child state that passed the message up, so an active
                // recording keeps running when settings close.
                case EVENT_LEAVE_SETTING:
                    if (getCurrentState() != mRecordingState) {
                        transitionTo(mIdleState);
                    }
                    break;

                // Reads mActivateEventSetting directly, so this message expects an active setting;
                // the target depends on whether its profile has events.
                case EVENT_SETTING_UPDATED:
                    String profileId = mActivateEventSetting.mProfileId;
                    if (!isSettingEmpty(profileId)) {
                        transitionTo(mIdleState);
                    } else {
                        transitionTo(mSettingEmptyState);
                    }
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }
        }

        /**
         * State for when no setting is active: shows the add icon and the create-event tutorial.
         */
        private class EmptyState extends State {

            @Override
            public void enter() {
                // Entered while a setting is active, it goes straight on to IdleState.
                if (!hasNoActivatedSetting()) {
                    transitionTo(mIdleState);
                } else {
                    updateTabIcon(R.drawable.icon_add_rest);
                    showTutorialIfNeeded(R.string.tutorial_create_event);
                }
            }

            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_ON_TAP:
                    startRecord(mActivateEventSetting.mProfileId);
                    transitionTo(mRecordingState);
                    break;

                // Gives the tutorial a second chance: entering while the panel was hidden skipped
                // it, since showTutorialIfNeeded needs the panel shown.
                case EVENT_ON_DISPLAY:
                    showTutorialIfNeeded(R.string.tutorial_create_event);
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }

        }

        /**
         * Resting state; its entry routes to EmptyState or SettingEmptyState when there is nothing
         * to play.
         */
        private class IdleState extends State {

            @Override
            public void enter() {
                if (hasNoActivatedSetting()) {
                    transitionTo(mEmptyState);
                } else if (isSettingEmpty(mActivateEventSetting.mProfileId)) {
                    transitionTo(mSettingEmptyState);
                } else {
                    int repeatTimes = mActivateEventSetting.mRepeatTimes;
                    // A repeat count of 0 is shown as the infinity sign, otherwise the number
                    // itself.
                    updateRemainCount(String.valueOf(repeatTimes == 0 ? "\u221e" : repeatTimes));
                    updateEventName(mActivateEventSetting.mProfileName);
                    updateTabIcon(R.drawable.icon_start_rest);

                    showTutorialIfNeeded(R.string.tutorial_idle);
                }
            }

            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_ON_TAP:
                    transitionTo(mPlayingState);
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }

            /**
             * Clears the name and count so the next state starts with a blank label.
             */
            @Override
            public void exit() {
                updateEventName("");
                updateRemainCount("");
            }
        }

        /**
         * Plays the active profile's recording by posting an AutoEventRunnable on the main
         * handler, and leaves on tap, on finish, or on any DefaultState transition.
         */
        private class PlayingState extends State {

            @Override
            public void enter() {
                // Checked again here because settings or records may have changed since IdleState
                // was entered.
                if (isSettingEmpty(mActivateEventSetting.mProfileId)) {
                    transitionTo(mSettingEmptyState);
                } else {
                    // startAutoEvent fails only when the stored setting is missing; that case is
                    // treated as nothing to play.
                    if (startAutoEvent(mActivateEventSetting.mProfileId)) {
                        updateTabIcon(R.drawable.icon_pause_rest);
                        updateEventName(mActivateEventSetting.mProfileName);
                        AppAnalytics.INSTANCE.trackEventPlay(mActivateEventSetting.mProfileName);
                    } else {
                        transitionTo(mSettingEmptyState);
                    }
                }
            }

            /**
             * Tap counts as pause and finish as end for analytics; both return to IdleState, whose
             * exit and this state's exit stop playback.
             */
            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_ON_TAP:
                case EVENT_PLAY_FINISHED:
                    if (message.what == EVENT_ON_TAP) {
                        AppAnalytics.INSTANCE.trackEventPause();
                    } else {
                        AppAnalytics.INSTANCE.trackEventEnd();
                    }
                    transitionTo(mIdleState);
                    break;

                case EVENT_REPEAT_REMAIN:
                    // The remaining count arrives in arg1; a negative count is shown as the
                    // infinity sign.
                    String repeatCount = String.valueOf(message.arg1 < 0 ? "\u221e" : message.arg1);
                    updateRemainCount(repeatCount);
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }

            /**
             * Stopping is posted to the same main handler the playback runnable runs on, so
             * removal happens there between its runs.
             */
            @Override
            public void exit() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopAutoEvent();
                    }
                });
                updateRemainCount("");
                updateEventName("");
            }

            /**
             * Speed and repeat count come from the stored copy of the setting, not the in-memory
             * active one, so saved edits take effect on the next play.
             */
            private boolean startAutoEvent(String profileId) {
                boolean isStarted = false;
                EventRecordUtil.EventSetting eventSetting = mEventRecordUtil.readEventSetting(profileId);
                if (eventSetting != null) {
                    Logger.debug(TAG, "startAutoEvent profile: %s, settings: %s", profileId, eventSetting);
                    List<MotionEvent> eventList = mEventRecordUtil.readEvent(profileId);
                    mStartAutoEvent = true;
                    // The event list is passed as read; an empty list was already ruled out by the
                    // caller's isSettingEmpty check.
                    mAutoEventRunnable = new AutoEventRunnable(mHandler, eventList, eventSetting.mForwardSpeed, eventSetting.mRepeatTimes);
                    mHandler.post(mAutoEventRunnable);
                    isStarted = true;
                }
                return isStarted;
            }

            /**
             * removeCallbacks drops pending posts of the runnable; nulling releases it so a later
             * start creates a fresh one.
             */
            private void stopAutoEvent() {
                mStartAutoEvent = false;
                mHandler.removeCallbacks(mAutoEventRunnable);
                mAutoEventRunnable = null;
            }

            /**
             * Plays each event into the activity current when playback started, with the
             * Instrumentation fallback on, and reports progress back as state messages.
             */
            private class AutoEventRunnable extends EventRunnable {

                private final Activity mTargetActivity;

                public AutoEventRunnable(Handler handler, List<MotionEvent> eventList,
                                         int speed, int repeatCount) {
                    super(handler, eventList, speed, repeatCount);
                    // Captured once, so the whole run targets this activity even if another comes
                    // to the front.
                    mTargetActivity = ActivityProvider.getInstance().getActivity();
                }

                @Override
                protected void executeEvent(MotionEvent event) {
                    sendEvent(event, mTargetActivity, true);
                }

                @Override
                protected void onReplayFinished() {
                    mStateMachine.sendMessage(EVENT_PLAY_FINISHED);
                }

                @Override
                protected void onRepeatEvent(int remainRepeatCount) {
                    mStateMachine.sendMessage(EVENT_REPEAT_REMAIN, remainRepeatCount);
                }
            }
        }

        /**
         * Records touches for the active profile through the collector overlay, limited by a
         * countdown that stops recording when it runs out.
         */
        private class RecordingState extends State {

            private CountDownTimer mCountDownTimer;

            @Override
            public void enter() {
                // Resolves to RecordingState's own startRecord below, not the outer method that
                // sends EVENT_RECORD.
                startRecord(mActivateEventSetting.mProfileId);
                updateTabIcon(R.drawable.icon_over_rest);
                updateRemainCount("");
            }

            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_ON_TAP:
                    transitionTo(mIdleState);
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }

            @Override
            public void exit() {
                stopRecord();
            }

            private void startRecord(String profileId) {
                // Queried on the calling thread, before the post, so the limit is fixed when
                // recording begins.
                final boolean premium = isPremium();
                mIsRecording = true;
                mRecordingProfileId = profileId;
                // The cache is cleared before the overlay is added, so the saved recording holds
                // only touches from this session. The overlay is added and removed on the main
                // looper, like the replay overlay, so its touches reach the game there.
                mEventRecordUtil.clearCache();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWindowManager.addView(getEventCollector(), getFullScreenLayoutParams());
                        mEventControllerMenu.updateTabIcon(R.drawable.icon_over_rest);
                        mHoverView.collapse();
                        cancelTimer();
                        int timeInSecond = premium ? 300 : 20;
                        // The countdown is created inside the post, so it runs on the main looper;
                        // cancelTimer first ensures only one is live. When it ends it sends a tap,
                        // which moves to IdleState and saves through exit. Example: non-premium
                        // gives 20 * 1000 ms, ticking each second with the remaining whole seconds
                        // shown as text such as "19s".
                        mCountDownTimer = new CountDownTimer(timeInSecond * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                String remainTime = String.format("%ds", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));
                                updateRemainCount(remainTime);
                            }

                            @Override
                            public void onFinish() {
                                // auto stop when finish;
                                mStateMachine.sendMessage(EVENT_ON_TAP);
                            }
                        };
                        mCountDownTimer.start();
                    }
                });
            }

            /**
             * The overlay removal is posted, but the cache is saved right away on the current
             * thread to the profile captured at start.
             */
            private void stopRecord() {
                mIsRecording = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWindowManager.removeView(getEventCollector());
                    }
                });
                if (mEventRecordUtil.saveEvent(mRecordingProfileId)) {
                    AppAnalytics.INSTANCE.trackEventRecord();
                }
                // Cleared after saving so a later stop cannot save to a stale profile.
                mRecordingProfileId = null;
                cancelTimer();
            }

            private void cancelTimer() {
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
            }
        }

        /**
         * Shows the recording on the player overlay rather than injecting it into the activity;
         * touches on the overlay are forwarded to the activity.
         */
        private class ReplayingState extends State {
            @Override
            public void enter() {
                // Resolves to ReplayingState's own startReplay below, not the outer method that
                // sends EVENT_REPLAY.
                startReplay(mActivateEventSetting.mProfileId);
                updateTabIcon(R.drawable.icon_pause_rest);
            }

            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_ON_TAP:
                    transitionTo(mIdleState);
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }

            @Override
            public void exit() {
                stopReplay();
            }

            /**
             * The player view is added to the window before startEventShow, on the main looper,
             * with the events read inside the post.
             */
            private void startReplay(final String profileId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWindowManager.addView(getEventPlayer(), getFullScreenLayoutParams());
                        ((EventPlayerView) getEventPlayer()).startEventShow(mEventRecordUtil.readEvent(profileId));
                    }
                });
                updateTabIcon(R.drawable.icon_pause_rest);
            }

            /**
             * The show is stopped before the view leaves the window.
             */
            private void stopReplay() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((EventPlayerView) getEventPlayer()).stopEventShow();
                        mWindowManager.removeView(getEventPlayer());
                    }
                });
            }


        }

        /**
         * Defines no message handling of its own here, so leaving it relies on the setting
         * messages DefaultState handles; taps have no effect.
         */
        private class SettingsViewState extends State {
            @Override
            public void enter() {
                updateTabIcon(R.drawable.icon_settings_exit);
                updateRemainCount("");
            }
        }

        /**
         * Active setting exists but its profile has no events; a tap starts recording for it.
         */
        private class SettingEmptyState extends State {
            @Override
            public void enter() {
                updateTabIcon(R.drawable.icon_rec_rest);
                showTutorialIfNeeded(R.string.tutorial_empty_setting);
            }

            @Override
            public boolean processMessage(Message message) {
                boolean hasHandled = true;
                switch (message.what) {
                case EVENT_ON_TAP:
                    transitionTo(mRecordingState);
                    break;

                default:
                    hasHandled = false;
                    break;
                }
                return hasHandled;
            }
        }
    }

}
