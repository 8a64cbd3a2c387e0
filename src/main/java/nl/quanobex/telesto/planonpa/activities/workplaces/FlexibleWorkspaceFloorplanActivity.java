/*
 * Flexible-workspace screen that shows either a floorplan pager or a list of free flexible
 * workspaces for the selected property, switched through a menu item. The static
 * visitedFreeFlexibleWS flag, also stored in the account as "is_freefw_visited", decides which
 * view opens first and which data a refresh reloads. downloadFloors picks a floor endpoint by
 * server interface version, builds the pager and can chain downloadFreeRooms, which fills the list
 * adapter. Both downloads also refetch the property list and share the inherited progress dialog.
 */
package nl.quanobex.telesto.planonpa.activities.workplaces;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.FlexibleWorkspaceListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Constants;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspaceList;
import nl.quanobex.telesto.webservice.api.model.SmallFloorList;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;
import nl.quanobex.telesto.webservice.async.Task;

public class FlexibleWorkspaceFloorplanActivity extends BaseFloorplanActivity {
    /**
     * Static, so it is shared by every instance; onCreate loads it from the account and switchView
     * updates it, and inFloorPlan returns its negation.
     */
    private static boolean visitedFreeFlexibleWS = false;

    private FlexibleWorkspaceListAdapter listAdapter;
    private FlexibleWorkspaceList roomList;
    private Account userAccount;

    /**
     * Repeats the base class's test, because that version is private and cannot be called here.
     */
    private void checkIfLengthOfPropertyList() {
        if (orderedProperties != null) {
            if (orderedProperties.getPropertyNames().length <= 0 || properties == null) {
                propertyListMenuItem.setVisible(false);
            }
        }
    }

    private boolean isFreeFlexibleWSVisited() {
        // Only the exact string "true" counts as visited; a missing value or any other string
        // gives false.
        String isVisit = PlanonAccountManager.getInstance().getStringDataFromAccount("is_freefw_visited");
        return "true".equals(isVisit);
    }

    private void setFreeFlexibleWSVisited(boolean isFreeFWVisited) {
        visitedFreeFlexibleWS = isFreeFWVisited;
        // The static field and the account value are written together so the choice survives a
        // restart of the screen.
        PlanonAccountManager.getInstance().setStringDataInAccount("is_freefw_visited", JsonObjectSerializer.toJson(isFreeFWVisited));

    }

    private void setRoomList(FlexibleWorkspaceList roomList) {

        // The list is rebuilt as one section named after the selected property, or with an empty
        // name when none is selected.
        listAdapter.clear();

        final String sectionName = selectedProperty != null ? selectedProperty.name : "";
        listAdapter.addSection(sectionName, roomList.resultList);

        XLog.debug("Roomlisttest");

        listAdapter.notifyDataSetChanged();
    }

