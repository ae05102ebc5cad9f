package tap.unclege.autoclick.autotap.widget.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public class BasicDialog extends DialogFragment {

    /**
     * False while this dialog is already added to a fragment manager.
     */
    public boolean canShow() {
        return !isAdded();
    }
}
