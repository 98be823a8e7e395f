package se.selnezo.mylight.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomListItemActivate;

/** Rules behind a custom scene's settings: its name, its unit rows, and what a unit's screen saves. */
@RunWith(RobolectricTestRunner.class)
public class SceneSettingsRulesTest {

    private StandInMaster m;
    private BluetoothDevice device;
    private MyActivity activity;

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        // A guest may not open scene settings; the slider row opens the active scene's
        m.profileActive = true;
        m.activeScene = 4;
    }

    @After
    public void disconnect() {
        m.dropLink();
        Screen.runUntil(() -> true);
    }

    /** Logs in through the scanner, then opens the active scene's settings from the slider row. */
    private void openSceneSettings() {
        // The device is kept so writtenPieces can find the GATT the app opened on it.
        device = m.advertise();
        activity = Screen.start();
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        // Waits for the slaves to sync as well as for the home screen, so the unit rows exist in
        // the scene settings.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment
                && Application.masterInstance().isSlavesSynced()));
        // Row 0 is the slider row, whose settings icon opens the active scene.
        Screen.row(Screen.list(activity), 0).findViewById(R.id.settingsIcon).performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof LightSettingsGenericFragment));
    }

    /**
     * Unlike ScanFragmentTest's row, nothing checks the title first, so a missing title passes -1
     * to Screen.row.
     */
    private View row(String title) {
        ListView list = Screen.list(activity);
        return Screen.row(list, Screen.titles(list).indexOf(title));
    }

    /** The length of each piece the app writes from now on, seen on its way to the stand-in. */
    private List<Integer> writtenPieces() {
        // Filled from the callback while the test reads it with Collections.max.
        List<Integer> pieces = new CopyOnWriteArrayList<>();
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        BluetoothGattCallback master = gatt.getGattCallback();
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                pieces.add(c.getValue().length);
                master.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                master.onConnectionStateChange(g, status, newState);
            }
        });
        return pieces;
    }

    /**
     * Without colour temperature scenes 0-2 have no row, so the renamed scene's row is not at its
     * index; and on a 23 byte MTU the 27 byte name frame goes out in two writes of at most 20.
     */
    @Test
    public void renamingACustomSceneRenamesItsRowWhenTheFirstScenesAreHidden() {
        // This hides scenes 0-2, so scene 4's row is not at index 4.
        m.master().colorTemperature = false;
        // 23 minus the 3 byte ATT header leaves 20 bytes per write, so the 27 byte frame goes as
        // 20 and 7.
        m.maxMtu = 23;
        openSceneSettings();
        List<Integer> pieces = writtenPieces();

        row(activity.getString(R.string.light_settings_scene_name)).performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).editText.setText("Reading");
        Screen.answer(activity.getString(R.string.general_ok));
        assertTrue(Screen.runUntil(() -> "Reading".equals(m.customSceneNames[4])));
        assertEquals(20, (int) Collections.max(pieces));

        activity.onBackPressed();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment));
        // The slider row shows active scene 4, then Adapt (3), Reading (4) and Custom scene 2 (5).
        assertEquals(Arrays.asList("Reading", "Adapt", "Reading", "Custom scene 2"), Screen.titles(Screen.list(activity)));
    }

    /** The colour indicator shows the colour the touch has just picked. */
    @Test
    public void rgbPickerIndicatorShowsThePickedColour() {
        m.master().rgb = true;
        openSceneSettings();
        row("Office").performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof RgbColorPickerFragment));
        View wheel = activity.findViewById(R.id.largeHueWheel);
        // A touch at the wheel's right edge, one third of the way down.
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 3f, 0);
        wheel.dispatchTouchEvent(touch);
        Screen.runUntil(() -> true);

        ImageView indicator = activity.findViewById(R.id.colorIndicator);
        int shown = ((PorterDuffColorFilter) indicator.getDrawable().getColorFilter()).getColor();
        // Scene 4 is the active scene set in newProcess.
        assertEquals(Application.masterInstance().masterUnit().scenes.get(4).rgbColor, shown);
    }

    /** Leaving the RGB picker stores the scene as type 1 with the x, y the live colour went out with. */
    @Test
    public void rgbPickerSavesTheSceneAsXy() {
        // An xy scene read at login, and the scene after it still read from the right place
        m.master().scenes[0].type = 1;
        m.master().scenes[0].x = 20000;
        m.master().scenes[0].y = 30000;
        m.master().rgb = true;
        openSceneSettings();
        List<MyLightScene> read = Application.masterInstance().masterUnit().scenes;
        // Scene 1 still reads 80 and 3000, so reading the xy record of scene 0 did not shift the
        // next scene.
        assertEquals(Arrays.asList(20000, 30000, 80, 3000), Arrays.asList(read.get(0).x, read.get(0).y, read.get(1).intensity, read.get(1).temperature));

        row("Office").performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof RgbColorPickerFragment));
        View wheel = activity.findViewById(R.id.largeHueWheel);
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 3f, 0);
        wheel.dispatchTouchEvent(touch);
        assertTrue(Screen.runUntil(() -> m.master().x != 0));

        activity.onBackPressed();
        // Kept before waiting, so the check sees this scene object being updated.
        StandInMaster.Scene saved = m.master().scenes[4];
        assertTrue(Screen.runUntil(() -> saved.type == 1));
        assertEquals(Arrays.asList(m.master().x, m.master().y), Arrays.asList(saved.x, saved.y));
    }

    /** A stored colour scene has x and y but no temperature, and is read like any other. */
    @Test
    public void savedColourSceneOpensItsUnitsRowAndPicker() {
        m.master().rgb = true;
        m.master().scenes[4].type = 1;
        m.master().scenes[4].x = 20000;
        m.master().scenes[4].y = 30000;
        openSceneSettings();
        assertTrue(Screen.titles(Screen.list(activity)).contains("Office"));

        row("Office").performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof RgbColorPickerFragment));
    }

    /** A warm adapt scene (light mode 3) opens on Warm, so the lights keep their 3000 K. */
    @Test
    public void warmAdaptSceneOpensOnWarmAndLeavesTheLights() {
        m.activeScene = 3;
        m.master().scenes[3].intensity = 55;
        openSceneSettings();
        assertTrue(((CustomListItemActivate) Screen.list(activity).getAdapter().getItem(1)).warmMode);

        // Written after any temperature the screen sent on opening
        row(activity.getString(R.string.light_settings_use_as_default_scene)).performClick();
        assertTrue(Screen.runUntil(() -> m.defaultScene == 3));
        // Setting the default must leave the lights at 3000 K.
        assertEquals(3000, m.master().temperature);
    }

    /** The range is read min then max, so the slider spans it. */
    @Test
    public void temperatureSliderSpansTheUnitsRange() {
        openSceneSettings();
        MyLightUnit unit = Application.masterInstance().masterUnit();
        assertEquals(Arrays.asList(2700, 6500), Arrays.asList(unit.minTemperatureRange, unit.maxTemperatureRange));

        row("Office").performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof LightSettingsFragment));
        // The slider counts from the minimum: 6500 - 2700 = 3800 steps.
        assertEquals(6500 - 2700, ((SeekBar) activity.findViewById(R.id.temperatureSlider)).getMax());
    }

    /** A unit whose scene was not read properly gets a grey error row instead of its own. */
    @Test
    public void unitWithAnUnreadableSceneGetsAGreyErrorRow() {
        // An intensity of 200 is what this test uses for a scene that is not read properly.
        m.master().scenes[4].intensity = 200;
        openSceneSettings();

        // The error row's title is the error string, a space, then the unit's name.
        View error = row(activity.getString(R.string.light_settings_error_retrieving_data) + " Office");
        assertEquals(activity.getColor(R.color.DarkGray), ((ColorDrawable) error.getBackground()).getColor());
    }
}