    /**
     * After five seconds, if no network is connected, the progress dialog is closed and a toast is
     * shown. This happens whether or not the request is still running.
     */
    private void setTimerAndCheckNetworkConnection() {
        // Only onFinish does work; the per-tick callback is left empty.
        new CountDownTimer(Constants.WAIT_TIME_NETWORK_CHECK, Constants.INTERVAL_NETWORK_CHECK) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    progress.dismiss();
                    Toast.makeText(getBaseContext(), getString(R.string.text_error_no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    @Override
    protected void downloadFloors(SmallProperty property, boolean shouldDownloadFreeRooms) {
        // Inputs stay disabled until a callback re-enables them; tasks still running are cancelled
        // before the new request starts.
        disableExternalInputs();
        TaskManager.getInstance().cancelAllTasks();
        progress.setMessage(getString(R.string.text_progress_open_floorplans_screen));
        progress.show();
        final Task task;

        boolean should_use_pre_1_1_10_webapi = ((App) getApplication()).serverInterfaceVersion.isOlderThan("1.1.10.0");

        if (should_use_pre_1_1_10_webapi) {
            if (property == null) {
                task = WebserviceProvider.getInstance().floorWebservice.getMyFloors();
            } else {
                task = WebserviceProvider.getInstance().floorWebservice.getFloorsOfProperty(property);
            }
        } else {
            if (property == null) {
                task = WebserviceProvider.getInstance().floorWebservice.getMyFlexibleWorkspaceFloors();
            } else {
                task = WebserviceProvider.getInstance().floorWebservice.getFloorsOfPropertyWithFlexSpaces(property);
            }
        }

        // The property list downloads in parallel, so this check sees whatever orderedProperties
        // an earlier download left; the fresh list is checked in the download's own callback.
        downloadPropertyList();
        checkIfLengthOfPropertyList();
        TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallFloorList>() {
            @Override
            public void onComplete(SmallFloorList result) {
                floorList = result;
                // With no floors, the error popup is shown but free rooms still load whatever
                // shouldDownloadFreeRooms says, and an empty pager is still built.
                if (floorList.resultList.size() == 0) {
                    Notifier.errorPopup(null, getString(R.string.text_error_no_floorplans), null);
                    progress.dismiss();
                    downloadFreeRooms();
                    initViewPager(floorList);
                    return;
                }
                // When no property was stored, the first floor's property is adopted and saved, so
                // the free-room download below has a property to query.
                if (selectedProperty == null) {
                    setSelectedProperty(result.resultList.get(0).theProperty);
                }
                // Called only after selectedProperty is settled, because the free-room request
                // uses it.
                if (shouldDownloadFreeRooms) {
                    downloadFreeRooms();
                }
                initViewPager(floorList);
                progress.dismiss();
            }

            @Override
            public void onError(Throwable e, boolean isCancelled) {
                enableExternalInputs();
                progress.dismiss();
                if (e instanceof PnResponseException) {
                    Notifier.errorPopup(null, new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) e), e);
                }
            }
        });
    }

