/*
 * Collects a project name, a master name, a lamp power and a four-digit commissioner PIN in an
 * editable list, checks them when the save action is chosen, writes them into the shared master
 * model and sends a sync point. onViewCreated builds the rows through updateList and registers two
 * local broadcast receivers. The save menu action runs saveSettings, which moves currentState to
 * SAVING. The "CommissionerSyncedNotification" broadcast then reaches commissionerDataSynced,
 * which pops back to the scanner fragment on success or shows an error on failure. A
 * "MasterDisconnectedNotification" broadcast resets the state, unregisters both receivers and
 * wipes the back stack to the scanner.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemEditText;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;

public class CommissionerNewMasterSetupFragment extends ListFragment {
    /**
     * saveSettings sets SAVING once every input has passed its check; a sync result or a
     * disconnect puts the fragment back to ACTIVE.
     */
    private enum State {
        SAVING,
        SAVING_PIN,
        ACTIVE
    }

    private State currentState = State.ACTIVE;
    ArrayList<CustomListItem> menuItems;
    /**
     * Set from the selected menu item and null until the user first taps an action, so both
     * saveSettings and commissionerDataSynced test it before relabelling or enabling it.
     */
    MenuItem saveButton;
    /**
     * Both PINs are kept as numbers, so leading zeros drop out, for example "0123" is stored as
     * 123.
     */
    int newPin, newPinConfirm;
    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;
    private CustomListItemEditText txtProjectName,txtLampPower,txtMasterName,txtPinCode,txtPinCodeConfirm;

    /**
     * The argument bundle stays empty; nothing in the fragment reads arguments.
     */
    public static CommissionerNewMasterSetupFragment newInstance() {
        CommissionerNewMasterSetupFragment fragment = new CommissionerNewMasterSetupFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commissioner_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is kept so that saveSettings can disable it and commissionerDataSynced can
        // re-enable it around a save.
        saveButton = item;
        if (item.getItemId() == R.id.saveAction) {
            // The keyboard is closed before any validation dialog can appear.
            Utils.hideKeyboard(getActivity());
            saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is needed for onCreateOptionsMenu to be called and the save action to be inflated.
        setHasOptionsMenu(true);

        getListView().setDividerHeight(0);
        getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        getListView().setSelector(R.color.FirstTransparentBlack);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommissionerNewMasterSetupFragment.this.listItemClicked(position);
            }
        });

        getListView().setFooterDividersEnabled(false);
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // If the view is created again on the same fragment instance, the old receivers are
        // dropped first, so each broadcast is not delivered twice.
        if (masterDisconnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if (commissionerSyncedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        masterDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Exceptions are printed rather than thrown, so a handler that runs while the
                // fragment is detached (getActivity returning null) does not fail inside broadcast
                // dispatch.
                try {
                    masterDisconnected();
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };

        commissionerSyncedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A broadcast without the "success" extra counts as a failed sync.
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };

        // Both receivers are registered on the application context's manager, which is the same
        // instance onDetach and masterDisconnected unregister from.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver,
                new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver,
                new IntentFilter("CommissionerSyncedNotification"));
        updateList();
    }

    /**
     * Each call rebuilds every row with empty text, so calling it again discards anything the user
     * typed. The isAdded guard covers getActivity and getString, which need an attached fragment.
     */
    public void updateList() {
        if (!isAdded()) return;

        getActivity().getActionBar().setTitle("  New Master Setup");

        menuItems = new ArrayList<CustomListItem>();

        // Header
        menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_newmastersetup_master_setup), getResources().getColor(R.color.Primary)));

        // Project name
        txtProjectName = new CustomListItemEditText(getString(R.string.commissioner_newmastersetup_project_name), "",
                getResources().getString(R.string.commissioner_newmastersetup_project_name_hint), 16, getResources().getColor(R.color.White));
        menuItems.add(txtProjectName);

        // Master name
        txtMasterName = new CustomListItemEditText(getString(R.string.commissioner_newmastersetup_master_name), "",
                getResources().getString(R.string.commissioner_newmastersetup_master_name_hint), 15, getResources().getColor(R.color.White));
        menuItems.add(txtMasterName);

        // Lamp power
        txtLampPower = new CustomListItemEditText(getString(R.string.commissioner_newmastersetup_power_w), "",
                getResources().getString(R.string.commissioner_newmastersetup_power_w_hint), 6, true, getResources().getColor(R.color.White),false);
        menuItems.add(txtLampPower);

        // Pin
        menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_newmastersetup_select_pin_code), getResources().getColor(R.color.Primary)));
        txtPinCode = new CustomListItemEditText(getString(R.string.commissioner_newmastersetup_pin_code), "",
                getResources().getString(R.string.commissioner_newmastersetup_select_pin_code_hint), 4, true, true,getResources().getColor(R.color.White),false);
        menuItems.add(txtPinCode);
        // Confirm pin
        txtPinCodeConfirm = new CustomListItemEditText(getString(R.string.commissioner_newmastersetup_confirm_pin_code), "",
                getResources().getString(R.string.commissioner_newmastersetup_confirm_pin_code_hint), 4, true, true, getResources().getColor(R.color.White),true);
        menuItems.add(txtPinCodeConfirm);

        // Headers keep the Primary colour passed to their constructor. The other rows get a
        // resolved colour value for bgColor, while textColor, iconColor and dividerColor take raw
        // colour resource ids.
        for (CustomListItem item : menuItems) {
            if (!(item instanceof CustomListItemHeader)) {
                item.bgColor = getResources().getColor(R.color.White);
                item.textColor = R.color.Black;
                item.iconColor = R.color.ThirdTransparentBlack;
                item.dividerColor = R.color.FirstTransparentBlack;
            }
        }

        // A new adapter is set on every rebuild, replacing the previous rows.
        setListAdapter(new CustomAdapter(getActivity(), menuItems));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Failures while unregistering are printed so they cannot escape onDetach.
        try {
            if (commissionerSyncedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
            }
            if (masterDisconnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The list position indexes straight into menuItems. A row whose onClick is null throws here,
     * and the catch prints it instead of crashing.
     */
    private void listItemClicked(int index) {
        CustomListItem item = menuItems.get(index);
        try  {
            item.onClick.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each check stops at the first failure with an error dialog. The state, the button and the
     * master model change only after every check passes.
     */
    private void saveSettings() {
        if (txtProjectName.getText().isEmpty() || !Utils.validateString(txtProjectName.getText())) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_project_name));
            return;
        }

        if (txtMasterName.getText().isEmpty() || !Utils.validateString(txtMasterName.getText())) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_master_name));
            return;
        }

        if (txtLampPower.getText().isEmpty()) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_lamp_power_unset));
            return;
        }
        // Lamp power must parse as an int in 1 to 100 inclusive. For example, "abc" fails the
        // parse, "0" and "150" fail the range check with the range text appended, and "75" passes.
        int lampPower = -1;
        try {
            lampPower = Integer.parseInt(txtLampPower.getText());
        } catch (Exception e) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_lamp_power_invalid));
            return;
        }
        if (lampPower > 100 || lampPower < 1) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_lamp_power_invalid) + Utils.getLampPowerRangeString());
            return;
        }

        try {
            // The leading "0" makes empty text parse as 0 instead of throwing, so an empty PIN
            // falls through to the pattern check and gets the "too short" message. Text such as
            // "12a4" still fails the parse and gets the "invalid" message.
            newPin = Integer.parseInt("0"+txtPinCode.getText());
        } catch (Exception e) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_pin_code_invalid));
            return;
        }
        // matches() needs the whole text to be exactly four digits, so "123" and "12345" are both
        // rejected.
        Pattern p = Pattern.compile("\\d{4}");
        Matcher m = p.matcher(txtPinCode.getText());
        if (!m.matches()) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_pin_code_short));
            return;
        }

        try {
            newPinConfirm = Integer.parseInt("0"+txtPinCodeConfirm.getText());
        } catch (Exception e) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_pin_code_invalid));
            return;
        }
        m = p.matcher(txtPinCodeConfirm.getText());
        if (!m.matches()) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_pin_code_short));
            return;
        }

        // Both entries are exactly four digits at this point, so equal numbers mean the user typed
        // the same PIN twice.
        if (newPin != newPinConfirm) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_pin_code_do_not_match));
            return;
        }

        // SAVING must be set before the sync point is sent so that commissionerDataSynced acts on
        // the result. The disabled button blocks a second submit until that result arrives.
        currentState = State.SAVING;
        if (saveButton!=null) {
            saveButton.setTitle(getString(R.string.general_saving));
            saveButton.setEnabled(false);
        }
        // The values go into the shared master model, then sendSyncpoint sends them. The outcome
        // is expected back through the CommissionerSyncedNotification broadcast.
        Application.masterInstance().setName(txtMasterName.getText());
        Application.masterInstance().setProjectname(txtProjectName.getText());
        Application.masterInstance().masterUnit().setLampPower(lampPower);
        Application.masterInstance().masterUnit().setCommissionerPinCode(newPin);
        Application.masterInstance().sendSyncpoint();
    }

    /**
     * The save button is restored whatever the state is. A result only leads to navigation or an
     * error while SAVING, and resetting to ACTIVE afterwards makes later results change nothing
     * but the button.
     */
    private void commissionerDataSynced(boolean success){
        if (saveButton!=null) {
            saveButton.setEnabled(true);
            saveButton.setTitle(getString(R.string.general_save));
        }
        if (currentState.equals(State.SAVING) && success) {
            // Return to scanner
            MyLightNavigation.popToFragment(getFragmentManager(),getString(R.string.nav_commissioner_scanner_fragment));
        } else if (currentState.equals(State.SAVING) && !success) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_newmastersetup_error_master_save_fail));
        }

        currentState = State.ACTIVE;
    }

    /**
     * Both receivers are unregistered before the back stack is wiped, so no later broadcast
     * reaches this fragment. The null check skips navigation once the fragment has left its
     * manager.
     */
    private void masterDisconnected(){
        currentState = State.ACTIVE;

        try {
            if (masterDisconnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
            }
            if (commissionerSyncedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
            }
            if (getFragmentManager() != null) {
                MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
