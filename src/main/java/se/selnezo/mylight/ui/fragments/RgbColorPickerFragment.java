/*
 * Lets the user edit the color and intensity of one scene on a unit by dragging a thumb around a
 * large wheel. The large wheel edits hue, saturation or brightness, chosen by tapping one of three
 * small wheels. Each of these values is held as an angle in its own ColorComponent. After the
 * first layout, the angles are set from the scene's stored RGB color and intensity. Each touch
 * turns the touch point into an angle and then derives the intensity and the hue/saturation color.
 * It then updates the indicator, sends the color's x/y and the intensity to the unit, and stores
 * them in the scene. onDetach saves the scene data through the scene. unit and sceneIndex must be
 * set before the first layout.
 */
package se.selnezo.mylight.ui.fragments;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import se.selnezo.mylight.model.MyLightColor;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.ColorWheelView;

public class RgbColorPickerFragment extends Fragment {
    private final static int BLACK_COLOR = 0xff000000;
    private final static int WHITE_COLOR = 0xffffffff;

    /**
     * Index into unit.scenes of the scene being edited.
     */
    public int sceneIndex;
    public MyLightUnit unit;

    /**
     * Holds one wheel value as an on-screen angle in radians, measured as atan2 returns it;
     * rotation shifts the zero point by -90 degrees, so a value of zero sits at the top of the
     * wheel.
     */
    private class ColorComponent {
        public float angle = 0.0f;
        public float rotation = -90;

        public float atanValueToRange(float range) {
            // With rotation -90 a touch straight above the centre gives atan2 = -90 degrees, so
            // degrees = 0; a touch to the right gives 90, that is a quarter of the range.
            float degrees = (float) Math.toDegrees(angle) - rotation;

            if (degrees < 0) {
                degrees += 360;
            }

            // One wrap each way keeps the result within 0 to 360 degrees; exactly 360 is kept, so
            // the full range can be reached.
            if (degrees > 360) {
                degrees -= 360;
            }

            // For example, an angle of 0 radians with range 100 gives 90 / 360 * 100 = 25.
            return degrees / 360 * range;
        }

        /**
         * Inverse of atanValueToRange: a fraction times 2π goes in and an on-screen angle is
         * stored; setAngle(π) stores 90 degrees (pointing down), which reads back as 0.5 of the
         * range.
         */
        public void setAngle(float angle) {
            this.angle = (float) Math.toRadians(rotation + (float) Math.toDegrees(angle));
        }
    }

    private ColorWheelView largeHueWheel;

    private ColorWheelView hueWheel;
    private ColorWheelView saturationWheel;
    private ColorWheelView brightnessWheel;
    private MyLightColor color;
    private int intensity;

    private ImageView thumb;
    private ImageView colorIndicator;
    private TextView intensityText;

