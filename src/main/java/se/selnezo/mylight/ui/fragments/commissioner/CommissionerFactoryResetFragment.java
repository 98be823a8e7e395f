/*
 * Shows the units that can be factory reset one at a time, plus an item that resets the whole
 * system, and drives each reset through a small state machine. The state field decides what
 * updateUnitList renders: one status message while syncing, blinking or resetting, or the full
 * unit list in WAIT. Scans, blinks and resets move the state away from WAIT, and delayed Handler
 * callbacks or local broadcasts move it back. Two LocalBroadcastManager receivers are registered
 * in onViewCreated and removed on detach or disconnect. They react to sync results and to the
 * master dropping the connection, which clears the back stack to the scanner screen.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.model.masters.MyLightMaster;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemIconLeftRight;
import se.selnezo.mylight.ui.customList.CustomListItemImageMessage;
import se.selnezo.mylight.ui.customList.CustomListItemMessage;

public class CommissionerFactoryResetFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Delay in milliseconds between starting a slave scan and the callback that stops the spinner
	 * and returns to WAIT.
	 */
	private static final int SCAN_PERIOD = 2000;
	/**
	 * WAIT is the only state in which the units and their actions are listed; every other state
	 * shows a single status message.
	 */
	private enum ResetState { WAIT, SYNCING, BLINKING, RESETING }
	/**
	 * Rebuilt on every updateUnitList call; listItemClicked indexes into it by list position, so
	 * it must match what the adapter shows.
	 */
	ArrayList<CustomListItem> menuItems;
	BroadcastReceiver masterDisconnectedReceiver, commissionerSyncedReceiver;
	private SwipeRefreshLayout swipeLayout;
	private ResetState currentState = ResetState.WAIT;
	/**
	 * End-of-scan callbacks are posted here so they can be cleared when a new scan starts or the
	 * fragment detaches.
	 */
	private Handler scanHandler = new Handler();
	
	public CommissionerFactoryResetFragment() {}

	// newInstance constructor for creating fragment with arguments
	public static CommissionerFactoryResetFragment newInstance() {
		CommissionerFactoryResetFragment fragment = new CommissionerFactoryResetFragment();
		// The arguments bundle is empty, and the fragment reads no arguments.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_commissioner_reset, container, false);
    }
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		setHasOptionsMenu(true);
		
		getListView().setDividerHeight(0);
		getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
		getListView().setSelector(R.color.FirstTransparentBlack);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	listItemClicked(position);
	        }
	    });
		
		getListView().setFooterDividersEnabled(false);
		getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.Primary, R.color.White, R.color.Primary, R.color.White);
		// The spinner starts on because this method begins a scan straight away.
		swipeLayout.setRefreshing(true);
		
		// A view recreated from the back stack registers new receivers, so the previous ones go first
		if (masterDisconnectedReceiver != null) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
		if (commissionerSyncedReceiver != null) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);

		// Handle if the current connected master disconnects
		masterDisconnectedReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) { 
	        	// Exceptions from the handler are printed instead of propagating into the
	        	// broadcast dispatch.
	        	try { masterDisconnected(); } catch (Exception e) { e.printStackTrace(); } 
	        }
	    };
	    
		// Update when data has been modified
		commissionerSyncedReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) { 
	        	// A broadcast without a "success" extra is treated as a failure.
	        	try { commissionerDataSynced(intent.getBooleanExtra("success", false)); } catch (Exception e) { e.printStackTrace(); } 
	        }
	    };
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
			masterDisconnectedReceiver,
		    new IntentFilter("MasterDisconnectedNotification"));
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
			commissionerSyncedReceiver,
			new IntentFilter("CommissionerSyncedNotification"));

		// Forces WAIT so that a recreated view always starts a fresh scan, whatever state was left
		// over.
		currentState = ResetState.WAIT;
		scanForSlaves();
	}
	
	public void onRefresh() {
		// The spinner is only forced on in WAIT; in any other state scanForSlaves ignores the
		// request.
		if (currentState == ResetState.WAIT) {
			swipeLayout.setRefreshing(true);
		}
		scanForSlaves();
	}
	
	private void scanForSlaves() {
		// Clears any pending end-of-scan callback first when a new scan starts, so a repeated
		// refresh cannot leave an older timer that flips the state back to WAIT early.
		if (scanHandler != null && currentState == ResetState.WAIT) scanHandler.removeCallbacksAndMessages(null);

		// A scan only starts from WAIT; pulling to refresh while blinking, syncing or resetting
		// keeps the pending end-of-scan callback and leaves the current screen in place.
		if (currentState == ResetState.WAIT) {
			// SYNCING is set before updateUnitList so the screen shows the syncing message, not
			// the units, while the scan runs.
			currentState = ResetState.SYNCING;
			updateUnitList();
			Application.masterInstance().scanForSlaves(true);
			
			if (scanHandler != null) {
				// After SCAN_PERIOD (2000 ms) this hides the spinner, returns to WAIT and redraws
				// the list from the units the master holds at that moment.
				scanHandler.postDelayed(new Runnable() {
			        @Override 
			        public void run() {
			        	try {
			        		swipeLayout.setRefreshing(false);
			        		currentState = ResetState.WAIT;
			        		updateUnitList();
			        	} catch (Exception e) { e.printStackTrace(); } 
			        }
			    }, SCAN_PERIOD);
			}
		}
	}
	
	public void updateUnitList() {
		// Guards against delayed callbacks and broadcasts that arrive after the fragment was
		// removed, since getActivity and getString need an attached fragment.
		if (!isAdded()) return;
		
		getActivity().getActionBar().setTitle("  Reset system");
		
		// A fresh list each time, so items from the previous state are dropped.
		menuItems = new ArrayList<CustomListItem>();
		
		if (currentState == ResetState.BLINKING) {
			// Information about blinking
			menuItems.add(new CustomListItemImageMessage(getString(R.string.commissioner_reset_blinking)));
		} 
		else if (currentState == ResetState.SYNCING) {
			// Information about syncing
			menuItems.add(new CustomListItemImageMessage(getString(R.string.commissioner_reset_syncing)));
		} 
		else if (currentState == ResetState.RESETING) {
			// Information about reseting
			menuItems.add(new CustomListItemImageMessage(getString(R.string.commissioner_reset_reseting)));
		} 
		else {
			// All commissioned units are possible to factory reset
			menuItems.add(new CustomListItemMessage(getResources().getString(R.string.commissioner_reset_system_header), getResources().getColor(R.color.Primary)));

			int numberOfFollowers = 1;
			
			// A unit counts when it is commissioned, connected and has an address above zero; the
			// loop below uses the same test to pick the rows.
			for (MyLightUnit u : Application.masterInstance().units) {
				if (u.isCommissioned && u.isConnected && u.address.address > 0) {
					numberOfFollowers++;
				}
			}
					
			if (numberOfFollowers == 0) {
				CustomListItemMessage msg = new CustomListItemMessage(getResources().getString(R.string.commissioner_reset_system_nothing_found), getResources().getColor(R.color.White));
				msg.textColor = R.color.DarkGray;
				menuItems.add(msg);
			} 
			else {
				for (final MyLightUnit u : Application.masterInstance().units) {
					// The master unit is listed even when it fails the follower test. For example,
					// a master plus two qualifying followers gives three unit rows, the master's
					// name suffixed " (Master)".
					if ((u.isCommissioned && u.isConnected && u.address.address > 0) || (u == Application.masterInstance().masterUnit())) {
						
						String unitName = u.name;
						if (u == Application.masterInstance().masterUnit()) {
							unitName += " (Master)";
						}
						
						CustomListItemIconLeftRight unitItem = new CustomListItemIconLeftRight(R.drawable.icon_blink, unitName, R.drawable.icon_disconnect, true);
						unitItem.bgColor = getResources().getColor(R.color.White);
						unitItem.textColor = R.color.Black;
						unitItem.iconColor = R.color.Primary;
						unitItem.iconRightColor = R.color.Primary;
						unitItem.dividerColor = R.color.FirstTransparentBlack;
						// Tapping the row opens the reset confirmation for this unit; the
						// right-hand icon only makes it blink.
						unitItem.onClick = new ResetSlaveCallable(u);
						// The blink shows the blinking message, asks the master to blink this
						// unit's address, and after 3000 ms returns to WAIT and redraws. This
						// Handler is not scanHandler, so onDetach does not clear it; the isAdded
						// check in updateUnitList covers a late call.
						unitItem.onIconClick = new Runnable() {
							@Override public void run() {
								currentState = ResetState.BLINKING;
								updateUnitList();
								Application.masterInstance().blinkUnit(u.address);
								
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override public void run() {
										try {
											currentState = ResetState.WAIT;
											updateUnitList();
										} catch (Exception e) { e.printStackTrace(); } 
									}
								}, 3000);
							}
						};
						menuItems.add(unitItem);				
					}
				}
			}
			
			// Reset the entire system
			CustomListItemIconLeftRight resetSystemItem = new CustomListItemIconLeftRight(R.drawable.icon_factory_reset_pan, getResources().getString(R.string.commissioner_reset_system_title), R.drawable.icon_chevron, true);
			// Background gradient built with intensity 20, marking the system-wide reset apart
			// from the per-unit rows.
			resetSystemItem.bgColor = Utils.gradientForSceneWithIntensity(getActivity(), 20);
			resetSystemItem.onClick = new Callable<Integer>() {
				public Integer call() throws Exception {
					CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
					builder.setMessage(getResources().getString(R.string.commissioner_reset_system_message))
							.setTitle(getResources().getString(R.string.commissioner_reset_system_title));
					
					// Add the buttons
					builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {}
				    });
					builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // On confirm, the RESETING message is shown first. The PAN is then
				        	   // factory reset, a syncpoint is sent and the stored master data
				        	   // keyed by the master's bleMac is cleared. After 10000 ms the
				        	   // master is hard disconnected.
				        	   currentState = ResetState.RESETING;
				        	   updateUnitList();
				        	   Application.masterInstance().factoryResetPan();
				        	   Application.masterInstance().sendSyncpoint();		
				        	   Application.userInstance().resetMasterData(Application.masterInstance().masterUnit().bleMac);
				        	   new Handler().postDelayed(new Runnable() {
								   @Override public void run() {
							        	try {
							        		// hard disconnect
							        		Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
							        	} catch (Exception e) { e.printStackTrace(); }
									   }
							   }, 10000);
				           }
				    });
					builder.create().show();
					return null;
				}
		    };
			menuItems.add(resetSystemItem);
			
			// Applied to every item built in WAIT, the header message included.
			for (CustomListItem item : menuItems) {
				item.minHeight = 60;
				item.divider = true;
				item.showIconRight = true;
			}
		}
			
		// The adapter is replaced on every redraw, not updated in place.
		setListAdapter(new CustomAdapter(getActivity(), menuItems));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// On detach the state returns to WAIT, pending scan callbacks are dropped and both
		// receivers are unregistered.
		currentState = ResetState.WAIT;
		
		try {
			if (scanHandler != null)
				scanHandler.removeCallbacksAndMessages(null);

			if (masterDisconnectedReceiver != null) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
			}
			
			if (commissionerSyncedReceiver != null) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	private void listItemClicked(int position) {
		// The position is used directly as an index into menuItems, the same list the adapter was
		// built from.
		CustomListItem item = menuItems.get(position);
		try {
			item.onClick.call();	
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Confirmation dialog for resetting a single unit, bound to the unit captured when the list
	 * was built.
	 */
	public class ResetSlaveCallable implements Callable<Integer> {
		MyLightUnit unit;
		
		public ResetSlaveCallable(MyLightUnit u) {
			unit = u;
		}
		
		public Integer call() throws Exception {
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
			builder.setMessage(getResources().getString(R.string.commissioner_reset_follower_message) + " " + unit.name)
					.setTitle(getResources().getString(R.string.commissioner_reset_follower_title));
			// Add the buttons
			builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {}
			    });
			builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
		        	   	// RESETING is shown before the reset call so the screen changes as soon as
		        	   	// the user confirms.
		        	   	currentState = ResetState.RESETING;
		        	   	updateUnitList();
			        	unit.factoryResetSlave();
			        	
			        	// If you factory reset yourself we should disconnect
			        	if (unit == Application.masterInstance().masterUnit()) {
			        		Application.userInstance().resetMasterData(Application.masterInstance().masterUnit().bleMac);
			        	   	new Handler().postDelayed(new Runnable() {
							   @Override public void run() {
						        	try {
						        		// hard disconnect
						        		Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
						        	} catch (Exception e) { e.printStackTrace(); } 
								   }
							}, 10000);
						}
						else {
							new Handler().postDelayed(new Runnable() {
								   @Override public void run() {
							        	try {
							        		// WAIT has to be set first, because scanForSlaves only
							        		// starts a scan from WAIT.
							        		currentState = ResetState.WAIT;
							        		scanForSlaves();
							        	} catch (Exception e) { e.printStackTrace(); } 
								   }
							}, 10000);
						}
		           }
			    });
			builder.create().show();
			return null;
		} 
	}
	
	/**
	 * In RESETING, a successful sync leaves the state unchanged while the disconnect is awaited,
	 * and a failed one shows an error and returns to WAIT. In any other state the sync returns to
	 * WAIT at once, which can cut the syncing or blinking message short before its timer fires.
	 */
	private void commissionerDataSynced(boolean success) {
		Log.d("---", "commissionerDataSynced! Factory reset " + success);

		if (currentState.equals(ResetState.RESETING) && success) {
			// Nothing to do, the commisioner master will disconnect
		} else if (currentState.equals(ResetState.RESETING) && !success) {
			Utils.showDialog(getActivity(), getString(R.string.general_error),  getString(R.string.commissioner_factoryreset_reset_failed));
			currentState = ResetState.WAIT;
			updateUnitList();
		} else {
			currentState = ResetState.WAIT;
			updateUnitList();
		}
	}

	/**
	 * Leaves the screen after the master connection drops: the state goes back to WAIT and both
	 * receivers are unregistered.
	 */
	private void masterDisconnected() {
		currentState = ResetState.WAIT;
		
		// No more updates, we got disconnected
		if (masterDisconnectedReceiver != null && isAdded()) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
		}
		
		if (commissionerSyncedReceiver != null && isAdded()) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
		}
		
		// Without a fragment manager the back stack cannot be wiped, so navigation is skipped.
		if (getFragmentManager() != null) {
			MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
		}
	}
}
