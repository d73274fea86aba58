package com.teltario.smartcrop;

import android.content.pm.ResolveInfo;
import android.view.View;

final class ResolveClickListener implements View.OnClickListener {
	private CropperSaver owner;
	private ResolveInfo resolveInfo;

	ResolveClickListener(CropperSaver context, ResolveInfo resolve) {
	    owner = context;
		resolveInfo = resolve;
	}

	/**
	 * Schedules the exit animation immediately for the chosen target, replacing any run the idle
	 * timer queued.
	 */
	@Override
	public final void onClick(View v) {
	    // The share flag is set before the target is stored and the runnable is posted.
	    owner.sharePending = true;
	    
		owner.targetInfo = resolveInfo;
		owner.mHandler.removeCallbacks(owner.exitAnimationRunnable);
		owner.mHandler.post(owner.exitAnimationRunnable);
	}
}
