/*
 * Keeps event settings and their recorded touches in two SQLite tables, linked by profile id. A
 * recording builds up in an in-memory cache: clearCache marks the start time, addEventToCache
 * appends copies, and saveEvent writes them out in one transaction. Touch times are stored
 * relative to that start. Each pointer is packed into a text column by writePointers and rebuilt
 * by readPointers into a new MotionEvent. Settings are kept with insert-or-replace keyed on
 * profile id and come back sorted by creation time.
 */
package tap.unclege.autoclick.autotap.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stores event settings and their recorded touches in one SQLite database, which the main process
 * (creating settings) and the plugin process (recording and playing them) both open.
 */
public class EventRecordUtil {

    private static final String DB_NAME = "events.db";
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_EVENTS = "events";

    private final DbHelper mDbHelper;
    /**
     * Holds copies taken with MotionEvent.obtain, which this class owns; clearCache recycles them.
     */
    private final List<MotionEvent> mCache = new ArrayList<>();
    /**
     * Uptime in milliseconds when the current recording began; saveEvent subtracts it from every
     * stored time.
     */
    private long mCacheStartTime;

    public static class EventSetting {
        public String mProfileId;
        public String mProfileName;
        /**
         * 0 means repeat forever.
         */
        public int mRepeatTimes;
        public int mForwardSpeed;
        public boolean mIsDefault;
        public long mCreateTime;

        /**
         * Defaults to a fresh random id, an empty name, one repeat and speed 1.
         */
        public static EventSetting createEmpty(boolean isDefault) {
            EventSetting setting = new EventSetting();
            setting.mProfileId = UUID.randomUUID().toString();
            setting.mProfileName = "";
            setting.mRepeatTimes = 1;
            setting.mForwardSpeed = 1;
            setting.mIsDefault = isDefault;
            setting.mCreateTime = System.currentTimeMillis();
            return setting;
        }

        @Override
        public boolean equals(Object o) {
            // Two settings are equal exactly when their profile ids match, whatever their other
            // fields hold.
            return o instanceof EventSetting && mProfileId.equals(((EventSetting) o).mProfileId);
        }

        @Override
        public int hashCode() {
            return mProfileId.hashCode();
        }
    }

    public EventRecordUtil(Context context) {
        mDbHelper = new DbHelper(context);
    }

    /**
     * Creates the database's tables if they are missing.
     */
    public void prepare() {
        // Opening a writable database makes the helper run onCreate on first use; the connection
        // is then closed again.
        mDbHelper.getWritableDatabase();
        mDbHelper.close();
    }

    /**
     * Starts a new recording: times of the cached touches count from now.
     */
    public synchronized void clearCache() {
        for (MotionEvent event : mCache) {
            // The cached events are copies this class obtained, so they are recycled here before
            // the list is dropped.
            event.recycle();
        }
        mCache.clear();
        mCacheStartTime = SystemClock.uptimeMillis();
    }

    public synchronized void addEventToCache(MotionEvent event) {
        // A copy is stored, so the caller can recycle its own event afterwards.
        mCache.add(MotionEvent.obtain(event));
    }

