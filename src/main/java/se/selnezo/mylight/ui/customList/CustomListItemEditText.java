/*
 * A list row with a title and an editable text field. The constructors preset the starting text,
 * hint, length limit, numeric or password input, background color and whether the keyboard action
 * is Done instead of Next. createView applies those fields once, mirrors each edit into text and
 * queues onEditText. A touch and focus listener pair moves the cursor to the end when the field is
 * focused by a tap. getText works both before and after the view exists.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import se.selnezo.mylight.ui.R;

public class CustomListItemEditText extends CustomListItem {

    public String text;
    public String hint = "";
    public int maxLength;
    public boolean numeric;
    public boolean secret;
    public boolean inputEnabled;
    public Runnable onEditText;
    /**
     * Stays Next unless a constructor gets useDone true or setImeOption is called before
     * createView.
     */
    public int imeOption = EditorInfo.IME_ACTION_NEXT;
    public EditText editText;

    /**
     * Set true when a touch on the field is released and cleared when focus leaves, so the focus
     * listener can tell a tap from other focus changes.
     */
    private boolean alreadyFocused = false;

    /**
     * Leaves the hint empty and the background at the inherited default.
     */
    public CustomListItemEditText(String _title, String _text, int _maxLength, boolean _numeric) {
        super(_title);
        this.text = _text;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = _numeric;
        this.secret = false;
        this.inputEnabled = true;
    }

    public CustomListItemEditText(String _title, String _text, String _hint, int _maxLength) {
        super(_title);
        this.hint = _hint;
        this.text = _text;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = false;
        this.secret = false;
        this.inputEnabled = true;
    }

    public CustomListItemEditText(String _title, String _text, String _hint, int _maxLength, int bgColor) {
        super(_title);
        this.hint = _hint;
        this.text = _text;
        this.bgColor = bgColor;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = false;
        this.secret = false;
        this.inputEnabled = true;
    }

    /**
     * With useDone false, imeOption keeps its Next default rather than being set explicitly.
     */
    public CustomListItemEditText(String _title, String _text, String _hint, int _maxLength, boolean _numeric, int bgColor, boolean useDone) {
        super(_title);
        this.hint = _hint;
        this.text = _text;
        this.bgColor = bgColor;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = _numeric;
        this.secret = false;
        this.inputEnabled = true;
        if (useDone) this.imeOption = EditorInfo.IME_ACTION_DONE;
    }

    public CustomListItemEditText(String _title, String _text, String _hint, int _maxLength, boolean _numeric, boolean _secret, int bgColor, boolean useDone) {
        super(_title);
        this.hint = _hint;
        this.text = _text;
        this.bgColor = bgColor;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = _numeric;
        this.secret = _secret;
        this.inputEnabled = true;
        if (useDone) this.imeOption = EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Same as the eight-argument form but without a background color, so bgColor keeps its
     * inherited value.
     */
    public CustomListItemEditText(String _title, String _text, String _hint, int _maxLength, boolean _numeric, boolean _secret, boolean useDone) {
        super(_title);
        this.hint = _hint;
        this.text = _text;
        textColor = R.color.White;
        this.maxLength = _maxLength;
        this.numeric = _numeric;
        this.secret = _secret;
        this.inputEnabled = true;
        if (useDone) this.imeOption = EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Only affects views built after this call, because createView reads the field once.
     */
    public void setImeOption(int imeOption) {
        this.imeOption = imeOption;
    }

    @Override
    public View createView(final Context context, LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.custom_list_item_edit_text, parent, false);
        TextView textView = (TextView)rowView.findViewById(R.id.text1);
        textView.setText(title);
        editText = (EditText) rowView.findViewById(R.id.editText);
        editText.setImeOptions(imeOption);
        editText.setText(text);
        editText.setHint(hint);
        // A single LengthFilter replaces any filters the layout declared, capping input at
        // maxLength characters.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filterArray);

        if(numeric) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(secret) editText.setTransformationMethod(new PasswordTransformationMethod());
        // Colors both the label and the field. Only a non-white color also gets the black border,
        // and a textColor of 0 leaves layout styling untouched.
        if(textColor != 0) {
            textView.setTextColor(context.getResources().getColor(textColor));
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
                // Posting defers onEditText to a later pass of the thread's message loop, after
                // the edit completes.
                if(onEditText != null) new Handler().post(onEditText);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus arrives from a tap, the touch listener has already set the flag, so
                // the cursor jumps to the end of the text. Focus reached by keyboard navigation
                // leaves the selection unchanged.
                if (alreadyFocused)
                    editText.setSelection(editText.getText().length());
                // Clearing the flag on focus loss means the next focus counts as tap-driven only
                // if a new touch is released.
                if(!hasFocus) alreadyFocused = false;
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) alreadyFocused = true;
                // Returning false lets the field still handle the touch normally, including cursor
                // placement and focus.
                return false;
            }
        });

        return rowView;
    }

    public String getText() {
        // Falls back to the stored text before createView has assigned editText. Afterwards text
        // and the widget agree, because the watcher copies every edit.
        return (editText != null ? editText.getText().toString() : text);
    }
}
