/*
 * Turns a list of CustomListItem objects into ListView rows, choosing how to build each row from
 * the item's runtime type. Most item types build their own view through a createView method, while
 * header, message, image-message, scene-row and divider rows are inflated here. After a row is
 * built, getView wires the item's onClick, sets divider visibility from the next item in the list,
 * and stores the finished view back on the item. Image-message rows are reported as disabled, so
 * the list does not treat them as selectable.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import se.selnezo.mylight.ui.R;

public class CustomAdapter extends ArrayAdapter<CustomListItem> {

    private final Context context;
    /**
     * The list given to the superclass is also kept here, and getView and isEnabled read items by
     * position from this field.
     */
    private final List<CustomListItem> items;

    /**
     * Passed unchanged to activate and light-slider rows when they are built; it stays null unless
     * a caller assigns it before the list renders.
     */
    public CustomListView listView;

    public CustomAdapter(Context context, List<CustomListItem> items) {
        super(context, R.layout.custom_list_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);

        // The next item is looked up so the divider logic below can react to it; for the last row,
        // such as position 4 of a 5-item list, nextListItem stays null.
        final CustomListItem listItem = items.get(position);
        CustomListItem nextListItem = null;
        if (items.size() > position + 1) {
            nextListItem = items.get(position + 1);
        }

        View rowView;

        // Types without a branch of their own fall through to the base createView at the end of
        // this chain.
        if (listItem instanceof CustomListItemAdapt) {
            rowView = ((CustomListItemAdapt)listItem).createView(context, inflater, parent);
        } else if (listItem instanceof CustomListItemActivate) {
            rowView = ((CustomListItemActivate)listItem).createView(context, inflater, parent, listView);
        } else if (listItem instanceof CustomListItemHeader) {
            // Header, message and image-message rows get only their title, an optional text color
            // and a background here.
            rowView = inflater.inflate(R.layout.custom_list_item_header, parent,false);
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            textView.setText(items.get(position).title);

            // textColor is a color resource id resolved through Resources, and 0 keeps the
            // layout's color; bgColor is applied as a raw color int, so 0 gives a transparent
            // background.
            if (listItem.textColor != 0){
                textView.setTextColor(getContext().getResources().getColor(listItem.textColor));
            }

            rowView.setBackgroundColor(listItem.bgColor);

        } else if (listItem instanceof CustomListItemMessage) {
            rowView = inflater.inflate(R.layout.custom_list_item_message, parent,false);
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            textView.setText(items.get(position).title);

            if (listItem.textColor != 0){
                textView.setTextColor(getContext().getResources().getColor(listItem.textColor));
            }

            rowView.setBackgroundColor(listItem.bgColor);

        } else if (listItem instanceof CustomListItemImageMessage) {
            rowView = inflater.inflate(R.layout.custom_list_item_image_message, parent,false);
            TextView textView = (TextView) rowView.findViewById(R.id.statusText);
            textView.setText(items.get(position).title);

            if (listItem.textColor != 0){
                textView.setTextColor(getContext().getResources().getColor(listItem.textColor));
            }

            rowView.setBackgroundColor(listItem.bgColor);

        } else if (listItem instanceof CustomListItemSwitch) {
           rowView = ((CustomListItemSwitch)listItem).createView(context, inflater, parent);

        } else if (listItem instanceof CustomListItemCheckbox) {
            rowView = ((CustomListItemCheckbox)listItem).createView(context, inflater, parent);

        } else if (listItem instanceof CustomListItemIconLeftRight) {
            rowView = ((CustomListItemIconLeftRight)listItem).createView(context, inflater, parent);

        } else if (listItem instanceof CustomListItemEditText) {
            rowView = ((CustomListItemEditText)listItem).createView(context, inflater, parent);

        } else if (listItem instanceof CustomListItemEditIcon) {
            rowView = ((CustomListItemEditIcon)listItem).createView(context, inflater, parent);

        } else if (listItem instanceof CustomListItemTextLeftRight) {
            rowView = ((CustomListItemTextLeftRight)listItem).createView(context, inflater, parent);
        } else if (listItem instanceof CustomListItemLightSlider) {
            rowView = ((CustomListItemLightSlider)listItem).createView(context, inflater, parent, listView);
        } else if (listItem instanceof CustomListItemSceneRow) {
            // For scene rows the layout is inflated here and the item only fills in the view it is
            // given.
            rowView = inflater.inflate(R.layout.custom_list_item_scene_row, parent, false);
            ((CustomListItemSceneRow)listItem).createView(context, rowView);
        } else if (listItem instanceof CustomListItemDivider) {
            // Divider items get a fixed layout with no title or colors applied.
            rowView = inflater.inflate(R.layout.custom_list_item_divider, parent, false);
        } else if (listItem instanceof CustomListItemIconTextCheckbox) {
            rowView = ((CustomListItemIconTextCheckbox)listItem).createView(context, inflater, parent);
        } else {
            rowView = listItem.createView(context, inflater, parent);
        }

        // The item's onClick is attached only when the built row has no click listener yet;
        // checkbox rows install their own, so their onClick is never wired here. The Callable's
        // return value is ignored, and any exception it throws is printed.
        if (listItem.onClick != null && !rowView.hasOnClickListeners()) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listItem.onClick.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The divider is hidden above a header, under the last row, or when the item turned
        // dividers off. INVISIBLE keeps the line's space in the layout, and rows whose layout has
        // no divider view skip all three checks.
        View dividerView = rowView.findViewById(R.id.divider);
        if (dividerView != null && nextListItem != null && nextListItem instanceof CustomListItemHeader) {
            dividerView.setVisibility(View.INVISIBLE);
        }

        if (dividerView != null && nextListItem == null) {
            dividerView.setVisibility(View.INVISIBLE);
        }

        if (!listItem.divider && dividerView != null) {
            dividerView.setVisibility(View.INVISIBLE);
        }


        // dividerColor is a color resource id, and 0 keeps the layout's own divider color.
        if (dividerView != null && listItem.dividerColor != 0 ) {
            dividerView.setBackgroundColor(getContext().getResources().getColor(listItem.dividerColor));
        }

        // Assigned on every call, so the item's view field always points at the row built most
        // recently.
        listItem.view = rowView;

        return rowView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // Image message items are not selectable
    @Override
    public boolean isEnabled(int position) {
        CustomListItem item = items.get(position);
        return !(item instanceof CustomListItemImageMessage);
    }
}
