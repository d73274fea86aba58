package com.teltario.smartcrop;

import android.view.View;

final class RestartClickListener implements View.OnClickListener {

    private CropperSaver owner;
    
    RestartClickListener(CropperSaver context) {
        owner = context;
    }
	
	@Override
	public final void onClick(View v) {
		// Cancels any pending exit animation so it cannot fire after the hide is queued.
		owner.mHandler.removeCallbacks(owner.exitAnimationRunnable);
		owner.mHandler.post(owner.hideOverlayRunnable);
	}
}
