/*
 * Starts the entrance by playing the shutter sound and putting saverView on a built hardware
 * layer, then sets up and starts the animator set.
 */
package com.teltario.smartcrop;

import android.view.View;

final class StartAnimationRunnable implements Runnable {
    private CropperSaver owner;

    StartAnimationRunnable(CropperSaver context) {
        owner = context;
    }
    
	@Override
	public final void run() {
	    owner.shutterSound.play(0);
        owner.saverView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        owner.saverView.buildLayer();
        CropperSaver.startEntrance(owner);
        owner.animatorSet.start();
	}
}
