package se.selnezo.mylight.ui.customControls;

/**
 * Told by LightSliderView when the user moves the slider, with the new intensity 0..100.
 */
public interface LightSliderDelegate {
    void intensityChanged(int intensity);
}
