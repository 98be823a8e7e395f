/*
 * Builds a titled row with a checkbox image that mirrors the checked field. Tapping either the row
 * or the image flips checked, redraws the image and runs onChangedState. Because the row sets its
 * own click listener, the adapter does not attach the item's onClick to it. toggleState can also
 * be called from code, but it only works after createView has set toggleButton, and it does not
 * notify.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import se.selnezo.mylight.ui.R;

public class CustomListItemCheckbox extends CustomListItem {

    /**
     * Read when the row is built, so setting it before createView picks the initial image.
     */
    public boolean checked;

    private ImageView toggleButton;
    public Callable<Integer> onChangedState;

    public CustomListItemCheckbox(String title) {
        super(title);
    }

    public CustomListItemCheckbox(String title, int bgColor) {
        super(title);
        this.bgColor = bgColor;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.custom_list_item_checkbox, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        textView.setText(title);

        if (textColor != 0) {
            textView.setTextColor(context.getResources().getColor(textColor));
        }

        // Toggle state on row click
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggleState();
                    notifyChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        toggleButton = (ImageView) rowView.findViewById(R.id.toggleButton);

        // Also toggle for the toggle button
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleState();
                notifyChanged();
            }
        });

        updateToggleButton();

        rowView.setBackgroundColor(this.bgColor);

        return rowView;
    }

    private void updateToggleButton() {
        if (checked) {
            toggleButton.setImageResource(R.drawable.checkbox_on);
        } else {
            toggleButton.setImageResource(R.drawable.checkbox_off);
        }
    }

    /**
     * Flips the state and redraws the image without running onChangedState; toggleButton must
     * already exist from createView.
     */
    public void toggleState() {
        checked = !checked;
        updateToggleButton();
    }

    /**
     * An unset onChangedState throws inside the try, and the catch block prints it.
     */
    private void notifyChanged() {
        try {
            this.onChangedState.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
