/*
 * A list row that pairs a single-line text field with a tappable icon. createView reads the public
 * fields once to configure the field and icon, so those fields must be set before the view is
 * built. A watcher then copies every edit back into text and, if onEditText is set, queues that
 * callback. Icon taps go to onIconClick only when it was set before createView.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import se.selnezo.mylight.ui.R;

public class CustomListItemEditIcon extends CustomListItem {

    /**
     * Starts as the constructor value and, once the view exists, is overwritten with the field's
     * content after every edit.
     */
    public String text;
    public int maxLength;
    public boolean numeric;
    public boolean secret;
    public boolean inputEnabled;
    public Runnable onEditText;
    public int imeOption = EditorInfo.IME_ACTION_NEXT;
    public EditText editText;

    /**
     * Passes an empty title because this row shows no label. A white textColor means createView
     * colors and pads the field but adds no border drawable.
     */
    public CustomListItemEditIcon(String _text, int _maxLength, int icon) {
        super("");
        this.text = _text;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = false;
        this.secret = false;
        this.inputEnabled = true;
        this.icon = icon;
        this.divider = true;
    }

    @Override
    public View createView(final Context context, LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.custom_list_item_edit_icon, parent, false);
        editText = (EditText) rowView.findViewById(R.id.editText);
        editText.setImeOptions(imeOption);
        editText.setText(text);
        // A single LengthFilter replaces any filters the layout declared. For example, with
        // maxLength 16 the field stops accepting input at the 16th character.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filterArray);
        if(numeric) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(secret) editText.setTransformationMethod(new PasswordTransformationMethod());
        // A textColor of 0 skips coloring and padding entirely. Only colors other than white also
        // get the black border background.
        if(textColor != 0) {
            editText.setTextColor(context.getResources().getColor(textColor));
            if(textColor != R.color.White) editText.setBackground(context.getResources().getDrawable(R.drawable.text_border_black));
            editText.setPadding(20, 0, 20, 0);
        }

        editText.setEnabled(inputEnabled);
        editText.setClickable(inputEnabled);

        rowView.setBackgroundColor(bgColor);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                text = editable.toString();
                // Posting defers the callback to a later pass of the current thread's message
                // loop, so it runs after this edit has fully settled rather than inside the
                // watcher.
                if(onEditText != null) new Handler().post(onEditText);
            }
        });


        ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
        imageView.setImageResource(icon);
        if(iconColor != 0) imageView.setColorFilter(context.getResources().getColor(iconColor));

        if(onIconClick != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exception is printed rather than rethrown, so a failing callback does
                    // not end the click dispatch.
                    try {
                        onIconClick.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return rowView;
    }

    /**
     * Reads the live widget, so createView must have run first; before that editText has not been
     * assigned.
     */
    public String getText() {
        return this.editText.getText().toString();
    }
}
