/*
 * Tears down the overlay by removing the screenshot view, and the gallery view only if viewsAdded
 * records that it was added. It then hides the remaining controls, runs any pending callback and
 * finally frees the screenshot bitmap.
 */
package com.teltario.smartcrop;

import android.view.View;

final class HideOverlayRunnable implements Runnable {
	private CropperSaver owner;

	HideOverlayRunnable(CropperSaver context) {
	    owner = context;
	}
	
	@Override
	public final void run() {
		owner.removeView(owner.screenshotView);
		if (owner.viewsAdded) {
			owner.removeView(owner.galleryView);
			owner.viewsAdded = false;
		}
		owner.cancelButton.setVisibility(View.GONE);
		owner.saverView.setVisibility(View.GONE);
		owner.borderView.setVisibility(View.GONE);
		if (owner.pendingCallback != null) {
            owner.pendingCallback.run();
		}
		// The null and isRecycled checks let this runnable run again without recycling the bitmap
		// twice.
		if (owner.screenshot != null && !owner.screenshot.isRecycled()) {
            owner.screenshot.recycle();
            owner.screenshot = null;
		}
	}
}
