/*
 * Draws a crop frame: a thin white stroked rectangle with the same corner image painted at each of
 * its four corners. Bounds passed through setBounds(Rect) are grown by half the corner image's
 * size on every side, and draw insets the rectangle by that same half. The stroke therefore falls
 * on the rectangle the caller asked for, while each corner image is centred on one of its corners.
 */
package com.quaravik.camera.view.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quaravik.camera.R;

public class CropFrameDrawable extends Drawable {
    private Paint borderPaint;
    private Drawable cornerDrawable;
    private Context context;

    public CropFrameDrawable(Context context) {
        borderPaint = new Paint();
        borderPaint.setARGB(200, 50, 50, 50);
        borderPaint.setStrokeWidth(1);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        this.context = context;
        loadCornerDrawable();
    }

    private void loadCornerDrawable(){
        cornerDrawable = context.getResources().getDrawable(R.drawable.clip_point);
    }

    @Override
    public void draw(Canvas canvas) {
        int left = getBounds().left;
        int top = getBounds().top;
        int right = getBounds().right;
        int bottom = getBounds().bottom;
        // Insetting by half the corner size undoes the growth from setBounds(Rect); with a 20x20
        // corner and stored bounds 90,90,310,210, the stroke lands at 100,100,300,200.
        canvas.drawRect(new Rect(left+cornerDrawable.getIntrinsicWidth()/2,top+cornerDrawable.getIntrinsicHeight()/2,
                right-cornerDrawable.getIntrinsicWidth()/2,bottom-cornerDrawable.getIntrinsicHeight()/2),borderPaint);
        //左上角
        cornerDrawable.setBounds(left, top, left + cornerDrawable.getIntrinsicWidth(), top + cornerDrawable.getIntrinsicHeight());
        // The one corner drawable is repositioned before each draw, so each setBounds must come
        // right before its own draw; in the example the top-left image covers 90,90 to 110,110,
        // centred on 100,100.
        cornerDrawable.draw(canvas);
        //右上角
        cornerDrawable.setBounds(right - cornerDrawable.getIntrinsicWidth(), top, right, top+cornerDrawable.getIntrinsicHeight());
        cornerDrawable.draw(canvas);
        //左下角
        cornerDrawable.setBounds(left, bottom - cornerDrawable.getIntrinsicHeight(), left + cornerDrawable.getIntrinsicWidth(), bottom);
        cornerDrawable.draw(canvas);
        //右下角
        cornerDrawable.setBounds(right - cornerDrawable.getIntrinsicWidth(), bottom - cornerDrawable.getIntrinsicHeight(), right, bottom);
        cornerDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setBounds(Rect bounds) {
        // Only this overload grows the bounds, by half the corner width horizontally and half its
        // height vertically; for 100,100,300,200 and a 20x20 corner it stores 90,90,310,210.
        super.setBounds(new Rect(bounds.left-cornerDrawable.getIntrinsicWidth()/2,bounds.top-cornerDrawable.getIntrinsicHeight()/2,
                bounds.right+cornerDrawable.getIntrinsicWidth()/2, bounds.bottom+cornerDrawable.getIntrinsicHeight()/2));
    }
}
