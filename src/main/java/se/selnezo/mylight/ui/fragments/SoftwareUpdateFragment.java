/*
 * Shows the software update screen: the app bundle version and the master unit's firmware and BLE
 * firmware versions, plus a button that starts an upload through the shared updater held by
 * Application.masterInstance(). Progress reaches the screen through local broadcasts named
 * "SoftwareUpdateStatusChangedNotification". On each broadcast the receiver reads the updater's
 * state and either refreshes the percentage or switches the screen to its finished or failed
 * layout. The receiver is registered in onViewCreated. onDetach removes it and stops the upload.
 */
package se.selnezo.mylight.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightBundleInfo;
import se.selnezo.mylight.model.MyLightSoftwareUpdater;
import se.selnezo.mylight.ui.R;

public class SoftwareUpdateFragment extends Fragment
{
    private static final String TAG = SoftwareUpdateFragment.class.getName();
    private Button uploadButton;
    private TextView progressText;
    private TextView infoHeaderText;
    private TextView infoBodyText;

    /**
     * Broadcast receiver for software update state changes.
     */
    private BroadcastReceiver stateChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Failures are caught and logged so that a broken UI update is never thrown out of the
            // broadcast callback.
            try
            {
                // A broadcast can arrive after the fragment has left its activity. Without this
                // guard, getString and the view updates would run with no host.
                if (!isAdded())
                {
                    return;
                }

                // The intent's extras are not read. The state always comes from the shared
                // updater, so any broadcast with this action simply triggers a re-read.
                MyLightSoftwareUpdater updater = Application.masterInstance().softwareUpdater;
                switch (updater.getUpdateState())
                {
                    case FINISHED:
                        uploadFinished();
                        break;
                    case FAILED:
                        uploadFailed();
                        break;
                    // Every state other than FINISHED and FAILED only refreshes the percentage.
                    // The button and info texts stay as startUpload left them.
                    default:
                        updateProgressText();
                        break;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "State changed failed", e);
            }
        }
    };

    /**
     * Builds the fragment with an empty arguments bundle. No arguments are read back anywhere in
     * this class.
     */
    public static SoftwareUpdateFragment newInstance()
    {
        SoftwareUpdateFragment fragment = new SoftwareUpdateFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public SoftwareUpdateFragment()
    {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MyLightBundleInfo info = MyLightSoftwareUpdater.getMasterBundleInfo();

        // With no bundle info the version line falls back to 0.0 instead of failing to build the
        // screen.
        if (info == null)
        {
            Log.e("CAB", "Missing bundle info");
            info = new MyLightBundleInfo();
            info.minor = 0;
            info.major = 0;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_software_update, container, false);

        uploadButton = (Button) view.findViewById(R.id.buttonStartUpload);
        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startUpload();
            }
        });

        progressText = (TextView) view.findViewById(R.id.textProgress);
        infoHeaderText = (TextView) view.findViewById(R.id.txtInfoHeader);
        infoBodyText = (TextView) view.findViewById(R.id.txtInfoBody);

        TextView versionsText = (TextView) view.findViewById(R.id.versionsText);

        // Builds three lines of text, label then major.minor. For example, bundle 1.4, firmware
        // 2.0 and BLE 3.1 give "<bundle label> 1.4\n<firmware label> 2.0\n<BLE label> 3.1".
        versionsText.setText(getString(R.string.software_update_app_bundle_version) + " " + info.major
                + "." + info.minor + "\n" + getString(R.string.software_update_firmware_version)
                + " " + Application.masterInstance().masterUnit().firmwareMajor + "."
                + Application.masterInstance().masterUnit().firmwareMinor + "\n"
                + getString(R.string.software_update_firmware_ble_version) + " "
                + Application.masterInstance().masterUnit().firmwareBleMajor + "."
                + Application.masterInstance().masterUnit().firmwareBleMinor);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState); // Always call the superclass first

        // Set the fragment title child in the action bar
        getActivity().getActionBar().setTitle("  " + getString(R.string.title_software_update));
        // update progress text to reflect current upload progress
        updateProgressText();
        // A view made again while attached drops the earlier registration first.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(stateChanged);
        // The action string must match exactly the one the updater broadcasts, or no state change
        // ever reaches this screen.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                stateChanged, new IntentFilter("SoftwareUpdateStatusChangedNotification"));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Detaching both unregisters the receiver and calls stopUpload on the updater, so leaving
        // this screen ends an upload in progress.
        stopUpload();
    }

    private void startUpload()
    {
        // The button is disabled and hidden so a second upload cannot be started while one runs.
        // It comes back only through uploadFailed.
        uploadButton.setEnabled(false);
        uploadButton.setText(getString(R.string.software_update_uploading));
        uploadButton.setVisibility(View.INVISIBLE);

        infoHeaderText.setText(R.string.software_updating_please_wait_text);
        infoBodyText.setText(R.string.software_leaving_screen_info_text);

        infoHeaderText.setVisibility(View.VISIBLE);
        infoBodyText.setVisibility(View.VISIBLE);

        Application.masterInstance().softwareUpdater.startUpload();
    }

    private void stopUpload()
    {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(stateChanged);
        Application.masterInstance().softwareUpdater.stopUpload();
    }

    private void updateProgressText()
    {
        // getProgress is treated as a fraction. It is scaled by 100 and truncated, so 0.456 gives
        // 45 and 1.02 gives 102.
        int percentDone = (int) (Application.masterInstance().softwareUpdater.getProgress() * 100);

        // The value is clamped to 0..100, so 102 is shown as 100% and -5 as 0%.
        if (percentDone < 0)
        {
            percentDone = 0;
        }
        else if (percentDone > 100)
        {
            percentDone = 100;
        }

        progressText.setText(percentDone + "%");
    }

    private void uploadFinished()
    {
        // The text is set to 100% directly instead of being read from getProgress, so the last
        // value shown is full even if the updater reports slightly less.
        progressText.setText("100%");
        uploadButton.setText(getString(R.string.software_update_finished));

        uploadButton.setVisibility(View.INVISIBLE);

        infoHeaderText.setText(R.string.software_update_successful_text);
        infoBodyText.setText(R.string.software_update_complete_instruction_text);
        infoHeaderText.setVisibility(View.VISIBLE);
        infoBodyText.setVisibility(View.VISIBLE);

    }

    private void uploadFailed()
    {
        // The button comes back visible and enabled with the failed label, so tapping it calls
        // startUpload again as a retry.
        uploadButton.setText(getString(R.string.software_update_failed));
        uploadButton.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(true);

        // The please-wait texts set by startUpload are hidden again.
        infoHeaderText.setVisibility(View.INVISIBLE);
        infoBodyText.setVisibility(View.INVISIBLE);
    }
}
