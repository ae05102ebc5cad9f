/*
 * Binds a section header holder's title view from the header layout, and releases it on unbind.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

/**
 * Fills SectionHeaderViewHolder's title from source.
 */
public class EventListAdapter$SectionHeaderViewHolder_ViewBinding implements Unbinder {
    private EventListAdapter.SectionHeaderViewHolder target;

    @UiThread
    public EventListAdapter$SectionHeaderViewHolder_ViewBinding(EventListAdapter.SectionHeaderViewHolder target, View source) {
        this.target = target;

        // Fails if the source view has no view with id title.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    }

    @Override
    public void unbind() {
        EventListAdapter.SectionHeaderViewHolder target = this.target;
        // Once unbound, target is null, so a second unbind does nothing.
        if (target == null) {
            return;
        }
        this.target = null;

        target.title = null;
    }
}
