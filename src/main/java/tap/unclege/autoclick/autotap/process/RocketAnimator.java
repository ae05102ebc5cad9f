/*
 * Runs three view animations (rocket, cloud and launcher) alongside a background task that
 * releases memory, and reports once both have finished. AnimationTracker maps each running
 * animation to its view and empties as they end; the task stores the freed amount in memoryFreed.
 * Whichever side finishes last calls stop. stop delivers onMemoryFreed if both have completed and
 * onFinished otherwise. It then drops the callback, so at most one result is delivered per start.
 */
package tap.unclege.autoclick.autotap.process;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import tap.unclege.autoclick.autotap.deeptown.R;

class RocketAnimator {
    private static final String TAG = RocketAnimator.class.getSimpleName();
    /**
     * Weak references let the activity and its views be collected while the background task still
     * holds this animator.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<View> viewRef;
    private AnimationCallback callback;
    private AnimationTracker tracker = new AnimationTracker(this);
    /**
     * -1 means no result yet; the release task replaces it with the byte count it measured as
     * releasable.
     */
    private long memoryFreed = -1;

    interface AnimationCallback {
        void onMemoryFreed(long memory);

        void onFinished();
    }

    RocketAnimator(Context context, View view) {
        contextRef = new WeakReference<Context>(context);
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Does nothing if the context or the view has already been collected.
     */
    void start(AnimationCallback callback) {
        Context context = contextRef.get();
        if (context != null) {
            View view = viewRef.get();
            if (view != null) {
                this.callback = callback;
                startAnimations(context, view);
                new MemoryReleaseTask().execute(this);
            }
        }
    }

    void stop() {
        if (callback != null) {
            // onMemoryFreed fires only once the release result is in and all animations have
            // ended; an earlier call, e.g. from onDestroy, reports onFinished instead.
            if (memoryFreed >= 0 && tracker.isIdle()) {
                callback.onMemoryFreed(memoryFreed);
            } else {
                callback.onFinished();
            }
            callback = null;
        }
        // Clearing the tracker and resetting memoryFreed lets a later start begin fresh.
        tracker.clear();
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().clearAnimation();
        }
        memoryFreed = -1;
    }

    private static class MemoryReleaseTask extends AsyncTask<RocketAnimator, Void, Long> {
        private RocketAnimator animator;

        @Override
        protected Long doInBackground(RocketAnimator... params) {
            return release(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            applyResult(result);
        }

        /**
         * Measures releasable memory before releasing it and returns that figure; returns 0 if the
         * context is gone.
         */
        protected Long release(RocketAnimator... params) {
            long ret = 0;
            animator = params[0];
            if (animator.contextRef != null && animator.contextRef.get() != null) {
                MemoryProbe mp = new MemoryProbe(animator.contextRef.get());
                ret = mp.getReleasableMemory();
                mp.releaseMemory();
            }
            return ret;
        }

        /**
         * Runs on the main thread; if the animations have already ended, stop runs now, otherwise
         * the last onAnimationEnd calls it.
         */
        protected void applyResult(Long result) {
            animator.memoryFreed = result;
            if (animator.tracker.isIdle()) {
                animator.stop();
            }
        }
    }

    private void startAnimations(Context context, View parent) {
        View rocket = parent.findViewById(R.id.rocket);
        View cloud = parent.findViewById(R.id.cloud);
        View launcher = parent.findViewById(R.id.launcher);

        // Cancels any earlier animation on each view before the new ones start.
        rocket.clearAnimation();
        cloud.clearAnimation();
        launcher.clearAnimation();

        Animation rocketAnimation = AnimationUtils.loadAnimation(context, R.anim.rocket);
        Animation cloudAnimation = AnimationUtils.loadAnimation(context, R.anim.cloud);
        Animation launcherAnimation = AnimationUtils.loadAnimation(context, R.anim.launcher);

        // One tracker listens to all three animations.
        rocketAnimation.setAnimationListener(tracker);
        cloudAnimation.setAnimationListener(tracker);
        launcherAnimation.setAnimationListener(tracker);

        // Each animation is tracked before it starts, so onAnimationStart can find its view.
        tracker.track(rocketAnimation, rocket);
        tracker.track(cloudAnimation, cloud);
        tracker.track(launcherAnimation, launcher);

        rocket.startAnimation(rocketAnimation);
        cloud.startAnimation(cloudAnimation);
        launcher.startAnimation(launcherAnimation);
    }

    private static class AnimationTracker implements Animation.AnimationListener {
        private RocketAnimator animator;
        private Map<Animation, View> pendingViews = new HashMap<Animation, View>();

        private AnimationTracker(RocketAnimator animator) {
            this.animator = animator;
        }

        private synchronized void track(Animation animation, View view) {
            pendingViews.put(animation, view);
        }

        private synchronized void clear() {
            pendingViews.clear();
        }

        private synchronized boolean isIdle() {
            return pendingViews.isEmpty();
        }

        @Override
        public synchronized void onAnimationStart(Animation animation) {
            View view = pendingViews.get(animation);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public synchronized void onAnimationEnd(Animation animation) {
            // Each finished animation hides its view and leaves the map; the last one triggers
            // stop if the release result has already arrived.
            View animatedView = pendingViews.remove(animation);
            if (animatedView != null) {
                animatedView.setVisibility(View.GONE);
            }
            if (pendingViews.isEmpty() && animator.memoryFreed >= 0) {
                animator.stop();
            }
        }

        @Override
        public synchronized void onAnimationRepeat(Animation animation) {
        }
    }
}
