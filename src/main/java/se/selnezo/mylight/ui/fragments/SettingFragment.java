/*
 * Shows a settings list with an "Advanced" header and two switches: Configuration, backed by the
 * user instance's commissioner flag, and Engineering Units, backed by its geek mode flag. Each
 * switch starts from the stored value and writes its new state back when changed. Switching
 * Configuration on also shows an alert. Every change of Configuration sends a local
 * CommissioningToggledNotification broadcast.
 */
package se.selnezo.mylight.ui.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemSwitch;

public class SettingFragment extends ListFragment {

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDividerHeight(0);

        getView().setBackgroundResource(R.drawable.bggradient);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("  " + getString(R.string.title_settings));

        // The list is built once per view creation, so the switches show the values stored at that
        // time.
        ArrayList<CustomListItem> menuItems = new ArrayList<CustomListItem>();
        menuItems.add(new CustomListItemHeader("Advanced"));
        final CustomListItemSwitch commissioningModeSwitch = new CustomListItemSwitch("Configuration");
        // The switch starts from the current commissioner flag.
        commissioningModeSwitch.on = Application.userInstance().getCommissioner();
        commissioningModeSwitch.onChangedState = new Runnable() {
            @Override
            public void run() {
                // The alert is only shown when the switch is turned on; the new state is stored
                // whether it is turned on or off.
                if (commissioningModeSwitch.on) {
                    Utils.showDialog(getActivity(), getString(R.string.commissioner_mode_alert_title), getString(R.string.commissioner_mode_alert_text));
                }
                Application.userInstance().setCommissioner(commissioningModeSwitch.on);
                // The broadcast goes out after setCommissioner has been called with the new state.
                notifyCommissioningToggled();

                Log.i("CAB", "Commissioning mode " + Application.userInstance().getCommissioner());
            }
        };

        menuItems.add(commissioningModeSwitch);

        final CustomListItemSwitch geekModeSwitch = new CustomListItemSwitch("Engineering Units");
        // Starts from the stored geek mode value and, unlike Configuration, sends no broadcast
        // when changed.
        geekModeSwitch.on = Application.userInstance().getGeekMode();
        geekModeSwitch.onChangedState = new Runnable() {
            @Override
            public void run() {
                Application.userInstance().setGeekMode(geekModeSwitch.on);
                Log.i("CAB", "Geek mode " + Application.userInstance().getGeekMode());
            }
        };

        menuItems.add(geekModeSwitch);

        // A CustomAdapter over the header and both switches backs the list.
        setListAdapter(new CustomAdapter(getActivity(), menuItems));
    }

    private void notifyCommissioningToggled() {
        // The intent carries only its action name and no state.
        Intent intent = new Intent("CommissioningToggledNotification");
        // LocalBroadcastManager delivers the intent only to receivers registered within this app's
        // process.
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
    }
}
