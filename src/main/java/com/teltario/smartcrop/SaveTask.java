/*
 * Writes the crop bitmap as a PNG into a new MediaStore images row in doInBackground, off the main
 * thread, then reads back the stored file path and publishes path and uri through
 * CropperSaver.setShareData. onPostExecute runs on the main thread, so the callback or the failure
 * notification always runs there. Any exception during the save becomes a false result.
 */
package com.teltario.smartcrop;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the crop as a PNG image in the media store off the main thread and hands its path and uri
 * to CropperSaver for a share. Then it runs the callback, or shows the failure notification.
 */
final class SaveTask extends AsyncTask<SaveParams, Void, Boolean> {

    private Context mContext;
    private SaveParams mParams;
    private NotificationManager mNotificationManager;

    SaveTask(Context context, SaveParams params, NotificationManager notificationManager) {
        mContext = context;
        mParams = params;
        mNotificationManager = notificationManager;
    }

    /**
     * context and bitmap come from the SaveParams given to execute, while the callback comes from
     * the one given to the constructor, so callers pass the same object to both, as the test does.
     */
    @Override
    protected Boolean doInBackground(SaveParams... params) {
        ContentResolver resolver = params[0].context.getContentResolver();
        String name = "Screenshot_"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            // PNG is lossless, so the quality of 100 has no effect; a null bitmap, as in the
            // failure test, throws here and the catch returns false.
            boolean written = params[0].bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!written) {
                return false;
            }
            // The provider fills in _data, the saved file's path.
            String path = null;
            Cursor cursor = resolver.query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            // A null cursor or an empty row leaves path null, and the share data is still set with
            // the uri.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            CropperSaver.setShareData(path, uri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            mParams.callback.run();
        } else {
            CropperSaver.showFailureNotification(mContext, mNotificationManager);
        }
    }
}
