package com.teltario.smartcrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class AnimationEndDelayListener extends AnimatorListenerAdapter {
    private CropperSaver owner;

    AnimationEndDelayListener(CropperSaver context) {
        owner = context;
    }
    
	@Override
	public final void onAnimationEnd(Animator animation) {
	    // Schedules the exit runnable 3000 ms after the animator finishes. No queued run is
	    // removed first.
	    owner.mHandler.postDelayed(owner.exitAnimationRunnable,
                3000L);
	}
}
