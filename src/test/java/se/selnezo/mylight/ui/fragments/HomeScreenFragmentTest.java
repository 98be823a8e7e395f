/*
 * Connects MyActivity to a StandInMaster through the scanner list and checks the home screen's
 * controls: tapping scene rows, dragging the light slider, the lights and energy buttons, and the
 * info icon uncovered by a swipe. The h1100dp qualifier makes the screen tall enough that every
 * row is laid out without scrolling, which row() relies on when it turns a title into a visible
 * child. Every test calls connect() first, because the list helpers and the teardown's use of app
 * need what it sets up.
 */
package se.selnezo.mylight.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;

/** The home screen's jobs, on a screen tall enough to show the slider and every scene row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1100dp")
public class HomeScreenFragmentTest {

    private StandInMaster m;
    /**
     * Set only by connect(); closeAndDisconnect calls methods on it, so a test that never connects
     * would fail in teardown.
     */
    private ActivityController<MyActivity> app;
    private MyActivity activity;

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
    }

    /** Ends each test with its screen closed (which also ends the energy polling) and no link. */
    @After
    public void closeAndDisconnect() {
        // The screen is closed before the link is dropped, and runUntil then lets the app handle
        // the loss, so the next test's newProcess has no packet thread left to wait for.
        app.pause().stop().destroy();
        m.dropLink();
        Screen.runUntil(() -> true);
    }

    private ListView list() {
        return Screen.list(activity);
    }

    /** Starts the app, taps the master in the scanner's list and waits for the home screen. */
    private void connect() {
        m.advertise();
        app = Robolectric.buildActivity(MyActivity.class).setup();
        activity = app.get();
        // Runs the app until the advertised master appears in the scanner's list.
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(list(), "Office");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment));
        // Entering the screen moves the slider to the scene for 400 ms
        StandInMaster.runUntil(() -> false, 1000);
    }

    /** The row on screen with that title (the slider row's title is the active scene's). */
    private View row(String title) {
        // lastIndexOf skips the slider row at position 0, whose title repeats the active scene's;
        // subtracting the first visible position turns an adapter position into a child index.
        return list().getChildAt(Screen.titles(list()).lastIndexOf(title) - list().getFirstVisiblePosition());
    }

    private boolean bold(String title) {
        Typeface typeface = ((TextView) row(title).findViewById(R.id.text1)).getTypeface();
        // A null typeface counts as not bold; otherwise the BOLD bit of its style decides.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /** A finger on the list, at x, y of one of its rows. */
    private void touch(View row, int action, float x, float y) {
        // The row's left and top are added so that x and y are relative to the row, while the
        // event goes to the list, which passes it to the child under that point.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, row.getLeft() + x, row.getTop() + y, 0);
        list().dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
        Screen.runUntil(() -> true);
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void tappingASceneRowMakesItActiveButProfileScenesNeedAProfile() {
        connect();

        // Warm becomes scene 0 on the master, its row turns bold, and the slider row (child 0)
        // shows its name.
        row("Warm").performClick();
        assertTrue(Screen.runUntil(() -> m.activeScene == 0));
        assertTrue(bold("Warm"));
        assertTrue(Screen.texts(list().getChildAt(0)).contains("Warm"));

        // Without a profile, a custom scene brings up the guest message and leaves scene 0 and
        // Warm's bold style unchanged.
        row("Custom scene 1").performClick();
        Screen.runUntil(() -> true);
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.home_screen_guest_no_custom_scene_message)));
        assertEquals(0, m.activeScene);
        assertTrue(bold("Warm"));
    }

    @Test
    public void draggingTheSliderDimsTheLights() {
        connect();
        // The dial's centre, as LightSliderView measures it, and its ring
        View slider = list().getChildAt(0);
        View dial = slider.findViewById(R.id.imageView);
        float cx = dial.getX() + dial.getWidth() / 2f;
        // The centre is moved up by 10 dp converted to pixels: at density 2 that is 20 px. The
        // radius is 20 px inside half the dial's width, so a 400 px wide dial gives r = 180.
        float cy = dial.getY() + dial.getHeight() / 2f - 10 * activity.getResources().getDisplayMetrics().density;
        float r = dial.getWidth() / 2f - 20;

        // From the top of the ring (no offset) to its right side (intensity 83, offset +66)
        touch(slider, MotionEvent.ACTION_DOWN, cx, cy - r);
        // An intermediate point near 45 degrees, at 0.7 of r on each axis, keeps the drag along
        // the ring from its top to its right side.
        touch(slider, MotionEvent.ACTION_MOVE, cx + r * 0.7f, cy - r * 0.7f);
        touch(slider, MotionEvent.ACTION_MOVE, cx + r, cy);
        touch(slider, MotionEvent.ACTION_UP, cx + r, cy);
        // The master must receive offset 66 while the slider row shows +33.
        assertTrue(Screen.runUntil(() -> m.master().dimmingOffset == 66));
        assertTrue(Screen.texts(slider).contains("+33"));
    }

    @Test
    public void lightsButtonSwitchesTheLightsOffAndOn() {
        connect();
        Button lights = button(R.id.buttonLightsOff);

        // The first click turns the lights off; the button switches to the lights-on label and the
        // slider row shows OFF.
        lights.performClick();
        assertTrue(Screen.runUntil(() -> !m.master().lightsOn));
        assertEquals(activity.getString(R.string.home_screen_lights_on), lights.getText().toString());
        assertTrue(Screen.texts(list().getChildAt(0)).contains("OFF"));

        lights.performClick();
        assertTrue(Screen.runUntil(() -> m.master().lightsOn));
        assertEquals(activity.getString(R.string.home_screen_lights_off), lights.getText().toString());
    }

    @Test
    public void energyButtonShowsTheMastersEnergyLevel() {
        // Set before connecting, so the master already holds 40 when the app asks for it.
        m.energyLevel = 40;
        connect();
        View meter = activity.findViewById(R.id.energyMeter);

        // The first click shows the meter and the app reads the level from the master; the second
        // click hides the meter with GONE, not INVISIBLE.
        button(R.id.buttonEnergy).performClick();
        assertEquals(View.VISIBLE, meter.getVisibility());
        assertTrue(Screen.runUntil(() -> Application.masterInstance().getEnergyLevel() == 40));

        button(R.id.buttonEnergy).performClick();
        assertEquals(View.GONE, meter.getVisibility());
    }

    @Test
    public void sceneInfoIconShowsTheDescriptionAndReadMoreOpensTheSupportPage() {
        connect();
        View row = row("Warm");

        // Swipe left to uncover the icons, then tap the info icon
        touch(row, MotionEvent.ACTION_DOWN, 200, 30);
        // The drag is 100 px to the left (x 200 to 100) within the row. The slide animates, so the
        // test waits until the row's translation equals minus the icon container's width.
        touch(row, MotionEvent.ACTION_MOVE, 100, 30);
        touch(row, MotionEvent.ACTION_UP, 100, 30);
        View icons = row.findViewById(R.id.iconContainer);
        View info = row.findViewById(R.id.infoIcon);
        assertTrue(Screen.runUntil(() -> row.findViewById(R.id.sceneContainer).getTranslationX() == -icons.getWidth()));
        // The info icon's centre in row coordinates: the container's offset, plus the icon's
        // offset within the container, plus half the icon's size.
        float x = icons.getLeft() + info.getLeft() + info.getWidth() / 2f;
        float y = icons.getTop() + info.getTop() + info.getHeight() / 2f;
        touch(row, MotionEvent.ACTION_DOWN, x, y);
        touch(row, MotionEvent.ACTION_UP, x, y);
        assertTrue(Screen.dialogTexts().contains("Warm"));
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.scene_description_warm_scene)));

        // Read more must start an ACTION_VIEW intent whose data is the support page string.
        Screen.answer(activity.getString(R.string.home_screen_read_more));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.support_page)), page.getData());
    }
}
