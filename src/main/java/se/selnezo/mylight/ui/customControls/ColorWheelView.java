package se.selnezo.mylight.ui.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled with a sweep gradient that starts at the view's 3 o'clock and runs clockwise;
 * the picker rotates the view by -90 degrees so it starts at the top.
 */
public class ColorWheelView extends View {

    /**
     * Ring width as a part of the view's smaller side.
     */
    private static final float THICKNESS_RATIO = 0.12f;

    /**
     * Red at both ends closes the ring without a seam at 3 o'clock.
     */
    private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = HUE_COLORS;

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setGradient(int startColor, int endColor) {
        // With two colours the ring jumps from endColor back to startColor at the start angle.
        colors = new int[]{startColor, endColor};
        invalidate();
    }

    public void setHueGradient() {
        colors = HUE_COLORS;
        invalidate();
    }

    /**
     * Diameter of the hole inside the ring; size + thickness is the diameter of the ring's middle.
     */
    public int getSize() {
        // For a 200 x 300 view: thickness 24 and size 152, so the ring's middle has radius 88 and
        // its outer edge reaches 100, the smaller half-side.
        return Math.min(getWidth(), getHeight()) - 2 * getThickness();
    }

    public int getThickness() {
        return (int) (Math.min(getWidth(), getHeight()) * THICKNESS_RATIO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(getThickness());
        // Rebuilt on every draw, so new colours and sizes show; null positions spread the colours
        // evenly.
        paint.setShader(new SweepGradient(cx, cy, colors, null));
        canvas.drawCircle(cx, cy, (getSize() + getThickness()) / 2f, paint);
    }
}
