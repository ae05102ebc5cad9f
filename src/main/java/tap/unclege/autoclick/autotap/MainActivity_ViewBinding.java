/*
 * Connects the activity's layout views to the target activity. The constructor puts a required
 * TextView into the target's field and attaches a debouncing click listener to four views, each of
 * which forwards to one target method. Each clicked view is kept in a field so that unbind can
 * detach its listener. unbind clears the target first, so a second call throws instead of running
 * the cleanup twice.
 */
package tap.unclege.autoclick.autotap;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View actionAccountView;

  private View actionCreateEventView;

  private View mainButtonView;

  private View speedupButtonView;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // The quoted description names the binding in the error Butter Knife raises when the id is
    // missing from the layout or the view has the wrong type.
    target.mPromptStart = Utils.findRequiredViewAsType(source, R.id.promptStart, "field 'mPromptStart'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.action_account, "method 'navigateToAccount'");
    actionAccountView = view;
    // DebouncingOnClickListener passes a click to doClick only when no other debounced click has
    // just been handled, so a double tap does not run the target method twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_create_event, "method 'navigateToCreateEvent'");
    actionCreateEventView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToCreateEvent();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_button, "method 'startGame'");
    mainButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startGame();
      }
    });
    view = Utils.findRequiredView(source, R.id.speedup_button, "method 'speedup'");
    speedupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.speedup();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Reading target into a local and then nulling the field means any later call hits this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPromptStart = null;

    // Removing each listener drops the view's reference to the anonymous class, which holds the
    // activity. The fields are then nulled so the binding holds no views.
    actionAccountView.setOnClickListener(null);
    actionAccountView = null;
    actionCreateEventView.setOnClickListener(null);
    actionCreateEventView = null;
    mainButtonView.setOnClickListener(null);
    mainButtonView = null;
    speedupButtonView.setOnClickListener(null);
    speedupButtonView = null;
  }
}
