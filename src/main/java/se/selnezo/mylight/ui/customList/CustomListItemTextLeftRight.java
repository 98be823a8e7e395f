package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.selnezo.mylight.ui.R;

/**
 * Row with a title on the left, a value on the right (kept in extraText) and an optional
 * description under the title.
 */
public class CustomListItemTextLeftRight extends CustomListItem {

    private String description;
    /**
     * Text size of the right value in sp; 0 keeps the layout's size.
     */
    public int textSizeRight;

    /**
     * bgColor is a colour value, not a resource id.
     */
    public CustomListItemTextLeftRight(String left, String right, int bgColor, String description) {
        super(left);
        this.extraText = right;
        this.bgColor = bgColor;
        this.description = description;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        rowView = inflater.inflate(R.layout.custom_list_item_text_left_right, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        textView.setText(title);
        // Kept so updateRightText can change the text on screen later.
        extraTextView = (TextView) rowView.findViewById(R.id.extraText);
        extraTextView.setText(extraText);
        if (textSizeRight != 0) {
            // TextView.setTextSize(float) takes sp.
            extraTextView.setTextSize(textSizeRight);
        }
        // Here textColor is a resource id, unlike bgColor, which is used as a colour value.
        if (textColor != 0) {
            textView.setTextColor(context.getResources().getColor(textColor));
            extraTextView.setTextColor(context.getResources().getColor(textColor));
        }

        TextView descriptionView = (TextView) rowView.findViewById(R.id.descriptionText);
        descriptionView.setText(description);
        // Both null and "" hide the description. GONE also frees its space under the title.
        descriptionView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);

        rowView.setBackgroundColor(bgColor);

        return rowView;
    }

    /**
     * Also updates the row on screen, if there is one.
     */
    public void updateRightText(String text) {
        this.extraText = text;
        // Before createView only extraText changes; createView shows it.
        if (extraTextView != null) {
            extraTextView.setText(text);
        }
    }
}
