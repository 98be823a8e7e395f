/*
 * Builds a row with a warm-white/cool-white segment pair whose selection is stored in isCoolWhite,
 * with body text that matches the chosen mode. createView applies the stored mode, then wires both
 * buttons to switch the mode and run onStateChanged. The row background is a gradient taken from
 * one of the master unit's scenes. The mode setters depend on the context and views that
 * createView stores.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;

public class CustomListItemAdapt extends CustomListItem {

    Context context;

    TextView bodyText;

    Button buttonWarmWhite;
    Button buttonCoolWhite;

    public boolean isCoolWhite;

    public Runnable onStateChanged;

    public CustomListItemAdapt() {
        super("");
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        this.context = context;

        View rowView = inflater.inflate(R.layout.adapt_control, parent, false);
        // The gradient uses the intensity of the master unit's scene at index 2, so that scene
        // list must have at least three entries.
        rowView.setBackgroundColor(Utils.gradientForSceneWithIntensity(context, Application.masterInstance().masterUnit().scenes.get(2).intensity));

        bodyText = (TextView) rowView.findViewById(R.id.bodyText);

        buttonWarmWhite = (Button) rowView.findViewById(R.id.buttonWarmWhite);
        buttonCoolWhite = (Button) rowView.findViewById(R.id.buttonCoolWhite);

        // Restoring the stored mode here does not run onStateChanged; only button taps do.
        if (isCoolWhite) {
            setCoolWhiteMode();
        } else {
            setWarmWhiteMode();
        }

        buttonCoolWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCoolWhiteMode();
                callOnStateChanged();
            }
        });

        buttonWarmWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWarmWhiteMode();
                callOnStateChanged();
            }
        });

        // Outside geek mode, the buttons keep the text from the layout.
        if (Application.userInstance().getGeekMode()) {
            buttonWarmWhite.setText(R.string.kelvin_temperature_3000);
            buttonCoolWhite.setText(R.string.kelvin_temperature_4000);
        }

        return rowView;
    }

    private void setWarmWhiteMode() {
        buttonWarmWhite.setTextAppearance(context, R.style.SegmentButtonActive);
        buttonCoolWhite.setTextAppearance(context, R.style.SegmentButtonInactive);

        bodyText.setText(context.getResources().getString(R.string.mimic_warm_description));

        isCoolWhite = false;
    }

    private void setCoolWhiteMode() {
        buttonWarmWhite.setTextAppearance(context, R.style.SegmentButtonInactive);
        buttonCoolWhite.setTextAppearance(context, R.style.SegmentButtonActive);

        bodyText.setText(context.getResources().getString(R.string.mimic_cold_description));

        isCoolWhite = true;
    }

    /**
     * Runs without a null check; an unset callback ends in the catch block.
     */
    private void callOnStateChanged() {
        try {
            onStateChanged.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
