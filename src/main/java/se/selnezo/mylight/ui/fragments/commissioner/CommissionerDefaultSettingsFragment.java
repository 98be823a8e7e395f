/*
 * Shows and edits the master unit's default scene, color temperature, intensity and two sensor
 * timeouts as a list, then writes them back to the master unit on save. onViewCreated registers
 * two local broadcast receivers and calls reloadList, which builds header and setting rows from
 * the master unit's current values. Each row keeps the chosen picker index in intValue and its
 * label in extraText. Tapping a row opens a number-picker dialog whose OK button only updates that
 * row. The save action turns the row indexes back into values, sends a syncpoint and enters the
 * SAVING state, which the synced broadcast ends by re-enabling the save button and reporting
 * failure.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.model.communication.SceneType;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;

/**
 * Holds the editable rows as fields so saveSettings can read the picker indexes chosen in the
 * dialogs; picked values live only in these rows until saved.
 */
public class CommissionerDefaultSettingsFragment extends ListFragment {
    /**
     * SAVING is set by saveSettings and tells commissionerDataSynced whether a synced broadcast
     * answers a save; the synced broadcast or a master disconnect returns it to ACTIVE.
     */
    private enum State {
        SAVING,
        ACTIVE
    }

    /**
     * Kept as fields so the same instances can be unregistered before re-registering in
     * onViewCreated, in onDetach and on master disconnect.
     */
    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;

    /**
     * Assigned from whichever menu item was selected last, so it is null until a menu action has
     * been picked; every save-state update checks for null first.
     */
    MenuItem saveButton;

    /**
     * Color temperature sent with the default scene when the master unit has color temperature
     * disabled and no temperature row exists.
     */
    private static final int DEFAULT_COLOR_TEMPERATURE_DT6 = 4000;
    /**
     * Minimum master firmware, 1.15, for showing the default scene row and for storing the
     * harvested lux level on save.
     */
    protected static final int DEFAULT_SCENE_MIN_VERSION_MAJOR = 1;
    protected static final int DEFAULT_SCENE_MIN_VERSION_MINOR = 15;

    /**
     * Rebuilt from scratch on every reloadList call and handed to the adapter.
     */
    ArrayList<CustomListItem> menuItems;

    /**
     * Rows read by saveSettings; txtDefaultColortemp is only assigned when color temperature is
     * enabled.
     */
    private CustomListItem txtDefaultIntensity;
    private CustomListItem txtDefaultColortemp;
    /**
     * Starts as the stored default scene's name and is replaced by the scene picked in the dialog;
     * it is saved as the default scene name and decides whether the harvested lux level is stored.
     */
    private String defaultSceneName;
    private CustomListItem txtPirTimeout;
    private CustomListItem txtPirEnforcedTimeout;

    private State currentState = State.ACTIVE;

    /**
     * Set in onViewCreated; when true the enforced timeout row is greyed and its dialog not shown,
     * and saving skips the timeout ordering check.
     */
    private boolean isManualConnect = false;

    /**
     * Attaches an empty arguments bundle; all displayed data is read from the master unit, not
     * from arguments.
     */
    public static CommissionerDefaultSettingsFragment newInstance() {
        CommissionerDefaultSettingsFragment fragment = new CommissionerDefaultSettingsFragment();

        Bundle settings = new Bundle();
        fragment.setArguments(settings);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commissioner_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stored for any selected item, not only the save action, so later title and enabled
        // changes go to the item tapped last.
        saveButton = item;

        switch (item.getItemId()) {
            case R.id.saveAction:
                Utils.hideKeyboard(getActivity());
                saveSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Connection type 2 is a manual connection
        isManualConnect = Application.masterInstance().masterUnit().connectionType == 2;

        // Needed for onCreateOptionsMenu to be called so the save action appears.
        setHasOptionsMenu(true);

        getListView().setDividerHeight(0);
        getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        getListView().setSelector(R.color.FirstTransparentBlack);
        getListView().setFooterDividersEnabled(false);
        // FOCUS_BEFORE_DESCENDANTS lets the list take focus before its row views do.
        getListView().setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        // Removes receivers left from an earlier view of this same fragment instance, so a
        // re-created view does not leave duplicates registered.
        if (masterDisconnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }

        if (commissionerSyncedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        // Exceptions while handling the broadcast are printed and swallowed so they do not escape
        // onReceive.
        masterDisconnectedReceiver = new BroadcastReceiver() {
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
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing success extra is read as false, which shows the failure dialog if
                    // a save is pending.
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        FragmentActivity activity = getActivity();

        // Both receivers go through the application context's LocalBroadcastManager, so they only
        // get broadcasts sent inside this app.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .registerReceiver(commissionerSyncedReceiver, new IntentFilter("CommissionerSyncedNotification"));
        }

        reloadList();
    }

    public void reloadList() {
        // Guards against calls while the fragment is not added, when getActivity and resources are
        // not usable.
        if (!isAdded()) {
            return;
        }

        getActivity().getActionBar().setTitle(R.string.commissioner_defaultsettings_activity_title);

        // A new list on each call replaces all rows and their field references, discarding any
        // picks that were not saved.
        menuItems = new ArrayList<>();

        MyLightScene defaultScene = Application.masterInstance().masterUnit().defaultScene;
        defaultSceneName = defaultScene.name;

        //Default light settings

        menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_defaultsettings_default_light_settings), getResources().getColor(R.color.Primary)));

