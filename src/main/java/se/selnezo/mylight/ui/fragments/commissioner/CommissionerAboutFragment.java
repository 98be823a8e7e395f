/*
 * Shows an "About" page for the connected master unit and its commissioned followers in a WebView,
 * and offers a plain-text copy by email through the options menu. Opening the view asks the
 * application to sync commissioner data and shows a waiting message. A small state machine then
 * advances on each "CommissionerSyncedNotification": the first moves to a follower phase and
 * schedules a sync point after 10 seconds, the second renders the full HTML. A
 * "MasterDisconnectedNotification" unregisters both receivers and returns navigation to the
 * scanner. getAboutHtml and getAboutString read the same shared unit list and toggle the share
 * item.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.FeatureSupportUtils;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;

public class CommissionerAboutFragment extends Fragment {
    private static final String TAG = CommissionerAboutFragment.class.getSimpleName();
    /**
     * Set when the menu is inflated or an item is selected. It stays null until then, so both text
     * builders null-check it before enabling or disabling.
     */
    MenuItem shareButton;
    WebView aboutView;
    BroadcastReceiver commissionerSyncedReceiver;
    BroadcastReceiver masterDisconnectedReceiver;
    /**
     * Reset to STATE_SYNCING_MASTER on each view creation and advanced only by
     * commissionerDataSynced.
     */
    private AboutState currentState = AboutState.STATE_SYNCING_MASTER;

    /**
     * The phases run in declaration order. STATE_IDLE is final until the view is created again.
     */
    private enum AboutState {
        STATE_SYNCING_MASTER,
        STATE_SYNCING_FOLLOWERS,
        STATE_IDLE
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This is only called because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.commissioner_email, menu);
        shareButton = menu.findItem(R.id.shareAction);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item is stored as shareButton when the menu is created and again when a menu
        // item is selected, so the builders can enable or disable it.
        shareButton = item;
        // Only the share item is handled here. Any other item falls through to the superclass.
        if (item.getItemId() == R.id.shareAction) {
            Intent email = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email-style messages.
            email.setType("message/rfc822");
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.commissioner_about_system_info) + " " + Application.masterInstance().masterUnit().projectName);
            // The body is built from the model at tap time, so it can be shared before the second
            // sync notification has arrived.
            email.putExtra(Intent.EXTRA_TEXT, getAboutString());

            try {
                startActivity(Intent.createChooser(email, getString(R.string.commissioner_about_share_by_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this.getActivity(), getString(R.string.commissioner_about_no_email_client), Toast.LENGTH_SHORT).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_commissioner_about, container, false);
        // Enables the share menu for this fragment.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aboutView = (WebView) view.findViewById(R.id.aboutView);
        // A recreated view syncs again from the start.
        currentState = AboutState.STATE_SYNCING_MASTER;

        // A recreated view first drops the receivers of the previous view. Otherwise both pairs
        // would stay registered and each notification would be handled twice.
        if (masterDisconnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if (commissionerSyncedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        masterDisconnectedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any exception is only printed, so a failure cannot escape the broadcast
                    // callback.
                    CommissionerAboutFragment.this.masterDisconnected();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        commissionerSyncedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    CommissionerAboutFragment.this.commissionerDataSynced();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };


        // Both receivers are registered on every view creation, replacing those of an earlier
        // view, and removed in onDetach or on master disconnect.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver, new IntentFilter("CommissionerSyncedNotification"));

        // Until the first sync notification arrives, the page shows only the syncing message.
        if (aboutView != null) {
            String html = "<html><head><style>body{font-family:sans-serif;font-size:16px;padding:0px;margin:0px;}</style></head>" +
                    "<body><br><br><center>" + getString(R.string.commissioner_utillist_follower_syncing_msg) + "</center></body></html>";
            // A null base URL and UTF-8 encoding are used. The content is built inline, not loaded
            // from a file.
            aboutView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        getActivity().getActionBar().setTitle("  About");
        // Sync is requested only after both receivers are registered, so a notification sent in
        // reply is not missed.
        Application.masterInstance().syncCommissionerData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering needs getActivity(). Any failure here is caught and printed, so onDetach
        // itself never throws.
        try {
            if (masterDisconnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
            }
            if (commissionerSyncedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // HTML description of the master and its followers, shown in the web view
    private String getAboutHtml() {
        // Falls back to an error page if anything below throws, for example a missing master unit.
        String rv = "";
        try {
            String slaveRows = "";
            // The list is locked while it is iterated, so other code that locks the same list
            // cannot change it partway through.
            synchronized (Application.masterInstance().units) {
                for (MyLightUnit slave : Application.masterInstance().units) {
                    // Skips any unit that is not commissioned, not connected or has an address of
                    // 0 or below. Only real followers are listed.
                    if (!slave.isCommissioned || !slave.isConnected || slave.address.address <= 0) {
                        continue;
                    }
                    String power = getString(R.string.commissioner_slavesettings_error_retrieving_data);
                    // A negative lampPower shows the error text. Otherwise the value gets " Watt",
                    // so 40 gives "40 Watt".
                    if (slave.lampPower >= 0) {
                        power = String.format("%s", slave.lampPower) + " Watt";
                    }
                    String offset = getString(R.string.commissioner_slavesettings_error_retrieving_data);
                    // The offset is shown only when it is above 0, as the harvestArray label at
                    // the index from harvestOffsetToIndex. 0 or below shows the error text.
                    if (slave.harvestSlaveOffset > 0) {
                        offset = Utils.harvestArray[Utils.harvestOffsetToIndex(slave.harvestSlaveOffset)];
                    }

                    // The two branches differ only in the has-PIR row, which is added when
                    // followers support PIR.
                    if (!FeatureSupportUtils.followersSupportPIR()) {
                        // Follower rows set the oddrow class directly instead of using rowStr, so
                        // their shading always starts plain and does not change rowStr's
                        // alternation.
                        slaveRows += "<tr><td><strong>" + getString(R.string.commissioner_abouthtml_follower_name) + "</strong></td><td><strong>" + slave.name + "</strong></td></tr>" +
                                "<tr class=\"oddrow\"><td>" + getString(R.string.commissioner_abouthtml_follower_address) + "</td><td>" + slave.address.address + "</td></tr>" +
                                "<tr><td>" + getString(R.string.commissioner_utillist_follower_sn) + "</td><td>" + slave.serialNumber + "</td></tr>" +
                                "<tr class=\"oddrow\"><td>" + getString(R.string.commissioner_abouthtml_follower_firmware) + "</td><td>" + slave.firmwareMajor + "." + slave.firmwareMinor + "</td></tr>" +
                                "<tr><td>" + getString(R.string.commissioner_utillist_follower_luminaire_power) + "</td><td>" + power + "</td></tr>" +
                                "<tr class=\"oddrow\"><td>" + getString(R.string.commissioner_utillist_follower_adapt_offset) + "</td><td>" + offset + "</td></tr>" +
                                "<tr><td colspan=\"2\"><hr></td></tr>";
                    } else {
                        String hasPir = slave.hasPir ? getString(R.string.general_true) : getString(R.string.general_false);

                        slaveRows += "<tr><td><strong>" + getString(R.string.commissioner_abouthtml_follower_name) + "</strong></td><td><strong>" + slave.name + "</strong></td></tr>" +
                                "<tr class=\"oddrow\"><td>" + getString(R.string.commissioner_abouthtml_follower_address) + "</td><td>" + slave.address.address + "</td></tr>" +
                                "<tr><td>" + getString(R.string.commissioner_utillist_follower_sn) + "</td><td>" + slave.serialNumber + "</td></tr>" +
                                "<tr class=\"oddrow\"><td>" + getString(R.string.commissioner_abouthtml_follower_firmware) + "</td><td>" + slave.firmwareMajor + "." + slave.firmwareMinor + "</td></tr>" +
                                "<tr><td>" + getString(R.string.commissioner_utillist_follower_luminaire_power) + "</td><td>" + power + "</td></tr>" +
                                "<tr class=\"oddrow\"><td>" + getString(R.string.commissioner_utillist_follower_adapt_offset) + "</td><td>" + offset + "</td></tr>" +
                                "<tr><td>" + getString(R.string.commissioner_utillist_follower_has_pir) + "</td><td>" + hasPir + "</td></tr>" +
                                "<tr><td colspan=\"2\"><hr></td></tr>";

                    }
                }
            }

            // The alternating row colour comes from the scene gradient at intensity 90. Its alpha
            // is masked off and the rest printed as six hex digits, so 0xFF336699 becomes
            // "#336699".
            int divBg = Utils.gradientForSceneWithIntensity(getActivity(), 90);
            String divBgString = "#" + String.format("%06X", (0xFFFFFF & divBg));
            MyLightUnit master = Application.masterInstance().masterUnit();
            String styles = "<style>body{font-family:sans-serif;font-size:16px;padding:0px;margin:0px;}h2{padding:20px;}td{padding:10px;}.oddrow{background:" + divBgString + "}</style>";

            String html = "<html><head>" + styles + "</head><body>";
            html += "<h2>" + master.projectName + "</h2>";
            html += "<table border=0 width=\"100%\">";
            // Master rows go through rowStr. nextRowShouldBeOdd keeps its value between calls, so
            // the first row's shading depends on how many rows earlier calls produced.
            html += rowStr("<td><strong>Master Name:</strong></td><td><strong>" + master.name + "</strong></td>");
            html += rowStr("<td>Address:</td><td>" + master.bleMac + "</td>");
            html += rowStr("<td>S/N:</td><td>" + master.serialNumber + "</td>");
            html += rowStr("<td>PIN Code:</td><td>" + Application.masterInstance().pinCode + "</td>");
            html += rowStr("<td>Firmware:</td><td>" + master.firmwareMajor + "." + master.firmwareMinor + "</td>");
            html += rowStr("<td>BT Firmware:</td><td>" + master.firmwareBleMajor + "." + master.firmwareBleMinor + "</td>");
            html += "<tr><td colspan=\"2\"><hr></td></tr>";

            String delay;
            String disableDelay;

            // For connectionType 2, both the Bluetooth delay and the extension delay show the
            // disabled label. Otherwise each is looked up through timeoutToIndex.
            if (master.connectionType == 2) {
                delay = getString(R.string.commissioner_abouthtml_disabled);
                disableDelay = delay;
            } else {
                delay = Utils.profileTimeoutArray[Utils.timeoutToIndex(master.bleTimeout)];
                disableDelay = Utils.timeoutArray[Utils.timeoutToIndex(master.enforcedPirTimeout)];
            }

            html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_luminarie_power) + "</td><td>" + String.format("%s", master.lampPower) + " Watt</td>");
            // connectionType is used directly as an index into connectionTypeArray, so it must be
            // within that array's range.
            html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_connection_type) + "</td><td>" + Utils.connectionTypeArray[master.connectionType] + "</td>");
            html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_bluetooth_delay) + "</td><td>" + delay + "</td>");

            // The default scene row appears only when the master's firmware is at least the
            // version constants in CommissionerDefaultSettingsFragment.
            if (master.firmwareAtLeast(CommissionerDefaultSettingsFragment.DEFAULT_SCENE_MIN_VERSION_MAJOR, CommissionerDefaultSettingsFragment.DEFAULT_SCENE_MIN_VERSION_MINOR)) {
                html += rowStr("<td>" + getString(R.string.commissioner_defaultsettings_scene) + "</td>" +
                        "<td>" + master.defaultScene.name + "</td>");
            }

            // The colour temperature row appears only on masters with colour temperature enabled.
            if (master.colorTemperatureEnabled) {
                html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_default_colortemp) + "</td>" +
                        "<td>" + Utils.temperatureArray[Utils.temperatureToIndex(master.defaultScene.temperature)] + "</td>");
            }

            html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_default_intensity) + "</td>" +
                    "<td>" + Utils.intensityArray[Utils.intensityToIndex(master.defaultScene.intensity)] + "</td>");

            html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_sensor_to_off) + "</td><td>" + Utils.timeoutArray[Utils.timeoutToIndex(master.pirTimeout)] + "</td>");
            html += rowStr("<td>" + getString(R.string.commissioner_abouthtml_bt_extension_to_off) + "</td><td>" + disableDelay + "</td>");

            html += "<tr><td colspan=2><hr></td></tr>";

            // Follower rows come after the master section and its separator.
            html += slaveRows;
            html += "</table></body></html>";

            rv = html;

            // A successful build enables sharing. The catch block below disables it and returns an
            // error page.
            if (shareButton != null) {
                shareButton.setEnabled(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to display information about the hardware", ex);
            rv = "<html><br><br><center>" + getString(R.string.commissioner_abouthtml_error_msg) +
                    "</center></html>";
            if (shareButton != null) {
                shareButton.setEnabled(false);
            }
        }

        return rv;
    }

    /**
     * Alternation flag shared by every rowStr call for the life of the fragment.
     */
    private boolean nextRowShouldBeOdd = false;

    // Wraps the cells in a table row, alternating the row background
    private String rowStr(String row) {
        String rv;

        if (nextRowShouldBeOdd) {
            rv = "<tr class=\"oddrow\">" + row + "</tr>";
        } else {
            rv = "<tr>" + row + "</tr>";
        }

        // Flips after every row. Starting from false, the first row is plain, the second oddrow,
        // the third plain again.
        nextRowShouldBeOdd = !nextRowShouldBeOdd;

        return rv;
    }

    /**
     * Builds the plain-text email body. It uses the same follower filter as getAboutHtml, but each
     * follower shows only name, address, firmware, power and offset. On failure it returns the
     * error text and leaves the share item as it was.
     */
    private String getAboutString() {
        String rv = "";
        try {
            String lights = "";
            synchronized (Application.masterInstance().units) {
                for (MyLightUnit slave : Application.masterInstance().units) {
                    if (!slave.isCommissioned || !slave.isConnected || slave.address.address <= 0) {
                        continue;
                    }

                    // Same rule as the HTML page: a negative power gives the error text.
                    String lumPower = getString(R.string.commissioner_slavesettings_error_retrieving_data);

                    if (slave.lampPower >= 0) {
                        lumPower = String.format("%s", slave.lampPower) + " Watt";
                    }

                    String adapt = getString(R.string.commissioner_slavesettings_error_retrieving_data);

                    // Same rule as the HTML page: an offset of 0 or below gives the error text.
                    if (slave.harvestSlaveOffset > 0) {
                        adapt = Utils.harvestArray[Utils.harvestOffsetToIndex(slave.harvestSlaveOffset)];
                    }

                    // Each follower starts with a dashed separator line, and the followers are
                    // appended after all master fields.
                    lights += "\n----------------\n"
                            + getString(R.string.commissioner_abouthtml_follower_name) + " " + slave.name + "\n"
                            + getString(R.string.commissioner_abouthtml_follower_address) + " " + slave.address.address + "\n"
                            + getString(R.string.commissioner_abouthtml_follower_firmware) + " " + slave.firmwareMajor + "." + slave.firmwareMinor + "\n\n"
                            + getString(R.string.commissioner_abouthtml_follower_luminaire_power) + " " + lumPower + "\n"
                            + getString(R.string.commissioner_abouthtml_adapt_follower_offset) + " " + adapt + "\n";
                }
            }

            MyLightUnit master = Application.masterInstance().masterUnit();

            String disableDelay;
            String delay;

            // Same delay rule as getAboutHtml: connectionType 2 shows the disabled label for both
            // delays.
            if (master.connectionType == 2) {
                delay = getString(R.string.commissioner_abouthtml_disabled);
                disableDelay = delay;
            } else {
                delay = Utils.profileTimeoutArray[Utils.timeoutToIndex(master.bleTimeout)];
                disableDelay = Utils.timeoutArray[Utils.timeoutToIndex(master.enforcedPirTimeout)];
            }

            // Each field is written as "label value" on its own line, with blank lines between the
            // project, identity and settings groups.
            String text = getString(R.string.commissioner_abouthtml_project_name) + " " + master.projectName + "\n\n"
                    + getString(R.string.commissioner_abouthtml_master_name) + " " + master.name + "\n"
                    + getString(R.string.commissioner_abouthtml_address) + " " + master.bleMac + "\n"
                    + getString(R.string.commissioner_abouthtml_serial_number) + " " + master.serialNumber + "\n"
                    + getString(R.string.commissioner_abouthtml_pin_code) + " " + Application.masterInstance().pinCode + "\n"
                    + getString(R.string.commissioner_abouthtml_firmware) + " " + master.firmwareMajor + "." + master.firmwareMinor + "\n"
                    + getString(R.string.commissioner_abouthtml_bt_firmware) + " " + master.firmwareBleMajor + "." + master.firmwareBleMinor + "\n\n"
                    + getString(R.string.commissioner_abouthtml_luminarie_power) + " " + String.format("%s", master.lampPower) + " Watt\n"
                    + getString(R.string.commissioner_abouthtml_connection_type) + " " + Utils.connectionTypeArray[master.connectionType] + "\n"
                    + getString(R.string.commissioner_abouthtml_bluetooth_delay) + " " + delay + "\n";

            // The same firmware and colour temperature conditions as the HTML page decide whether
            // these lines appear.
            if (master.firmwareAtLeast(CommissionerDefaultSettingsFragment.DEFAULT_SCENE_MIN_VERSION_MAJOR, CommissionerDefaultSettingsFragment.DEFAULT_SCENE_MIN_VERSION_MINOR)) {
                text += getString(R.string.commissioner_defaultsettings_scene) + " " + master.defaultScene.name + "\n";
            }

            if (master.colorTemperatureEnabled) {
                text += getString(R.string.commissioner_abouthtml_default_colortemp) + " " +
                        Utils.temperatureArray[Utils.temperatureToIndex(master.defaultScene.temperature)] + "\n";
            }

            text += getString(R.string.commissioner_abouthtml_default_intensity) + " " +
                    Utils.intensityArray[Utils.intensityToIndex(master.defaultScene.intensity)] + "\n";

            text += getString(R.string.commissioner_abouthtml_sensor_to_off) + " " +
                    Utils.timeoutArray[Utils.timeoutToIndex(master.pirTimeout)] + "\n"
                    + getString(R.string.commissioner_abouthtml_bt_extension_to_off) + " " + disableDelay + "\n"
                    + lights;

            rv = text;

            if (shareButton != null) {
                shareButton.setEnabled(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to display information about the hardware", ex);
            rv = getString(R.string.commissioner_abouthtml_error_msg);
        }

        return rv;
    }

    private void commissionerDataSynced() {
        // The first sync notification after view creation only switches the page to the
        // follower-syncing message. The summary is not rendered yet.
        if (currentState == AboutState.STATE_SYNCING_MASTER) {
            currentState = AboutState.STATE_SYNCING_FOLLOWERS;
            String html = "<html><head><style>body{font-family:sans-serif;font-size:16px;padding:0px;margin:0px;}</style></head>" +
                    "<body><br><br><center>" + getString(R.string.commissioner_utillist_follower_syncing_followers) + "</center></body></html>";
            aboutView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            // Request a sync point from the followers after a delay
            Handler handler = new Handler();
            // After 10 seconds a sync point is sent. The next sync notification then moves the
            // state to idle and renders the summary.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        Application.masterInstance().sendSyncpoint();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 10000);  // 10 seconds
        } else if (currentState == AboutState.STATE_SYNCING_FOLLOWERS) {
            currentState = AboutState.STATE_IDLE;
            aboutView.loadDataWithBaseURL(null, getAboutHtml(), "text/html", "utf-8", null);
        }
    }

    /**
     * Callback that is called if the master disconnects
     */

    private void masterDisconnected() {
        // Unregistering needs the activity, so it is skipped when the fragment is no longer added.
        if ((masterDisconnectedReceiver != null) && isAdded()) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if ((commissionerSyncedReceiver != null) && isAdded()) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }
        // The back stack is wiped to the scanner state only when a fragment manager is still
        // available.
        if (getFragmentManager() != null) {
            MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
        }
    }
}
