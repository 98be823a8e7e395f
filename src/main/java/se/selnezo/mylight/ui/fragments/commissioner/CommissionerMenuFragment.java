/*
 * Shows the commissioner main menu as a list whose rows, colours and click behaviour depend on a
 * small state machine. The fragment starts in SYNCING with grey, inert rows. A local
 * "CommissionerSyncedNotification" broadcast moves it to ANIMATE, where rows are recoloured one by
 * one on a timer, and then to ACTIVE, where the list is rebuilt with gradient colours and
 * navigation callbacks. Choosing the blink row switches to BLINK for three seconds and then back
 * to ACTIVE. A "MasterDisconnectedNotification" broadcast drops the receivers and navigates to the
 * scanner, and detaching hard-disconnects the master.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.masters.MyLightMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemIconLeftRight;
import se.selnezo.mylight.ui.customList.CustomListItemImageMessage;

public class CommissionerMenuFragment extends ListFragment
{

	/**
	 * Index of the next row to recolour during the animation; it only ever increases, so once it
	 * reaches the row count any later animation ends at once.
	 */
	private    Integer aniCount     = 0;
	/**
	 * Every rebuild and click reads this; the constructor sets it to SYNCING.
	 */
	private    State     currentState;
	/**
	 * Delay in milliseconds between animation steps, and before the first step.
	 */
	private    Integer   aniSpeed    = 80;

	//Receivers
	BroadcastReceiver masterDisconnectedReceiver;
	BroadcastReceiver commissionerSyncedReceiver;


	private ArrayList<CustomListItem> menuItems;

	/**
	 * Intensities indexed by row position, both in the ACTIVE rebuild and in the animation. There
	 * must be at least as many entries as menu rows (here 11 for 8 rows), or listColor.get throws.
	 */
	private ArrayList<Integer> listColor   = new ArrayList();

	/**
	 * SYNCING and ANIMATE show grey rows with no callbacks, BLINK shows a single message row, and
	 * ACTIVE is the only state in which clicks run callbacks.
	 */
	private enum State
	{
		SYNCING,
		ANIMATE,
		BLINK,
		ACTIVE
	}

	public CommissionerMenuFragment()
	{
		super();

		currentState = State.SYNCING;


		//Define all background colors for the list
		this.listColor.add(0);
		// Position 0 (the header) gets intensity 0, then the rows fade from 80 down to 20 for the
		// seven entries after the header; the last two values are unused with eight rows.
		this.listColor.add(80);
		this.listColor.add(70);
		this.listColor.add(60);
		this.listColor.add(50);
		this.listColor.add(40);
		this.listColor.add(30);
		this.listColor.add(20);
		this.listColor.add(10);
		this.listColor.add(0);
		this.listColor.add(10);
	}

	@Override
	public void onViewCreated( @NonNull View view, Bundle savedInstanceState )
	{
		super.onViewCreated(view, savedInstanceState);


		//Setup list graphic
		getListView().setDivider( getResources().getDrawable(R.color.LightGray));
		// Thick dividers in the background colour act as spacing between rows, since each item's
		// own divider is turned off during styling.
		getListView().setDividerHeight(30);
		getView().setBackgroundColor( getResources().getColor(R.color.LightGray));
		getListView().setSelector(R.color.FirstTransparentBlack);


		//Add listners
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions map straight onto menuItems because no header views are added to the
				// ListView, so position 0 is the header item.
				listItemClicked(position);
			}
		});

		getListView().setFooterDividersEnabled(false);
		getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);



		//Add broadcast receivers

		masterDisconnectedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				try
				{
					masterDisconnected();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		};

		commissionerSyncedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				try
				{
					commissionerDataSynced();

				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		};

		// Both receivers sit on the application-context local broadcast manager and are removed
		// either in onDetach or when the master disconnects.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver, new IntentFilter("CommissionerSyncedNotification"));

		if( currentState == State.SYNCING )
		{
			getActivity().getActionBar().setTitle("  ");
		}

		// Builds the list now that the view exists; the earlier call from onCreate may already
		// have set an adapter, and this one replaces it.
		reloadMenuList();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Does nothing if the fragment is not yet added, because of the guard at the top of
		// reloadMenuList.
		reloadMenuList();
	}


	/** When this fragment is detached stop all listeners **/
	@Override
	public void onDetach()
	{
		super.onDetach();

		try
		{
			if(masterDisconnectedReceiver!=null) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
			}

			if(commissionerSyncedReceiver!=null) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		Application.getInstance();
		// Runs on every detach, so leaving this menu always ends the master session with reason
		// NORMAL.
		Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
	}


	/** Rebuild this menu depending on connection state
	 */
	private void reloadMenuList()
	{
		// Delayed runnables (blink timeout, animation) can call this after the fragment has left
		// its activity; the guard stops getActivity and getResources being used then.
		if( !isAdded()) return;



		//Make sure we use master name /profile name
		String profileName = Application.masterInstance().masterUnit().name;

		// The title uses the master unit name with two leading spaces, or "Commissioner" when the
		// name is null or empty.
		if( !TextUtils.isEmpty(profileName) )
		{
			getActivity().getActionBar().setTitle("  " + profileName);
		}
		else
		{
			getActivity().getActionBar().setTitle("  Commissioner");
		}


		//*******************//
		//Build a menu list  //
		//*******************//

		menuItems = new ArrayList<>();


		//Show blink screen if pressed
		if( currentState == State.BLINK )
		{
			// While blinking, the list holds only this message, so there are no rows to click. The
			// delayed runnable below restores ACTIVE after 3000 ms and rebuilds the full menu.
			menuItems.add( new CustomListItemImageMessage( getString(R.string.scanner_blinking)));


			//Set a state to go back to
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try
					{
						currentState = State.ACTIVE;
						reloadMenuList();
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}

				}
			}, 3000);

		}
		else
		{


			//Add header, if we are currently syncing we add loading text
			if( currentState == State.SYNCING )
			{
				// While syncing, the project name may not exist yet, so the header shows loading
				// text instead.
				menuItems.add(new CustomListItemHeader( getString(R.string.commissioner_menu_loading), getResources().getColor(R.color.Primary) ) );
			}
			else
			{

				String name = Application.masterInstance().masterUnit().projectName;
				// Only null gets the fallback text; an empty project name still produces the
				// header with nothing after the label.
				if( name==null ) name = getString(R.string.commissinoer_menu_project_name_not_received);

				menuItems.add(new CustomListItemHeader( getString(R.string.commissioner_menu_project)+name, getResources().getColor(R.color.Primary) ) );
			}


			//Add master
			CustomListItemIconLeftRight master = new CustomListItemIconLeftRight( R.drawable.icon_com_master, getString(R.string.commissioner_menu_master), R.drawable.icon_chevron, true );
			// Callbacks are attached only when ACTIVE; listItemClicked checks the same state
			// before calling them.
			if( currentState == State.ACTIVE )
			{
				master.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						Fragment frag = new CommissionerMasterSettingsFragment();
						// Every navigation row follows the same three steps: wrap the new fragment
						// in a navigation item keyed by a string, tell the activity which key is
						// active, then push it with MyLightNavigation.addFragment.
						MyLightNavigationItem navFrag = new MyLightNavigationItem( getString(R.string.nav_commissioner_master_settings_fragment), frag);
						((MyActivity)Application.getInstance().activity).setActiveFragment( getString(R.string.nav_commissioner_master_settings_fragment) );
						MyLightNavigation.addFragment(getFragmentManager(), navFrag);


						return null;
					}
				};
			}
			menuItems.add( master );


			//Add follower
			CustomListItemIconLeftRight commissionerFollower = new CustomListItemIconLeftRight( R.drawable.icon_com_slave, getString(R.string.commissioner_follower), R.drawable.icon_chevron, true );
			if( currentState == State.ACTIVE )
			{
				commissionerFollower.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						// The follower screen opens only after the master reports its slaves
						// synced; otherwise an explanatory dialog is shown and nothing is pushed.
						if( Application.masterInstance().isSlavesSynced() )
						{
							CommissionerSlavesFragment comSlaves = new CommissionerSlavesFragment();
							MyLightNavigationItem comSlavesNavFrag = new MyLightNavigationItem( getString(R.string.nav_commissioner_slaves_fragment), comSlaves);
							((MyActivity)Application.getInstance().activity).setActiveFragment( getString(R.string.nav_commissioner_slaves_fragment) );
							MyLightNavigation.addFragment(getFragmentManager(), comSlavesNavFrag);
						}
						else
						{
							showSyncingSlavedDialog();
						}

						return null;
					}
				};
			}
			menuItems.add( commissionerFollower );


			//Add default settings
			CustomListItemIconLeftRight defaultSettings = new CustomListItemIconLeftRight( R.drawable.icon_settings, getString(R.string.commissioner_default_settings), R.drawable.icon_chevron, true );
			if( currentState == State.ACTIVE )
			{
				defaultSettings.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						CommissionerDefaultSettingsFragment defaultSettings = new CommissionerDefaultSettingsFragment();
						MyLightNavigationItem defaultSettingsNavFrag = new MyLightNavigationItem( getString(R.string.nav_commissioner_default_settings_fragment), defaultSettings);
						((MyActivity)Application.getInstance().activity).setActiveFragment( getString(R.string.nav_commissioner_default_settings_fragment) );
						MyLightNavigation.addFragment(getFragmentManager(), defaultSettingsNavFrag);

						return null;
					}
				};
			}
			menuItems.add( defaultSettings );

			//Add blink PAN
			CustomListItemIconLeftRight blinkPAN = new CustomListItemIconLeftRight( R.drawable.icon_blink, getString(R.string.commissioner_quick_test), R.drawable.icon_chevron, true );
			if( currentState == State.ACTIVE )
			{
				blinkPAN.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						// set a blinking state and reload the list, we have a handler waiting for it
						currentState = State.BLINK;
						// The state is set to BLINK before the rebuild so that reloadMenuList
						// builds the message view and starts its 3-second return timer.
						Application.masterInstance().blinkPAN();

						reloadMenuList();
						return null;
					}
				};
			}
			menuItems.add( blinkPAN );


			//delete profiles
			CustomListItemIconLeftRight deleteMyProfile = new CustomListItemIconLeftRight( R.drawable.icon_disconnect, getString(R.string.commissioner_delete_profile), R.drawable.icon_chevron, true );
			if( currentState == State.ACTIVE )
			{
				deleteMyProfile.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						// move to the myProfile view
						Fragment myProfiles = new CommissionerProfilesFragment();
						MyLightNavigationItem deleteMyProfileNavFrag = new MyLightNavigationItem( getString(R.string.nav_commissioner_delete_profiles_fragment), myProfiles);
						((MyActivity)Application.getInstance().activity).setActiveFragment( getString(R.string.nav_commissioner_delete_profiles_fragment) );
						MyLightNavigation.addFragment(getFragmentManager(), deleteMyProfileNavFrag);

						//Stop auto connecting to the master
						Application.connectionHandler().setAutoConnect(false, Application.masterInstance().getPeripheral());
						Application.removeMasterConnectionTimeout(Application.masterInstance().getPeripheral().getAddress());

						return null;
					}
				};
			}
			menuItems.add( deleteMyProfile );


			//Add factory Reset
			CustomListItemIconLeftRight factoryReset = new CustomListItemIconLeftRight( R.drawable.icon_factory_reset_pan, getString(R.string.commissioner_reset_system), R.drawable.icon_chevron, true );
			if( currentState == State.ACTIVE )
			{
				factoryReset.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						//Move to factory reset fragment
						CommissionerFactoryResetFragment factoryResetFragment = new CommissionerFactoryResetFragment();
						MyLightNavigationItem factoryResetNavFrag = new MyLightNavigationItem( getString(R.string.nav_commissioner_reset_system_fragment), factoryResetFragment);
						((MyActivity)Application.getInstance().activity).setActiveFragment( getString(R.string.nav_commissioner_reset_system_fragment) );
						MyLightNavigation.addFragment(getFragmentManager(), factoryResetNavFrag);
						return null;
					}
				};
			}
			menuItems.add( factoryReset );



			//Add about
			CustomListItemIconLeftRight about = new CustomListItemIconLeftRight( R.drawable.icon_info, getString(R.string.commissioner_about), R.drawable.icon_chevron, true );
			if( currentState == State.ACTIVE )
			{
				about.onClick = new Callable<Integer>(){
					public Integer call() throws Exception
					{
						// Like the follower row, About is reachable only once slaves are synced.
						if( Application.masterInstance().isSlavesSynced() )
						{
							CommissionerAboutFragment comAbout = new CommissionerAboutFragment();
							MyLightNavigationItem comAboutNavFrag = new MyLightNavigationItem( getString(R.string.nav_commissioner_about_fragment), comAbout);
							((MyActivity)Application.getInstance().activity).setActiveFragment( getString(R.string.nav_commissioner_about_fragment) );
							MyLightNavigation.addFragment(getFragmentManager(), comAboutNavFrag);
						}
						else
						{
							showSyncingSlavedDialog();
						}

						return null;
					}
				};
			}
			menuItems.add( about );



			//Stylize list items
			int count = 0;
			Iterator<CustomListItem> iterator = menuItems.iterator();
			while( iterator.hasNext() )
			{
				CustomListItem listItem = iterator.next();

				//Don't include dividers for this list, instead use spacing
				if (getResources().getBoolean(R.bool.portrait_only)) {
					listItem.minHeight = 60;
				} else {
					listItem.minHeight = 30;
				}
				listItem.divider = false;
				listItem.showIconRight = true;

				// Outside ACTIVE every row is dark grey; the animation later repaints these same
				// objects with the gradient one at a time.
				if( currentState == State.ACTIVE )
				{
					listItem.bgColor = Utils.gradientForSceneWithIntensity( getActivity(), listColor.get(count) );
				}
				else
				{
					listItem.bgColor = getResources().getColor(R.color.DarkGray);
				}

				count++;
			}
		}


		//Finally set the list adapter
		setListAdapter(new CustomAdapter( getActivity(), menuItems ));
	}


	private void showSyncingSlavedDialog()
	{
		// These are the messages in the alert where we say that function is not accessible during synchronization
		String title = getString(R.string.sync_slaves_not_complete_title);
		String message = getString(R.string.sync_slaves_not_complete_message);

		Utils.showDialog(getActivity(), title, message);
	}


	public void catchBackButton()
	{
		//Do nothing on the commissioner
	}


	private void listItemClicked( int position )
	{
		// Logs every click, including those ignored outside ACTIVE.
		Log.d("CAB", "Clicked list " + position);

		//Only process click if we are active
		if( currentState == State.ACTIVE )
		{
			// Any exception from the callback is caught and printed, including the
			// NullPointerException from a row whose onClick was never set.
			CustomListItem clickedItem = menuItems.get(position);

			//Execute call back if possible
			try
			{
				clickedItem.onClick.call();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

	}


	private void commissionerDataSynced()
	{
		// The rebuild happens while the state is still SYNCING, so it refreshes the title and
		// shows grey, inert rows. The state then becomes ANIMATE, and the first animation step
		// runs after aniSpeed ms.
		reloadMenuList();

		currentState = State.ANIMATE;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				try
				{
					animateListBackground();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}, aniSpeed);
	}


	/**
	 * Reached from the broadcast. The receivers are unregistered only while the fragment is added,
	 * because getActivity is needed for the manager.
	 */
	private void masterDisconnected()
	{
		//Remove notification
		if(masterDisconnectedReceiver!=null) {

			if(isAdded()) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
			}
		}

		//Remove notification
		if(commissionerSyncedReceiver!=null) {
			if(isAdded()) {
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
			}
		}

		// MyLightNavigation.wipeBackstackToScannerState is called on the manager before the
		// scanner fragment is pushed, and this is skipped when no fragment manager is available.
		if( getFragmentManager()!=null )
		{
			FragmentManager manager = getFragmentManager();
			MyLightNavigation.wipeBackstackToScannerState(manager);

			Fragment frag = CommissionerScannerFragment.newInstance();
			MyLightNavigationItem navFrag = new MyLightNavigationItem( "CommissionerScannerFragment", frag);
			MyLightNavigation.addFragment(manager, navFrag);
		}
	}

	private void animateListBackground()
	{
		//If possible we run the count down
		FragmentActivity activity = getActivity();
		// Each step recolours one row and schedules the next. With 8 rows the steps cover
		// positions 0 to 7, one every 80 ms, and the ninth call (about 720 ms after the sync)
		// takes the else branch. If the activity is gone, the else branch also runs: the state
		// becomes ACTIVE, and the rebuild returns early through its isAdded guard.
		if( (menuItems.size() > 0 && (aniCount<menuItems.size())) && activity!=null )
		{
			//Refresh adapter
			CustomListItem animatedItem = menuItems.get(aniCount);
			// This changes the same objects the current adapter holds, which were built by the
			// rebuild in commissionerDataSynced, so notifyDataSetChanged is enough to redraw them.
			animatedItem.bgColor = Utils.gradientForSceneWithIntensity( activity, listColor.get(aniCount) );
			aniCount++;
			if( getListAdapter()!=null )
			{
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try
					{
						animateListBackground();
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}

				}
			}, aniSpeed);
		}
		else
		{
			//This is when we are done animating
			currentState = State.ACTIVE;

			//Reload list
			reloadMenuList();


		}
	}
}
