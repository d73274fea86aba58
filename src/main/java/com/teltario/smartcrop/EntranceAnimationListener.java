/*
 * Sets up the preview views when the entrance animation starts. When it ends, the listener hides
 * the flash and builds a border and a cancel button sized to the preview's final scaled size. It
 * reads owner.scale as the last update frame left it, so it depends on EntranceUpdateListener
 * having run.
 */
package com.teltario.smartcrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class EntranceAnimationListener extends AnimatorListenerAdapter
{
    private CropperSaver owner;
    EntranceAnimationListener(CropperSaver cropperSaver)
    {
        owner = cropperSaver;
    }

    public void onAnimationEnd(Animator animator)
    {
        owner.flashView.setVisibility(View.GONE);
        // The border is the scaled preview plus 36 dp; e.g. a 1000 px wide preview at scale 0.74
        // and density 3 gives 740 + 108 = 848 px.
        int borderWidth = (int)(owner.saverView.getWidth() * owner.scale) + owner.dpToPx(36);
        int borderHeight = (int)(owner.saverView.getHeight() * owner.scale) + owner.dpToPx(36);

        owner.borderView = new BorderView(owner,  owner.mContext, borderWidth, borderHeight);
        FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(borderWidth, borderHeight);
        borderParams.gravity = Gravity.CENTER;
        owner.borderView.setLayoutParams(borderParams);
        // Index 1 places the border right after the frame's first child; contentFrame must already
        // hold at least one child, or this call throws.
        owner.contentFrame.addView(owner.borderView, 1);
        owner.borderView.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);
        owner.borderView.buildLayer();
            FrameLayout clipParent = new FrameLayout(owner.mContext);
            // The cancel button's frame is 62 dp larger than the preview, against the border's 36
            // dp, so its top-right corner sits 13 dp outside the border.
            int clipWidth = (int) (owner.saverView.getWidth() * owner.scale) + owner.dpToPx(31) * 2;
            int clipHeight = (int) (owner.saverView.getHeight() * owner.scale) + owner.dpToPx(31) * 2;
            FrameLayout.LayoutParams clipParams = new FrameLayout.LayoutParams(clipWidth, clipHeight);
            clipParams.gravity = Gravity.CENTER;
            clipParent.setLayoutParams(clipParams);
            owner.contentFrame.addView(clipParent, 2);

            FrameLayout.LayoutParams cancelButtonParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cancelButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            owner.cancelButton = new ImageView(owner.mContext);
            owner.cancelButton.setImageResource(R.drawable.asus_dic_cancel);
            owner.cancelButton.setLayoutParams(cancelButtonParams);
            owner.cancelButton.setVisibility(View.VISIBLE);
            owner.cancelButton.setOnClickListener(new RestartClickListener(owner));
            clipParent.addView(owner.cancelButton);
            owner.cancelButton.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);
            // Building the hardware layer now means the first draw does not have to render it.
            owner.cancelButton.buildLayer();

    }

    public void onAnimationStart(Animator animator)
    {
        owner.backgroundView.setAlpha(0);
        owner.backgroundView.setVisibility(View.VISIBLE);

        // The preview starts invisible, untranslated and at 1 + paddingRatio, slightly larger than
        // full size, which is where the first update frame begins.
        owner.saverView.setAlpha(0);
        owner.saverView.setTranslationX(0);
        owner.saverView.setTranslationY(0);
        owner.saverView.setScaleX(owner.paddingRatio + 1.0f);
        owner.saverView.setScaleY(owner.paddingRatio + 1.0f);
        owner.saverView.setVisibility(View.VISIBLE);

        owner.flashView.setAlpha(0);
        owner.flashView.setVisibility(View.VISIBLE);
    }
}
