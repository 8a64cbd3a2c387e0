package nl.quanobex.telesto.planonpa.activities.reservations;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.MyReservationsListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.api.model.ReservationList;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Lists the current user's reservations, earliest first; the first row counts down to its start
 * (or shows "now" while it runs). A tap opens the reserved room or workspace, and the list is
 * reloaded on return so ended or extended reservations show as they are.
 */
public class MyReservationsActivity extends BasePlanonActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Taps closer together than this open only one screen.
	 */
	private static final long CLICK_GUARD = 1000;

	/**
	 * The countdown of the first row is in minutes, so the rows are redrawn every minute.
	 */
	private static final long REFRESH_INTERVAL = 60 * 1000;

	private ListView reservationsList;
	private MyReservationsListAdapter adapter;

	// Time of the last accepted item click, used to ignore double taps
	private long lastClickTime = 0;

	// Set once a room or workspace screen has been opened from this list; the list is then
	// reloaded on resume.
	private boolean openedNextScreen = false;

	private final Handler refreshHandler = new Handler();
	private final Runnable refreshTimes = new Runnable()
	{
		@Override
		public void run()
		{
			adapter.notifyDataSetChanged();
			refreshHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_list_layout);

		ActionbarTitleColorSetter.setTitle(this, R.string.title_my_reservations_screen);

		reservationsList = (ListView) findViewById(R.id.list);
		adapter = new MyReservationsListAdapter(this);
		reservationsList.setAdapter(adapter);
		reservationsList.setOnItemClickListener(this);

		downloadMyReservations();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_menu_myreservations, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			downloadMyReservations();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		// Back from a room or workspace screen: the reservation may have ended or moved.
		if (openedNextScreen)
		{
			openedNextScreen = false;
			downloadMyReservations();
		}
		super.onResume();
		refreshHandler.removeCallbacks(refreshTimes);
		refreshHandler.postDelayed(refreshTimes, REFRESH_INTERVAL);
	}

	@Override
	protected void onPause()
	{
		refreshHandler.removeCallbacks(refreshTimes);
		super.onPause();
	}

	/**
	 * Opens the room or flexible workspace of the clicked reservation; a reservation without a
	 * location (for instance an agenda item) opens nothing.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final long currentClickTime = System.currentTimeMillis();
		if (currentClickTime - lastClickTime < CLICK_GUARD)
		{
			return;
		}
		lastClickTime = currentClickTime;

		final Reservation reservation = adapter.getItem(position);
		if (reservation == null)
		{
			return;
		}

		final App app = (App) getApplication();
		final HashMap<String, Object> objectsMap = new HashMap<String, Object>();

		if (reservation.locCode != null)
		{
			objectsMap.put("key_pn_code", reservation.locCode.uniqueID);
			openedNextScreen = true;
			app.getNavigationFactory().goToRoomScreen(this, objectsMap, true);
		}
		else if (reservation.workspaceLocationCode != null)
		{
			objectsMap.put("key_pn_code", reservation.workspaceLocationCode.uniqueID);
			// Opening one's own reservation must not claim the workspace again.
			objectsMap.put("key_ignore_autoclaim", true);
			openedNextScreen = true;
			app.getNavigationFactory().goToFlexibleWorkspaceScreen(this, objectsMap, true);
		}
	}

	/**
	 * Downloads the reservations of the current user
	 */
	private void downloadMyReservations()
	{
		resetView();
		disableExternalInputs();
		progress.setMessage(getString(R.string.text_progress_open_myreservations_screen));
		progress.show();

		final Task<ReservationList> task = WebserviceProvider.getInstance().userWebservice.getMyReservations();
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<ReservationList>()
		{
			@Override
			public void onComplete(final ReservationList list)
			{
				setMyReservations(list);
			}

			@Override
			public void onError(final Throwable t, final boolean handledLocally)
			{
				dismissProgress();
				MyReservationsActivity.this.enableExternalInputs();
				if (!handledLocally && t instanceof PnResponseException)
				{
					final PnExceptionLocalizer<PnResponseException> loc = new PnExceptionLocalizer<PnResponseException>(MyReservationsActivity.this.getBaseContext(), PnResponseException.class);
					Notifier.errorPopup(null, loc.getLocalizedString((PnResponseException) t), t);
				}
				else if (!handledLocally)
				{
					Notifier.errorPopup(null, t.toString(), t);
				}
			}
		});
	}

	/**
	 * Resultcallback when the downloadMyReservations task has finished successfully
	 */
	private void setMyReservations(final ReservationList list)
	{
		final List<Reservation> reservations = new ArrayList<Reservation>();
		if (list != null && list.resultList != null)
		{
			for (final Reservation reservation : list.resultList)
			{
				// The list rows show the begin and end time, so a reservation without them is left out.
				if (reservation != null && reservation.scheduledBegin != null && reservation.scheduledEnd != null)
				{
					reservations.add(reservation);
				}
				else
				{
					XLog.debug("My reservations: skipped a reservation without begin or end");
				}
			}
		}

		// The adapter treats the first row as the next or current reservation.
		Collections.sort(reservations, new Comparator<Reservation>()
		{
			@Override
			public int compare(final Reservation left, final Reservation right)
			{
				return left.scheduledBegin.compareTo(right.scheduledBegin);
			}
		});

		for (final Reservation reservation : reservations)
		{
			adapter.add(reservation);
		}
		adapter.notifyDataSetChanged();

		if (reservations.isEmpty())
		{
			reservationsList.setVisibility(View.GONE);
			final TextView emptyText = (TextView) findViewById(R.id.empty_list);
			emptyText.setText(R.string.text_noreservations);
			findViewById(R.id.empty_list_container).setVisibility(View.VISIBLE);
		}

		dismissProgress();
		enableExternalInputs();
	}

	/**
	 * Clears the list and hides the empty-list message
	 */
	private void resetView()
	{
		adapter.clear();
		findViewById(R.id.empty_list_container).setVisibility(View.GONE);
		reservationsList.setVisibility(View.VISIBLE);
	}
}
