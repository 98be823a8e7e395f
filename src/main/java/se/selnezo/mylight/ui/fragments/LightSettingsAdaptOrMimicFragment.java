/*
 * Edits one scene of the master unit through a two-row list: a checkbox that makes the scene the
 * user's default, and an activate row with an intensity slider and a warm/cold toggle. Slider and
 * toggle changes first make the scene active if it is not, then write the value into the in-memory
 * scene, send it to the master and set sceneModified. When the fragment detaches with changes, a
 * dialog offers to apply them. Yes stores the harvest lux level and writes the scene as adapt or
 * mimic data, chosen by the type from the arguments. Cancel or dismissal reactivates the scene and
 * re-fetches all scenes from the master. sceneIndex and sceneName come from the generic base
 * class.
 */
package se.selnezo.mylight.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customControls.LightSliderDelegate;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemActivate;
import se.selnezo.mylight.ui.customList.CustomListItemCheckbox;
import se.selnezo.mylight.ui.customList.CustomListView;

public class LightSettingsAdaptOrMimicFragment extends LightSettingsGenericFragment implements LightSliderDelegate {
    private static final String TAG = LightSettingsAdaptOrMimicFragment.class.getName();

    /**
     * Argument key under which newInstance stores the scene type and onCreate reads it back.
     */
    private static final String KEY_SCENE_TYPE = "scene_type_key";

    public enum SceneType {
        ADAPT,
        MIMIC,
    }

    /**
     * Replaced in onCreate by the value in the arguments whenever arguments exist.
     */
    private SceneType type = SceneType.ADAPT;
    /**
     * Set by the intensity and temperature handlers, and read only in onDetach to decide whether
     * to ask about applying changes.
     */
    boolean sceneModified;
    /**
     * Built in onCreate; onViewCreated later hands it the list view, which relies on onCreate
     * having run first.
     */
    CustomAdapter adapter;

    /**
     * Only the scene type goes into the arguments here; sceneIndex and sceneName are not set by
     * this method.
     */
    public static LightSettingsAdaptOrMimicFragment newInstance(@NonNull SceneType type) {
        LightSettingsAdaptOrMimicFragment fragment = new LightSettingsAdaptOrMimicFragment();

        Bundle args = new Bundle();

        args.putSerializable(KEY_SCENE_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.custom_list_view, container, false);
        // The shared list layout has a footer bar that this screen hides.
        rootView.findViewById(R.id.footerBar).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A zero height leaves no visible divider, matching the per-item divider = false set in
        // onCreate.
        getListView().setDivider(getResources().getDrawable(R.color.White));
        getListView().setDividerHeight(0);
        getView().setBackgroundResource(R.color.Primary);
        getListView().setFooterDividersEnabled(false);

        getActivity().getActionBar().setTitle("  " + sceneName);
        // The adapter gets the list view here because the view does not exist yet when the adapter
        // is made in onCreate.
        adapter.listView = (CustomListView)getListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since it fills sceneIndex and sceneName from the
        // arguments, and the lines below use sceneIndex.
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            type = (SceneType)args.getSerializable(KEY_SCENE_TYPE);
        }

        ArrayList<CustomListItem> items = new ArrayList<>();

        final CustomListItemCheckbox defaultScene = new CustomListItemCheckbox(getResources().getString(R.string.light_settings_use_as_default_scene), getResources().getColor(R.color.White));
        // Ticked only when the user's stored default scene index equals this fragment's scene.
        defaultScene.checked = Application.userInstance().defaultScene == sceneIndex;
        // When the item reports unchecked, toggleState is called and the one-scene-must-be-default
        // notice is shown. Then, whenever checked is true, this scene is written as the user's
        // default, so a change can move the default to this scene but the code never clears it.
        defaultScene.onChangedState = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                if (!defaultScene.checked) {
                    defaultScene.toggleState();

                    showNoChangeDefaultSceneDialog();
                }

                if (defaultScene.checked) {
                    Application.userInstance().setDefaultScene(sceneIndex);
                }

