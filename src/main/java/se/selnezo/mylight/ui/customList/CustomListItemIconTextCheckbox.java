/*
 * A list row with a left icon, a title, a checkbox-style toggle image and an optional presence
 * marker. The checked state drives the toggle image. In hide mode it also decides whether the left
 * icon shows the hide image or is hidden. Unchecking also puts back an edited title from
 * originalTitle. createView stores rowView, toggleButton and blinkButton for later use. The
 * setters check them for null, so state set before the view exists is applied at the next
 * createView. animateButton shows invertIcon for one second, and shouldBlink carries that blink
 * into a view built during that second.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import se.selnezo.mylight.ui.R;

public class CustomListItemIconTextCheckbox extends CustomListItem {

    private ImageView toggleButton;
    public TextView editText;
    public View rowView;
    public boolean checked, hideButton;
    /**
     * identifier is set to -1 by the two icon constructors. maxLength stays 0 in the title-only
     * constructors, and hideIcon is assigned in createView.
     */
    public int identifier, maxLength, hideIcon;
    public Runnable onHideClick; // for hiding lamps when factoryreset
    /**
     * Called after a toggle-button tap. Its returned Integer is ignored.
     */
    public Callable<Integer> onChangedState;
    public Callable<Integer> onEditClick;
    public String originalTitle;
    /**
     * Set true when unchecking puts back the original title. This class resets it to false only in
     * constructors.
     */
    public boolean resetSinceEdit;
    private boolean hasPir;
    /**
     * After every toggleState this equals !checked.
     */
    public boolean isHideable;
    private ImageView blinkButton;
    public int invertIcon;
    public boolean shouldBlink = false;

    public CustomListItemIconTextCheckbox(String _title) {
        super(_title);
        this.originalTitle = _title;
    }

    public CustomListItemIconTextCheckbox(String _title, int bgColor) {
        super(_title);
        this.bgColor = bgColor;
        this.originalTitle = _title;
    }

    /**
     * Turns on the divider and marks the row hideable. maxLength stays 0, so no length filter is
     * applied.
     */
    public CustomListItemIconTextCheckbox(String _title, int icon, boolean showIconRight, boolean checked) {
        this.title = _title;
        this.icon = icon;
        this.showIconRight = showIconRight;
        this.divider = true;
        this.checked = checked;
        this.identifier = -1;
        this.originalTitle = _title;
        this.resetSinceEdit = false;
        this.isHideable = true;
    }

    public CustomListItemIconTextCheckbox(String _title, int icon, boolean showIconRight, boolean checked,
                                          int address, int _maxLength, int invertIcon, boolean hasPir) {
        this.title = _title;
        this.icon = icon;
        this.showIconRight = showIconRight;
        this.divider = true;
        this.checked = checked;
        this.unitAddress = address;
        this.maxLength = _maxLength;
        this.invertIcon = invertIcon;
        this.hideButton = false;
        this.identifier = -1;
        this.originalTitle = _title;
        this.resetSinceEdit = false;
        this.isHideable = true;
        this.hasPir = hasPir;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        rowView = inflater.inflate(R.layout.custom_list_item_icon_text_checkbox, parent, false);
        editText = (TextView)rowView.findViewById(R.id.text1);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        // Only the eight-argument constructor sets maxLength; 0 means no limit.
        if(maxLength > 0) editText.setFilters(filterArray);
        editText.setText(title);

        if(textColor != 0) editText.setTextColor(context.getResources().getColor(textColor));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Keeps title matched to the displayed text, which toggleState compares against
                // originalTitle.
                title = text.toString();
            }
        });

        // Title taps reach onEditClick only if it was set before createView.
        if(onEditClick != null) {
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onEditClick.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        toggleButton = (ImageView)rowView.findViewById(R.id.toggleButton);
        // The state flips before the callback, so onChangedState sees the new checked value.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleState();
                notifyChanged();
            }
        });

        blinkButton = (ImageView)rowView.findViewById(R.id.drawer_icon);
        if(onIconClick != null) {
            blinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // In hide mode a tap runs onHideClick instead of the blink and
                        // onIconClick. The whole listener exists only when onIconClick is set, so
                        // hide taps also need onIconClick.
                        if(hideButton && onHideClick != null) {
                            onHideClick.run();
                        } else {
                            animateButton();
                            onIconClick.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        hideIcon = R.drawable.icon_factory_reset_pan;

        // In hide mode the left icon shows the hide image while unchecked and is hidden while
        // checked. Otherwise it shows the normal icon.
        if(hideButton) {
            blinkButton.setImageResource(hideIcon);
            if(checked) blinkButton.setVisibility(View.INVISIBLE);
            else blinkButton.setVisibility(View.VISIBLE);
        } else {
            blinkButton.setImageResource(icon);
            blinkButton.setVisibility(View.VISIBLE);
        }

        updateToggleButton();

        rowView.setBackgroundColor(bgColor);

        // Applied after the icon choice above so a pending blink wins, even in hide mode.
        if(shouldBlink) blinkButton.setImageResource(invertIcon);

        if(hasPir) rowView.findViewById(R.id.presence_icon).setVisibility(View.VISIBLE);

        return rowView;
    }

    private void updateToggleButton() {
        if (checked) {
            toggleButton.setImageResource(R.drawable.checkbox_on_white);
        } else {
            toggleButton.setImageResource(R.drawable.checkbox_off);
        }
    }

    /**
     * Toggles checked and brings the row's images in line with the new state.
     */
    public void toggleState() {
        this.checked = !checked;
        // Example: originalTitle "Lamp", edited to "Desk". Unchecking sets title and text back to
        // "Lamp" and sets resetSinceEdit. Checking never reverts the title. This branch and
        // updateToggleButton use view fields, so createView must have run.
        if(!originalTitle.equals(title) && !checked) {
            title = originalTitle;
            editText.setText(title);
            resetSinceEdit = true;
        }
        updateToggleButton();
        // In hide mode, checking hides the left icon and unchecking shows the hide image again.
        if(hideButton) {
            if(checked) hideButtonIcon();
            else toggleHideButton(true);
        }
        isHideable = (!checked);
    }

    /**
     * Changes only the checked flag and the toggle image. It does not revert the title, change the
     * hide icon, update isHideable or call onChangedState.
     */
    public void setToggleButtonChecked(boolean _checked) {
        if (_checked != this.checked) {
            this.checked = _checked;
            if (toggleButton != null) updateToggleButton();
        }
    }

    /**
     * Stores the mode and, if the view exists, applies the same icon and visibility choice that
     * createView makes.
     */
    public void toggleHideButton(Boolean _hide) {
        hideButton = _hide;
        if(blinkButton != null) {
            if(_hide) {
                blinkButton.setImageResource(hideIcon);
                if(checked) blinkButton.setVisibility(View.INVISIBLE);
                else blinkButton.setVisibility(View.VISIBLE);
            } else {
                blinkButton.setImageResource(icon);
                blinkButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns on hide mode but only hides the icon; it does not change its image.
     */
    public void hideButtonIcon() {
        hideButton = true;
        if(blinkButton != null) blinkButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The callback's result is ignored and any exception is printed, so the toggle tap always
     * completes.
     */
    private void notifyChanged() {
        try {
            if(onChangedState != null) onChangedState.call();
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void animateButton() {
        // Both icons must be nonzero to blink.
        if((invertIcon == 0) || (icon == 0)) return;
        // With no view yet, shouldBlink makes a view built within the next second start with
        // invertIcon. After 1000 ms the flag is cleared and, if a view now exists, the normal icon
        // is put back.
        if(rowView == null) {
            shouldBlink = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shouldBlink = false;
                    try {
                        if(rowView != null) ((ImageView)rowView.findViewById(R.id.drawer_icon)).setImageResource(icon);
                    } catch(Exception e) { e.printStackTrace(); }
                }
            }, 1000);
        } else {
            ((ImageView)rowView.findViewById(R.id.drawer_icon)).setImageResource(invertIcon);
            // With the view present, invertIcon is shown now and the normal icon is put back after
            // 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((ImageView)rowView.findViewById(R.id.drawer_icon)).setImageResource(icon);
                    } catch(Exception e) { e.printStackTrace(); }
                }
            }, 1000);
        }
    }

    /**
     * Unlike animateButton this sets no timer. The icon stays as set until called again, and the
     * flag also applies to later createView calls.
     */
    public void setButtonBlinkIcon(boolean blink) {
        shouldBlink = blink;
        if(rowView != null) {
            ImageView imageView = (ImageView)rowView.findViewById(R.id.drawer_icon);
            if(blink) imageView.setImageResource(invertIcon);
            else imageView.setImageResource(icon);
        }
    }

    /**
     * Changes which title toggleState restores when the row is unchecked.
     */
    public void setOriginalTitle(String title) {
        this.originalTitle = title;
    }
}
