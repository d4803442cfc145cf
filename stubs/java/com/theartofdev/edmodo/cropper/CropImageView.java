// Stand-in for the Android-Image-Cropper library's CropImageView (not served): shows the picture with
// the crop window (and its guidelines) that CropImageActivity will cut out.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class CropImageView extends View {

    /**
     * The library's enum also has OFF and ON_TOUCH; here ON is the only value, so the guidelines
     * are always drawn.
     */
    public enum Guidelines {
        ON
    }

    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private Guidelines guidelines = Guidelines.ON;
    private Bitmap bitmap;
    private Rect cropRect;

    public CropImageView(Context context) {
        super(context);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    void setImage(Bitmap bitmap, Rect cropRect, Guidelines guidelines) {
        this.cropRect = cropRect;
        this.guidelines = guidelines;
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * The view only draws and handles no touches, so the crop window can't be dragged or resized
     * as in the library's view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || cropRect == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fit the picture into the view, centred.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF image = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, image, null);

        RectF crop = new RectF(left + cropRect.left * scale, top + cropRect.top * scale,
                left + cropRect.right * scale, top + cropRect.bottom * scale);
        canvas.drawRect(image.left, image.top, image.right, crop.top, shadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, framePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = crop.left + crop.width() * i / 3;
                float y = crop.top + crop.height() * i / 3;
                canvas.drawLine(x, crop.top, x, crop.bottom, framePaint);
                canvas.drawLine(crop.left, y, crop.right, y, framePaint);
            }
        }
    }
}
