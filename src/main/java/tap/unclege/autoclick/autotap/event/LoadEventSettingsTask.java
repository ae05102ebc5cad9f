package tap.unclege.autoclick.autotap.event;

import android.os.AsyncTask;

/**
 * Loads {stored settings, whether the user is premium} off the main thread.
 */
public class LoadEventSettingsTask extends AsyncTask<Void, Void, Object[]> {

    private final PluginEventController mController;

    public LoadEventSettingsTask(PluginEventController controller) {
        mController = controller;
    }

    @Override
    protected Object[] doInBackground(Void... voids) {
        return new Object[]{mController.getAllEventSettings(), mController.isPremium()};
    }
}
