/*
 * Builds the settings list for one light scene, picked by the inherited sceneIndex and sceneName.
 * refresh() assembles the rows in a fixed order: a rename row (custom scenes 4 and 5 on firmware
 * 1.13 or later), a default-scene checkbox, a copy row (fixed scenes 0 and 1), then one row per
 * light unit. Each unit row is either a device row or an error row, with divider rows between
 * them. The list is rebuilt on attach, on create and on every back-stack change, so values edited
 * in a pushed unit screen appear on return. Row callbacks open dialogs, or push a colour picker or
 * intensity editor for the unit.
 */
package se.selnezo.mylight.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemCheckbox;
import se.selnezo.mylight.ui.customList.CustomListItemDivider;
import se.selnezo.mylight.ui.customList.CustomListItemMessage;
import se.selnezo.mylight.ui.customList.CustomListItemTextLeftRight;
import se.selnezo.mylight.ui.customList.CustomListView;

public class LightSettingsListFragment extends LightSettingsGenericFragment {
    /**
     * Renaming of scenes was introduced in this firmware version
     */
    private final static int RENAME_SCENE_MIN_VERSION_MINOR = 13;
    /**
     * Passed as (major, minor) to firmwareAtLeast, so renaming needs firmware 1.13 or later.
     */
    private final static int RENAME_SCENE_MIN_VERSION_MAJOR = 1;

    /**
     * Returns a new instances of this fragment.
     */
    public static LightSettingsListFragment newInstance() {
        LightSettingsListFragment fragment = new LightSettingsListFragment();
        // An empty Bundle is still set so that getArguments() is non-null when
        // changeLocalSceneName later stores the new name in it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LightSettingsListFragment() {
        // Required empty public constructor
    }