    private ColorComponent hueComponent = new ColorComponent();
    private ColorComponent saturationComponent = new ColorComponent();
    private ColorComponent brightnessComponent = new ColorComponent();
    /**
     * The component that the large wheel and the thumb currently edit; it starts as hue.
     */
    private ColorComponent currentComponent = hueComponent;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rgb_color_picker, container, false);

        // Runs on the first global layout only, as wheel sizes and positions are only known after
        // layout; later layouts keep the values the user has set.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener inside its own callback limits it to a single run.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initControls();
            }
        });

        largeHueWheel = view.findViewById(R.id.largeHueWheel);
        largeHueWheel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            }
        });

        largeHueWheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the whole gesture, so every move event reaches
                // handleTouch.
                handleTouch(motionEvent);
                return true;
            }
        });

        hueWheel = view.findViewById(R.id.hueWheel);
        hueWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hueWheelClicked();
            }
        });

        saturationWheel = view.findViewById(R.id.saturationWheel);
        saturationWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saturationWheelClicked();
            }
        });

        brightnessWheel = view.findViewById(R.id.brightnessWheel);
        brightnessWheel.setGradient(WHITE_COLOR, BLACK_COLOR);
        brightnessWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessWheelClicked();
            }
        });

        thumb = view.findViewById(R.id.thumb);
        colorIndicator = view.findViewById(R.id.colorIndicator);
        intensityText = view.findViewById(R.id.intensityText);

        return view;
    }

    @Override
    public void onDetach() {
        saveSettings();
        super.onDetach();
    }

    private void initControls() {
        // The scene's stored RGB color and intensity are the starting point; saving only happens
        // on detach.
        color = MyLightColor.colorFromRGB(unit.scenes.get(sceneIndex).rgbColor);
        intensity = unit.scenes.get(sceneIndex).intensity;

        setControlsFromRgbColor();
        setBrightnessWheelFromIntensity();
        // Reads the intensity back from the angle just set, so the value shown matches what a
        // touch at that angle would give; 37 becomes the fraction 0.63, which reads 63 and gives
        // 37 again.
        setIntensityFromBrightnessWheel();

        switchWheel(currentComponent);

        setBrightnessText();
        updateSelectedColorIndicator();
        setSaturationWheelGradient();
    }

    private void brightnessWheelClicked() {
        // The large wheel's gradient is changed before switching, so the thumb lands on a wheel
        // that already shows brightness.
        largeHueWheel.setGradient(WHITE_COLOR, BLACK_COLOR);
        switchWheel(brightnessComponent);

    }

    private void saturationWheelClicked() {
        // The saturation gradient runs from white to the current hue.
        setLargeWheelSaturationGradient();
        switchWheel(saturationComponent);
    }

    private void hueWheelClicked() {
        largeHueWheel.setHueGradient();
        switchWheel(hueComponent);
    }

    /**
     * Changes which component is edited, then re-applies the rotations and moves the thumb to that
     * component's stored angle.
     */
    private void switchWheel(ColorComponent component) {
        currentComponent = component;
        setWheelRotations();
        setThumbAtAngle();
    }

    private Point getCenterPoint() {
        // Centre of the large wheel in its parent's coordinates: its position plus half its size.
        float centerX = largeHueWheel.getX() + largeHueWheel.getWidth() / 2;
        float centerY = largeHueWheel.getY() + largeHueWheel.getHeight() / 2;
        return new Point((int) centerX, (int) centerY);
    }

    private void setThumbAtAngle() {
        float angle = currentComponent.angle;

        // The thumb sits at half of getSize() + getThickness() from the centre along the angle;
        // the half-size shift below moves the thumb's centre, not its corner, onto that spot.
        int diameter = largeHueWheel.getSize() + largeHueWheel.getThickness();

        Point point = getCenterPoint();
        point.x += diameter / 2 * Math.cos(angle);
        point.y += diameter / 2 * Math.sin(angle);

        point.x -= thumb.getWidth() / 2;
        point.y -= thumb.getHeight() / 2;

        thumb.setX(point.x);
        thumb.setY(point.y);
    }

    private void handleTouch(MotionEvent event) {
        Point point = getCenterPoint();
        float dx = event.getX() - point.x;
        float dy = event.getY() - point.y;

        // The raw atan2 angle, between -π and π, is stored as is; atanValueToRange maps it to a
        // value when read.
        double angle = Math.atan2(dy, dx);

        currentComponent.angle = (float)angle;

        setThumbAtAngle();
        // Intensity, the text and the saturation gradient are all recomputed on each touch,
        // whichever component moved.
        setIntensityFromBrightnessWheel();
        setBrightnessText();
        setSaturationWheelGradient();

        // Only hue and saturation make up the color; brightness travels separately as the
        // intensity.
        color = MyLightColor.colorFromHueSaturation(hueComponent.atanValueToRange(1),
                        saturationComponent.atanValueToRange(1));
        updateSelectedColorIndicator();

        sendColor();
    }

    private void setControlsFromRgbColor() {
        // Fraction to angle: a hue of 0.25 gives π/2, which setAngle stores as 0 radians, to the
        // right of the centre.
        float hueAngle = 2 * (float)Math.PI * color.getHue();
        float saturationAngle = 2 * (float)Math.PI * color.getSaturation();

        hueComponent.setAngle(hueAngle);
        saturationComponent.setAngle(saturationAngle);
    }

    private void setBrightnessWheelFromIntensity() {
        // Intensity runs against the angle: 100% gives angle 0, at the top, and 25% gives 0.75 of
        // a full turn.
        float angle = 2 * (float)Math.PI * (1 - (float)intensity / 100);
        brightnessComponent.setAngle(angle);
    }


    private void updateSelectedColorIndicator() {
        // ADD mode adds the chosen color onto the indicator drawable's pixels.
        colorIndicator.getDrawable().setColorFilter(color.getRgbColor(), PorterDuff.Mode.ADD);
    }

    private void setBrightnessText() {
        intensityText.setText(intensity + "%");
    }

    private void setIntensityFromBrightnessWheel() {
        // Inverse of setBrightnessWheelFromIntensity: a wheel value of 25 gives an intensity of
        // 75.
        intensity = 100 - Math.round(brightnessComponent.atanValueToRange(100));
    }

    private void setWheelRotations() {
        // The large wheel takes the current component's rotation; each small wheel keeps its own.
        largeHueWheel.setRotation(currentComponent.rotation);
        hueWheel.setRotation(hueComponent.rotation);
        saturationWheel.setRotation(saturationComponent.rotation);
        brightnessWheel.setRotation(brightnessComponent.rotation);
    }

    private void setSaturationWheelGradient() {
        MyLightColor hueColor = MyLightColor.colorFromHue(hueComponent.atanValueToRange(1));
        // The small saturation wheel fades from white to the full current hue.
        saturationWheel.setGradient(WHITE_COLOR, hueColor.getRgbColor());
    }

    private void setLargeWheelSaturationGradient() {
        MyLightColor hueColor = MyLightColor.colorFromHue(hueComponent.atanValueToRange(1));
        largeHueWheel.setGradient(WHITE_COLOR, hueColor.getRgbColor());
    }


    private void sendColor() {
        // Sends the color's x/y and the intensity to the unit, then keeps the RGB value and
        // intensity in the scene, so reopening the picker starts from them.
        unit.setXY(color.getX(), color.getY(), false);
        unit.setIntensity(intensity, false);


        unit.scenes.get(sceneIndex).rgbColor = color.getRgbColor();
        unit.scenes.get(sceneIndex).intensity = intensity;
    }

    private void saveSettings() {
        // Stores the scene's final x/y and intensity for this unit address when the fragment
        // detaches.
        unit.scenes.get(sceneIndex).setXYSceneData(unit.address, intensity, color.getX(), color.getY());
    }
}
