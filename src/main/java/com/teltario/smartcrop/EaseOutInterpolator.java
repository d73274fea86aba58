/*
 * Supplies an ease-out curve for the exit fade and shrink.
 */
package com.teltario.smartcrop;

import android.view.animation.Interpolator;

final class EaseOutInterpolator implements Interpolator
{
    EaseOutInterpolator(CropperSaver cropperSaver)
    {
    }

    public final float getInterpolation(float input)
    {
        // Inputs from 0 to 1 reach only about 0.857 here: 1 - (1 - 1 / 1.6086956)^2 = 1 - 0.378^2.
        if (input < 1.6086956f) {
            return (float) (1.0D - Math.pow(1.0F - input / 1.6086956f, 2.0D));
        }
        return 1.0F;
    }
}
