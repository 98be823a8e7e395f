package se.selnezo.mylight.ui.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar showing the energy level: a faint track with the filled part on top.
 */
public class EnergyMeterView extends View {

    private final Paint trackPaint = new Paint();
    private final Paint barPaint = new Paint();
    private float level;

    public EnergyMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x40ffffff);
        barPaint.setColor(0xffffffff);
    }

    /**
     * level runs from 0 (empty) to 1 (full); values outside are clamped.
     */
    public void setLevel(float level) {
        this.level = Math.max(0f, Math.min(1f, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is drawn first so the bar paints over it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // The bar scales with level: a 200 px wide view at level 0.25 gets a 50 px bar.
        canvas.drawRect(0, 0, getWidth() * level, getHeight(), barPaint);
    }
}
