/*
 * Binds the single EventListItem view to the holder that serves both header and event rows, so
 * both row layouts must contain a view with id listItem; unbind clears it.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
    private EventListAdapter.ItemViewHolder target;

    @UiThread
    public EventListAdapter$ItemViewHolder_ViewBinding(EventListAdapter.ItemViewHolder target, View source) {
        this.target = target;

        // Fails when the holder is created if the view with this id is not an EventListItem.
        target.eventListItem = Utils.findRequiredViewAsType(source, R.id.listItem, "field 'eventListItem'", EventListItem.class);
    }

    @Override
    public void unbind() {
        EventListAdapter.ItemViewHolder target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;

        target.eventListItem = null;
    }
}