    /**
     * Replaces the profile's recorded touches with the cached ones, each timed from the start of
     * the recording. Returns false, keeping the old record, when nothing was cached.
     */
    public synchronized boolean saveEvent(String profileId) {
        if (mCache.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Deleting the old rows and inserting the new ones run in one transaction, so a failure
        // keeps the old record.
        db.beginTransaction();
        try {
            db.delete(TABLE_EVENTS, "profile_id = ?", new String[]{profileId});
            for (int i = 0; i < mCache.size(); i++) {
                MotionEvent event = mCache.get(i);
                ContentValues values = new ContentValues();
                values.put("profile_id", profileId);
                // Its position in the cache; readEvent sorts by it to restore the order.
                values.put("seq", i);
                // Example: a down at uptime 10500 in a recording started at 10000 is stored as
                // 500.
                values.put("down_time", event.getDownTime() - mCacheStartTime);
                values.put("event_time", event.getEventTime() - mCacheStartTime);
                values.put("action", event.getAction());
                values.put("pointers", writePointers(event));
                db.insert(TABLE_EVENTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Once saved, the cache is emptied and the start time reset, ready for the next recording.
        clearCache();
        return true;
    }

    /**
     * The recorded touches in order; their times are milliseconds from the start of the
     * recording. Empty when nothing is recorded.
     */
    public List<MotionEvent> readEvent(String profileId) {
        List<MotionEvent> events = new ArrayList<>();
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE_EVENTS,
                new String[]{"down_time", "event_time", "action", "pointers"},
                "profile_id = ?", new String[]{profileId}, null, null, "seq");
        try {
            while (cursor.moveToNext()) {
                // Each row becomes a new MotionEvent that the caller receives.
                events.add(readPointers(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public boolean resetEvent(String profileId) {
        // True only when at least one touch row was removed.
        return mDbHelper.getWritableDatabase().delete(TABLE_EVENTS, "profile_id = ?", new String[]{profileId}) > 0;
    }

    public EventSetting readEventSetting(String profileId) {
        List<EventSetting> settings = querySettings("profile_id = ?", new String[]{profileId});
        // profile_id is the table's primary key, so the list holds at most one setting.
        return settings.isEmpty() ? null : settings.get(0);
    }

    public List<EventSetting> readAllEventSetting() {
        return querySettings(null, null);
    }

    public void saveEventSetting(EventSetting setting) {
        ContentValues values = new ContentValues();
        values.put("profile_id", setting.mProfileId);
        values.put("name", setting.mProfileName);
        values.put("repeat_times", setting.mRepeatTimes);
        values.put("forward_speed", setting.mForwardSpeed);
        values.put("is_default", setting.mIsDefault ? 1 : 0);
        values.put("create_time", setting.mCreateTime);
        // With CONFLICT_REPLACE, saving a setting whose profile id already exists overwrites that
        // row, so this call both adds and updates.
        mDbHelper.getWritableDatabase().insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the setting and its recorded touches.
     */
    public boolean deleteEventSetting(String profileId) {
        // The touches are removed first; the result reports only whether the setting row itself
        // was deleted.
        resetEvent(profileId);
        return mDbHelper.getWritableDatabase().delete(TABLE_SETTINGS, "profile_id = ?", new String[]{profileId}) > 0;
    }

    private List<EventSetting> querySettings(String selection, String[] selectionArgs) {
        List<EventSetting> settings = new ArrayList<>();
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE_SETTINGS,
                new String[]{"profile_id", "name", "repeat_times", "forward_speed", "is_default", "create_time"},
                selection, selectionArgs, null, null, "create_time");
        try {
            while (cursor.moveToNext()) {
                EventSetting setting = new EventSetting();
                setting.mProfileId = cursor.getString(0);
                setting.mProfileName = cursor.getString(1);
                setting.mRepeatTimes = cursor.getInt(2);
                setting.mForwardSpeed = cursor.getInt(3);
                setting.mIsDefault = cursor.getInt(4) != 0;
                setting.mCreateTime = cursor.getLong(5);
                settings.add(setting);
            }
        } finally {
            cursor.close();
        }
        return settings;
    }

    /**
     * One "id,toolType,x,y,pressure,size" group a pointer, groups joined by ';'.
     */
    private static String writePointers(MotionEvent event) {
        StringBuilder builder = new StringBuilder();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < event.getPointerCount(); i++) {
            event.getPointerCoords(i, coords);
            if (i > 0) {
                builder.append(';');
            }
            builder.append(event.getPointerId(i)).append(',').append(event.getToolType(i)).append(',')
                    .append(coords.x).append(',').append(coords.y).append(',')
                    .append(coords.pressure).append(',').append(coords.size);
        }
        return builder.toString();
    }

    private static MotionEvent readPointers(long downTime, long eventTime, int action, String pointers) {
        // Each group must hold six fields in writePointers' order.
        String[] groups = pointers.split(";");
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[groups.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[groups.length];
        for (int i = 0; i < groups.length; i++) {
            String[] values = groups[i].split(",");
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = Integer.parseInt(values[0]);
            properties[i].toolType = Integer.parseInt(values[1]);
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = Float.parseFloat(values[2]);
            coords[i].y = Float.parseFloat(values[3]);
            coords[i].pressure = Float.parseFloat(values[4]);
            coords[i].size = Float.parseFloat(values[5]);
        }
        // Pointer count comes from the number of groups. Meta and button state are 0, x and y
        // precision are 1, and device, edge flags, source and flags are 0.
        return MotionEvent.obtain(downTime, eventTime, action, groups.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // profile_id is the settings table's key; touch rows repeat it and are ordered by seq.
            db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (profile_id TEXT PRIMARY KEY, name TEXT, "
                    + "repeat_times INTEGER, forward_speed INTEGER, is_default INTEGER, create_time INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (profile_id TEXT, seq INTEGER, down_time INTEGER, "
                    + "event_time INTEGER, action INTEGER, pointers TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
