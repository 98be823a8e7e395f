/*
 * Base list fragment for the scene screens. It holds the scene index and name, puts the name in
 * the action bar and turns on the options menu. It also supplies two notice dialogs with a single
 * OK button.
 */
package se.selnezo.mylight.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.CustomDialog;

/**
 * Base for the scene settings screens; the creator sets sceneIndex and sceneName and puts them in
 * the arguments too, which onCreate reads back when the fragment is made again.
 */
public class LightSettingsGenericFragment extends ListFragment {

    /**
     * Stays at its default of 0 when the arguments lack "sceneName" and nothing is assigned
     * directly.
     */
    public int sceneIndex;
    public String sceneName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both values are read only when "sceneName" is present; otherwise any values assigned
        // directly to the fields are kept.
        if (args != null && args.containsKey("sceneName")) {
            sceneIndex = args.getInt("sceneIndex");
            sceneName = args.getString("sceneName");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getActionBar().setTitle("  " + sceneName);

        setHasOptionsMenu(true);
    }

    /**
     * The OK listener is empty, so the button just closes the dialog. The adapt and mimic screen
     * shows this when its default-scene checkbox reports unchecked.
     */
    protected void showNoChangeDefaultSceneDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage("One scene must be default.").setTitle(sceneName);
        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        CustomDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shown when a scene screen is about to make its scene active so that adjustments can apply.
     */
    protected void showSettingSceneToActiveDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage("Activated " + sceneName + " to allow for adjustments.").setTitle(sceneName);
        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }
}
