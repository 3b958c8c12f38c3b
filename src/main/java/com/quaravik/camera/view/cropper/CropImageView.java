package com.quaravik.camera.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted into the view with a crop frame of a given size (view pixels, shrunk if
 * the shown image is smaller) that can be dragged over it. getCropImage returns the part under
 * the frame in image pixels.
 */
public class CropImageView extends View {

    /**
     * Null until setDrawable runs; onDraw then draws nothing.
     */
    private Bitmap bitmap;
    private int cropWidth, cropHeight;
    /**
     * Both rects are in view pixels. The frame always starts inside imageRect, and the drag clamp
     * keeps it there.
     */
    private RectF imageRect = new RectF();
    private RectF frame = new RectF();
    private CropFrameDrawable frameDrawable;
    private Paint dimPaint = new Paint();
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameDrawable = new CropFrameDrawable(context);
        dimPaint.setColor(0x99000000);
    }

    public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables are rendered once, at their intrinsic size, into a new bitmap.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        layoutImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any size change lays the image out again and re-centres the frame, so a dragged position
        // is lost.
        layoutImage();
    }

    // fits the image into the view and centres the frame on it
    private void layoutImage() {
        // Layout needs both a bitmap and a size, so whichever of setDrawable or onSizeChanged
        // comes second does the work.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        // Example: in a 1080x1920 view, a 4000x3000 bitmap gets scale min(0.27, 0.64) = 0.27, so
        // it shows at 1080x810 with its top edge at 555.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        // a smaller image shrinks the frame by one factor, so a square stays square
        float shrink = Math.min(1f, Math.min(w / cropWidth, h / cropHeight));
        // Example: a 1200x600 crop on that 1080x810 image gives shrink = min(1, 0.9, 1.35) = 0.9,
        // so the frame is 1080x540.
        float fw = cropWidth * shrink, fh = cropHeight * shrink;
        frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2, imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // The left and right strips span only the frame's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
        Rect bounds = new Rect();
        frame.round(bounds);
        frameDrawable.setBounds(bounds);
        frameDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // move the frame by the drag, kept inside the image
                float dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, event.getX() - lastX));
                float dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, event.getY() - lastY));
                frame.offset(dx, dy);
                // The last point follows the finger even when the clamp stops the frame, so moving
                // back moves the frame at once.
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
        }
        // Returning true after ACTION_DOWN is what makes the MOVE events arrive.
        return true;
    }

    /**
     * Valid only after layout. Scale is view pixels per image pixel: at 0.27, a 1080-wide frame
     * covers 4000 image pixels. Width and height are capped, and x and y are clamped, so rounding
     * never reaches past the bitmap.
     */
    public Bitmap getCropImage() {
        float scale = imageRect.width() / bitmap.getWidth();
        int w = Math.min(bitmap.getWidth(), Math.round(frame.width() / scale));
        int h = Math.min(bitmap.getHeight(), Math.round(frame.height() / scale));
        int x = Math.max(0, Math.min(bitmap.getWidth() - w, Math.round((frame.left - imageRect.left) / scale)));
        int y = Math.max(0, Math.min(bitmap.getHeight() - h, Math.round((frame.top - imageRect.top) / scale)));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }
}