                return null;
            }
        };
        defaultScene.textColor = R.color.Primary;
        items.add(defaultScene);

        final MyLightUnit master = Application.masterInstance().masterUnit();
        MyLightScene scene = master.scenes.get(sceneIndex);

        // The unit's colorTemperatureEnabled flag is passed to the row.
        final CustomListItemActivate activateItem =  new CustomListItemActivate(master.colorTemperatureEnabled);
        activateItem.delegate = this;
        // Only a stored temperature of exactly 3000 shows as warm; any other value, for example
        // 4000 or 2700, shows as not warm.
        activateItem.warmMode = scene.temperature == 3000;
        activateItem.onTemperatureChanged = new Runnable() {
            @Override
            public void run() {
                temperatureChanged(activateItem.warmMode);
            }
        };
        // Runs once the row's view exists. The scene is looked up again rather than reusing the
        // one above, then the slider is switched on and set to the scene's intensity.
        activateItem.onViewCreated = new Callable<Integer>() {
            @Override
            public Integer call() {
                MyLightScene scene = master.scenes.get(sceneIndex);

                activateItem.lightSliderView.setLightsOn();
                activateItem.lightSliderView.setNewScene("", scene.intensity, scene.intensity, false);

                return null;
            }
        };

        items.add(activateItem);

        for (CustomListItem item : items) {
            item.divider = false;
        }

        adapter = new CustomAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

		// Only changes made through the slider or toggle lead to the apply dialog; leaving without
		// changes shows nothing.
		if (sceneModified) {
			showApplyChangesDialog();
		}
    }

    /**
     * The negative button and a cancel both end in resetSettings, so only an explicit yes keeps
     * the edited values.
     */
    private void showApplyChangesDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.light_settings_use_new_activate_settings))
                .setTitle(getDialogTitle(type));
        builder.setNegativeButton(getResources().getString(R.string.general_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        resetSettings();
                    }
                }
        );
        builder.setPositiveButton(getResources().getString(R.string.general_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveSettings();
                    }
                }
        );
        CustomDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetSettings();
            }
        });
        dialog.show();
    }

    /**
     * The default branch logs the type and falls back to the scene name as the title.
     */
    @NonNull
    private String getDialogTitle(@NonNull SceneType type) {
        switch (type) {
            case ADAPT:
                return getString(R.string.adapt_scene);
            case MIMIC:
                return getString(R.string.mimic_scene);
            default:
                Log.e(TAG, "Unknown scene type to get title for: " + type);
                return sceneName;
        }
    }

    /**
     * Slider callback. A value of 0 is raised to 1, so dragging fully down stores and sends 1.
     * Every call activates the scene first, updates the in-memory scene, sends the value as the
     * harvest intensity and marks the scene modified.
     */
    @Override
    public void intensityChanged(int intensity) {
        if (intensity == 0) {
            intensity = 1;
        }
        activateScene();

        MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(sceneIndex);
        scene.intensity = intensity;

        Application.masterInstance().setHarvestIntensity(intensity, false);

        sceneModified = true;
    }

    /**
     * The toggle only knows two values: warm maps to 3000 and anything else to 4000. The value is
     * sent to the whole pan before the scene is updated.
     */
    private void temperatureChanged(boolean warm) {
        activateScene();

        int temperature = warm ? 3000 : 4000;
        Application.masterInstance().masterUnit().setTemperatureOnWholePan(temperature, true);

        MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(sceneIndex);
        // The scene is compared before the assignment below overwrites it; switching back to the
        // stored value sets no flag, though an earlier change may already have set it.
        if (temperature != scene.temperature) {
            sceneModified = true;
        }
        scene.temperature = temperature;
    }

    /**
     * Stores the harvest lux level, then writes the in-memory intensity and temperature through
     * the setter that matches the type.
     */
    private void saveSettings() {
        MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(sceneIndex);

        Application.masterInstance().storeHarvestLuxLevel();

        switch (type) {
            case ADAPT:
                scene.setAdaptSceneData(scene.intensity, scene.temperature);
                break;
            case MIMIC:
                scene.setMimicSceneData(scene.intensity, scene.temperature);
                break;
            default:
                Log.e(TAG, "Unhandled scene type: " + type);
                break;
        }
    }

    /**
     * Makes this scene active again before the re-fetch, so the lights follow the stored scene
     * rather than the edited values.
     */
    private void resetSettings() {
        Application.userInstance().setActiveScene(sceneIndex);

        // Re-fetch the scenes from the master to drop unsaved changes
        Application.masterInstance().getAllScenesFromMaster();
    }

    /**
     * Only when another scene is active does this show the notice and switch the user's active
     * scene to this one; otherwise nothing happens.
     */
    private void activateScene() {
        if (Application.userInstance().activeScene != sceneIndex) {
            showSettingSceneToActiveDialog();
            Application.userInstance().setActiveScene(sceneIndex);
        }
    }
}
