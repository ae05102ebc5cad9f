package tap.unclege.autoclick.autotap.event;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import tap.unclege.autoclick.autotap.util.iab.IabHelper;

/**
 * Runs in the main process, where the billing client lives, and tells the plugin process whether
 * the user is premium: one row whose "status" is 1 for premium, else 0.
 */
public class EventContentProvider extends ContentProvider {

    public static final Uri BILLING_STATUS_URI = Uri.parse("content://tap.unclege.autoclick.autotap.deeptown.event/billing_status");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"status"});
        cursor.addRow(new Object[]{IabHelper.getInstance(getContext()).isPremium() ? 1 : 0});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
