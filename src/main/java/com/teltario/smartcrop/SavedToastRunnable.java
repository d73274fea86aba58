/*
 * Runs as the save callback: it frees the crop bitmap and shows a saved toast. When a share target
 * was tapped, it also sends a sticky share broadcast and launches that activity with the saved
 * image.
 */
package com.teltario.smartcrop;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

class SavedToastRunnable implements Runnable {

    private CropperSaver owner;
    SavedToastRunnable(CropperSaver cropperSaver){
        owner = cropperSaver;
    }

    @Override
    public void run() {
        // The bitmap may already be recycled or cleared, so both cases are checked before
        // recycling; the preview is hidden first because it displays this bitmap.
        if (owner.screenshot != null && !(owner.screenshot.isRecycled())) {
            owner.saverView.setVisibility(View.GONE);
            owner.screenshot.recycle();
            owner.screenshot = null;
        }

        Toast.makeText(owner.mContext, R.string.cropping_image_saved_toast, Toast.LENGTH_SHORT).show();
        // sharePending and targetInfo are set together by the share-icon tap, so targetInfo is
        // present whenever this branch runs.
        if (owner.sharePending) {
            Intent finishCroppingBroadCast = new Intent("com.teltario.smartcrop.SHARE");
            owner.mContext.sendStickyBroadcast(finishCroppingBroadCast);
            owner.sharePending = false;

            Intent onClickIntent = new Intent();
            onClickIntent.setAction(Intent.ACTION_SEND);
            // Starting an activity from a context that is not an activity requires NEW_TASK.
            onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            onClickIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The MIME type comes from the saved path's extension when both share fields are set;
            // otherwise it is image/png.
            if (owner.sharePath != null && owner.shareUri != null) {
                String extension =
                        MimeTypeMap.getFileExtensionFromUrl(
                                owner.sharePath);
                onClickIntent.setType(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                );
            } else {
                //set to PNG by default
                onClickIntent.setType("image/png");
            }

            onClickIntent.putExtra(Intent.EXTRA_STREAM, owner.shareUri);

            // Naming the component directly sends the intent to the tapped target without the
            // system chooser.
            onClickIntent.setComponent(new ComponentName(owner.targetInfo.activityInfo.packageName, owner.targetInfo.activityInfo.name));
            owner.mContext.startActivity(onClickIntent);
        }
    }
}
