package com.teltario.smartcrop;

import android.view.View;

final class RestartClickListener implements View.OnClickListener {

    private CropperSaver owner;
    
    RestartClickListener(CropperSaver context) {
        owner = context;
    }
	
	@Override
	public final void onClick(View v) {
		// Cancels any pending show animation so it cannot fire after the restart is queued.
		owner.mHandler.removeCallbacks(owner.showAnimationRunnable);
		owner.mHandler.post(owner.hideOverlayRunnable);
	}
}
