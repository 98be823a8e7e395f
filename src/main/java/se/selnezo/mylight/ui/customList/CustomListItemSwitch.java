package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import se.selnezo.mylight.ui.R;

/**
 * Row with a title and an on/off switch; a tap on the row or the switch flips it.
 */
public class CustomListItemSwitch extends CustomListItem {

    public boolean on;
    /**
     * Runs after a user tap has flipped on; showing the state does not run it.
     */
    public Runnable onChangedState;

    public CustomListItemSwitch(String title) {
        super(title);
    }

    public CustomListItemSwitch(String title, boolean on) {
        super(title);
        this.on = on;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        rowView = inflater.inflate(R.layout.custom_list_item_switch, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        textView.setText(title);
        // textColor is a colour resource id; 0 keeps the layout's colour.
        if (textColor != 0) {
            textView.setTextColor(context.getResources().getColor(textColor));
        }

        final CompoundButton toggleButton = (CompoundButton) rowView.findViewById(R.id.toggleButton);
        // This is set before the listener exists, and a click listener would not hear it anyway.
        toggleButton.setChecked(on);
        // A click listener, unlike a checked-change listener, only hears taps.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles itself before the click listener runs, so isChecked is
                // already the new state.
                on = toggleButton.isChecked();
                if (onChangedState != null) {
                    onChangedState.run();
                }
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap goes through the switch's own click. It toggles the switch and runs
                // the same listener as a direct tap.
                toggleButton.performClick();
            }
        });

        rowView.setBackgroundColor(bgColor);

        return rowView;
    }
}
