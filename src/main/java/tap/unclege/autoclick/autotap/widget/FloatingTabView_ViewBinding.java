/*
 * Binds the views with ids tab_icon, text_remain and text_event_name from a FloatingTabView layout
 * to its three fields. The constructor fails with an error naming the field if a view is missing
 * or of the wrong type. unbind clears the fields once and throws if called again.
 */
package tap.unclege.autoclick.autotap.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class FloatingTabView_ViewBinding implements Unbinder {
  private FloatingTabView target;

  @UiThread
  public FloatingTabView_ViewBinding(FloatingTabView target, View source) {
    this.target = target;

    target.mTabIcon = Utils.findRequiredViewAsType(source, R.id.tab_icon, "field 'mTabIcon'", ImageView.class);
    target.mRemainText = Utils.findRequiredViewAsType(source, R.id.text_remain, "field 'mRemainText'", TextView.class);
    target.mEventName = Utils.findRequiredViewAsType(source, R.id.text_event_name, "field 'mEventName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FloatingTabView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabIcon = null;
    target.mRemainText = null;
    target.mEventName = null;
  }
}
