/*
 * A floating tab with an icon, a setting name and a text for the count or seconds left, each set
 * directly by a setter. ButterKnife fills the three views once inflation finishes.
 */
package tap.unclege.autoclick.autotap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * The floating tab: the state's icon, the active setting's name and the remaining count or
 * seconds.
 */
public class FloatingTabView extends LinearLayout {

    /**
     * Filled by ButterKnife.bind in onFinishInflate; the setters assume they are already bound.
     */
    ImageView mTabIcon;
    TextView mRemainText;
    TextView mEventName;

    public FloatingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the child views by id; calling a setter before this point finds the fields still
        // null.
        ButterKnife.bind(this);
    }

    public void setTabIcon(int resId) {
        mTabIcon.setImageResource(resId);
    }

    public void setRemainText(String text) {
        mRemainText.setText(text);
    }

    public void setEventName(String name) {
        mEventName.setText(name);
    }
}
