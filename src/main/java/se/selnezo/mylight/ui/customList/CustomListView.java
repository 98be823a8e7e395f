package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose scrolling can be paused, so dragging the light slider in a row does not move the
 * list.
 */
public class CustomListView extends ListView {

    /**
     * Cleared by the light slider while it is dragged and set again when the drag ends.
     */
    public boolean shouldScroll = true;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While scrolling is paused, moves are left to the row being touched instead of being taken
     * over for a scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!shouldScroll && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Returning false leaves the move with the touched row. Down and up still pass
            // through, so taps keep working.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!shouldScroll && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moves that reach the list while paused are consumed and not used to scroll.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
