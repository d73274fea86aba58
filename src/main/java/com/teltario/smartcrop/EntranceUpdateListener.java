/*
 * Applies each entrance frame: the linear animated value fades the preview in, while the eased
 * value shrinks the preview and darkens the background up to 0.45.
 */
package com.teltario.smartcrop;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

final class EntranceUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private CropperSaver owner;
    private Interpolator alphaInterpolator;
    private Interpolator flashInterpolator;


    EntranceUpdateListener(CropperSaver cropperSaver, Interpolator alphaInterpolator, Interpolator flashInterpolator) {

        owner = cropperSaver;
        this.alphaInterpolator = alphaInterpolator;
        this.flashInterpolator = flashInterpolator;
    }

    public void onAnimationUpdate(ValueAnimator animator)
    {
        // update alpha
        float alpha = ((Float) animator.getAnimatedValue()).floatValue();
        // Scale falls from 1 + paddingRatio by up to 0.275 as the eased value goes from 0 to 1,
        // and ends at 0.725 + paddingRatio if the value reaches 1; the result is saved for sizing
        // the border.
        float scale = 1.0f + owner.paddingRatio - alphaInterpolator.getInterpolation(alpha) * (1.0f - 0.725f);
        owner.scale = scale;
        owner.backgroundView.setAlpha(0.45f * alphaInterpolator.getInterpolation(alpha));
        owner.saverView.setAlpha(alpha);
        owner.saverView.setScaleX(scale);
        owner.saverView.setScaleY(scale);
        // Flash alpha follows its own interpolator rather than the linear value.
        owner.flashView.setAlpha(flashInterpolator.getInterpolation(alpha));
    }
}
