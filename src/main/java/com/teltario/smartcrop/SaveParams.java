/*
 * Plain field holder with no logic; SaveTask reads context and bitmap in the background and
 * callback on the main thread.
 */
package com.teltario.smartcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/** What SaveOnEndListener hands to SaveTask: the crop, its state and the callback after saving. */
final class SaveParams {
    Context context;
    Bitmap bitmap;
    int width, height;
    List cropList;
    RectF cropBounds;
    int mode;
    Runnable callback;
}
