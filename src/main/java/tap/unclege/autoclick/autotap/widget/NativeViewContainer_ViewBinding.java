/*
 * Binds the ViewGroup with id remove_ads to the mRemoveAdsTextView field of a NativeViewContainer.
 * The constructor fails with an error naming that field if the view is missing or not a ViewGroup.
 * unbind clears the field and throws if the binding was already cleared.
 */
package tap.unclege.autoclick.autotap.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class NativeViewContainer_ViewBinding implements Unbinder {
  private NativeViewContainer target;

  @UiThread
  public NativeViewContainer_ViewBinding(NativeViewContainer target, View source) {
    this.target = target;

    target.mRemoveAdsTextView = Utils.findRequiredViewAsType(source, R.id.remove_ads, "field 'mRemoveAdsTextView'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NativeViewContainer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRemoveAdsTextView = null;
  }
}