        // Row order is scene, color temperature, intensity; the first two can be left out by
        // firmware and color temperature support, so list positions are not fixed.
        addDefaultSceneRow(defaultScene);
        addDefaultColorTemperatureRow(defaultScene);
        addDefaultIntensityRow(defaultScene);

        //Default timeout settings

        menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_defaultsettings_default_timeout_settings), getResources().getColor(R.color.Primary)));

        addPirTimeoutRow();
        addPirEnforcedTimeoutRow();

        //Apply common defaults

        for (CustomListItem menuItem : menuItems) {
            if (menuItem instanceof CustomListItemHeader) {
                continue;
            }

            menuItem.bgColor = getResources().getColor(R.color.White);

            if (menuItem != txtPirEnforcedTimeout) {
                // textColor, iconColor and dividerColor take resource ids, while bgColor takes a
                // resolved color value.
                menuItem.textColor = R.color.Black;
            }

            menuItem.iconColor = R.color.ThirdTransparentBlack;
            menuItem.dividerColor = R.color.FirstTransparentBlack;
        }

        setListAdapter(new CustomAdapter(this.getActivity(), menuItems));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters both receivers so broadcasts after detach no longer reach this fragment.
        if (masterDisconnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }

        if (commissionerSyncedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }
    }

    /**
     * Adds the scene picker only for master firmware at least 1.15; on older firmware no scene row
     * exists and defaultSceneName keeps the stored scene's name.
     */
    private void addDefaultSceneRow(MyLightScene defaultScene) {
        MyLightUnit masterUnit = Application.masterInstance().masterUnit();

        if (!masterUnit.firmwareAtLeast(DEFAULT_SCENE_MIN_VERSION_MAJOR, DEFAULT_SCENE_MIN_VERSION_MINOR)) {
            return;
        }

        final CustomListItem txtDefaultScene = new CustomListItem(getString(R.string.commissioner_defaultsettings_scene), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        // Shows the stored scene's name only when its temperature is non-negative; otherwise the
        // not-set text is shown, which matches no scene in the search below.
        if (defaultScene != null && defaultScene.temperature >= 0) {
            txtDefaultScene.extraText = defaultScene.name;
        } else {
            txtDefaultScene.extraText = getString(R.string.commissioner_mastersettings_not_set);
        }

        final String[] scenesArray;

        // Without color temperature the "Mimic" scene is left out, so later scene indexes shift
        // down by one; the OK handler indexes this same filtered array, keeping picker index and
        // name in step.
        if (masterUnit.colorTemperatureEnabled) {
            scenesArray = Utils.defaultScenesArray;
        } else {
            List<String> scenesList = new ArrayList<>();

            for (String sceneName : Utils.defaultScenesArray) {
                if (!sceneName.equals("Mimic")) {
                    scenesList.add(sceneName);
                }
            }

            scenesArray = scenesList.toArray(new String[0]);
        }

        // Finds the picker index of the shown name; there is no break, so a later duplicate name
        // would win, and with no match intValue is not changed here.
        for (int i = 0; i < scenesArray.length; i++) {
            if (txtDefaultScene.extraText.equals(scenesArray[i])) {
                txtDefaultScene.intValue = i;
            }
        }

        // Builds a new dialog on each tap, with the picker starting at the row's current intValue.
        txtDefaultScene.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null).setTitle(R.string.commissioner_defaultsettings_scene);

                // Cancel changes nothing on the row.
                builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Update text field
                        defaultSceneName = scenesArray[((CustomDialog) dialog).numberPicker.getValue()];

                        // extraText and intValue are always set; the visible label is only updated
                        // when the row has a text view.
                        txtDefaultScene.extraText = defaultSceneName;
                        txtDefaultScene.intValue = ((CustomDialog) dialog).numberPicker.getValue();
                        if (txtDefaultScene.extraTextView != null) {
                            txtDefaultScene.extraTextView.setText(txtDefaultScene.extraText);
                        }
                    }
                });

                // The picker uses the same array that the OK handler indexes, so the picked value
                // maps straight to a name.
                builder.setNumberPicker(scenesArray, txtDefaultScene.intValue);

                CustomDialog dialog = builder.create();
                dialog.show();
                return null;
            }
        };

        menuItems.add(txtDefaultScene);
    }

    private void addDefaultColorTemperatureRow(MyLightScene defaultScene) {
        MyLightUnit masterUnit = Application.masterInstance().masterUnit();

        // No row is added without color temperature support; getDefaultColorTemp checks the same
        // flag and then returns the fixed default, so this field is not read.
        if (!masterUnit.colorTemperatureEnabled) {
            return;
        }

        txtDefaultColortemp = new CustomListItem(getString(R.string.commissioner_defaultsettings_color_temperature), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        // Converts the stored temperature to a picker index and shows that entry only if the index
        // is inside temperatureArray; negative or out-of-range values show not-set with index 0,
        // so saving an untouched not-set row writes the value for index 0.
        if (defaultScene != null && defaultScene.temperature >= 0 && Utils.temperatureToIndex(defaultScene.temperature) < Utils.temperatureArray.length) {
            txtDefaultColortemp.extraText = Utils.temperatureArray[Utils.temperatureToIndex(defaultScene.temperature)];
            txtDefaultColortemp.intValue = Utils.temperatureToIndex(defaultScene.temperature);
        } else {
            txtDefaultColortemp.extraText = getString(R.string.commissioner_mastersettings_not_set);
            txtDefaultColortemp.intValue = 0;
        }

        txtDefaultColortemp.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null).setTitle(R.string.commissioner_defaultsettings_temperature_dialog_title);

                builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Update text field
                        txtDefaultColortemp.extraText = Utils.temperatureArray[((CustomDialog) dialog).numberPicker.getValue()];
                        txtDefaultColortemp.intValue = ((CustomDialog) dialog).numberPicker.getValue();
                        if (txtDefaultColortemp.extraTextView != null) {
                            txtDefaultColortemp.extraTextView.setText(txtDefaultColortemp.extraText);
                        }
                    }
                });

                builder.setNumberPicker(Utils.temperatureArray, txtDefaultColortemp.intValue);

                CustomDialog dialog = builder.create();
                dialog.show();
                return null;
            }
        };

        menuItems.add(txtDefaultColortemp);
    }

    private void addDefaultIntensityRow(MyLightScene defaultScene) {
        txtDefaultIntensity = new CustomListItem(getString(R.string.commissioner_defaultsettings_intensity), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        // Same mapping as the temperature row: a negative intensity or an index outside
        // intensityArray shows not-set and falls back to index 0.
        if (defaultScene != null && defaultScene.intensity >= 0 && Utils.intensityToIndex(defaultScene.intensity) < Utils.intensityArray.length) {
            txtDefaultIntensity.extraText = Utils.intensityArray[Utils.intensityToIndex(defaultScene.intensity)];
            txtDefaultIntensity.intValue = Utils.intensityToIndex(defaultScene.intensity);
        } else {
            txtDefaultIntensity.extraText = getString(R.string.commissioner_mastersettings_not_set);
            txtDefaultIntensity.intValue = 0;
        }

        txtDefaultIntensity.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null).setTitle(R.string.commissioner_defaultsettings_intensity_dialog_title);

                builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Update text field
                        txtDefaultIntensity.extraText = Utils.intensityArray[((CustomDialog) dialog).numberPicker.getValue()];
                        txtDefaultIntensity.intValue = ((CustomDialog) dialog).numberPicker.getValue();
                        if (txtDefaultIntensity.extraTextView != null) {
                            txtDefaultIntensity.extraTextView.setText(txtDefaultIntensity.extraText);
                        }
                    }
                });

                builder.setNumberPicker(Utils.intensityArray, txtDefaultIntensity.intValue);

                CustomDialog dialog = builder.create();
                dialog.show();
                return null;
            }
        };

        menuItems.add(txtDefaultIntensity);
    }

    private void addPirTimeoutRow() {
        txtPirTimeout = new CustomListItem(getString(R.string.commissioner_abouthtml_sensor_to_off), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        // The stored sensor timeout is shown only when it is non-negative and maps to an index
        // inside timeoutArray; otherwise not-set with index 0.
        if (Application.masterInstance().masterUnit().pirTimeout >= 0 && Utils.timeoutToIndex(Application.masterInstance().masterUnit().pirTimeout) < Utils.timeoutArray.length) {
            txtPirTimeout.extraText = Utils.timeoutArray[Utils.timeoutToIndex(Application.masterInstance().masterUnit().pirTimeout)];
            txtPirTimeout.intValue = Utils.timeoutToIndex(Application.masterInstance().masterUnit().pirTimeout);
        } else {
            txtPirTimeout.extraText = getString(R.string.commissioner_mastersettings_not_set);
            txtPirTimeout.intValue = 0;
        }

        txtPirTimeout.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null);
                builder.setTitle(R.string.commissioner_defaultsettings_timeout_settings_dialog_title);

                builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Update text field
                        txtPirTimeout.extraText = Utils.timeoutArray[((CustomDialog) dialog).numberPicker.getValue()];
                        txtPirTimeout.intValue = ((CustomDialog) dialog).numberPicker.getValue();
                        if (txtPirTimeout.extraTextView != null) {
                            txtPirTimeout.extraTextView.setText(txtPirTimeout.extraText);
                        }
                    }
                });

                builder.setNumberPicker(Utils.timeoutArray, txtPirTimeout.intValue);

                CustomDialog dialog = builder.create();
                dialog.show();
                return null;
            }
        };

        menuItems.add(txtPirTimeout);
    }

    private void addPirEnforcedTimeoutRow() {
        txtPirEnforcedTimeout = new CustomListItem(getString(R.string.commissioner_abouthtml_bt_extension_to_off), R.drawable.icon_chevron, true, getResources().getColor(R.color.White));

        if (Application.masterInstance().masterUnit().enforcedPirTimeout >= 0 && Utils.timeoutToIndex(Application.masterInstance().masterUnit().enforcedPirTimeout) < Utils.timeoutArray.length) {
            txtPirEnforcedTimeout.extraText = Utils.timeoutArray[Utils.timeoutToIndex(Application.masterInstance().masterUnit().enforcedPirTimeout)];
            txtPirEnforcedTimeout.intValue = Utils.timeoutToIndex(Application.masterInstance().masterUnit().enforcedPirTimeout);
            // Grey text marks the row as not editable under manual connect; in the not-set branch
            // the text color is not set here, and reloadList does not overwrite it for this row.
            txtPirEnforcedTimeout.textColor =  isManualConnect ? R.color.MediumGray : R.color.Black;
        } else {
            txtPirEnforcedTimeout.extraText = getString(R.string.commissioner_mastersettings_not_set);
            txtPirEnforcedTimeout.intValue = 0;
        }

        txtPirEnforcedTimeout.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder.setMessage(null);
                builder.setTitle(R.string.commissioner_defaultsettings_timeout_settings_dialog_title);

                builder.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Update text field
                        txtPirEnforcedTimeout.extraText = Utils.timeoutArray[((CustomDialog) dialog).numberPicker.getValue()];
                        txtPirEnforcedTimeout.intValue = ((CustomDialog) dialog).numberPicker.getValue();
                        if (txtPirEnforcedTimeout.extraTextView != null) {
                            txtPirEnforcedTimeout.extraTextView.setText(txtPirEnforcedTimeout.extraText);
                        }
                    }
                });

                builder.setNumberPicker(Utils.timeoutArray, txtPirEnforcedTimeout.intValue);

                CustomDialog dialog = builder.create();

                // For manual connect registering timeouts is not allowed
                if (!isManualConnect) {
                    // The dialog is still built but never shown under manual connect, so tapping
                    // this row does nothing visible.
                    dialog.show();
                }
                return null;
            }
        };

        menuItems.add(txtPirEnforcedTimeout);
    }


    /**
     * Reads the rows' picker indexes, converts them back with the Utils index-to-value mappings,
     * writes them to the master unit and sends a syncpoint.
     */
    private void saveSettings() {
        // Set first so a synced broadcast arriving after the syncpoint is taken as the answer to
        // this save.
        currentState = State.SAVING;

        if (saveButton != null) {
            saveButton.setTitle(getString(R.string.general_saving));
            saveButton.setEnabled(false);
        }

        // Check settings
        int sensorTimeout = txtPirTimeout.intValue;
        // The ordering check compares picker indexes, not converted values: sensor index 3 with
        // enforced index 5 passes, 5 with 3 fails.
        int sensorEnforcedTimeout = txtPirEnforcedTimeout.intValue;

        if (isManualConnect) {
            Application.masterInstance().masterUnit().setDefaultSceneData(Utils.indexToIntensity(txtDefaultIntensity.intValue), getDefaultColorTemp(), defaultSceneName);
            Application.masterInstance().masterUnit().setPirTimeout(Utils.indexToTimeout(txtPirTimeout.intValue));
            Application.masterInstance().masterUnit().setEnforcedPirTimeout(Utils.indexToTimeout(txtPirTimeout.intValue));
            Application.masterInstance().sendSyncpoint();
        } else
        if (sensorTimeout <= sensorEnforcedTimeout) {
            Application.masterInstance().masterUnit().setDefaultSceneData(Utils.indexToIntensity(txtDefaultIntensity.intValue), getDefaultColorTemp(), defaultSceneName);
            Application.masterInstance().masterUnit().setPirTimeout(Utils.indexToTimeout(txtPirTimeout.intValue));
            Application.masterInstance().masterUnit().setEnforcedPirTimeout(Utils.indexToTimeout(txtPirEnforcedTimeout.intValue));
            Application.masterInstance().sendSyncpoint();
        } else {
            //Invalid settings selected - send syncpoint and show error dialog
            Application.masterInstance().sendSyncpoint();

            // In this branch nothing is written to the master unit; the dialog explains the
            // timeout ordering rule and the save button is re-enabled right away.
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setMessage(R.string.commissioner_abouthtml_error_msg_sensor_bt_extensions);
            builder.setTitle(R.string.commissioner_abouthtml_error_msg_sensor_bt_extensions_title);
            builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            CustomDialog alertDialog = builder.create();
            alertDialog.show();

            if (saveButton != null) {
                saveButton.setTitle("Save"); //todo weird hardcode
                saveButton.setEnabled(true);
            }
        }

        // Scene type 2 stores the harvested lux level
        if (Application.masterInstance().masterUnit().firmwareAtLeast(DEFAULT_SCENE_MIN_VERSION_MAJOR, DEFAULT_SCENE_MIN_VERSION_MINOR) && Utils.sceneToSceneType(defaultSceneName) == SceneType.eSceneTypeActivate) {
            Application.masterInstance().storeHarvestLuxLevel();
        }
    }

    /**
     * Returns 4000 when color temperature is disabled, so txtDefaultColortemp is only read when
     * addDefaultColorTemperatureRow built it under the same flag.
     */
    private int getDefaultColorTemp() {
        if (!Application.masterInstance().masterUnit().colorTemperatureEnabled) {
            return DEFAULT_COLOR_TEMPERATURE_DT6;
        } else {
            return Utils.indexToTemperature(txtDefaultColortemp.intValue);
        }
    }

    /**
     * Called from the synced broadcast; always re-enables the save button but reports a result
     * only when a save is pending: success is just logged, failure shows an error dialog.
     */
    private void commissionerDataSynced(boolean success) {
        if (saveButton != null) {
            saveButton.setEnabled(true);
            saveButton.setTitle(R.string.general_save);
        }

        if (currentState.equals(State.SAVING) && success) {
            Log.d("SAVE!", getString(R.string.commissioner_defaultsettings_success_default_data_saved));
        } else if (currentState.equals(State.SAVING) && !success) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_defaultsettings_error_default_data_failed));
        }

        // Reset in every case so a later broadcast is not taken as the answer to an earlier save.
        currentState = State.ACTIVE;
    }

    /**
     * Drops any pending save, unregisters both receivers and clears the back stack to the scanner
     * state, leaving this screen.
     */
    private void masterDisconnected() {
        currentState = State.ACTIVE;

        // isAdded is checked because the application context comes from getActivity.
        if (masterDisconnectedReceiver != null && isAdded()) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }

        if (commissionerSyncedReceiver != null && isAdded()) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        // getFragmentManager can return null once the fragment is no longer associated, and
        // navigation is then skipped.
        if (getFragmentManager() != null) {
            MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
        }
    }
}