    /**
     * Created in onAttach and removed in onDetach; the same instance must be kept, because removal
     * matches by reference.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    /**
     * Set only when the rename row is built; lets a rename update the row's right text in place
     * instead of rebuilding the list.
     */
    private CustomListItemTextLeftRight mSceneNameItem;
    /**
     * Replaced on every refresh(); onViewCreated links it to the list view.
     */
    CustomAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_list_view, container, false);
        // The shared list layout has a footer bar that this screen does not use.
        view.findViewById(R.id.footerBar).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDivider(getResources().getDrawable(R.color.White));
        // The list view draws no dividers of its own; spacing comes from CustomListItemDivider
        // rows inserted by refresh().
        getListView().setDividerHeight(0);
        getView().setBackgroundResource(R.color.LightGray);
        getListView().setFooterDividersEnabled(false);
        updateTitle();

        // Relies on refresh() having already created the adapter, which onAttach and onCreate both
        // do before the view exists.
        adapter.listView = (CustomListView)getListView();
    }

    private void updateTitle() {
        // The two leading spaces pad the title away from the drawer icon area.
        getActivity().getActionBar().setTitle("  " + sceneName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh();
    }

    private void refresh() {
        ArrayList<CustomListItem> listItems = new ArrayList<>();

        // Renaming only exists on newer firmware, so older masters never show the name row.
        if (Application.masterInstance().masterUnit().firmwareAtLeast(RENAME_SCENE_MIN_VERSION_MAJOR, RENAME_SCENE_MIN_VERSION_MINOR)) {
            // Only scenes 4 and 5 can be renamed; these are the same indices the copy dialog
            // writes to.
            if (sceneIndex == 4 || sceneIndex == 5) {
                List<MyLightScene> scenes = Application.masterInstance().masterUnit().scenes;
                // Guards against a master scene list too short to hold this index, in which case
                // no name row is added.
                if (scenes != null && scenes.size() > sceneIndex) {
                    mSceneNameItem = new CustomListItemTextLeftRight(getString(R.string.light_settings_scene_name), scenes.get(sceneIndex).name,
                            ContextCompat.getColor(getContext(), R.color.White), "");
                    // Holds a colour resource id, unlike the resolved colour passed to the
                    // constructor.
                    mSceneNameItem.textColor = R.color.Primary;
                    mSceneNameItem.textSizeRight = 20;
                    mSceneNameItem.onClick = new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            showChangeSceneNameDialog();
                            return null;
                        }
                    };
                    listItems.add(mSceneNameItem);
                }
            }
        }

        // 'Default scene' item (checkbox)
        final CustomListItemCheckbox defaultScene = new CustomListItemCheckbox(
                getResources().getString(R.string.light_settings_use_as_default_scene),
                getResources().getColor(R.color.White));
        // Checked only when this scene is already the user's default.
        defaultScene.checked = Application.userInstance().defaultScene == sceneIndex;

        defaultScene.onChangedState = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The checkbox cannot be cleared: an uncheck is toggled straight back and
                // explained by a dialog. Either way checked ends true, so
                // setDefaultScene(sceneIndex) below runs on every change.
                if (!defaultScene.checked) {
                    defaultScene.toggleState(); // restore to initial checked = true state
                    showNoChangeDefaultSceneDialog();
                }

                if (defaultScene.checked) {
                    Application.userInstance().setDefaultScene(sceneIndex);
                }
                return null;
            }
        };
        defaultScene.textColor = R.color.Primary;
        listItems.add(defaultScene);

        // 'Copy scene' item (with arrow)
        if (sceneIndex == 0 || sceneIndex == 1) {
            CustomListItem copySceneRow = new CustomListItem(
                    getResources().getString(R.string.light_settings_copy_scene), R.drawable.icon_chevron, true,
                    getResources().getColor(R.color.Primary));
            copySceneRow.onClick = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    showCopySceneDialog();
                    return null;
                }
            };
            listItems.add(copySceneRow);

            listItems.add(new CustomListItemDivider());
        }

        // Add item (light settings) for each light unit
        for (MyLightUnit unit : Application.masterInstance().units) {
            // A temperature of zero or less outside a colour scene (which has x and y, no
            // temperature), or an intensity outside 0..100, means the unit's scene data was not
            // read properly. Such a unit gets an error row in place of its settings row. This
            // assumes every unit holds more than sceneIndex scenes, or get() throws.
            if ((unit.scenes.get(sceneIndex).temperature <= 0 && unit.scenes.get(sceneIndex).x == 0) ||
                    unit.scenes.get(sceneIndex).intensity < 0 ||
                    unit.scenes.get(sceneIndex).intensity > 100) {
                // The error row replaces the device row, so a unit with bad data cannot be opened
                // for editing.
                listItems.add(createErrorRow(unit));
                listItems.add(new CustomListItemDivider());
            } else {
                // Only custom scenes 4 and 5 are editable; rows of other scenes show the
                // fixed-scene dialog instead.
                boolean clickable = sceneIndex == 4 || sceneIndex == 5;

                // setup scene to be configured (0-100% intensity)
                MyLightScene scene = unit.scenes.get(sceneIndex);
                // add a color gradient row for this light unit
                int fromColor = unit.rgbEnabled ?
                        Utils.rowColorForRgbUnit(scene.rgbColor) : Utils.gradientForSceneWithIntensity(getActivity(), scene.intensity);
                //add row
                listItems.add(createDeviceRow(unit, fromColor, clickable));
                // Each unit row is followed by a divider; the last one is trimmed after the loop.
                listItems.add(new CustomListItemDivider());
            }
        }
        // The checkbox row is always added, so the list is never empty and size() - 1 is a valid
        // index.
        if (listItems.get(listItems.size() - 1) instanceof CustomListItemDivider) {
            listItems.remove(listItems.size() - 1);
        }
        for (CustomListItem item : listItems) {
            // Separation comes only from divider rows, so every item's built-in divider is
            // switched off.
            item.divider = false;
        }
        // A new adapter on each refresh discards every row and callback built earlier.
        adapter = new CustomAdapter(getActivity(), listItems);
        setListAdapter(adapter);
    }

    private void showChangeSceneNameDialog() {
        // The name row is only shown when the master holds this index, so get() succeeds whenever
        // this dialog can be reached.
        final MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(sceneIndex);

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.light_settings_enter_scene_name))
                .setTitle(getResources().getString(R.string.light_settings_scene_name));

        builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Surrounding whitespace is dropped before comparing and validating.
                String sceneName = ((CustomDialog) dialog).editText.getText().toString().trim();

                // An unchanged name is ignored, so nothing is sent to the units.
                if (sceneName.equals(scene.name)) {
                    return;
                }
                // An empty or invalid name shows an error dialog and leaves the stored name
                // untouched.
                if (sceneName.length() == 0 || !Utils.validateString(sceneName)) {
                    String dialogTitle = getString(R.string.light_settings_scene_name);
                    String errorText = getString(R.string.light_settings_invalid_scene_name);
                    Utils.showDialog(getActivity(), dialogTitle, errorText);
                    return;
                }
                // The name is sent through the user instance first, and then mirrored in local
                // state and UI.
                Application.userInstance().setCustomSceneName(sceneIndex, sceneName);

                changeLocalSceneName(sceneName);
            }
        });

        // The input is prefilled with the current scene name.
        builder.setTextInput(15, false, false, scene.name);

        CustomDialog dialog = builder.create();
        dialog.show();
    }

    private void changeLocalSceneName(String sceneName){
        this.sceneName = sceneName;
        // Stores the new name under the key "sceneName" in the fragment arguments, next to the
        // field update.
        getArguments().putString("sceneName", sceneName);

        // Updates the master's local copy of the scene name for this index.
        Application.masterInstance().changeSceneNameLocally(getContext(), sceneIndex, this.sceneName);
        if (mSceneNameItem != null) {
            // Null until a name row has been built; then the row text changes without a full
            // refresh.
            mSceneNameItem.updateRightText(this.sceneName);
        }
        updateTitle();
    }

    private CustomListItemMessage createErrorRow(MyLightUnit unit) {
        // Appends the unit name so the user can tell which unit failed, e.g. the message followed
        // by " Kitchen".
        String text = getString(R.string.light_settings_error_retrieving_data) + " "
                + unit.name;
        CustomListItemMessage errorRow = new CustomListItemMessage(text, getResources().getColor(R.color.DarkGray));
        errorRow.onClick = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Posting to the main looper keeps the toast on the UI thread, whatever thread
                // runs the callback.
                Handler handler = new Handler(Application.getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Application.getContext(),R.string.light_settings_please_reconnect, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        };

        return errorRow;
    }

    private CustomListItemTextLeftRight createDeviceRow(final MyLightUnit unit, int color, final boolean clickable) {
        // Shown as a percentage, e.g. intensity 75 becomes "75%".
        String intensity = unit.scenes.get(sceneIndex).intensity + "%";
        String desc = "";
        // Geek mode adds a technical description: hex colour for RGB units, colour temperature for
        // the rest.
        if (Application.userInstance().getGeekMode()) {
            if (unit.rgbEnabled) {
                // The mask drops the alpha byte, so only RGB appears, padded to six digits.
                // Example: 0xFF00A0FF becomes "#00A0FF".
                desc = "#" + String.format("%06X", unit.scenes.get(sceneIndex).rgbColor & 0x00FFFFFF);
            } else {
                // Colour temperature in kelvin, e.g. 2700 becomes "2700K".
                desc = unit.scenes.get(sceneIndex).temperature + "K";
            }
        }
        CustomListItemTextLeftRight deviceRow = new CustomListItemTextLeftRight(unit.name, intensity, color, desc);

        deviceRow.onClick = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The clickable flag is fixed when the row is built, from whether the scene is 4
                // or 5.
                if (clickable) {
                    // Editing a scene that is not active first tells the user, then makes it the
                    // active scene before the editor opens.
                    if (sceneIndex != Application.userInstance().activeScene) {
                        showSettingSceneToActiveDialog();
                        Application.userInstance().setActiveScene(sceneIndex);
                    }
                    showLightSettingsFragment(unit);
                }
                else
                    showNoEditSceneDialog();
                return null;
            }
        };
        return deviceRow;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rebuilds the list on any back-stack change, e.g. popping back from a unit editor or
        // after a copy pops this screen.
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refresh();
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        // Builds the list as soon as the fragment is attached; onCreate rebuilds it once more.
        refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the listener so a detached fragment is not refreshed.
        getFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only defers to the superclass; row actions run through each item's onClick callable.
        super.onListItemClick(l, v, position, id);
    }

    private void showNoEditSceneDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);

        // The dialog title is the current scene name.
        builder.setMessage(getResources().getString(R.string.light_settings_fixed_scene))
                .setTitle(sceneName);

        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked positive button
            }
        });

        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Present a menu listing which custom scene to copy the current scene to
     */
    private void showCopySceneDialog() {
        // Create a dialog
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        // No message is set; the dialog body is the number picker added below.
        builder.setMessage(null)
                .setTitle(getResources().getString(R.string.light_settings_copy_scene));
        // Cancel
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // ..nothing to do
            }
        });
        // Copy
        builder.setPositiveButton(getResources().getString(R.string.light_settings_copy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Take the selected scene number to copy to..
                int value = ((CustomDialog) dialog).numberPicker.getValue();

                // ..scene index starts at '4', but when showing our picker,
                // we show '1..2' (or 0..1), thus we add '4'
                value += 4;

                // Do the copy
                Application.masterInstance().copyScene(sceneIndex, value);

                // When copying a scene, automatically activate it (i.e. set as active scene on unit(s))
                Application.userInstance().setActiveScene(value);

                // Go back to previous fragment
                MyLightNavigation.popFragment(getFragmentManager());
            }
        });

        // Create text representations of the light scenes that can be copied to
        final String[] displayedValues =
                new String[]{getResources().getString(R.string.custom_scene_1),
                        getResources().getString(R.string.custom_scene_2)};
        // The picker shows two entries, so its values 0 and 1 map to scenes 4 and 5 through the +=
        // 4 above.
        builder.setNumberPicker(displayedValues);

        // Show dialog
        CustomDialog dialog = builder.create();
        // Nothing is copied until the positive button is pressed.
        dialog.show();
    }

    /**
     * Move on to the settings of the unit: the color picker for RGB units,
     * otherwise LightSettingsFragment where an intensity is to be set
     */
    private void showLightSettingsFragment(MyLightUnit unit) {
        // RGB units go to the colour picker with the scene index passed along; other units get an
        // intensity editor.
        if (unit.rgbEnabled) {
            RgbColorPickerFragment colorPickerFragment = new RgbColorPickerFragment();
            colorPickerFragment.unit = unit;
            // The picker needs the index to know which of the unit's scenes it edits.
            colorPickerFragment.sceneIndex = sceneIndex;
            Utils.pushFragment(getFragmentManager(), colorPickerFragment);

        } else {
            LightSettingsFragment newFragment = new LightSettingsFragment();
            // Only the unit is handed over; no scene index is set on this editor.
            newFragment.unit = unit;

            // Push it
            MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_lightsettings_fragment), newFragment);
            // Pushed as a navigation item titled from a string resource, unlike the colour picker,
            // which goes through Utils.pushFragment.
            MyLightNavigation.addFragment(getFragmentManager(), navItem);
        }
    }
}
