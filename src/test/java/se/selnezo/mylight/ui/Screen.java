package se.selnezo.mylight.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.customList.CustomAdapter;

/** What the tests read off the running app, and how they let it run. */
public final class Screen {

    private Screen() {
    }

    /** Forgets the app singleton, as a new process would. */
    public static void newProcess() throws Exception {
        Field instance = Application.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the app until done holds, or for at most 20 s of its main looper's clock. */
    public static boolean runUntil(BooleanSupplier done) {
        return StandInMaster.runUntil(done, 20000);
    }

    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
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
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The shown texts below a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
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

    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }
}
