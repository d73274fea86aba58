/*
 * Applies each exit frame: the preview fades and shrinks along the eased curve, the background
 * fades from 0.45, and the whole layout slides by the linear fraction of the given offset.
 */
package com.teltario.smartcrop;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.Interpolator;

final class ExitUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
        private PointF translation;
        private Interpolator interpolator;
        private CropperSaver owner;

    ExitUpdateListener(CropperSaver cropperSaver, Interpolator interpolator, PointF pointF)
    {
        owner = cropperSaver;
        this.interpolator = interpolator;
        translation = pointF;
    }

    public final void onAnimationUpdate(ValueAnimator animator)
    {
        float alpha = ((Float) animator.getAnimatedValue()).floatValue();
        // Scale starts at 0.725 + paddingRatio and drops by 0.275 times the eased value; because
        // the ease-out curve ends near 0.857, it finishes near 0.489 + paddingRatio.
        float scale = 0.725f + owner.paddingRatio - (0.725f - 0.45f) * interpolator.getInterpolation(alpha);
        owner.backgroundView.setAlpha((1.0F - alpha) * 0.45F);
        owner.saverView.setAlpha(1.0F - interpolator.getInterpolation(alpha));
        owner.saverView.setScaleX(scale);
        owner.saverView.setScaleY(scale);
        owner.screenLayout.setTranslationX(alpha * translation.x);
        owner.screenLayout.setTranslationY(alpha * translation.y);
    }
}
