/*
 * Shows the free rooms of the selected property either as swipeable floorplan pages or as a
 * sectioned list, and remembers in the active account which of the two views was used last.
 * onCreate picks the starting view from that stored flag, then downloadFloors and
 * downloadFreeRooms fetch data through the shared TaskManager, each behind the inherited progress
 * dialog. The inherited floorsFetched and roomsFetched flags make switchView download a view's
 * data only the first time it is shown. visitedFreeRooms is static, so its value is shared with
 * every later instance.
 */
package nl.quanobex.telesto.planonpa.activities.workplaces;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.FloorplanListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Constants;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.SmallFloorList;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.api.model.SmallRoomList;
import nl.quanobex.telesto.webservice.async.Task;

public class FloorplanActivity extends BaseFloorplanActivity
{
	/**
	 * Static, so it outlives the activity and is shared by all instances. It is loaded from the
	 * account in onCreate, written by setFreeRoomVisited, and reported inverted to the base class
	 * through inFloorPlan.
	 */
	private static boolean		visitedFreeRooms;

	private SmallRoomList		roomList;
	private FloorplanListAdapter	listAdapter;

	static
	{
		visitedFreeRooms = false;
	}

	/** Hides the property list menu item when there are no properties to choose from. */
	private void checkIfLengthOfPropertyList()
	{
		// Only ever hides the item, and does nothing while orderedProperties is still null.
		// onCreateOptionsMenu makes it visible first, and this runs again once rooms arrive.
		if (orderedProperties != null && (orderedProperties.getPropertyNames().length <= 0 || properties == null))
		{
			propertyListMenuItem.setVisible(false);
		}
	}

	private boolean isFreeRoomVisited()
	{
		// The flag is stored as text. Anything other than exactly "true", including a missing
		// value, reads as false, so the floorplan view is the default.
		String fetchedAccountPlanon = PlanonAccountManager.getInstance().getStringDataFromAccount("is_freeroom_visited");
		return "true".equals(fetchedAccountPlanon);
	}

	private void setFreeRoomVisited(boolean freeRoomVisited)
	{
		visitedFreeRooms = freeRoomVisited;
		// The static field and the stored account value are updated together. isFreeRoomVisited
		// reads the stored text back on the next onCreate.
		PlanonAccountManager.getInstance().setStringDataInAccount("is_freeroom_visited", JsonObjectSerializer.toJson(freeRoomVisited));
	}

	private void setRoomList(SmallRoomList newRoomList)
	{
		// Replaces all content with a single section whose heading is the selected property's
		// name, or an empty heading when no property is selected.
		listAdapter.clear();
		final String propertyName = (selectedProperty != null) ? selectedProperty.name : "";
		listAdapter.addSection(propertyName, newRoomList.resultList);
		listAdapter.notifyDataSetChanged();
	}
	
	
	private void setTimerToCheckNetworkConnection(){
		// The interval equals the total, so onTick does nothing and onFinish runs once, five
		// seconds later. If no network is connected by then, the progress dialog is closed and a
		// no-connection message is shown. The room task itself keeps running.
		new CountDownTimer(Constants.WAIT_TIME_NETWORK_CHECK, Constants.INTERVAL_NETWORK_CHECK)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}
			
