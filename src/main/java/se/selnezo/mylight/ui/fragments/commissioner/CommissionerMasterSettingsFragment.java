/*
 * Shows the master unit's settings as an editable list, checks the entries and writes them to the
 * shared master model, then sends a sync point to push them out. reloadList builds the rows from
 * the model, and each row's onClick callable opens the dialog for that row. saveSettings and the
 * two-step PIN dialog each set currentState before calling sendSyncpoint. The result comes back as
 * a "CommissionerSyncedNotification" broadcast, and currentState decides which message
 * commissionerDataSynced shows. A "MasterDisconnectedNotification" broadcast unregisters both
 * receivers and resets navigation to the scanner state.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemEditText;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;

public class CommissionerMasterSettingsFragment extends ListFragment {
    /**
     * Records which operation is waiting for the next sync broadcast. ACTIVE means none is
     * waiting, so a sync result that arrives in ACTIVE shows no dialog at all.
     */
    private enum State {
        SAVING,
        SAVING_PIN,
        ACTIVE
    }

    /**
     * Set to SAVING by saveSettings and to SAVING_PIN by the PIN confirm dialog. It goes back to
     * ACTIVE after every sync result and on disconnect.
     */
    private State currentState = State.ACTIVE;

    /**
     * Rebuilt from scratch on each reloadList call. listItemClicked indexes it by list position,
     * so the order of the add calls decides which row runs which handler.
     */
    ArrayList<CustomListItem> menuItems;
    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;

    /**
     * Holds the last options item selected, so it stays null until the user first taps the action
     * bar. Both saveSettings and commissionerDataSynced check for null before touching it.
     */
    MenuItem saveButton;

    private CustomListItemEditText txtProjectName;
    private CustomListItemEditText txtMasterName;
    private CustomListItemEditText txtLampPower;
    private CustomListItem txtConnectionType;
    private CustomListItem txtBluetoothDelay;
    private CustomListItem mnuChangePin;

    /**
     * Kept as fields because the anonymous dialog listeners assign them. They are compared only
     * after both inputs have passed the four-digit check.
     */
    int newPin;
    int newPinConfirm;

    /**
     * True when the connection type is 2. While true, the timeout row is drawn in grey and its
     * picker dialog is never shown. It changes as soon as a connection type is picked, before
     * anything is saved.
     */
    private boolean isManualConnect = false;

    /**
     * Attaches an empty arguments bundle, so the fragment reads all of its data from the master
     * model rather than from its arguments.
     */
    public static CommissionerMasterSettingsFragment newInstance() {
        CommissionerMasterSettingsFragment fragment = new CommissionerMasterSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu holds the saveAction item that onOptionsItemSelected sends to
        // saveSettings.
        inflater.inflate(R.menu.commissioner_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stored before the id check, so any selected item becomes the button that saving disables
        // and later re-enables.
        saveButton = item;
        if (item.getItemId() == R.id.saveAction) {
            saveSettings();
            Utils.hideKeyboard(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read from the model before reloadList runs, because reloadList uses this flag to choose
        // the timeout row's text colour.
        isManualConnect = Application.masterInstance().masterUnit().connectionType == 2;

        // Without this call, onCreateOptionsMenu is never invoked and no save action appears.
        setHasOptionsMenu(true);

        this.getListView().setDividerHeight(0);
        this.getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        this.getListView().setSelector(R.color.FirstTransparentBlack);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });

        this.getListView().setFooterDividersEnabled(false);
        // Lets the list view take focus before its children, which include the editable text rows.
        this.getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Removes receivers left from an earlier view creation of this fragment, so a recreated
        // view does not leave duplicate registrations that would handle one broadcast twice.
        if (masterDisconnectedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);

        if (commissionerSyncedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);

        // Exceptions from the handler are printed rather than thrown out of onReceive.
        masterDisconnectedReceiver = new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    masterDisconnected();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        commissionerSyncedReceiver = new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The "success" extra defaults to false, so a broadcast without the extra
                    // counts as a failed sync.
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Registered through the application context's LocalBroadcastManager, the same instance
        // that every unregister call in this class uses.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver,
                new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver,
                new IntentFilter("CommissionerSyncedNotification"));

        // When resources are available the list is built at once. Otherwise the build is retried
        // once after 1000 ms, and any exception from that retry is printed.
        if (this.getResources() != null)
            reloadList();
        else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        reloadList();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 1000);
    }

    /**
     * These two helpers only recolour the timeout row. The check on isManualConnect in its onClick
     * is what actually stops the picker from opening.
     */
    private void disableTimeoutPickers() {
        txtBluetoothDelay.updateTextColors(getResources().getColor(R.color.MediumGray));
    }

    private void enableTimeoutPickers() {
        txtBluetoothDelay.updateTextColors(getResources().getColor(R.color.Black));
    }

    /**
     * Returns at once if the fragment is not attached. Each call creates new row objects from the
     * current model values, so any text typed but not saved is discarded. commissionerDataSynced
     * calls this after a successful save so the rows show the stored values.
     */
    public void reloadList() {
        if (!this.isAdded())
            return;

        // The title is prefixed with two spaces.
        getActivity().getActionBar().setTitle("  " + getString(R.string.commissioner_master_title));

        menuItems = new ArrayList<CustomListItem>();

        menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_mastersettings_master_settings), getResources().getColor(R.color.Primary)));

        txtProjectName = new CustomListItemEditText(getString(R.string.commissioner_mastersettings_project_name), Application.masterInstance().masterUnit().projectName, getResources().getString(R.string.commissioner_project_name_hint), 16, getResources().getColor(R.color.White));
        menuItems.add(txtProjectName);

        txtMasterName = new CustomListItemEditText(getString(R.string.commissioner_mastersettings_master_name), Application.masterInstance().masterUnit().name, getResources().getString(R.string.commissioner_master_name_hint), 15, getResources().getColor(R.color.White));
        menuItems.add(txtMasterName);

        txtLampPower = new CustomListItemEditText(getString(R.string.commissioner_mastersettings_power_w), "" + Application.masterInstance().masterUnit().lampPower, getResources().getString(R.string.commissioner_master_power_hint), 6, true, getResources().getColor(R.color.White), true);
        menuItems.add(txtLampPower);

        mnuChangePin = new CustomListItem(getString(R.string.commissioner_mastersettings_change_pin), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));
        // The PIN change runs as two chained dialogs. The first checks for exactly four digits and
        // then opens the confirm dialog. The confirm dialog checks its own input the same way,
        // compares it with the first PIN, and only when they match stores the PIN and syncs.
        mnuChangePin.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.commissioner_mastersettings_enter_new_pin_title));
                builder.setMessage("");

                final EditText inputNewPin = new EditText(getActivity());
                // The length filter stops typing after four characters. Shorter input still gets
                // through and is rejected by the regex below.
                inputNewPin.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(4)
                });
                inputNewPin.setHint(getString(R.string.commissioner_mastersettings_new_pincode_hint));
                inputNewPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                inputNewPin.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // On Enter the keyboard is hidden and returning true consumes the key. A
                        // failure to hide the keyboard is only logged.
                        if (KeyEvent.KEYCODE_ENTER == keyCode) {
                            try {
                                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(inputNewPin.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            } catch (Exception ex) {
                                Log.e("inputPin::onKey", " Exception " + ex.getMessage());
                            }
                            return true;
                        }
                        return false;
                    }
                });

                builder.setView(inputNewPin);

                builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //assign values
                        try {
                            // The "0" prefix makes empty input parse to 0 instead of throwing. ""
                            // becomes "0", which is 0, and "0123" becomes "00123", which is 123.
                            // The parsed number alone proves nothing about the format.
                            newPin = Integer.parseInt("0" + inputNewPin.getText().toString());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Regex : PIN must be 4 digits
                        Pattern pinPattern = Pattern.compile("\\d{4}");
                        // Validity is judged on the raw text, not on the parsed number. "12"
                        // parses to 12 but fails \d{4}, so the flow stops here with an error
                        // dialog.
                        Matcher matcher = pinPattern.matcher(inputNewPin.getText().toString());

                        if (!matcher.matches()) {
                            Utils.showDialog(getActivity(), getString(R.string.general_error),
                                    getString(R.string.commissioner_mastersettings_error_pin_code));
                            dialog.dismiss();
                            return;
                        }

                        // A new builder that shadows the outer one. The confirm dialog it builds
                        // is independent of the first dialog, which is dismissed right after this
                        // one is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.commissioner_mastersettings_confirm_new_pin_code_title));
                        builder.setMessage("");

                        final EditText inputNewPinConfirm = new EditText(getActivity());
                        inputNewPinConfirm.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(4)
                        });
                        inputNewPinConfirm.setHint(getString(R.string.commissioner_mastersettings_confirm_pin_code_hint));
                        inputNewPinConfirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        inputNewPinConfirm.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                                    try {
                                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        mgr.hideSoftInputFromWindow(inputNewPinConfirm.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    } catch (Exception ex) {
                                        Log.e("inputPin::onKey", " Exception " + ex.getMessage());
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                        builder.setView(inputNewPinConfirm);

                        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    // Parsed the same way as the first PIN, so "0042" becomes 42
                                    // and still equals a first entry of "0042".
                                    newPinConfirm = Integer.parseInt("0" + inputNewPinConfirm.getText().toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Regex : PIN must be 4 digits
                                Pattern pinPattern = Pattern.compile("\\d{4}");
                                Matcher matcher = pinPattern.matcher(inputNewPinConfirm.getText().toString());

                                if (!matcher.matches()) {
                                    Utils.showDialog(getActivity(), getString(R.string.general_error),
                                            getString(R.string.commissioner_mastersettings_error_pin_code));
                                    dialog.dismiss();
                                    return;
                                }

                                // Both values are four digits here, so equal numbers mean equal
                                // PINs. Only this branch sets SAVING_PIN,
                                // which routes the next sync broadcast to the PIN messages in
                                // commissionerDataSynced.
                                if (newPin == newPinConfirm) {
                                    currentState = State.SAVING_PIN;
                                    // The PIN is written to the model and pushed with a sync
                                    // point. Success or failure arrives later through
                                    // commissionerSyncedReceiver while currentState is SAVING_PIN.
                                    Application.masterInstance().masterUnit().setCommissionerPinCode(newPin);
                                    Application.masterInstance().sendSyncpoint();
                                    dialog.dismiss();
                                } else {
                                    Utils.showDialog(getActivity(), getString(R.string.general_error),
                                            getString(R.string.pincode_codes_dont_match));
                                    dialog.dismiss();
                                }
                            }
                        });

                        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                return null;
            }
        };
        menuItems.add(mnuChangePin);

        txtConnectionType = new CustomListItem(getString(R.string.commissioner_mastersettings_connection), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        // An index outside connectionTypeArray shows the "not set" text and starts the picker at
        // index 0. In that case isManualConnect stays false, because the value was not 2.
        if (Application.masterInstance().masterUnit().connectionType >= 0 && Application.masterInstance().masterUnit().connectionType < Utils.connectionTypeArray.length) {
            txtConnectionType.extraText = Utils.connectionTypeArray[Application.masterInstance().masterUnit().connectionType];
            txtConnectionType.intValue = Application.masterInstance().masterUnit().connectionType;
        } else {
            txtConnectionType.extraText = getString(R.string.commissioner_mastersettings_not_set);
            txtConnectionType.intValue = 0;
        }

        txtConnectionType.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null)
                        .setTitle(getString(R.string.commissioner_master_connection_options));

                builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The picker's value is an index into connectionTypeArray. It is kept in
                        // intValue and reaches the model only when saveSettings runs.
                        txtConnectionType.extraText = Utils.connectionTypeArray[((CustomDialog) dialog).numberPicker.getValue()];
                        txtConnectionType.intValue = ((CustomDialog) dialog).numberPicker.getValue();

                        // The row's text view may be absent. extraText still holds the new label,
                        // so the choice is not lost.
                        if (txtConnectionType.extraTextView != null)
                            txtConnectionType.extraTextView.setText(txtConnectionType.extraText);

                        // Picking index 2 switches to manual at once, greys the timeout row and
                        // blocks its picker. Any other index restores both.
                        if (txtConnectionType.intValue == 2) {
                            isManualConnect = true;
                            disableTimeoutPickers();
                        }
                        else {
                            isManualConnect = false;
                            enableTimeoutPickers();
                        }
                    }
                });

                builder.setNumberPicker(Utils.connectionTypeArray, txtConnectionType.intValue);

                CustomDialog dialog = builder.create();
                dialog.show();
                return null;
            }
        };

        menuItems.add(txtConnectionType);

        txtBluetoothDelay = new CustomListItem(getString(R.string.commissioner_mastersettings_profile_timeout), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        // bleTimeout is turned into a picker index with timeoutToIndex, and saveSettings turns it
        // back with indexToTimeout. A negative value or an index past profileTimeoutArray shows
        // "not set" with index 0, so saving then writes indexToTimeout(0).
        if (Application.masterInstance().masterUnit().bleTimeout >= 0 && Utils.timeoutToIndex(Application.masterInstance().masterUnit().bleTimeout) < Utils.profileTimeoutArray.length) {
            txtBluetoothDelay.extraText = Utils.profileTimeoutArray[Utils.timeoutToIndex(Application.masterInstance().masterUnit().bleTimeout)];
            txtBluetoothDelay.intValue = Utils.timeoutToIndex(Application.masterInstance().masterUnit().bleTimeout);
            // textColor takes a colour resource id here, while bgColor in the loop below takes a
            // colour already resolved with getColor. The "not set" branch leaves textColor unset.
            txtBluetoothDelay.textColor = isManualConnect ? R.color.MediumGray : R.color.Black;
        } else {
            txtBluetoothDelay.extraText = getString(R.string.commissioner_mastersettings_not_set);
            txtBluetoothDelay.intValue = 0;
        }

        txtBluetoothDelay.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null)
                        .setTitle(getString(R.string.commissioner_timeout_minutes));

                builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stores the chosen index and label on the row only. The timeout value is
                        // written to the model only on save.
                        txtBluetoothDelay.extraText = Utils.profileTimeoutArray[((CustomDialog) dialog).numberPicker.getValue()];
                        txtBluetoothDelay.intValue = ((CustomDialog) dialog).numberPicker.getValue();

                        if (txtBluetoothDelay.extraTextView != null)
                            txtBluetoothDelay.extraTextView.setText(txtBluetoothDelay.extraText);
                    }
                });

                builder.setNumberPicker(Utils.profileTimeoutArray, txtBluetoothDelay.intValue);

                CustomDialog dialog = builder.create();
                // The dialog is always built but shown only when the connection is not manual, so
                // tapping the grey row has no visible effect.
                if (!isManualConnect) dialog.show();
                return null;
            }
        };

        menuItems.add(txtBluetoothDelay);

        // Gives every row except headers the same background, icon and divider colours.
        for (CustomListItem item : menuItems) {
            if (!(item instanceof CustomListItemHeader)) {
                item.bgColor = this.getResources().getColor(R.color.White);
                // The timeout item keeps the colour chosen from the connection type
                if (item != txtBluetoothDelay) {
                    // Every other row gets black text as a resource id.
                    item.textColor = R.color.Black;
                }

                item.iconColor = R.color.ThirdTransparentBlack;
                item.dividerColor = R.color.FirstTransparentBlack;
            }
        }

        // A new adapter is set on each reload, because the row objects were all replaced.
        setListAdapter(new CustomAdapter(getActivity(), menuItems));
    }

    /**
     * Unregisters both receivers when the fragment leaves its activity, so broadcasts stop
     * reaching a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (masterDisconnectedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);

        if (commissionerSyncedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
    }

    /**
     * The list position is used directly as an index into menuItems. Any exception from the row's
     * callable is printed, including the NullPointerException thrown when a row has no onClick.
     */
    private void listItemClicked(int position) {
        Log.d("CAB", "Clicked list " + position);
        CustomListItem item = menuItems.get(position);
        try {
            item.onClick.call();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the fields in order: project name, master name, lamp power present, lamp power
     * numeric, then lamp power in range. The first failure shows an error dialog and returns
     * before the model or the save button is touched.
     */
    private void saveSettings() {
        if (txtProjectName.getText().isEmpty() || !Utils.validateString(txtProjectName.getText())) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_project_name));
            return;
        }

        if (txtMasterName.getText().isEmpty() || !Utils.validateString(txtMasterName.getText())) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_master_name));
            return;
        }

        if (txtLampPower.getText().isEmpty()) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_lamp_power_unset));
            return;
        }

        int lampPower = 0;
        try {
            // Non-numeric text such as "abc" or "12.5" throws here and is reported as invalid lamp
            // power.
            lampPower = Integer.parseInt(txtLampPower.getText());
        } catch (Exception ex) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_lamp_power_invalid));
            return;
        }

        // Allows 1 to 100 inclusive. "0" and "150" both parse but fail here, and the message also
        // shows the text from Utils.getLampPowerRangeString.
        if (lampPower > 100 || lampPower < 1) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_lamp_power_invalid) + Utils.getLampPowerRangeString());
            return;
        }

        // The state is set and the button disabled before the sync is sent. commissionerDataSynced
        // re-enables the button whether the sync succeeds or fails.
        currentState = State.SAVING;
        if (saveButton != null) {
            saveButton.setTitle(getString(R.string.general_saving));
            saveButton.setEnabled(false);
        }

        // All five values are written to the model first, and then one sendSyncpoint call pushes
        // them together.
        Application.masterInstance().setName(txtMasterName.getText());
        Application.masterInstance().setProjectname(txtProjectName.getText());
        Application.masterInstance().masterUnit().setLampPower(lampPower);
        Application.masterInstance().masterUnit().setConnectionType(txtConnectionType.intValue);
        // Converts the picker index back into a timeout value, the reverse of the timeoutToIndex
        // call in reloadList.
        Application.masterInstance().masterUnit().setBluetoothDelay(Utils.indexToTimeout(txtBluetoothDelay.intValue));
        Application.masterInstance().sendSyncpoint();
    }

    /**
     * Chooses the feedback from currentState and success. A successful SAVING reloads the list
     * from the model and a failed one shows an error. SAVING_PIN shows a success or failure
     * dialog. ACTIVE shows nothing.
     */
    private void commissionerDataSynced(boolean success) {
        if (currentState.equals(State.SAVING) && success) {
            reloadList();
            Log.d("SAVE!", getString(R.string.commissioner_mastersettings_success_master_save));
        } else if (currentState.equals(State.SAVING) && !success) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_master_save_failed));
        }
        if (currentState.equals(State.SAVING_PIN) && success) {
            Utils.showDialog(getActivity(), getString(R.string.general_success), getString(R.string.pincode_changed));
        } else if (currentState.equals(State.SAVING_PIN) && !success) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.pincode_saving_failed));
        }else if (currentState.equals(State.SAVING_PIN) && !success) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_mastersettings_error_pin_code));
        }

        // Cleared after every result, so a later broadcast not tied to an operation shows no
        // message.
        currentState = State.ACTIVE;

        if (saveButton != null) {
            saveButton.setEnabled(true);
            saveButton.setTitle("Save");
        }
    }

    /**
     * Called on a disconnect broadcast. It resets the state, unregisters both receivers while the
     * fragment is still added, and wipes the back stack back to the scanner state through the
     * fragment manager when one is available.
     */
    private void masterDisconnected() {
        currentState = State.ACTIVE;
        if (masterDisconnectedReceiver != null && this.isAdded())
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);

        if (commissionerSyncedReceiver != null && this.isAdded())
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);

        if (getFragmentManager() != null) {
            MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
        }
    }
}
