/*
 * Fills the four view fields of a small recommendation row from its layout by id and sets them
 * back to null on unbind. The ids title, description and icon also appear in other row layouts,
 * but each lookup searches only this row's own view.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListAdapter$RecommendViewHolder_ViewBinding implements Unbinder {
    private EventListAdapter.RecommendViewHolder target;

    @UiThread
    public EventListAdapter$RecommendViewHolder_ViewBinding(EventListAdapter.RecommendViewHolder target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description,
                "field 'description'", TextView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
        // The add view must be an ImageButton, not just an ImageView, or the lookup throws.
        target.add = Utils.findRequiredViewAsType(source, R.id.add, "field 'add'", ImageButton.class);
    }

    @Override
    public void unbind() {
        EventListAdapter.RecommendViewHolder target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;

        target.title = null;
        target.description = null;
        target.icon = null;
        target.add = null;
    }
}
