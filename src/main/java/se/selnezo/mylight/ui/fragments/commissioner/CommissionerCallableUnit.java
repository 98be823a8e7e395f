/*
 * Opens a dialog with a number picker over Utils.harvestArray for one list item. On Ok, the picked
 * index and its matching array entry are written back to that item. The caller learns nothing of
 * the choice from call's return value, which is -1 when the fragment or item is missing and null
 * otherwise.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.DialogInterface;

import androidx.fragment.app.ListFragment;

import java.util.concurrent.Callable;

import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomListItem;

public class CommissionerCallableUnit implements Callable {
    private ListFragment parentFragment;
    private CustomListItem parentItem;

    public CommissionerCallableUnit(ListFragment parentFragment, CustomListItem parentItem)
    {
        this.parentFragment = parentFragment;
        this.parentItem = parentItem;
    }

    @Override
    public Integer call() throws Exception {
        // The fragment supplies the activity used as the dialog's context, and the item supplies
        // the starting value and receives the result.
        if(parentFragment != null && parentItem != null)
        {
            CustomDialog.Builder builder = new CustomDialog.Builder(parentFragment.getActivity(), R.style.MyDialog);
            builder.setMessage(null).setTitle("Adapt follower offset");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Cancel leaves the item unchanged.
                public void onClick(DialogInterface dialog, int id) { }
            });
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The picker value is an index, so a pick of 2 stores harvestArray[2] as the
                    // text and 2 as intValue.
                    parentItem.extraText = Utils.harvestArray[((CustomDialog)dialog).numberPicker.getValue()];
                    parentItem.intValue = ((CustomDialog)dialog).numberPicker.getValue();
                    if(parentItem.extraTextView != null)
                    {
                        parentItem.extraTextView.setText(parentItem.extraText);
                    }
                }
            });
            // Preselects the item's current intValue.
            builder.setNumberPicker(Utils.harvestArray, parentItem.intValue);
            builder.create ().show ();
        }
        else
        {
            return -1;
        }
        // The selection is applied by the Ok listener, not reported through this value.
        return null;
    }
}
