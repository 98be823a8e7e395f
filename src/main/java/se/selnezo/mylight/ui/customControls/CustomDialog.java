/*
 * Builds a dialog from plain views at run time, with no layout file. Each Builder setter only
 * stores a value and returns the builder, so calls chain and a later call of the same kind
 * replaces an earlier one. create() then stacks the chosen views in one vertical layout in a fixed
 * order: title, message, text field, picker and button row. A view is added only when its setting
 * was given. The dialog's public fields are filled in during create(), before the dialog is
 * returned.
 */
package se.selnezo.mylight.ui.customControls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Dialog with a title, an optional message, text input or number picker, and up to two buttons.
 * Built only through its Builder; the button listeners get the dialog itself, so they can read
 * editText or numberPicker.
 */
public class CustomDialog extends Dialog {

    /**
     * Set by create() when the builder asked for a text input or a number picker, else null.
     */
    public EditText editText;
    /**
     * Null unless setNumberPicker gave values; its value is an index into those values, not the
     * shown string.
     */
    public NumberPicker numberPicker;

    /**
     * Private, so Builder.create() makes every instance and its fields are filled in before any
     * caller holds it.
     */
    private CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;

        private String title, message;
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        /**
         * Stays false until a setTextInput call sets it; maxLength, numeric, secret, text and hint
         * are read only when it is true.
         */
        private boolean textInput;
        private int maxLength;
        private boolean numeric, secret;
        private String text, hint;

        /**
         * Null means no picker is shown.
         */
        private String[] pickerValues;
        private int pickerSelected;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        /**
         * null shows no message.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setTextInput(int maxLength, boolean numeric, boolean secret) {
            // Text and hint stay null, so the field starts empty.
            return setTextInputWithHint(maxLength, numeric, secret, null, null);
        }

        public Builder setTextInput(int maxLength, boolean numeric, boolean secret, String text) {
            return setTextInputWithHint(maxLength, numeric, secret, text, null);
        }

        /**
         * Every text input variant ends here and overwrites all five input settings, so a second
         * call leaves nothing from the first.
         */
        public Builder setTextInputWithHint(int maxLength, boolean numeric, boolean secret, String text, String hint) {
            this.textInput = true;
            this.maxLength = maxLength;
            this.numeric = numeric;
            this.secret = secret;
            this.text = text;
            this.hint = hint;
            return this;
        }

        public Builder setNumberPicker(String[] values) {
            // Starts the picker on the first value.
            return setNumberPicker(values, 0);
        }

        /**
         * selected is an index into values, so 0 selects values[0].
         */
        public Builder setNumberPicker(String[] values, int selected) {
            this.pickerValues = values;
            this.pickerSelected = selected;
            return this;
        }

        public CustomDialog create() {
            // The default dialog can be cancelled; create(false) gives one that
            // setCancelable(false) keeps from being cancelled.
            return create(true);
        }

        public CustomDialog create(boolean cancelable) {
            final CustomDialog dialog = new CustomDialog(context, themeResId);
            // 20 dp in pixels, for example 40 px at density 2.0; the bottom edge gets half of it,
            // 20 px.
            int padding = (int) (20 * context.getResources().getDisplayMetrics().density);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding / 2);

            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(20);
                titleView.setPadding(0, 0, 0, padding / 2);
                layout.addView(titleView);
            }

            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(16);
                layout.addView(messageView);
            }

            if (textInput) {
                dialog.editText = new EditText(context);
                dialog.editText.setSingleLine();
                // The field takes at most maxLength characters; with 16, a seventeenth is dropped.
                dialog.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                // Only a numeric field gets a number input type, with the password variation when
                // it is secret. A secret text field keeps the default type and is masked only by
                // the transformation method.
                if (numeric) {
                    dialog.editText.setInputType(InputType.TYPE_CLASS_NUMBER
                            | (secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
                }
                if (secret) dialog.editText.setTransformationMethod(new PasswordTransformationMethod());
                if (hint != null) dialog.editText.setHint(hint);
                if (text != null) {
                    dialog.editText.setText(text);
                    // Puts the cursor after the preset text, so typing appends to it.
                    dialog.editText.setSelection(dialog.editText.getText().length());
                }
                layout.addView(dialog.editText);
            }

            if (pickerValues != null) {
                dialog.numberPicker = new NumberPicker(context);
                dialog.numberPicker.setMinValue(0);
                // The picker runs over indices 0 to length minus 1 and shows the string at each
                // index.
                dialog.numberPicker.setMaxValue(pickerValues.length - 1);
                dialog.numberPicker.setDisplayedValues(pickerValues);
                dialog.numberPicker.setValue(pickerSelected);
                // Scrolling stops at the first and last value instead of wrapping around.
                dialog.numberPicker.setWrapSelectorWheel(false);
                // Keeps the keyboard away; the values are only scrolled, not typed.
                dialog.numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                layout.addView(dialog.numberPicker);
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            // The negative button is added first, so it sits to the left of the positive one, and
            // the row is right-aligned.
            addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            layout.addView(buttons);

            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /**
         * A button runs its listener and then dismisses the dialog; it does not cancel it.
         */
        private void addButton(final CustomDialog dialog, LinearLayout buttons, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            // A missing text gives no button. A text with a null listener still gives a button
            // that only dismisses.
            if (text == null) return;
            Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the button's which constant, BUTTON_NEGATIVE or
                    // BUTTON_POSITIVE, so one listener can serve both buttons. It runs before
                    // dismiss(), while the dialog is still showing.
                    if (listener != null) listener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });
            buttons.addView(button);
        }
    }
}
