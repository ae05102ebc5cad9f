/*
 * Connects an EventListItem to the child views under a source view. Each field is looked up by id
 * and assigned. The action, cancel, edit and delete views get debounced click listeners that call
 * the item's methods. unbind reverses this by nulling the item's fields and removing the
 * listeners, and it may run only once.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class EventListItem_ViewBinding implements Unbinder {
    private EventListItem target;

    private View cancelView;
    private View editView;
    private View deleteView;
    private View actionView;

    /**
     * Each required lookup throws if the id is not found, using the given description in its
     * message. The action, cancel, edit and delete views are kept so that unbind can remove their
     * listeners.
     */
    @UiThread
    public EventListItem_ViewBinding(final EventListItem target, View source) {
        this.target = target;

        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mSpeed = Utils.findRequiredViewAsType(source, R.id.speed,
                "field 'mSpeed'", TextView.class);
        target.mRepeat = Utils.findRequiredViewAsType(source, R.id.repeat,
                "field 'mRepeat'", TextView.class);
        target.mIndicator = Utils.findRequiredView(source, R.id.indicator,
                "field 'mIndicator'");
        // The action view serves both as the mAction field and as the trigger for showActionSheet.
        actionView = Utils.findRequiredView(source, R.id.action,
                "field 'mAction' and method 'showActionSheet'");
        target.mAction = actionView;
        // DebouncingOnClickListener filters out rapid repeated clicks before calling doClick.
        actionView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showActionSheet();
            }
        });
        target.mActionSheet = Utils.findRequiredView(source, R.id.actionSheet,
                "field 'mActionSheet'");
        cancelView = Utils.findRequiredView(source, R.id.cancel,
                "method 'hideActionSheet'");
        cancelView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.hideActionSheet();
            }
        });
        editView = Utils.findRequiredView(source, R.id.edit,
                "method 'onClickEdit'");
        editView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickEdit();
            }
        });
        deleteView = Utils.findRequiredView(source, R.id.delete,
                "method 'onClickDelete'");
        deleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDelete();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EventListItem target = this.target;
        // target is cleared first, so a second unbind fails here instead of touching views that
        // are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle = null;
        target.mSpeed = null;
        target.mRepeat = null;
        target.mIndicator = null;
        target.mAction = null;
        target.mActionSheet = null;

        // Removing the listeners means the views no longer reach back to the item.
        actionView.setOnClickListener(null);
        actionView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
        editView.setOnClickListener(null);
        editView = null;
        deleteView.setOnClickListener(null);
        deleteView = null;
    }
}
