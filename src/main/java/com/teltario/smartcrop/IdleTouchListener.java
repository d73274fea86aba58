/*
 * Restarts a five-second countdown to the exit animation on each touch-down, so the overlay stays
 * up while the user interacts with it.
 */
package com.teltario.smartcrop;

import android.view.MotionEvent;
import android.view.View;

final class IdleTouchListener implements View.OnTouchListener {
    private CropperSaver owner;

    IdleTouchListener(CropperSaver context) {
        owner = context;
    }
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Removing the queued run first leaves only one exit run pending.
            owner.mHandler.removeCallbacks(owner.exitAnimationRunnable);
            owner.mHandler.postDelayed(owner.exitAnimationRunnable,
                    5000L);
            break;
        }
        // Returning false lets the view handle the touch as usual.
        return false;
    }
}
