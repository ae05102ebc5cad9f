/*
 * Finds the footer row's add button by id and stores it in the holder; unbind clears it so the
 * holder no longer refers to the view.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListAdapter$ItemFootViewHolder_ViewBinding implements Unbinder {
    private EventListAdapter.ItemFootViewHolder target;

    @UiThread
    public EventListAdapter$ItemFootViewHolder_ViewBinding(EventListAdapter.ItemFootViewHolder target, View source) {
        this.target = target;

        target.addNewEvent = Utils.findRequiredViewAsType(source, R.id.addNewEvent, "field 'addNewEvent'", ImageView.class);
    }

    @Override
    public void unbind() {
        EventListAdapter.ItemFootViewHolder target = this.target;
        if (target == null) {
            return;
        }
        // Clearing target first makes a second unbind return early at the null check.
        this.target = null;

        target.addNewEvent = null;
    }
}
