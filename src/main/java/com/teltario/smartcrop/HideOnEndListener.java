/*
 * Hides the background and preview once the exit animation ends and drops the preview's layer.
 */
package com.teltario.smartcrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

final class HideOnEndListener
        extends AnimatorListenerAdapter
{
    private CropperSaver owner;
    HideOnEndListener(CropperSaver cropperSaver)
    {
        owner = cropperSaver;
    }

    public void onAnimationEnd(Animator animator)
    {
        owner.backgroundView.setVisibility(View.GONE);
        owner.saverView.setVisibility(View.GONE);
        // LAYER_TYPE_NONE releases any offscreen layer the preview held.
        owner.saverView.setLayerType(ImageView.LAYER_TYPE_NONE, null);
    }
}
