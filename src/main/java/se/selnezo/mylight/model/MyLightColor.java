/*
 * Holds a color as its ARGB int plus two chromaticity coordinates worked out once at creation;
 * every factory goes through colorFromRGB, and hue and saturation are read back from the stored
 * int.
 */
package se.selnezo.mylight.model;

import android.graphics.Color;

public class MyLightColor {

    private int rgbColor;
    private float X;
    private float Y;

    private MyLightColor(int rgbColor, float X, float Y) {
        this.rgbColor = rgbColor;
        this.X = X;
        this.Y = Y;
    }

    public static MyLightColor colorFromRGB(int rgbColor) {
        float r = Color.red(rgbColor);
        float g = Color.green(rgbColor);
        float b = Color.blue(rgbColor);

        // All three sums share one scale factor, which cancels when divided by their total below;
        // pure red (255,0,0) gives X about 0.735 and Y about 0.265.
        float cieX = (float) ((0.49000F * r + 0.31000F * g + 0.20000F * b) * 5.650675255693056);
        float cieY = (float) ((0.17697F * r + 0.81240F * g + 0.01063F * b) * 5.650675255693056);
        float cieZ = (float) ((0.00000F * r + 0.01000F * g + 0.99000F * b) * 5.650675255693056);

        // For black all three sums are zero, so both coordinates come out NaN.
        float sum = cieX+cieY+cieZ;

        return new MyLightColor(rgbColor,(cieX)/sum,(cieY)/sum);
    }

    // Hue is from 0 to 1
    // Saturation is from 0 to 1
    public static MyLightColor colorFromHueSaturation(float hue, float saturation) {
        return colorFromRGB(Color.HSVToColor(new float[] {hue*360,saturation,1}));
    }

    // Hue is from 0 to 1, full saturation
    public static MyLightColor colorFromHue(float hue) {
        return colorFromRGB(Color.HSVToColor(new float[] {hue*360,1,1}));
    }

    public float getX() {
        return X;
    }

    public float getY() {
        return Y;
    }

    public int getRgbColor() {
        return rgbColor;
    }
    public float getHue() {
        float hsv[] = getHsv();
        // Android gives hue in degrees from 0 to 360, so this matches the 0-to-1 range the
        // factories take.
        return hsv[0]/360;
    }
    public float getSaturation() {
        return getHsv()[1];
    }

    private float[] getHsv() {
        int red = Color.red(rgbColor);
        int green = Color.green(rgbColor);
        int blue = Color.blue(rgbColor);
        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);

        return hsv;
    }
}
