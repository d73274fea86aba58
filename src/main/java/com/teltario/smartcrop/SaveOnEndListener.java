/*
 * When the exit animation ends, packs the crop bitmap and the crop details stored by
 * takeScreenshot into SaveParams and starts a SaveTask with them. It then detaches the overlay
 * window. owner.owner is the CropperSaver, reached through the AnimationStarter.
 */
package com.teltario.smartcrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class SaveOnEndListener extends AnimatorListenerAdapter
{
    private AnimationStarter owner;

    SaveOnEndListener(AnimationStarter animationStarter)
    {
        owner = animationStarter;
    }

    public final void onAnimationEnd(Animator animator)
    {
        SaveParams saveParams = new SaveParams();
        saveParams.context = owner.owner.mContext;
        saveParams.bitmap = owner.owner.screenshot;
        saveParams.width = owner.owner.width;
        saveParams.height = owner.owner.height;
        saveParams.cropList = owner.owner.cropList;
        saveParams.cropBounds = owner.owner.cropBounds;
        saveParams.mode = owner.owner.mode;
        saveParams.callback = new SavedToastRunnable(owner.owner);

        SaveTask saveTask = new SaveTask(owner.owner.mContext, saveParams, owner.owner.notificationManager);
        saveTask.execute(saveParams);
        // The overlay is detached right after the task is started.
        owner.owner.removeView(owner.owner.screenshotView);
    }
}
