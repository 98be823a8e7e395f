/*
 * Adjusts the intensity and colour temperature of the user's active scene on one unit, which the
 * creator assigns to unit before the view is built. The slider view reports intensity through the
 * delegate, while the SeekBar maps its progress plus the unit's minimum to Kelvin. The four preset
 * buttons only move the SeekBar, so its listener does the work. Each change writes the active
 * scene in memory and sends the value to the unit. onDetach always writes the scene data back, and
 * undo restores the values captured when the view was built.
 */
package se.selnezo.mylight.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.LightSliderDelegate;
import se.selnezo.mylight.ui.customControls.LightSliderView;

public class LightSettingsFragment extends Fragment implements LightSliderDelegate {

    private LightSliderView lightSliderView;
    /**
     * Must be set before onCreateView, since the view setup reads its name, ranges and scenes.
     */
    public MyLightUnit unit;
    /**
     * Taken from the active scene each time the view is built; undoButtonClicked restores this and
     * undoTemperature.
     */
    private int undoIntensity;
    private int undoTemperature;
    private TextView textTemperature;
    private SeekBar temperatureSlider;
    private Button buttonWarm;
    private Button buttonMediumWarm;
    private Button buttonMediumCold;
    private Button buttonCold;

    @Override
    public void onDetach() {
        saveSettings();
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getActionBar().setTitle("  " + unit.name);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with this fragment as delegate, so intensity moves arrive in
        // intensityChanged.
        lightSliderView = new LightSliderView(getActivity(), null);
        lightSliderView.listView = null;
        lightSliderView.percentageMode = true;
        lightSliderView.delegate = this;
        View rootView = lightSliderView.inflate(inflater, container, null, true);

        if (!unit.colorTemperatureEnabled) {
            rootView.findViewById(R.id.colorTemperatureContainer).setVisibility(View.GONE);
        }

        TextView sceneNameText = (TextView)rootView.findViewById(R.id.sceneNameText);
        ImageView infoIcon = (ImageView)rootView.findViewById(R.id.infoIcon);
        ImageView settingsIcon = (ImageView)rootView.findViewById(R.id.settingsIcon);

        // These controls belong to the shared slider layout but are not used on this screen.
        sceneNameText.setVisibility(View.GONE);
        infoIcon.setVisibility(View.GONE);
        settingsIcon.setVisibility(View.GONE);

        textTemperature = (TextView) rootView.findViewById(R.id.textTemperature);
        temperatureSlider = (SeekBar)rootView.findViewById(R.id.temperatureSlider);
        buttonWarm = (Button)rootView.findViewById(R.id.buttonWarm);
        buttonMediumWarm = (Button)rootView.findViewById(R.id.buttonMediumWarm);
        buttonMediumCold = (Button)rootView.findViewById(R.id.buttonMediumCold);
        buttonCold = (Button)rootView.findViewById(R.id.buttonCold);

        // Progress runs from 0 to max minus min. For example, with a range of 2700 to 6500 the
        // SeekBar max is 3800 and progress 300 means 3000K.
        final int minTemperature =
                unit.minTemperatureRange;
        final int maxTemperature =
                unit.maxTemperatureRange;
        temperatureSlider.setMax(maxTemperature - minTemperature);
        // The buttons must be looked up above before their styles can be reset here.
        inactivateAllSegments();
        temperatureSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // onProgressChanged also fires for setProgress calls from code whenever the value
                // changes. fromUser is ignored, so the preset buttons, undo and the initial
                // setProgress below all reach temperatureChanged.
                temperatureChanged(seekBar.getProgress() + minTemperature);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After the user lets go, the thread waits 500 ms and then sends the final value
                // once more.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}

                temperatureChanged(seekBar.getProgress() + minTemperature);
            }
        });
        // Presets are given as progress offsets. With a minimum of 2700, warm is 0 and medium warm
        // is 300; an offset outside 0 to max is clamped by the SeekBar.
        setupTemperatureButton(buttonWarm, 2700 - minTemperature);
        setupTemperatureButton(buttonMediumWarm, 3000 - minTemperature);
        setupTemperatureButton(buttonMediumCold, 4000 - minTemperature);
        setupTemperatureButton(buttonCold, 6500 - minTemperature);
        TextView textMinTemperature = (TextView)rootView.findViewById(R.id.textMinTemperature);
        TextView textMaxTemperature = (TextView)rootView.findViewById(R.id.textMaxTemperature);
        ImageView imageWarm = (ImageView)rootView.findViewById(R.id.imageWarm);
        ImageView imageCold = (ImageView)rootView.findViewById(R.id.imageCold);

        int activeScene = Application.userInstance().activeScene;
        MyLightScene currentScene = unit.scenes.get(activeScene);
        lightSliderView.setNewScene("", currentScene.intensity, currentScene.intensity, false);
        temperatureSlider.setProgress(currentScene.temperature - minTemperature);
        // The undo values are captured from the scene as it was before any edits on this screen.
        undoIntensity = currentScene.intensity;
        undoTemperature = currentScene.temperature;
        if (Application.userInstance().getGeekMode()) {
            buttonWarm.setText("2700K");
            buttonMediumWarm.setText("3000K");
            buttonMediumCold.setText("4000K");
            buttonCold.setText("6500K");
            textTemperature.setText(currentScene.temperature + "K");
            textTemperature.setVisibility(View.VISIBLE);
            // The range ends are rounded to the nearest hundred; for example, 2650 becomes
            // Math.round(26.5) * 100 = 2700K.
            textMinTemperature.setText((int) (Math.round(minTemperature/100.0)*100) + "K");
            textMaxTemperature.setText((int) (Math.round(maxTemperature/100.0)*100) + "K");
        } else {
            textTemperature.setVisibility(View.GONE);
            textMinTemperature.setVisibility(View.GONE);
            textMaxTemperature.setVisibility(View.GONE);
            imageWarm.setVisibility(View.VISIBLE);
            imageCold.setVisibility(View.VISIBLE);
        }
        setActiveSegment();

        // Without the full range only the two middle presets stay, and a weight sum of 2 lets them
        // fill the row.
        if (!unit.hasFullTemperatureRange()) {
            buttonWarm.setVisibility(View.GONE);
            buttonCold.setVisibility(View.GONE);
            rootView.findViewById(R.id.divider3).setVisibility(View.GONE);
            rootView.findViewById(R.id.divider5).setVisibility(View.GONE);
            LinearLayout temperatureButtons = (LinearLayout)rootView.findViewById(R.id.temperatureButtons);
            temperatureButtons.setWeightSum(2);
        }

        return rootView;
    }

    private void setupTemperatureButton(Button button, final int temperature) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureSlider.setProgress(temperature);
            }
        });
    }

    /**
     * Used by setActiveSegment before it highlights at most one button.
     */
    private void inactivateAllSegments()
    {
        buttonWarm.setTextAppearance(getActivity(), R.style.SegmentButtonInactive);
        buttonMediumWarm.setTextAppearance(getActivity(), R.style.SegmentButtonInactive);
        buttonMediumCold.setTextAppearance(getActivity(), R.style.SegmentButtonInactive);
        buttonCold.setTextAppearance(getActivity(), R.style.SegmentButtonInactive);
    }

    private void setSegmentActive(Button button)
    {
        button.setTextAppearance(getActivity(), R.style.SegmentButtonActive);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.undoAction) {
            undoButtonClicked();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void intensityChanged(int intensity) {
        // Writes to whichever scene is currently active and sends the raw value to the unit;
        // unlike the scene fragment, a value of 0 is not raised.
        int activeScene = Application.userInstance().activeScene;
        unit.scenes.get(activeScene).intensity = intensity;
        unit.setIntensity(intensity, false);
    }

    private void temperatureChanged(int temperature)
    {
        // The label is updated even when it is hidden outside geek mode.
        textTemperature.setText(temperature + "K");
        int activeScene = Application.userInstance().activeScene;
        unit.scenes.get(activeScene).setTemperature(unit, temperature);
        unit.setTemperature(temperature, false);
        // Refreshed after the scene is updated, because setActiveSegment reads the scene's
        // temperature.
        setActiveSegment();
    }

    /**
     * Runs on every detach with no check for changes, writing the active scene's current values
     * under the unit's address.
     */
    private void saveSettings() {
        int activeScene = Application.userInstance().activeScene;
        MyLightScene currentScene = unit.scenes.get(activeScene);
        currentScene.setSceneData(unit.address, activeScene, currentScene.intensity, currentScene.temperature);
    }

    private void undoButtonClicked() {
        lightSliderView.setNewScene("", undoIntensity, undoIntensity, false);
        temperatureSlider.setProgress(undoTemperature - unit.minTemperatureRange);
        // The active scene is sent to the master again before the undo values are applied.
        Application.masterInstance().sendCommand(Protocol.setActiveScene(
                Application.userInstance().activeScene));
        // The callbacks are called directly to write the undo values into the scene and the unit,
        // besides the slider update above.
        intensityChanged(undoIntensity);
        temperatureChanged(undoTemperature);
    }

    /**
     * A button lights only on an exact preset value or on the unit's range end; for example, 2800
     * on a unit whose minimum is 2800 lights warm, while 3500 lights none. Warm is checked first,
     * so a unit minimum of 3000 lights warm instead of medium warm.
     */
    private void setActiveSegment()
    {
        int activeScene = Application.userInstance().activeScene;
        MyLightScene currentScene = unit.scenes.get(activeScene);
        inactivateAllSegments();
        int unitMinTemp = unit.minTemperatureRange;
        int unitMaxTemp = unit.maxTemperatureRange;
        if (currentScene.temperature == 2700 || currentScene.temperature == unitMinTemp) {
            setSegmentActive(buttonWarm);
        } else if (currentScene.temperature == 3000) {
            setSegmentActive(buttonMediumWarm);
        } else if (currentScene.temperature == 4000) {
            setSegmentActive(buttonMediumCold);
        } else if (currentScene.temperature == 6500 || currentScene.temperature == unitMaxTemp) {
            setSegmentActive(buttonCold);
        }
    }
}
