package com.teltario.smartcrop;

import android.view.animation.Interpolator;

final class DelayedRampInterpolator implements Interpolator {
	
    DelayedRampInterpolator(CropperSaver context) {
        
    }
    
    @Override
    public final float getInterpolation(float input) {
        // Output is 0 below 0.60465115, where PulseInterpolator's flash ends, and reaches 1 at
        // input 1.0.
        return (input < 0.60465115F) ? 0.0F : (input - 0.60465115F) / (1.0F - 0.60465115F);
    }
}
