package se.selnezo.mylight.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.communication.MyLightIdHandler;
import se.selnezo.mylight.model.masters.MyLightMaster;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.customList.CustomAdapter;

/** What the tests read off the running app, and how they let it run. */
public final class Screen {

    private Screen() {
    }

    /**
     * As a new process: no app singleton, no receivers of earlier screens, and no packet thread of
     * an earlier connection (one that lost its link resends for about a second) or stopped service.
     */
    public static void newProcess() throws Exception {
        // The threads are waited for before the fields are reset, so the last test's threads have
        // ended, or 1.5 s has passed, first.
        threadsEnd("MyLightPacketHandler", "BackgroundService");
        forget(Application.class, "mInstance", null);
        forget(Application.class, "mInitialized", false);
        forget(Application.class, "mMasterConnectionTimeouts", null);
        // Clearing the manager's single instance also drops every receiver that earlier screens
        // registered.
        forget(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Settings -> Configuration is on. */
    public static void configurationOn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyLightPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("MyLightCommissioner", true).commit();
    }

    /** A master left connected keeps its packet thread, which the next test would wait for. */
    public static void disconnect() {
        // An idle master has no link to drop.
        if (!Application.masterInstance().isIdle()) {
            Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
            runUntil(() -> true);
        }
    }

    /** Waits up to 1.5 s for each of the app's threads running code of one of these classes. */
    public static void threadsEnd(String... classes) throws InterruptedException {
        // A thread is matched by class name anywhere in its stack at this moment. join returns
        // after 1.5 s even if the thread runs on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String stack = Arrays.toString(thread.getStackTrace());
            if (Arrays.stream(classes).anyMatch(stack::contains)) {
                thread.join(1500);
            }
        }
    }

    /** The receivers registered with the app's LocalBroadcastManager now. */
    public static Set<?> receivers() throws Exception {
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        // The keys of the manager's private receiver map.
        return ((Map<?, ?>) field.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).keySet();
    }

    /** How many of them belong to that screen. */
    public static long receivers(Class<?> screen) throws Exception {
        // Anonymous and inner classes of that screen have names that start with its name and a
        // '$'.
        return receivers().stream().filter(r -> r.getClass().getName().startsWith(screen.getName() + "$")).count();
    }

    private static void forget(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only, hence the null target.
        field.set(null, value);
    }

    /** Runs the app until done holds, or for at most 20 s of its main looper's clock. */
    public static boolean runUntil(BooleanSupplier done) {
        return StandInMaster.runUntil(done, 20000);
    }

    public static MyActivity start() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        runUntil(() -> true);
        return activity;
    }

    /** The screen in the activity's container. */
    public static Fragment screen(MyActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static ListView list(MyActivity activity) {
        return screen(activity).getView().findViewById(android.R.id.list);
    }

    /** Runs the app until the current screen's list shows that row. */
    public static boolean shows(MyActivity activity, String title) {
        // The adapter stays null until the list's screen has set one.
        return runUntil(() -> list(activity).getAdapter() != null && titles(list(activity)).contains(title));
    }

    /** Taps the row with that title in the list, as a user does. */
    public static void tap(ListView list, String title) {
        int position = titles(list).indexOf(title);
        // The row view, its position, and an id equal to the position.
        list.performItemClick(row(list, position), position, position);
        runUntil(() -> true);
    }

    /** Opens a drawer entry. */
    public static void select(MyActivity activity, String title) {
        tap(drawerList(activity), title);
    }

    /** Presses the button with that text in the dialog shown. */
    public static void answer(String button) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        // The search also matches titles and messages that hold the text.
        found.removeIf(view -> !(view instanceof Button));
        // Fails with IndexOutOfBoundsException when no button has that text.
        found.get(0).performClick();
        runUntil(() -> true);
    }

    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The cast fails unless the list uses CustomAdapter.
        CustomAdapter adapter = (CustomAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    public static List<String> drawer(MyActivity activity) {
        return titles(drawerList(activity));
    }

    /** The drawer's list is its fragment's root view, which takes the fragment's id. */
    public static ListView drawerList(MyActivity activity) {
        return (ListView) activity.getNavigationDrawerFragment().getView();
    }

    /** Lays the list out and returns the row view at that position. */
    public static View row(ListView list, int position) {
        // 1080 by 20000 px, so rows within 20000 px are laid out as children. The child index is
        // the position minus the first visible one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The shown texts below a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are not shown are left out.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** This phone's device id, as the app sends it to a master. */
    public static byte[] phone() {
        // The id as a byte array, for comparing with what the master stored.
        List<Byte> id = MyLightIdHandler.getDeviceId();
        byte[] bytes = new byte[id.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = id.get(i);
        }
        return bytes;
    }

    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown or the latest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }
}
