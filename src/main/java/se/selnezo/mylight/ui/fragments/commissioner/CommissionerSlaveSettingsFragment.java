/*
 * Shows and edits per-unit settings for the master's commissioned, connected units, then writes
 * them back to the units when the save action is chosen. updateList builds one header, one power
 * row and one offset row per unit, tagging each editable row with the unit's address and an
 * itemType (0 power, 1 offset); saveSettings later uses those tags to find the unit and apply the
 * row's value, then sends a sync point. currentState and saveButton are shared between saving and
 * the sync-result broadcast. A master-disconnect broadcast drops both receivers and returns
 * navigation to the scanner.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemEditText;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;

public class CommissionerSlaveSettingsFragment extends ListFragment
{
    /**
     * Rebuilt by every updateList call and read by saveSettings, so the rows saved are the ones
     * last shown.
     */
    ArrayList<CustomListItem> menuItems;
    /**
     * Stays null until the save action is first tapped; saveSettings and commissionerDataSynced
     * both check for null before touching it.
     */
    MenuItem saveButton;
    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;
    /**
     * SAVING from saveSettings until the next sync broadcast or master disconnect; it decides
     * whether a sync result is reported to the user.
     */
    private State currentState;

    private enum State
    {
        SAVING,
        ACTIVE;
    }

    public CommissionerSlaveSettingsFragment()
    {
        // Starting ACTIVE means a sync broadcast that arrives before any save only re-enables the
        // button, with no log or dialog.
        currentState = State.ACTIVE;
    }

    /**
     * Arguments bundle is empty; nothing in this class reads it.
     */
    public static CommissionerSlaveSettingsFragment newInstance()
    {
        CommissionerSlaveSettingsFragment fragment = new CommissionerSlaveSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu is only shown because onViewCreated calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.commissioner_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the save action is kept as saveButton, so a later save or sync updates that item.
        if (item.getItemId() == R.id.saveAction)
        {
            saveButton = item;
            saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        getListView().setDividerHeight(0);
        getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        getListView().setSelector(R.color.FirstTransparentBlack);
        getListView().setFooterDividersEnabled(false);
        // Lets the list itself take focus before its edit-text rows.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // A view recreated from the back stack registers new receivers, so the previous ones go first
        if (masterDisconnectedReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if (commissionerSyncedReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        // Exceptions from the handler are caught and printed so they do not escape onReceive.
        masterDisconnectedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    masterDisconnected();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        commissionerSyncedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    // A missing "success" extra counts as failure, which during SAVING shows the
                    // error dialog.
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        // Both receivers use the application context's LocalBroadcastManager, the same one
        // onDetach and masterDisconnected unregister from.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver, new IntentFilter("CommissionerSyncedNotification"));

        updateList();
    }

    public void updateList()
    {
        // Without this guard getActivity and getString would have no host; a detached call only
        // logs and leaves the list unchanged.
        if (!isAdded())
        {
            Log.d("CAB", "CommissionerSlaveSettingsFragment, updateList(). !isAdded().");
        }
        else
        {
            getActivity().getActionBar().setTitle("  Setup Followers");
            menuItems = new ArrayList<CustomListItem>();
            // Holds the most recent power row, and stays null when no unit passes the filter, so
            // the step after the loop is skipped.
            CustomListItemEditText lastFixedPower = null;
            try
            {
                // Holds the units lock for the whole build, including the sleeps below, so that
                // other threads cannot change the list while it is walked.
                synchronized (Application.masterInstance().units)
                {
                    for (MyLightUnit unit : Application.masterInstance().units)
                    {
                        if (unit.isCommissioned && unit.isConnected && unit.address.address > 0)
                        {
                            // Wait up to ten seconds for the unit's data to arrive
                            if (unit.lampPower == -1 || unit.harvestSlaveOffset <= 0)
                            {
                                int maxTries = 10;
                                int tries = 0;
                                // Each try sleeps one second on the calling thread, so for example
                                // three units still missing data block for about thirty seconds in
                                // total.
                                while ((unit.lampPower == -1 || unit.harvestSlaveOffset <= 0) && tries < maxTries)
                                {
                                    try
                                    {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        // An interrupt is only printed and still counts as a try,
                                        // so the loop ends after ten tries regardless.
                                        e.printStackTrace();
                                    }
                                    tries++;
                                }
                            }

                            // Both values must be valid after the wait: lampPower 0 with offset 3
                            // gets editable rows, while lampPower -1 gets only a gray error
                            // header.
                            if (unit.lampPower >= 0 && unit.harvestSlaveOffset > 0)
                            {
                                menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_slavesettings_setup) + " " + unit.name, getResources().getColor(R.color.Primary)));
                                // A power of 0 is shown as an empty field with a hint; saving it
                                // unchanged fails parsing in validateAndSetLampPower and leaves
                                // the unit's power as it was.
                                if (unit.lampPower == 0)
                                {
                                    lastFixedPower = new CustomListItemEditText(getString(R.string.commissioner_slavesettings_power_w), "", getResources().getString(R.string.commissioner_master_power_hint), 6, true, getResources().getColor(R.color.White), false);
                                }
                                else
                                {
                                    lastFixedPower = new CustomListItemEditText(getString(R.string.commissioner_slavesettings_power_w), (unit.lampPower + ""), getResources().getString(R.string.commissioner_master_power_hint), 6, true, getResources().getColor(R.color.White), false);
                                }
                                // unitAddress and itemType are all saveSettings uses to route a
                                // row's value to the right unit and setter.
                                lastFixedPower.unitAddress = unit.address.address;
                                lastFixedPower.itemType = 0;
                                lastFixedPower.setImeOption(EditorInfo.IME_ACTION_DONE);
                                menuItems.add(lastFixedPower);

                                CustomListItem item = new CustomListItem(getString(R.string.commissioner_slavesettings_adapt_follower_offset), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));
                                item.itemType = 1;
                                item.unitAddress = unit.address.address;
                                // The label comes from Utils.harvestArray at the converted index
                                // only when that index fits the array; otherwise the row reads
                                // "not set" and index 0 is kept. intValue is the index that
                                // saveSettings converts back to an offset.
                                if (unit.harvestSlaveOffset >= 0 && Utils.harvestOffsetToIndex(unit.harvestSlaveOffset) < Utils.harvestArray.length)
                                {
                                    item.extraText = Utils.harvestArray[Utils.harvestOffsetToIndex(unit.harvestSlaveOffset)];
                                    item.intValue = Utils.harvestOffsetToIndex(unit.harvestSlaveOffset);
                                }
                                else
                                {
                                    item.extraText = getString(R.string.commissioner_slavesettings_not_set);
                                    item.intValue = 0;
                                }
                                // The click handler receives this fragment and the row itself.
                                item.onClick = new CommissionerCallableUnit(this, item);
                                menuItems.add(item);
                            }
                            else
                            {
                                menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_slavesettings_error_retrieving_data) + " " + unit.name, getResources().getColor(R.color.DarkGray)));
                            }
                        }
                    }
                    if (lastFixedPower != null)
                    {
                        lastFixedPower.setImeOption(EditorInfo.IME_ACTION_DONE);
                    }
                }
            }
            catch (ConcurrentModificationException e)
            {
            }

            // Header rows keep their own colors; the others get a white background, with bgColor
            // given a resolved color and the other three fields given resource ids.
            for (CustomListItem item : menuItems)
            {
                if (!(item instanceof CustomListItemHeader))
                {
                    item.bgColor = getResources().getColor(R.color.White);
                    item.textColor = R.color.Black;
                    item.iconColor = R.color.ThirdTransparentBlack;
                    item.dividerColor = R.color.FirstTransparentBlack;
                }
            }

            // A new adapter replaces the old one, so a rebuilt list fully replaces the previous
            // rows.
            setListAdapter(new CustomAdapter(getActivity(), menuItems));
        }
    }

    @Override
    public void onDetach()
    {
        // Matches the registration in onViewCreated so the receivers stop once the fragment leaves
        // its activity.
        super.onDetach();
        if (masterDisconnectedReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if (commissionerSyncedReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }
    }

    /**
     * Rows whose unit can no longer be found by address are skipped, and an invalid power only
     * shows a dialog, so other rows are still applied. The result of the sync point arrives later
     * through CommissionerSyncedNotification, which resets the state and the button.
     */
    private void saveSettings()
    {
        currentState = State.SAVING;
        if (saveButton != null)
        {
            saveButton.setTitle(getString(R.string.general_saving));
            saveButton.setEnabled(false);
        }
        for (CustomListItem item : menuItems)
        {
            if (!(item instanceof CustomListItemHeader))
            {
                MyLightUnit unit = Application.masterInstance().unitFromAddress(item.unitAddress);
                if (unit != null)
                {
                    switch (item.itemType)
                    {
                        case 0:
                            validateAndSetLampPower(unit, (CustomListItemEditText) item);
                            break;
                        case 1:
                            // The row's index is converted back to an offset, the reverse of what
                            // updateList did with harvestOffsetToIndex.
                            unit.setHarvestSlaveOffset(Utils.indexToHarvestOffset(item.intValue));
                            break;
                    }
                }
            }
        }
        Utils.hideKeyboard(getActivity());
        // Sent once after all rows are applied, so one sync covers every changed unit.
        Application.masterInstance().sendSyncpoint();
    }

    /**
     * The text must parse as an integer from 1 to 100 inclusive: "75" sets 75, "150" or "0" show
     * the range message, and "" or "abc" show the invalid message; in each rejected case the unit
     * keeps its old value.
     */
    private void validateAndSetLampPower(MyLightUnit unit, CustomListItemEditText item)
    {
        int power;
        try
        {
            power = Integer.parseInt(item.getText());
        }
        catch (Exception e)
        {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_slavesettings_error_lamp_power_invalid) + " " + unit.name + ".\n" + getString(R.string.commissioner_slavesettings_error_value_not_saved));
            return;
        }
        if (power > 100 || power < 1)
        {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_slavesettings_error_lamp_power_invalid) + " " + unit.name + ". " + Utils.getLampPowerRangeString() + "\n" + getString(R.string.commissioner_slavesettings_error_value_not_saved));
            return;
        }
        unit.setLampPower(power);
    }

    /**
     * Only a result during SAVING is reported: success is logged, failure shows a dialog. In both
     * cases the state returns to ACTIVE and the save button is re-enabled and retitled. When the
     * fragment is not added it returns early, leaving currentState and the button as they were.
     */
    private void commissionerDataSynced(boolean success)
    {
        try
        {
            if (!isAdded()) return;

            if (currentState.equals(State.SAVING) && success)
            {
                Log.d("SAVE!", getString(R.string.general_default_data_saved));
            }
            else if (currentState.equals(State.SAVING) && !success)
            {
                Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_slavesettings_error_saving_default_failed));
            }

            currentState = State.ACTIVE;

            if (saveButton != null)
            {
                saveButton.setEnabled(true);
                saveButton.setTitle(getString(R.string.general_save));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets the state, unregisters both receivers while still added so no later broadcast reaches
     * this fragment, then clears the back stack to the scanner when a fragment manager is
     * available.
     */
    private void masterDisconnected()
    {
        currentState = State.ACTIVE;

        if (masterDisconnectedReceiver != null && isAdded())
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if (commissionerSyncedReceiver != null && isAdded())
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        if (getFragmentManager() != null)
        {
            MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
        }
    }
}
