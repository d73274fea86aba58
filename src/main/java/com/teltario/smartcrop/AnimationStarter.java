/*
 * Runs the exit sequence for one capture on the main thread. It builds a 230 ms animation that
 * shrinks, fades and slides the preview downward, then starts it. It detaches the share gallery
 * window and hides the cancel button and border. Listeners attached here hide the preview when the
 * animation ends and then hand the crop to saving.
 */
package com.teltario.smartcrop;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Interpolator;

final class AnimationStarter implements Runnable
{
    final CropperSaver owner;
   AnimationStarter(CropperSaver cropperSaver)
   {
        owner = cropperSaver;
    }

    public final void run()
    {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addListener(new HideOnEndListener(owner));
        Interpolator interpolator = new EaseOutInterpolator(owner);


        // Half the screen height less both paddings; e.g. 1920 px high with 20 px padding gives
        // (1920 - 40) / 2 = 940, so the layout slides 1240 px down.
        float flyDistance = (owner.realMetrics.heightPixels - owner.bgPadding * 2.0f) / 2;

        PointF translation = new PointF(0.0f, flyDistance + 300);
        animator.setDuration(230);
        animator.addUpdateListener(new ExitUpdateListener(owner, interpolator, translation));


        owner.animatorSet = new AnimatorSet();
        owner.animatorSet.play(animator);
        owner.animatorSet.start();
        owner.animatorSet.addListener(new SaveOnEndListener(this));
        if (owner.viewsAdded){
            owner.removeView(owner.galleryView);
            owner.viewsAdded =false;
        }

        // Expects the entrance animation to have ended, because that is where cancelButton and
        // borderView are created.
        owner.cancelButton.setVisibility(View.GONE);
        owner.borderView.setVisibility(View.GONE);

        // The capture caller's callback runs as soon as the exit starts, not after saving.
        if (owner.pendingCallback != null) {
            owner.pendingCallback.run();
        }
    }
}
