/*
 * Builds a brightness-control row by delegating to a LightSliderView in percentage mode, with the
 * scene name, info icon and settings icon hidden. When color temperature is enabled, a warm/cold
 * segment pair shows warmMode and lets the user switch it, and each switch runs
 * onTemperatureChanged; otherwise the temperature controls are removed. createView stores the
 * context that the mode setters need, so the setters only work once the view has been built.
 * onViewCreated runs last, after the whole row is set up.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.LightSliderDelegate;
import se.selnezo.mylight.ui.customControls.LightSliderView;

public class CustomListItemActivate extends CustomListItem {

    Context context;

    /**
     * Fixed in the constructor, this decides whether the warm/cold segment is shown at all.
     */
    boolean isColorTemperatureEnabled;

    Button buttonWarm;
    Button buttonCold;

    public LightSliderDelegate delegate;
    public LightSliderView lightSliderView;
    public Runnable onTemperatureChanged;
    public Callable<Integer> onViewCreated;

    public boolean warmMode; // True = Warm, False = cold

    public CustomListItemActivate(boolean isColorTemperatureEnabled) {
        super("");
        this.isColorTemperatureEnabled = isColorTemperatureEnabled;
    }

    /**
     * A new LightSliderView is created on each call, and the lightSliderView field is replaced
     * with it, together with the listView and delegate it is given.
     */
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent, CustomListView listView) {
        this.context = context;

        lightSliderView = new LightSliderView(context, null);
        lightSliderView.listView = listView;

        lightSliderView.percentageMode = true;

        lightSliderView.delegate = delegate;

        View rowView = lightSliderView.inflateActivateControl(inflater, parent, null);

        TextView sceneNameText = (TextView) rowView.findViewById(R.id.sceneNameText);
        sceneNameText.setVisibility(View.GONE);

        ImageView infoButton = (ImageView) rowView.findViewById(R.id.infoIcon);
        infoButton.setVisibility(View.GONE);

        ImageView colorPickerButton = (ImageView) rowView.findViewById(R.id.settingsIcon);
        colorPickerButton.setVisibility(View.GONE);

        buttonWarm = (Button) rowView.findViewById(R.id.buttonWarm);
        buttonCold = (Button) rowView.findViewById(R.id.buttonCold);

        // Applying the stored mode here also runs onTemperatureChanged, so that callback fires
        // every time the row is built, before onViewCreated.
        if (isColorTemperatureEnabled) {

            if (warmMode) {
                setWarmMode();
            } else {
                setColdMode();
            }

            buttonWarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWarmMode();
                }
            });
            buttonCold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColdMode();
                }
            });

            // The two geek-mode checks are exclusive: normally the medium warm/cold strings are
            // shown, and in geek mode the kelvin_temperature_3000 and kelvin_temperature_4000
            // strings are shown instead.
            if (!Application.userInstance().getGeekMode()) {
                buttonWarm.setText(context.getResources().getString(R.string.mediumWarmTemperature));
                buttonCold.setText(context.getResources().getString(R.string.mediumColdTemperature));
            }

            if (Application.userInstance().getGeekMode()) {
                buttonWarm.setText(R.string.kelvin_temperature_3000);
                buttonCold.setText(R.string.kelvin_temperature_4000);
            }
        } else {
            // Without color temperature, the whole container is GONE, so it takes up no space in
            // the row.
            rowView.findViewById(R.id.temperatureContainer).setVisibility(View.GONE);
        }

        callOnViewCreated();

        return rowView;
    }

    /**
     * The mode setters highlight one button, store the mode, and then notify. They rely on context
     * and the buttons that createView set.
     */
    private void setWarmMode() {
        buttonWarm.setTextAppearance(context, R.style.SegmentButtonActive);
        buttonCold.setTextAppearance(context, R.style.SegmentButtonInactive);

        warmMode = true;

        callOnTemperatureChanged();
    }

    private void setColdMode() {
        buttonCold.setTextAppearance(context, R.style.SegmentButtonActive);
        buttonWarm.setTextAppearance(context, R.style.SegmentButtonInactive);

        warmMode = false;

        callOnTemperatureChanged();
    }

    /**
     * Runs without a null check, so an unset callback throws a NullPointerException that the catch
     * block prints.
     */
    private void callOnTemperatureChanged() {

        try {
            onTemperatureChanged.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callOnViewCreated() {
        if (onViewCreated != null) {
            try {
                this.onViewCreated.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
