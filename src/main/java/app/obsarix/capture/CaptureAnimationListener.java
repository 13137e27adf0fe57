/*
 * Forwards the end of an animation to CaptureActivity.onAnimationFinished; start and repeat events
 * are ignored.
 */
package app.obsarix.capture;

import android.view.animation.Animation;

import com.e1c.mobile.obsarix.CaptureActivity;

public class CaptureAnimationListener implements Animation.AnimationListener {
    public final CaptureActivity activity;

    public CaptureAnimationListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posted through the activity's handler and then runOnUiThread, so onAnimationFinished
        // runs later on the UI thread, not inside the animation callback.
        activity.handler.post(() -> activity.runOnUiThread(() -> activity.onAnimationFinished()));

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
