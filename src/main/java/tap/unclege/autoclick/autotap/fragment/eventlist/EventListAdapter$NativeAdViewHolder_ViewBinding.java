/*
 * Stores the row's ad frame in the holder by id and clears it on unbind. Ad rows of both sizes use
 * this binding, so both ad layouts must carry a FrameLayout with id ad_frame.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListAdapter$NativeAdViewHolder_ViewBinding implements Unbinder {
    private EventListAdapter.NativeAdViewHolder target;

    @UiThread
    public EventListAdapter$NativeAdViewHolder_ViewBinding(EventListAdapter.NativeAdViewHolder target, View source) {
        this.target = target;

        target.adFrame = Utils.findRequiredViewAsType(source, R.id.ad_frame, "field 'adFrame'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        EventListAdapter.NativeAdViewHolder target = this.target;
        if (target == null) {
            return;
        }
        // Any later unbind call returns at once.
        this.target = null;

        target.adFrame = null;
    }
}
