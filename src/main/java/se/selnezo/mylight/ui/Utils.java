package se.selnezo.mylight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.communication.SceneType;
import se.selnezo.mylight.ui.customControls.CustomDialog;

/**
 * Shared helpers: picker value tables, scene names, row colours and small dialog and view tasks.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Picker tables. Each label array is shown in a number picker, and its index maps to the wire
     * value through the matching table below it.
     */
    private static final int[] TIMEOUTS = {60, 120, 300, 600, 900, 1200, 1800, 2700, 3600};
    /**
     * Labels and TIMEOUTS, which is in seconds, must keep the same length and order.
     */
    public static final String[] timeoutArray = {"1 min", "2 min", "5 min", "10 min", "15 min", "20 min", "30 min", "45 min", "60 min"};
    /**
     * The Bluetooth (profile) timeout uses the same values, so timeoutToIndex serves both arrays.
     */
    public static final String[] profileTimeoutArray = timeoutArray;

    /**
     * TEMPERATURES and temperatureArray must keep the same length and order.
     */
    private static final int[] TEMPERATURES = {2700, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500};
    public static final String[] temperatureArray = {"2700K", "3000K", "3500K", "4000K", "4500K", "5000K", "5500K", "6000K", "6500K"};

    public static final String[] intensityArray = {"10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};

    /**
     * A follower's adapt level as a percentage of the master's; 100 means no offset.
     */
    private static final int[] HARVEST_OFFSETS = {50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};
    /**
     * HARVEST_OFFSETS and harvestArray must keep the same length and order.
     */
    public static final String[] harvestArray = {"50%", "60%", "70%", "80%", "90%", "100%", "110%", "120%", "130%", "140%", "150%"};

    /**
     * Indexed by the master's connection type; 2 is manual.
     */
    public static final String[] connectionTypeArray = {"Automatic", "Semi-automatic", "Manual"};

    /**
     * Default scene choices in scene type order: 0 temperature, 2 adapt, 3 mimic (SceneType
     * calls 2 "activate" and 3 "adapt").
     */
    public static final String[] defaultScenesArray = {"Static", "Adapt", "Mimic"};
    private static final int[] DEFAULT_SCENE_TYPES = {SceneType.eSceneTypeTemperature, SceneType.eSceneTypeActivate, SceneType.eSceneTypeAdapt};

    private static final String[] STATIC_SCENE_NAMES = {"Warm", "Cool", "Mimic", "Adapt"};

    private static final int GRADIENT_DARK = 0xff202a33;
    private static final int GRADIENT_BRIGHT = 0xffe0a040;

    /**
     * The nearest table value wins: 400 gives index 2 (300 s). A tie such as 450 keeps the lower
     * index.
     */
    public static int timeoutToIndex(int timeout) {
        return nearestIndex(TIMEOUTS, timeout);
    }

    /**
     * An index outside 0..8 throws.
     */
    public static int indexToTimeout(int index) {
        return TIMEOUTS[index];
    }

    /**
     * The index is what goes on the wire as one byte for a type 3 default scene.
     */
    public static int temperatureToIndex(int kelvin) {
        return nearestIndex(TEMPERATURES, kelvin);
    }

    public static int indexToTemperature(int index) {
        // Only too large an index is clamped, to 6500 K; a negative index throws.
        return TEMPERATURES[Math.min(index, TEMPERATURES.length - 1)];
    }

    public static int intensityToIndex(int intensity) {
        // 45 rounds to 5 and gives index 4 ("50%"); 0 and below give index 0, and 200 gives 9.
        return Math.max(0, Math.min(intensityArray.length - 1, Math.round(intensity / 10f) - 1));
    }

    public static int indexToIntensity(int index) {
        // Index 0 gives 10, index 9 gives 100.
        return (index + 1) * 10;
    }

    public static int harvestOffsetToIndex(int offset) {
        return nearestIndex(HARVEST_OFFSETS, offset);
    }

    public static int indexToHarvestOffset(int index) {
        return HARVEST_OFFSETS[index];
    }

    /**
     * The tables need not be sorted; the first of equally near values wins.
     */
    private static int nearestIndex(int[] values, int value) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) best = i;
        }
        return best;
    }

    /**
     * Unknown types give the temperature scene.
     */
    public static String sceneTypeToScene(int type) {
        for (int i = 0; i < DEFAULT_SCENE_TYPES.length; i++) {
            if (DEFAULT_SCENE_TYPES[i] == type) return defaultScenesArray[i];
        }
        return defaultScenesArray[0];
    }

    /**
     * Unknown names give type 0, the temperature scene.
     */
    public static int sceneToSceneType(String scene) {
        for (int i = 0; i < defaultScenesArray.length; i++) {
            if (defaultScenesArray[i].equals(scene)) return DEFAULT_SCENE_TYPES[i];
        }
        return SceneType.eSceneTypeTemperature;
    }

    /**
     * Scenes 0..3 have fixed names; 4 and 5 are the custom scenes.
     */
    public static String getDefaultSceneName(Context context, int sceneIndex) {
        if (sceneIndex == 4) return context.getString(R.string.custom_scene_1);
        if (sceneIndex == 5) return context.getString(R.string.custom_scene_2);
        // An index outside 0..5 throws.
        return STATIC_SCENE_NAMES[sceneIndex];
    }

    /**
     * The name the connected master has for the scene, "" when there is no such scene.
     */
    public static String getSceneName(Context context, int sceneIndex) {
        List<MyLightScene> scenes = Application.masterInstance().masterUnit().scenes;
        if (sceneIndex < 0 || sceneIndex >= scenes.size()) return "";
        return scenes.get(sceneIndex).name;
    }

    public static String getSceneDescription(Context context, int sceneIndex) {
        switch (sceneIndex) {
            case 0: return context.getString(R.string.scene_description_warm_scene);
            case 1: return context.getString(R.string.scene_description_cool_scene);
            case 2: return context.getString(R.string.scene_description_mimic_scene);
            case 3: return context.getString(R.string.scene_description_activate_scene);
            case 4:
            case 5: return context.getString(R.string.scene_description_custom_scene);
            default: return "";
        }
    }

    /**
     * Background colour for a light level, from dark at 0 to bright at 1; x is clamped to 0..1.
     */
    public static int gradient(Context context, float x) {
        x = Math.max(0f, Math.min(1f, x));
        int color = 0xff000000;
        // Alpha stays 0xff; shifts 0, 8 and 16 blend blue, green and red. At x = 0.5 red gives 32
        // + 192 * 0.5 = 128 and blue gives 51 + 13 * 0.5 = 57.5, which rounds to 58.
        for (int shift = 0; shift < 24; shift += 8) {
            int dark = (GRADIENT_DARK >> shift) & 0xff;
            int bright = (GRADIENT_BRIGHT >> shift) & 0xff;
            color |= Math.round(dark + (bright - dark) * x) << shift;
        }
        return color;
    }

    public static int gradientForSceneWithIntensity(Context context, int intensity) {
        // Intensity 0..100; values outside it are clamped by gradient.
        return gradient(context, intensity / 100f);
    }

    /**
     * An RGB unit's row shows the unit's own colour, made opaque.
     */
    public static int rowColorForRgbUnit(int rgbColor) {
        return rgbColor | 0xff000000;
    }

    /**
     * Names go to the master as 16-byte fields, so each character must encode as one byte.
     */
    public static boolean validateString(String text) {
        // Any character outside ASCII takes two or more bytes in UTF-8, so the lengths differ; the
        // empty name is refused too.
        return !text.isEmpty() && text.getBytes(StandardCharsets.UTF_8).length == text.length();
    }

    public static String getLampPowerRangeString() {
        return " (1-100 W)";
    }

    public static void showDialog(Context context, String title, String message) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.MyDialog);
        builder.setMessage(message).setTitle(title);
        // Does nothing itself; the dialog closes after any button.
        builder.setPositiveButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still reaches the keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the fragment in the container and puts it on the back stack, as
     * MyLightNavigation.addFragment does for named screens.
     */
    public static void pushFragment(FragmentManager fragmentManager, Fragment fragment) {
        // The entry has no name, so after this push MyActivity's active screen name becomes null.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
