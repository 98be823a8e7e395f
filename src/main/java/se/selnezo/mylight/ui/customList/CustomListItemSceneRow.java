package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import se.selnezo.mylight.ui.R;

/**
 * Scene row on the home screen. Its title part (sceneContainer) covers the info and settings
 * icons (iconContainer); a swipe to the left slides it away to show them, a swipe to the right
 * slides it back. The active scene is shown in bold.
 */
public class CustomListItemSceneRow extends CustomListItem {

    /**
     * Horizontal distance in pixels that counts as a swipe.
     */
    private static final int SWIPE_DISTANCE = 40;

    /**
     * Kept so the owner can tell which scene this row stands for.
     */
    public int index;
    /**
     * True while the icons are uncovered; the icons take taps only then.
     */
    public boolean scrolled;
    private boolean active;

    public Callable<Integer> onSettingsIconClicked, onInfoIconClicked, onScroll;

    private TextView textView;
    private View sceneContainer, iconContainer, settingsIcon, infoIcon;

    public CustomListItemSceneRow(String name, int index) {
        super(name);
        this.index = index;
    }

    /**
     * Fills in a row inflated by the adapter, which also sets the row's click listener. A new row
     * starts closed.
     */
    public void createView(Context context, View view) {
        rowView = view;
        scrolled = false;

        textView = (TextView) view.findViewById(R.id.text1);
        textView.setText(title);
        sceneContainer = view.findViewById(R.id.sceneContainer);
        iconContainer = view.findViewById(R.id.iconContainer);

        settingsIcon = view.findViewById(R.id.settingsIcon);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(onSettingsIconClicked);
            }
        });
        infoIcon = view.findViewById(R.id.infoIcon);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(onInfoIconClicked);
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            // One listener per row view, so these belong to that row; both are reset on every
            // ACTION_DOWN.
            private float downX;
            private boolean swiped;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        swiped = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getX() - downX;
                        // Only the first crossing of SWIPE_DISTANCE in a gesture acts. A move 41
                        // px left of the down point opens the row, and a move of 40 px does
                        // nothing.
                        if (!swiped && Math.abs(dx) > SWIPE_DISTANCE) {
                            // A swipe is no tap: the row's own touch handling is cancelled and the
                            // list may not take the gesture over.
                            swiped = true;
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            // The copied event is recycled right after use, since obtain hands out
                            // a pooled event.
                            v.onTouchEvent(cancel);
                            cancel.recycle();
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            // A negative dx means the finger moved left, which uncovers the icons.
                            if (dx < 0) {
                                scrollIn();
                            } else {
                                scrollOut(v.getContext());
                            }
                        }
                        break;
                }
                // Before a swipe this returns false, so the row's own click handling still sees
                // taps. After a swipe it returns true for the rest of the gesture, so the lift is
                // no click.
                return swiped;
            }
        });

        // A fresh row is closed, so the icons start unclickable and the colours and typeface are
        // applied.
        setIconsClickable();
        showState();
    }

    /**
     * Slides the title back over the icons.
     */
    public void scrollOut(Context context) {
        // Before createView only the flag changes.
        scrolled = false;
        if (sceneContainer != null) {
            sceneContainer.animate().translationX(0);
            setIconsClickable();
        }
    }

    /**
     * Only reached from the touch listener, so the views are already set.
     */
    private void scrollIn() {
        scrolled = true;
        // The title shifts left by exactly the icon container's width, measured at swipe time.
        sceneContainer.animate().translationX(-iconContainer.getWidth());
        setIconsClickable();
        if (onScroll != null) call(onScroll);
    }

    /**
     * Covered icons must not take taps meant for the row.
     */
    private void setIconsClickable() {
        settingsIcon.setClickable(scrolled);
        infoIcon.setClickable(scrolled);
    }

    /**
     * Also applies the current bgColor to the row on screen.
     */
    public void setActive(boolean active) {
        this.active = active;
        showState();
    }

    private void showState() {
        // Before createView only the flag is kept; createView shows it later.
        if (rowView == null) {
            return;
        }
        // The title part is opaque so it hides the icons until it slides away.
        rowView.setBackgroundColor(bgColor);
        sceneContainer.setBackgroundColor(bgColor);
        textView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Any exception from the callback is printed and not rethrown. This includes the
     * NullPointerException of a null callback.
     */
    private void call(Callable<Integer> callback) {
        try {
            callback.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
