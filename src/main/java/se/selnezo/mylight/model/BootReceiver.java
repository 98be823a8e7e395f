/*
 * Starts the main activity, marked with a bootStart extra set to true, whenever this receiver gets
 * a broadcast.
 */
package se.selnezo.mylight.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import se.selnezo.mylight.ui.MyActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Start the main activity on phone startup
        Log.d("BootReceiver", "Try phone startup");
        Intent activityIntent = new Intent(context, MyActivity.class);
        // A receiver's context is not an activity, so NEW_TASK is required for startActivity to
        // succeed here.
        activityIntent.setFlags(
                Intent.FLAG_FROM_BACKGROUND |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("bootStart", true);
        context.startActivity(activityIntent);
    }
}
