/*
 * Drives a circular dimmer control. It inflates one of three layouts, places a handle image on a
 * ring around a central image, and turns touches on that ring into an intensity from 0 to 100.
 * Angle and intensity convert linearly across an arc of about 270 degrees, from minAngle
 * (intensity 0, lower left) to maxAngle (intensity 100, lower right). Every touch or scene change
 * sends one angle through setSliderButtonAtAngle, setIntensityTextFromAngle and
 * setBackgroundColorFromIntensity, and touches also report the value to delegate. Ring geometry is
 * only known after layout, so an inflate method must run first; its one-shot layout listener fills
 * the static geometry fields, which every instance shares.
 */
package se.selnezo.mylight.ui.customControls;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomListView;

/**
 * The inflated layout returned by the inflate methods, not this view, receives the touch listener
 * and the background colour.
 */
public class LightSliderView extends View implements View.OnTouchListener {

    /**
     * Static fields are initialised before instance fields, so this is 3.925 + (-4.71 / 2) = 1.57
     * rad, straight up, which maps to intensity 50.
     */
    private double currentAngle = minAngle + ((maxAngle - minAngle) / 2);
    /**
     * Static, so the last slider to finish layout sets the geometry for all instances. Angles are
     * in radians with y pointing up, and minAngle is larger than maxAngle.
     */
    private static float handleWidth, handleHeight, centerX, centerY, radius, circleCenterX, circleCenterY, minAngle = 3.9250002f, maxAngle = -0.785f;
    private float outerRadius, innerRadius;

    /**
     * Static and shared by every instance, so the "Adapt"/"Mimic" check in percentage mode sees
     * the last scene set on any slider.
     */
    private static String latestSceneName = "";
    /**
     * startIntensity and targetIntensity are the endpoints of the setNewScene animation.
     * sceneIntensity is the base that the offset-mode colour is measured from.
     */
    private int startIntensity, targetIntensity, sceneIntensity;
    private double intensity;
    /**
     * percentageMode selects both the text format and the colour formula. modified is set by a
     * touch and cleared by setNewScene.
     */
    public boolean percentageMode, modified;

    private View containerView;

    private ImageView handleView;
    private ImageView imageView;
    private TextView textView;
    public TextView sceneNameView;
    public CustomListView listView;
    private boolean lightsOn;

    public LightSliderDelegate delegate;

