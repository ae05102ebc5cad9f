/*
 * Looks up the three views of an empty-state row by id, stores them in the holder's fields, and
 * clears those fields again on unbind. ButterKnife.bind finds this class by the holder's binary
 * name plus _ViewBinding, so the $ in the class name has to stay.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
    private EventListAdapter.EmptyViewHolder target;

    @UiThread
    public EventListAdapter$EmptyViewHolder_ViewBinding(EventListAdapter.EmptyViewHolder target, View source) {
        this.target = target;

        // Throws if the layout lacks this id or the view has another type; the quoted text names
        // the field in that error.
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description,
                "field 'description'", TextView.class);
        target.guide = Utils.findRequiredViewAsType(source, R.id.guide,
                "field 'guide'", ImageView.class);
    }

    @Override
    public void unbind() {
        EventListAdapter.EmptyViewHolder target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;

        target.icon = null;
        target.description = null;
        target.guide = null;
    }
}
