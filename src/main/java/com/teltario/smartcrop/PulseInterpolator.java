/*
 * Maps input to one sine hump, rising from 0 to 1 and back to 0, over inputs up to 0.60465115, and
 * returns 0 after that.
 */
package com.teltario.smartcrop;

import android.view.animation.Interpolator;

final class PulseInterpolator implements Interpolator {
	
    PulseInterpolator(CropperSaver context) {
        
    }
	
	@Override
    public final float getInterpolation(float input) {
        return (input <= 0.60465115F) ? (float) Math.sin(
                (Math.PI * (input / 0.60465115F))) : 0.0F;
	}
}
