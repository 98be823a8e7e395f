/*
 * Shows the security-mode screen. Opening it hides the action bar, calls
 * toggleTabletNavigation(true) on the activity and soft-disconnects the master instance. The
 * disable button asks for confirmation first. Confirming shows the action bar again, calls
 * toggleTabletNavigation(false), clears security mode on the user instance and soft-disconnects
 * the master instance again.
 */
package se.selnezo.mylight.ui.fragments;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.CustomDialog;

public class SecurityFragment extends Fragment {

    public static SecurityFragment newInstance() {
        SecurityFragment fragment = new SecurityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("  Security Mode");
        actionBar.hide();

        // The Application context is only cast to MyActivity when it is set.
        if (Application.getInstance().getContext() != null) {
            ((MyActivity)Application.getInstance().getContext()).toggleTabletNavigation(true);
        }

        // Entering security mode drops the master connection through a soft disconnect.
        Application.masterInstance().softDisconnect();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security, container, false);

        // The only control on this screen; it opens the confirmation dialog.
        Button disableButton = view.findViewById(R.id.buttonDisableSecurityMode);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisableDialog();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void showDisableDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        // These dialog texts are fixed English strings, unlike the button labels, which come from
        // resources.
        String message =    "Are you sure you want to disable Security Mode?";
        String title = "Security Mode";
        builder.setMessage(message).setTitle(title);
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; security mode stays on.
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.security_disable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Restores the action bar and the navigation only when a context is available; the
                // user setting is cleared either way.
                if (Application.getInstance().getContext() != null) {
                    Application.getInstance().getContext().getActionBar().show();
                    ((MyActivity)Application.getInstance().getContext()).toggleTabletNavigation(false);
                }
                // Security mode is cleared on the user instance before the second soft disconnect.
                Application.userInstance().setSecurityMode(false);
                Application.masterInstance().softDisconnect();
            }
        });

        builder.create().show();
    }
}
