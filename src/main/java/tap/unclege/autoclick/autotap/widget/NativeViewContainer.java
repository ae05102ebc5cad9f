/*
 * A FrameLayout that hands itself to ButterKnife for view binding once its XML children have been
 * inflated.
 */
package tap.unclege.autoclick.autotap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

/**
 * Holds a native ad view together with its remove-ads view.
 */
public class NativeViewContainer extends FrameLayout {
    ViewGroup mRemoveAdsTextView;

    public NativeViewContainer(Context context) {
        super(context);
    }

    public NativeViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding waits for onFinishInflate because the child views from the layout do not exist
        // yet in the constructors.
        ButterKnife.bind(this);
    }
}