    @Override
    protected void downloadFreeRooms() {
        // Shows progress and starts the network-check timer, which can close the dialog before the
        // request ends. Success fills the list only for a non-null result; both outcomes refetch
        // the property list.
        progress.setMessage(getString(R.string.text_progress_open_all_flexworkspaces_screen));
        progress.show();
        setTimerAndCheckNetworkConnection();
        final Task task = WebserviceProvider.getInstance().floorWebservice.getFreeFlexSpaces(selectedProperty);
        TaskManager.getInstance().startTask(task, new ITaskResultCallback<FlexibleWorkspaceList>() {
            @Override
            public void onComplete(FlexibleWorkspaceList result) {
                progress.dismiss();
                roomList = result;
                if (roomList != null) {
                    setRoomList(roomList);
                }
                downloadPropertyList();
                checkIfLengthOfPropertyList();
            }

            @Override
            public void onError(Throwable e, boolean isCancelled) {
                if (e instanceof PnResponseException) {
                    Notifier.errorPopup(null, new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) e), e);
                }
                // The progress dialog is closed on every error.
                progress.dismiss();
                downloadPropertyList();
            }
        });
    }

    @Override
    protected boolean inFloorPlan() {
        // The floorplan counts as current unless the list was the last view the user chose.
        return !visitedFreeFlexibleWS;
    }

    @Override
    protected boolean isFlexibleWorkspace() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floorplan_layout);

        listAdapter = new FlexibleWorkspaceListAdapter(this);

        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);

        ActionbarTitleColorSetter.setTitle(this, R.string.title_free_flexplace_screen);

        // The account, the saved property and the visited flag are restored before deciding which
        // data to load.
        userAccount = PlanonAccountManager.getInstance().getActiveAccount();
        selectedProperty = getUserProperty(userAccount);
        visitedFreeFlexibleWS = isFreeFlexibleWSVisited();
        // When floor, property and room data are all present, views are rebuilt without
        // downloading. The flag is flipped first because switchView flips it again: if the
        // floorplan was shown (true), it becomes false and switchView shows the floorplan again.
        if (floorList != null && orderedProperties != null && roomList != null) {
            initViewPager(floorList);
            setRoomList(roomList);
            isFloorplanVisible = !isFloorplanVisible;
            switchView(switchMenuItem);
        } else {
            // List last visited: only free rooms load, and floorsFetched stays false so switching
            // to the floorplan later triggers the floor download.
            if (visitedFreeFlexibleWS) {
                final View viewPagerContainer = findViewById(R.id.viewpager_container);
                final View roomContainer = findViewById(R.id.list_container);
                viewPagerContainer.setVisibility(View.GONE);
                roomContainer.setVisibility(View.VISIBLE);
                downloadFreeRooms();
                roomsFetched = true;
                floorsFetched = false;
            } else {
                // Otherwise floors load with free rooms chained, so both fetch flags are set and a
                // later switch loads nothing.
                downloadFloors(selectedProperty, true);
                isFloorplanVisible = true;
                floorsFetched = true;
                roomsFetched = true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu_floorplan, menu);
        // The menu items are set up only while personal data has not been cleared.
        if (!((App) getApplication()).isPersonalDataCleared()) {
            menu.findItem(R.id.menu_refresh).setVisible(true);
            menu.findItem(R.id.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            switchMenuItem = menu.findItem(R.id.menu_floorlistmap);

            switchMenuItem.setVisible(true);
            if (isFloorplanVisible) {
                switchMenuItem.setTitle(R.string.text_list_view);
            } else {
                switchMenuItem.setTitle(R.string.text_cad_view);
            }

            // When the list was last visited, this overrides the title chosen above and shows the
            // CAD-view icon.
            if (visitedFreeFlexibleWS) {
                switchMenuItem.setIcon(R.drawable.ic_rooms_cadview);
                switchMenuItem.setTitle(R.string.text_cad_view);
            }
            propertyListMenuItem = menu.findItem(R.id.menu_propertylist);
            propertyListMenuItem.setVisible(true);
            checkIfLengthOfPropertyList();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // The list is disabled for one second so repeated taps do not open the workspace screen
        // twice.
        parent.setEnabled(false);
        XLog.debug("Item clicked");
        final FlexibleWorkspace room = listAdapter.getItem(position);
        final HashMap<String, Object> arguments = new HashMap<>();
        // The workspace's uniqueID is passed as the code for the screen that opens.
        arguments.put("key_pn_code", room.uniqueID);
        arguments.put("key_ignore_autoclaim", true);//Ignore autoclaiming the next looped screen
        ((App) getApplication()).getNavigationFactory().goToFlexibleWorkspaceScreen(this, arguments, true);

        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                parent.setEnabled(true);
            }
        }.start();
    }

    /**
     * Each direction downloads its data only if it was not fetched yet, swaps the containers,
     * points the menu item at the other view and saves the visited flag.
     */
    @Override
    protected void switchView(MenuItem switchMenuItem) {
        final View viewPagerContainer = findViewById(R.id.viewpager_container);
        final View listContainer = findViewById(R.id.list_container);
        if (isFloorplanVisible) {
            isFloorplanVisible = false;
            if (!roomsFetched) {
                downloadFreeRooms();
                roomsFetched = true;
            }
            listContainer.setVisibility(View.VISIBLE);
            viewPagerContainer.setVisibility(View.GONE);
            switchMenuItem.setIcon(R.drawable.ic_rooms_cadview);
            switchMenuItem.setTitle(R.string.text_cad_view);

            // Saving true makes the next onCreate open the list and makes refresh reload free
            // rooms.
            setFreeFlexibleWSVisited(true);

        } else {
            isFloorplanVisible = true;
            setFreeFlexibleWSVisited(false);
            if (!floorsFetched) {
                downloadFloors(selectedProperty, false);
                floorsFetched = true;
            }
            listContainer.setVisibility(View.GONE);
            viewPagerContainer.setVisibility(View.VISIBLE);
            switchMenuItem.setIcon(R.drawable.ic_rooms_listview);
            switchMenuItem.setTitle(R.string.text_list_view);
        }
    }
}
