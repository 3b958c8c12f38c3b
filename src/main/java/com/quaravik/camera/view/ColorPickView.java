package com.quaravik.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue by angle, saturation from white at the centre to full at the rim. Touching
 * or dragging reports the colour under the finger.
 */
public class ColorPickView extends View {

    // clockwise from 3 o'clock, as SweepGradient draws them: hue 0, 300, 240, ... 360
    private static final int[] HUES = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

    private Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cx, cy, radius;
    /**
     * -1 means no mark yet. Touches always place the mark inside the view.
     */
    private float markX = -1, markY = -1;
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        cx = w / 2f;
        cy = h / 2f;
        // Inset by three stroke widths. The marker reaches 2.5 stroke widths past its centre, so
        // it stays inside the view at the rim. At density 2 the stroke is 6 px and the inset 18
        // px.
        radius = Math.min(w, h) / 2f - markPaint.getStrokeWidth() * 3;
        // A view too small for a wheel keeps no shaders.
        if (radius <= 0)
            return;
        huePaint.setShader(new SweepGradient(cx, cy, HUES, null));
        // Opaque white at the centre fading to transparent at the rim, drawn over the hues. This
        // gives saturation 0 at the centre and 1 at the rim.
        whitePaint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, whitePaint);
        if (markX >= 0)
            canvas.drawCircle(markX, markY, markPaint.getStrokeWidth() * 2, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Up and cancel are consumed without a colour change. Returning true on down keeps the
        // move events coming.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
            return true;
        float dx = event.getX() - cx;
        float dy = event.getY() - cy;
        float dist = (float) Math.hypot(dx, dy);
        // a touch outside the wheel picks the rim colour in that direction
        if (dist > radius) {
            // Scales the offset onto the rim. For example, radius 100 and a touch 200 px below the
            // centre give a point 100 px below it.
            dx = dx * radius / dist;
            dy = dy * radius / dist;
            dist = radius;
        }
        markX = cx + dx;
        markY = cy + dy;
        invalidate();
        if (listener != null)
            listener.onColorChanged(colorAt(dx, dy, dist));
        return true;
    }

    /** The wheel's colour at offset (dx, dy) from the centre; y grows downwards. */
    private int colorAt(float dx, float dy, float dist) {
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0)
            angle += 360;
        // Angle grows clockwise on screen while the hues run the other way. Straight down is 90
        // degrees, which gives hue 270. The % 360 maps 360 back to 0.
        float hue = (360 - angle) % 360;
        // Saturation runs 0 to 1 because dist is clamped to radius. Value is always 1, so no dark
        // colours.
        return Color.HSVToColor(new float[]{hue, dist / radius, 1f});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to a 240 dp square. resolveSize still honours exact and at-most specs.
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }
}
