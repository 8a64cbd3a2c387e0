/*
 * Base class for floorplan screens: it holds the floor list, the property list and the selected
 * property, and leaves floor and free-room loading, view switching and the mode queries to
 * subclasses. Menu selections come in through onOptionsItemSelected, which sends refresh, view
 * switch and property picking to those abstract methods or to the property dialog. The selected
 * property is saved as JSON under the account key "selected_property" by setSelectedProperty, and
 * getUserProperty reads it back. downloadPropertyList builds the ordered property list and hides
 * the property menu item when there is nothing to pick.
 */
package nl.quanobex.telesto.planonpa.activities.workplaces;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.OrderedPropertyList;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.FloorplanAdapter;
import nl.quanobex.telesto.planonpa.models.listadapters.OrderedPropertyListAdapter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.ViewPagerHelper;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.SmallFloorList;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;
import nl.quanobex.telesto.webservice.api.model.SmallPropertyList;
import nl.quanobex.telesto.webservice.async.Task;

public abstract class BaseFloorplanActivity extends BasePlanonActivity implements AdapterView.OnItemClickListener {

	/**
	 * Fetch flags record whether floors or free rooms have already been requested, so a later view
	 * switch can skip reloading; a refresh sets the flag for the view it reloads.
	 */
	protected boolean floorsFetched = false;
	protected boolean isFloorplanVisible = false;
	protected boolean roomsFetched = false;
	protected SmallFloorList floorList;
	protected OrderedPropertyList orderedProperties;
	protected SmallPropertyList properties;
	protected SmallProperty selectedProperty;
	protected ViewPagerHelper pagerHelper;
	protected MenuItem propertyListMenuItem;
	protected MenuItem switchMenuItem;

	/**
	 * Set when a property is picked in the dialog and cleared one second later, so a second pick
	 * inside that second is ignored.
	 */
	private boolean cooldown = false;

	/**
	 * Does nothing while orderedProperties is null; otherwise it hides the item when there are no
	 * names or the raw list is missing. propertyListMenuItem must already come from the options
	 * menu.
	 */
	private void checkIfLengthOfPropertyList() {
		if (orderedProperties != null && (orderedProperties.getPropertyNames().length <= 0 || properties == null)) {
			propertyListMenuItem.setVisible(false);
		}
	}

	private void showPropertyList() {
		// Same emptiness test as checkIfLengthOfPropertyList, but it shows an info message instead
		// of an empty dialog.
		if (orderedProperties != null && (orderedProperties.getPropertyNames().length <= 0 || properties == null)) {
			Notifier.info(getString(R.string.text_error_no_properties));
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_select_property);

		final OrderedPropertyListAdapter propAdapter = new OrderedPropertyListAdapter(this, orderedProperties);
		builder.setAdapter(propAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!cooldown) {
					cooldown = true;
					setSelectedProperty(propAdapter.getItem(which));
					// The index passed is the adapter's getTruePosition for the row, not the raw
					// dialog index.
					orderedProperties.setMostRecentFromIndex(propAdapter.getTruePosition(which)); // Mark it as most recent
					// Cancel running tasks before loading the floors of the new property
					TaskManager.getInstance().cancelAllTasks();
					// True also chains the free-room download for the new property.
					downloadFloors(selectedProperty, true);
					// The interval equals the duration, so the only work happens in onFinish after
					// 1000 ms, which releases the cooldown.
					new CountDownTimer(1000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							cooldown = false;
						}
					}.start();
				}
			}
		});

		// Cancelling re-enables the inputs disabled just below; after a pick they are re-enabled
		// by the download callbacks instead.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				enableExternalInputs();
			}
		});
		disableExternalInputs();
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected abstract void downloadFloors(SmallProperty selectedProperty, boolean shouldDownloadFreeRooms);

	protected abstract void downloadFreeRooms();

	/**
	 * On success it keeps both the raw list and an ordered copy before re-checking the menu item;
	 * on error it re-enables inputs and shows a popup only for PnResponseException, so other
	 * errors pass silently.
	 */
	protected void downloadPropertyList() {
		final Task task = WebserviceProvider.getInstance().floorWebservice.getPropertyList();
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallPropertyList>() {
			@Override
			public void onComplete(SmallPropertyList result) {
				properties = result;
				orderedProperties = new OrderedPropertyList(BaseFloorplanActivity.this, result);
				enableExternalInputs();
				checkIfLengthOfPropertyList();
			}

			@Override
			public void onError(Throwable e, boolean isCancelled) {
				enableExternalInputs();
				if (e instanceof PnResponseException) {
					Notifier.errorPopup(null, new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) e), e);
				}
			}
		});
	}

	/**
	 * Returns null when setSelectedProperty has never stored a value for this account.
	 */
	protected SmallProperty getUserProperty(Account userAccount) {
		String propertyString = PlanonAccountManager.getInstance().getStringDataFromAccount("selected_property", userAccount);
		if (propertyString == null) {
			return null;
		}
		return (SmallProperty) JsonObjectSerializer.fromJson(propertyString, SmallProperty.class);
	}

	protected abstract boolean inFloorPlan();

	protected void initViewPager(SmallFloorList smallFloorList) {
		pagerHelper = new ViewPagerHelper(this);

		DisplayMetrics intrinsicDisplayMetrics = getResources().getDisplayMetrics();
		Point floorplanDisplaySize = new Point();
		// Width and height are swapped when needed so the size is always landscape: a 1080x1920
		// portrait screen gives Point(1920, 1080).
		if (intrinsicDisplayMetrics.heightPixels > intrinsicDisplayMetrics.widthPixels) {
			floorplanDisplaySize = new Point(intrinsicDisplayMetrics.heightPixels, intrinsicDisplayMetrics.widthPixels);
		} else {
			floorplanDisplaySize = new Point(intrinsicDisplayMetrics.widthPixels, intrinsicDisplayMetrics.heightPixels);
		}

		FloorplanAdapter fpAdapter = new FloorplanAdapter(this, pagerHelper, floorplanDisplaySize, isFlexibleWorkspace());
		fpAdapter.setFloors(smallFloorList);
		fpAdapter.addToLayout((LinearLayout) findViewById(R.id.viewpager_container));
	}

	protected abstract boolean isFlexibleWorkspace();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh reloads only the data of the current view and never chains free rooms onto a
			// floor reload; handled items return true.
			if (inFloorPlan()) {
				downloadFloors(selectedProperty, false);
				floorsFetched = true;
			} else {
				downloadFreeRooms();
				roomsFetched = true;
			}
			break;
		case R.id.menu_floorlistmap:
			switchView(item);
			break;
		case R.id.menu_propertylist:
			showPropertyList();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Keeps the field and the stored JSON in step, so getUserProperty restores this choice the
	 * next time the screen is created.
	 */
	public void setSelectedProperty(SmallProperty smallProperty) {
		selectedProperty = smallProperty;

		final String propertyJson = JsonObjectSerializer.toJson(smallProperty);

		PlanonAccountManager.getInstance().setStringDataInAccount("selected_property", propertyJson);
	}

	protected abstract void switchView(MenuItem item);
}