    public LightSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View inflate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, boolean settings) {
        View v;
        if (settings) {
            v = inflater.inflate(R.layout.lightsettings_control, container, false);
        } else {
            v = inflater.inflate(R.layout.custom_list_item_light_slider, container, false);
        }
        v.setOnTouchListener(this);
        final ViewGroup sliderContainer = (ViewGroup) v.findViewById(R.id.sliderContainer);

        handleView = (ImageView) v.findViewById(R.id.imageView2);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        textView = (TextView) v.findViewById(R.id.textView);
        sceneNameView = (TextView) v.findViewById(R.id.sceneNameText);

        int dimmingOffset = Application.masterInstance().masterUnit().dimmingOffset;

        // Integer division maps the offset range -100..100 onto 0..100, for example -100 gives 0,
        // 0 gives 50 and 1 gives 50.
        intensity = ((dimmingOffset +100) / 2);
        currentAngle = getAngleForIntensity(intensity);

        ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes the measurement run once, on the
                // first layout where the views have real sizes.
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                handleWidth = handleView.getWidth();
                handleHeight = handleView.getHeight();
                centerX = imageView.getX() + imageView.getWidth()/2;
                centerY = imageView.getY() + imageView.getHeight()/2;
                // The touch centre is moved up by 10 dp, converted to pixels by the display
                // density.
                centerY -= 10 * getResources().getDisplayMetrics().density;
                // circleCenterX and circleCenterY are used for the handle's margins, while centerX
                // and centerY are compared with touch coordinates.
                circleCenterX = centerX - sliderContainer.getPaddingLeft();
                circleCenterY = imageView.getY() + imageView.getHeight() / 2.0f - imageView.getPaddingTop() / 2.0f;
                // Pulls the handle a quarter of its width inside the image edge.
                radius = imageView.getWidth()/2.0f - (handleWidth * 0.255f);

                // Touches count only within a pixel band from 225 below to 125 above the handle
                // radius.
                outerRadius = radius + 125;
                innerRadius = radius - 225;

                // init current settings now that we know all params
                int dimmingOffset = Application.masterInstance().masterUnit().dimmingOffset;
                intensity = ((dimmingOffset +100) / 2);
                currentAngle = getAngleForIntensity(intensity);
                setSliderButtonAtAngle(currentAngle);
                setIntensityTextFromAngle(currentAngle);

                setBackgroundColorFromIntensity(intensity);
            }
        });

        // These run before layout, using whatever static geometry is held at that moment; the
        // listener above repositions everything once sizes are known.
        setSliderButtonAtAngle(currentAngle);
        setIntensityTextFromAngle(currentAngle);
        setBackgroundColorFromIntensity(intensity);

        // Offset-mode colours are measured from this starting intensity.
        sceneIntensity = (int)intensity;
        lightsOn = true;
        containerView = v;
        return v;
    }

    /**
     * Same setup as inflate, but with a symmetric ±100 pixel touch band. It leaves sceneIntensity
     * and lightsOn unchanged.
     */
    public View inflateActivateControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activate_control, container, false);
        v.setOnTouchListener(this);
        final ViewGroup sliderContainer = (ViewGroup) v.findViewById(R.id.sliderContainer);

        handleView = (ImageView) v.findViewById(R.id.imageView2);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        textView = (TextView) v.findViewById(R.id.textView);
        sceneNameView = (TextView) v.findViewById(R.id.sceneNameText);

        int dimmingOffset = Application.masterInstance().masterUnit().dimmingOffset;

        intensity = ((dimmingOffset + 100) / 2);
        currentAngle = getAngleForIntensity(intensity);

        ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                centerX = imageView.getX() + imageView.getWidth()/2;
                centerY = imageView.getY() + imageView.getHeight()/2;
                centerY -= 10 * getResources().getDisplayMetrics().density;
                circleCenterX = centerX - sliderContainer.getPaddingLeft();
                circleCenterY = imageView.getY() + imageView.getHeight() / 2.0f - imageView.getPaddingTop() / 2.0f;
                handleWidth = handleView.getWidth();
                handleHeight = handleView.getHeight();
                radius = imageView.getWidth() / 2.0f - (handleWidth * 0.255f);

                outerRadius = radius + 100;
                innerRadius = radius - 100;

                // init current settings now that we know all params
                int dimmingOffset = Application.masterInstance().masterUnit().dimmingOffset;
                intensity = ((dimmingOffset + 100) / 2);
                currentAngle = getAngleForIntensity(intensity);
                setSliderButtonAtAngle(currentAngle);
                setIntensityTextFromAngle(currentAngle);

                setBackgroundColorFromIntensity(intensity);
            }
        });

        setSliderButtonAtAngle(currentAngle);
        setIntensityTextFromAngle(currentAngle);
        setBackgroundColorFromIntensity(intensity);

        containerView = v;
        return v;
    }

    /**
     * A touch in the ring band sets the angle, text, handle and colour in one step. Because false
     * is returned for an ACTION_DOWN outside the ring, a drag has to start on the ring for later
     * events to arrive.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        double angle = getAngleFromTouchPosition(x,y);
        // -100000 is the sentinel for a touch outside the ring. Returning false leaves the event
        // unconsumed; a release there still lets the list scroll again.
        if(angle < -100) {
            if(listView != null && (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
                listView.shouldScroll = true;
            }
            return false;
        }

        // A touch turns the lights on and dims the scene name, marking that the level no longer
        // matches the scene.
        modified = true;
        lightsOn = true;
        sceneNameView.setTextColor(getResources().getColor(R.color.LessSemiTransparentWhite));

        setIntensityTextFromAngle(angle);
        setSliderButtonAtAngle(angle);
        double currentIntensity = getIntensityFromAngle(angle);
        // The delegate is called on every accepted event, including each move, with the intensity
        // truncated to an int.
        if(delegate != null) {
            delegate.intensityChanged((int) currentIntensity);
        }

        currentAngle = angle;

        if(listView != null) {
            // List scrolling stops while the ring is held and resumes on release, so a drag does
            // not scroll the list.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                listView.shouldScroll = false;
            }
            else if(event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                listView.shouldScroll = true;
            }
        }
        setBackgroundColorFromIntensity(currentIntensity);
        return true;
    }

    private void setBackgroundColorFromIntensity(double i) {
        float x;
        if(!percentageMode) {
            // Offset mode: i = 75 with sceneIntensity 50 gives (25 / 50) / 2 + 0.5 = 0.75.
            // Percentage mode just scales i to 0..1.
            x = ((float) i - 50.f) / 50.f / 2;
            x += ((float) sceneIntensity / 100f);
        } else {
            x = (float) i / 100;
        }
        int c = Utils.gradient(getContext(), x);
        if(containerView != null) containerView.setBackgroundColor(c);
        if(listView != null) listView.setBackgroundColor(c);
    }

    private void setIntensityTextFromAngle(double angle) {
        double intensity = getIntensityFromAngle(angle);
        if(!lightsOn) {
            textView.setText("OFF");
        }
        else if(percentageMode) {
            // A zero reading shows "1%" instead of "OFF" when the last scene was named "Adapt" or
            // "Mimic".
            if((int)intensity == 0) {
                if(latestSceneName.equals("Adapt") || latestSceneName.equals("Mimic")) {
                    textView.setText("1%");
                } else {
                    textView.setText("OFF");
                }
            }
            else
                textView.setText((int)intensity + "%");
        } else {
            // Offset mode shows the signed distance from the midpoint. 62.3 shows "+12", 40 shows
            // "-10", and anything from 49.1 to 50.9 shows "0" because the cast truncates toward
            // zero.
            int intensityDiff = (int)(intensity - 50);
            if(intensityDiff > 0) {
                textView.setText("+"+intensityDiff);
            } else {
                textView.setText(""+intensityDiff);
            }
        }
    }

    /**
     * Margins place the handle's top-left corner, so half the handle size is subtracted to centre
     * it on the ring. Sine is subtracted because screen y grows downward; π/2 puts the handle at
     * the top.
     */
    private void setSliderButtonAtAngle(double angle) {
        double startX = (circleCenterX - handleWidth/2);
        startX += radius * Math.cos(angle);

        double startY = (circleCenterY - handleHeight/2);
        startY -= radius * Math.sin(angle);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)handleView.getLayoutParams();
        params.setMargins((int)startX, (int)startY, 0, 0);
        handleView.setLayoutParams(params);
        handleView.requestLayout();
    }

    /**
     * Returns -100000 for touches outside the band; otherwise it returns an angle in the same
     * up-is-positive convention as the handle.
     */
    private double getAngleFromTouchPosition(float x, float y) {
        x -= centerX;
        y -= centerY;

        double dist = Math.sqrt(x * x + y * y);
        if(dist > outerRadius || dist < innerRadius)
            return -100000; // Can't set angle outside bounds

        // Negating atan2 turns screen-down y into a counterclockwise angle.
        double ret = -Math.atan2(y, x);
        // Lower-left touches would give (-π, -π/2). Adding 2π moves them into (π, 3π/2), so they
        // continue on from the upper half.
        if(x < 0 && y >= 0)
            ret += Math.PI * 2;

        // Lower-right angles between -π/2 and 0 are clamped up to maxAngle. Positive angles past
        // minAngle are clamped down to it, so the bottom gap sticks to the nearer end.
        if(ret < 0) { // Check if below 0
            if(ret > -Math.PI / 2) { // Only allow for first quadrant angle
                if(ret < maxAngle)
                    ret = maxAngle;
            }
        } else {
            if(ret > minAngle)
                ret = minAngle;
        }
        return ret;
    }

    private double getIntensityFromAngle(double angle) {
       // Fraction of the arc from maxAngle. π/2 gives (1.571 + 0.785) / 4.71 = 0.5, so intensity
       // 50; a touch straight left gives π, about 16.6.
       double ret = (angle-maxAngle) / (minAngle-maxAngle);
        return 100 - ret * 100;
    }

    /**
     * Ignored while the lights are off. Otherwise it animates the handle from its current
     * intensity to newIntensity and calls the delegate at the end only when notify is true.
     */
    public void setNewScene(String newScene, int newIntensity, int newSceneIntensity, boolean notify) {
        if(!lightsOn) return;

        sceneIntensity = newSceneIntensity;
        // An empty name still clears the label but keeps the previous latestSceneName.
        if(!"".equals(newScene)) latestSceneName = newScene;
        sceneNameView.setText(newScene);
        sceneNameView.setTextColor(getResources().getColor(R.color.White));
        startIntensity = (int)getIntensityFromAngle(currentAngle);

        targetIntensity = newIntensity;

        final int animationTime = 600;

        new CountDownTimer(400, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is measured against 600 ms while the timer lasts 400 ms, so the first
                // tick already covers about a third: from 20 to 80 it starts near 40.
                double intensity = startIntensity + (targetIntensity - startIntensity) * ((animationTime - millisUntilFinished) / (double)animationTime);
                currentAngle = getAngleForIntensity(intensity);

                setSliderButtonAtAngle(currentAngle);
                setIntensityTextFromAngle(currentAngle);
                setBackgroundColorFromIntensity(intensity);
            }

            @Override
            public void onFinish() {
                // The last frame snaps exactly to the target, whatever the final tick reached.
                currentAngle = getAngleForIntensity(targetIntensity);

                setSliderButtonAtAngle(currentAngle);
                setIntensityTextFromAngle(currentAngle);
                setBackgroundColorFromIntensity(targetIntensity);
                if(notify) delegate.intensityChanged(targetIntensity);
            }
        }.start();

        modified = false;
    }

    private double getAngleForIntensity(double intensity) {
        // The +0.5 makes the round trip survive truncation. 50 gives 3.925 - 4.71 × 0.505 = 1.546
        // rad, which reads back as 50.5 and casts to 50.
        return minAngle - (minAngle-maxAngle) * ((intensity+0.5) / (float)100);
    }

    /**
     * Only the text changes to "OFF"; the handle and colour stay where they are.
     */
    public void setLightsOff() {
        lightsOn = false;
        setIntensityTextFromAngle(currentAngle);
    }

    public void setLightsOn() {
        lightsOn = true;
        setIntensityTextFromAngle(currentAngle);
    }
}
