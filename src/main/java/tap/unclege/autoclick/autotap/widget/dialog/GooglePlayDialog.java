/*
 * Shows a dialog that invites the user to get a named game from the Play Store and reports what
 * the user does with it to analytics. Building the dialog reports "show". Tapping the image opens
 * the store listing for a fixed package, reports "market" and sets a flag. On dismissal, that flag
 * decides whether a "cancel" is also reported.
 */
package tap.unclege.autoclick.autotap.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tap.unclege.autoclick.autotap.MainActivity;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.fragment.eventlist.EventListHelper;

public class GooglePlayDialog extends BasicDialog {

    private static final String TAG = GooglePlayDialog.class.getSimpleName();

    /**
     * Set by the image tap and read in onDismiss; it separates a store visit from a plain
     * dismissal.
     */
    private boolean clickedGooglePlay;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cleared on each build so a tap from an earlier dialog is not counted for this one.
        clickedGooglePlay = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.googlePlayDialog);
        View    view = View.inflate(getContext(), R.layout.dialog_google_play, null);
        ImageView toGooglePlayImage = view.findViewById(R.id.toGooglePlay);
        TextView  gpDescription     = view.findViewById(R.id.gp_description);
        TextView  downloadDescription = view.findViewById(R.id.download_description);
        // Both description strings are format patterns, and the game title fills their
        // placeholder.
        gpDescription.setText(String.format(getContext().getString(R.string.gp_description), "Deep Town: Mining Factory"));
        downloadDescription.setText(String.format(getContext().getString(R.string.download_description), "Deep Town: Mining Factory"));
        toGooglePlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = "com.rockbite.deeptown";
                Logger.log(TAG, "showGooglePlayDialog: to google play: %s", packageName);
                EventListHelper.openPlayStore(getContext(), packageName);
                AppAnalytics.INSTANCE.trackCustomDialog(GooglePlayDialog.this.getClass().getSimpleName(), "market");
                // Marks the tap so that the later dismissal is not also reported as a cancel.
                clickedGooglePlay = true;
            }
        });
        builder.setView(view);
        // "show" is reported when the dialog is built, before it is displayed.
        AppAnalytics.INSTANCE.trackCustomDialog(getClass().getSimpleName(), "show");
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal without a store tap counts as a cancel.
        if (!clickedGooglePlay) {
            AppAnalytics.INSTANCE.trackCustomDialog("GooglePlayDialog", "cancel");
        }
        // Runs on every dismissal and reports the main screen as the current screen again.
        AppAnalytics.INSTANCE.trackScreen(MainActivity.class.getSimpleName());
    }
}
