// Stand-in for the JumpingBeans library (net.frakbot.jumpingbeans), which is not served here;
// a small replacement written from the app's calls, not the real library.
package net.frakbot.jumpingbeans;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.widget.TextView;

/**
 * Three dots after a TextView's text that jump one after another until {@link #stopJumping()}.
 * {@code with(textView).appendJumpingDots().build()}: the first adds the dots, the second starts them.
 */
public final class JumpingBeans {

    private static final String DOTS = "...";
    private static final long FRAME_MS = 200;

    private final TextView textView;
    private final CharSequence text;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frame;

    private final Runnable jump = new Runnable() {
        @Override
        public void run() {
            SpannableStringBuilder shown = new SpannableStringBuilder(text).append(DOTS);
            // One frame in each round has every dot down.
            if (frame < DOTS.length()) {
                int dot = text.length() + frame;
                shown.setSpan(new SuperscriptSpan(), dot, dot + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(shown);
            frame = (frame + 1) % (DOTS.length() + 1);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    private JumpingBeans(TextView textView) {
        this.textView = textView;
        this.text = textView.getText();
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /** Stops the dots, leaving them still after the text. */
    public void stopJumping() {
        handler.removeCallbacks(jump);
        textView.setText(new SpannableStringBuilder(text).append(DOTS));
    }

    public static class Builder {
        private final TextView textView;
        private boolean dots;

        Builder(TextView textView) {
            this.textView = textView;
        }

        /** Appends the jumping dots. */
        public Builder appendJumpingDots() {
            dots = true;
            return this;
        }

        /** Starts the animation. */
        public JumpingBeans build() {
            JumpingBeans beans = new JumpingBeans(textView);
            if (dots) {
                beans.jump.run();
            }
            return beans;
        }
    }
}
