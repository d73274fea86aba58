/*
 * Handles a tap on a share icon: it records the target, marks a share as pending and queues the
 * exit on the main handler.
 */
package com.teltario.smartcrop;

import android.content.pm.ResolveInfo;
import android.view.View;

final class ShareTargetClickListener
        implements android.view.View.OnClickListener
{
    private CropperSaver owner;
    private ResolveInfo shareTarget;

    ShareTargetClickListener(CropperSaver cropperSaver, ResolveInfo info)
    {
        owner = cropperSaver;
        shareTarget = info;
    }

    public final void onClick(View view)
    {
        owner.sharePending = true;
        owner.targetInfo = shareTarget;
        // Removing first means repeated taps leave only one queued exit.
        owner.mHandler.removeCallbacks(owner.exitAnimationRunnable);
        owner.mHandler.post(owner.exitAnimationRunnable);
    }
}
