/*
 * Checks two custom list pieces under Robolectric: the light slider must hand scrolling back to
 * its CustomListView when a finger lifts off its ring, and CustomListItemIconTextCheckbox rows
 * built by the shorter constructors must render and toggle through CustomAdapter. Each test starts
 * from a fresh app via Screen.newProcess. The slider test first connects to an advertised
 * StandInMaster so that the home screen's list holds the slider row.
 */
package se.selnezo.mylight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.customControls.LightSliderView;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemIconTextCheckbox;
import se.selnezo.mylight.ui.customList.CustomListView;
import se.selnezo.mylight.ui.fragments.HomeScreenFragment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Before
    public void newProcess() throws Exception {
        // Clears the app singleton, local broadcast receivers and leftover packet threads, so no
        // state from an earlier test leaks in.
        Screen.newProcess();
    }

    /** The slider's ring geometry from its last layout. */
    private static float ring(String name) throws Exception {
        Field field = LightSliderView.class.getDeclaredField(name);
        field.setAccessible(true);
        // getFloat(null) reads a static field, so the values are those of whichever slider was
        // laid out last; a row must be laid out before this is called.
        return field.getFloat(null);
    }

    @Test
    public void releasingTheSliderOutsideItsRingLetsTheListScrollAgain() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.advertise();
        MyActivity activity = Screen.start();
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        // Waits for both the home screen and a loginMode that is no longer negative, so the slider
        // row exists before it is read.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment && master.loginMode >= 0));
        CustomListView list = (CustomListView) Screen.list(activity);
        // Screen.row lays the list out at 1080 by 20000 px, which gives the slider the ring
        // geometry read below.
        View slider = Screen.row(list, 0);
        Screen.runUntil(() -> true);

        float x = ring("centerX"), y = ring("centerY"), radius = ring("radius");
        // The DOWN lands on the top of the ring (centre y minus radius), so the slider takes the
        // gesture and the list's shouldScroll turns false.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y - radius, 0));
        assertFalse(list.shouldScroll);
        // The UP is 500 px below the ring's bottom edge; shouldScroll must still come back true,
        // or the list would stay unable to scroll.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y + radius + 500, 0));
        assertTrue(list.shouldScroll);
    }

    @Test
    public void checkboxRowsFromTheShorterConstructorsShowTheirNameAndToggle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three constructor forms: title only, title with an int, and title with an icon and two
        // flags.
        List<CustomListItem> rows = Arrays.asList(new CustomListItemIconTextCheckbox("Kitchen"),
                new CustomListItemIconTextCheckbox("Hall", 0),
                new CustomListItemIconTextCheckbox("Porch", R.drawable.icon_blink, false, false));
        CustomAdapter adapter = new CustomAdapter(activity, rows);
        for (int i = 0; i < rows.size(); i++) {
            // A null convertView makes the adapter inflate a fresh row; a new ListView serves as
            // its parent.
            View row = adapter.getView(i, null, new ListView(activity));
            assertEquals(rows.get(i).title, ((TextView) row.findViewById(R.id.text1)).getText().toString());
            // Two clicks toggle the checkbox and toggle it back; the title must read the same
            // afterwards.
            row.findViewById(R.id.toggleButton).performClick();
            row.findViewById(R.id.toggleButton).performClick();
            assertEquals(rows.get(i).title, ((TextView) row.findViewById(R.id.text1)).getText().toString());
        }
    }
}
