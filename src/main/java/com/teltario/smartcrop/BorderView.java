/*
 * Draws a faint white outline one density-independent pixel wide around the rectangle whose size
 * is given at construction, on top of whatever image the view shows.
 */
package com.teltario.smartcrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

final class BorderView extends ImageView {

    private CropperSaver owner;
    
    private int width;
    private int height;

    /**
     * The w and h values fix the outline size for the life of the view and do not follow later
     * layout changes.
     */
    BorderView(CropperSaver context, Context localContext, int w, int h) {
        super(localContext);
        owner = context;
        
        width = w;
        height = h;
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint paint = new Paint();
        // This colour has zero alpha, so the setAlpha(30) below is what makes the stroke visible,
        // at about 30/255 opacity.
        paint.setColor(0xffffff);
        paint.setStrokeWidth(owner.dpToPx(1));
        paint.setAlpha(30);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRect(rect, paint);
    }
}