			@Override
			public void onFinish()
			{
				final ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
				if (activeNetwork == null || !activeNetwork.isConnected())
				{
					progress.dismiss();
					Notifier.info(getString(R.string.text_error_no_connection));
				}
			}
		}.start();
	}

	@Override
	protected void downloadFloors(SmallProperty floorListProperty, final boolean downloadRooms)
	{
		disableExternalInputs();
		// Cancelling first stops an earlier floor or room task from delivering its result after
		// this download has started.
		TaskManager.getInstance().cancelAllTasks();
		progress.setMessage(getString(R.string.text_progress_open_floorplans_screen));
		progress.show();
		
		Task<SmallFloorList> task = null;
		
		if (((App) getApplication()).serverInterfaceVersion.isOlderThan("1.1.10.0"))
		{
			if (floorListProperty == null)
				task = WebserviceProvider.getInstance().floorWebservice.getMyFloors();
			else
				task = WebserviceProvider.getInstance().floorWebservice.getFloorsOfProperty(floorListProperty);
		}
		else
		{
			if (floorListProperty == null)
				task = WebserviceProvider.getInstance().floorWebservice.getMyReservableRoomFloors();
			else
				task = WebserviceProvider.getInstance().floorWebservice.getFloorsOfPropertyWithReservableRooms(floorListProperty);
		}
		
		downloadPropertyList();
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallFloorList>()
		{
			@Override
			public void onComplete(SmallFloorList taskResult)
			{
				// Stored in the inherited field so that onCreate and the base class can reuse it.
				floorList = taskResult;
				progress.dismiss();
				// With no floors, a popup is shown, but free rooms are still downloaded whatever
				// downloadRooms says, and the pager is built from the empty list.
				if(floorList.resultList.size() == 0){
					Notifier.errorPopup(null, getString(R.string.text_error_no_floorplans), null);
					downloadFreeRooms();
					initViewPager(floorList);
					return;
				}
				// When no property is chosen yet, the first floor's property is selected, so the
				// following downloadFreeRooms queries rooms of that property.
				if (selectedProperty == null)
				{
					setSelectedProperty(taskResult.resultList.get(0).theProperty);
				}
				// onCreate passes true so both views get their data. switchView passes false
				// because the room list was already fetched.
				if(downloadRooms){
					downloadFreeRooms();
				}
				initViewPager(floorList);
			}

			@Override
			public void onError(Throwable caughtThrowable, boolean isCanceled)
			{
				enableExternalInputs();
				progress.dismiss();
				// Only server response errors get a localized popup. Other failures, including
				// cancellation, only close the progress dialog.
				if (caughtThrowable instanceof PnResponseException)
				{
					Notifier.errorPopup(null,
							new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class)
									.getLocalizedString((PnResponseException) caughtThrowable), caughtThrowable);
				}
			}
		});
	}

	@Override
	protected void downloadFreeRooms()
	{
		progress.setMessage(getString(R.string.text_progress_open_all_rooms_screen));
		progress.show();
		
		// Starts the one-shot connection check in parallel with the room request.
		setTimerToCheckNetworkConnection();
		Task<SmallRoomList> task;
		
		task = WebserviceProvider.getInstance().floorWebservice.getFreeRooms(selectedProperty);
		
		
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallRoomList>()
		{
			@Override
			public void onComplete(SmallRoomList taskResult)
			{
				FloorplanActivity.this.progress.dismiss();
				// A null result leaves the list showing whatever it held before.
				roomList = taskResult;
				if (roomList != null)
				{
					setRoomList(roomList);
				}
				// The property menu is checked again and the property list re-downloaded once
				// rooms are in.
				checkIfLengthOfPropertyList();
				downloadPropertyList();
			}

			@Override
			public void onError(Throwable caughtThrowable, boolean isCanceled)
			{
				Log.e("ErrorConnectInRooms", String.valueOf(caughtThrowable));
				enableExternalInputs();
				FloorplanActivity.this.progress.dismiss();
				if (caughtThrowable instanceof PnResponseException)
				{
					Notifier.errorPopup(null,
							new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class)
									.getLocalizedString((PnResponseException) caughtThrowable), caughtThrowable);
					
				}
				if(caughtThrowable instanceof PnNetworkException){
					FloorplanActivity.this.progress.dismiss();
				}
			}
		});
	}

	@Override
	protected boolean inFloorPlan()
	{
		// True while the floorplan view is the last stored choice, false after the list view was
		// opened.
		return !visitedFreeRooms;
	}

	@Override
	protected boolean isFlexibleWorkspace()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.floorplan_layout);

		listAdapter = new FloorplanListAdapter(this);
		final ListView list = (ListView) findViewById(R.id.list);

		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);

		ActionbarTitleColorSetter.setTitle(this, R.string.title_free_rooms_screen);
		// Selecting the account's own property before any download means both downloads are scoped
		// to it from the start.
		selectedProperty = getUserProperty(PlanonAccountManager.getInstance().getActiveAccount());

		// Existing data is reused only when all three are present. The flag is flipped first
		// because switchView toggles it again, so the visible view ends up unchanged.
		if (floorList != null && orderedProperties != null && roomList != null)
		{
			initViewPager(floorList);
			setRoomList(roomList);
			isFloorplanVisible = !isFloorplanVisible;
			switchView(switchMenuItem);
		}
		else
		{
			// user pref - lastViewed
			visitedFreeRooms = isFreeRoomVisited();
			// Last view was the list: only rooms are downloaded. floorsFetched stays false, so the
			// first switch to the floorplan downloads the floors.
			if (visitedFreeRooms)
			{
				final View viewPager = findViewById(R.id.viewpager_container);
				viewPager.setVisibility(View.GONE);

				final View container = findViewById(R.id.list_container);
				container.setVisibility(View.VISIBLE);

				downloadFreeRooms();
				roomsFetched = true;
				floorsFetched = false;
			}
			else
			{
				// Floorplan view: floors and rooms are both downloaded, so both flags are set and
				// later switches need no download.
				downloadFloors(selectedProperty, true);
				isFloorplanVisible = true;
				floorsFetched = true;
				roomsFetched = true;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_menu_floorplan, menu);

		// When personal data has been cleared, the inflated menu is shown without configuring
		// these items.
		if (!((App) getApplication()).isPersonalDataCleared())
		{
			menu.findItem(R.id.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			propertyListMenuItem = menu.findItem(R.id.menu_propertylist);
			switchMenuItem = menu.findItem(R.id.menu_floorlistmap);
			
			switchMenuItem.setVisible(true);
			// The title names the view the item switches to: while the floorplan is visible it
			// offers the list view, and the reverse.
			if (isFloorplanVisible)
			{
				switchMenuItem.setTitle(R.string.text_list_view);
			}
			else
			{
				switchMenuItem.setTitle(R.string.text_cad_view);
			}
			if (visitedFreeRooms)
			{
				switchMenuItem.setIcon(R.drawable.ic_rooms_cadview);
			}
			menu.findItem(R.id.menu_propertylist).setVisible(true);
			checkIfLengthOfPropertyList();

		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View clickedView, int position, long id)
	{
		// The list stays disabled for one second after a tap, so a quick second tap cannot open
		// the room screen twice.
		listView.setEnabled(false);

		SmallRoom room = listAdapter.getItem(position);
		HashMap<String, Object> bundle = new HashMap<String, Object>();
		final String param = "key_pn_code";
		// The room screen receives the room's unique ID under the key key_pn_code.
		bundle.put(param, room.uniqueID);

		((App) getApplication()).getNavigationFactory().goToRoomScreen(this, bundle, true);

		new CountDownTimer(1000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// only to remove warnings
			}

			@Override
			public void onFinish()
			{
				listView.setEnabled(true);
			}
		}.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void switchView(MenuItem switchMenuItem)
	{
		final View viewPager = findViewById(R.id.viewpager_container);
		final View container = findViewById(R.id.list_container);

		// Toggles the view. The last-view flag is saved so the next onCreate opens the same view.
		if (isFloorplanVisible)
		{
			// switch to list view
			isFloorplanVisible = false;
			// Rooms are downloaded only on the first switch to the list.
			if (!roomsFetched)
			{
				downloadFreeRooms();
				roomsFetched = true;
			}
			container.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);

			switchMenuItem.setIcon(R.drawable.ic_rooms_cadview);
			switchMenuItem.setTitle(R.string.text_cad_view);
			// set roomList visited to true
			setFreeRoomVisited(true);

		}
		else
		{
			// switch to Floorplan
			isFloorplanVisible = true;
			setFreeRoomVisited(false);
			// Passes false so switching back does not fetch the rooms again. Floors are downloaded
			// only once.
			if (!floorsFetched)
			{
				downloadFloors(selectedProperty, false);
				floorsFetched = true;
			}
			container.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			

			switchMenuItem.setIcon(R.drawable.ic_rooms_listview);
			switchMenuItem.setTitle(R.string.text_list_view);
		}
	}
}
