/*
 * Shows the current user's incidents in three status sections (open, in progress and completed)
 * and opens the matching screen when one is tapped. downloadIncidents clears the adapter, blocks
 * input, shows a progress dialog and runs the task through TaskManager. On success, the three
 * setters each add one coloured header section in a fixed order, and the last one makes the list
 * visible. On error, input is restored and a popup is shown unless the error is a retry. Item
 * clicks arriving within the double-tap timeout of the last accepted click are ignored.
 */
package nl.quanobex.telesto.planonpa.activities.incidents;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.MyIncidentsListHeader;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.MyIncidentsAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.StatusTypedTaskList;
import nl.quanobex.telesto.webservice.api.model.TaskInformation;
import nl.quanobex.telesto.webservice.api.model.TaskList;
import nl.quanobex.telesto.webservice.async.Task;

public class MyIncidentsActivity extends BasePlanonActivity implements AdapterView.OnItemClickListener
{
	private ListView incidentList;
	private MyIncidentsAdapter adapter;

	// Time of the last accepted item click, used to ignore double taps
	private long mLastClickTime = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_myincidents_screen);
		setContentView(R.layout.default_list_layout);

		incidentList = (ListView) findViewById(R.id.list);
		adapter = new MyIncidentsAdapter(this);
		incidentList.setAdapter(adapter);
		// The list stays invisible until setCompletedIncidents, the last section added, makes it
		// visible.
		incidentList.setVisibility(View.INVISIBLE);
		incidentList.setOnItemClickListener(this);

		downloadIncidents();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_menu_myincidents, menu);
		// Makes sure the refresh item is shown whatever the menu resource sets.
		menu.findItem(R.id.menu_refresh).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens the screen of the clicked incident
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// mis afvangen van snelle dubbel klik.
		final long currentClickTime = System.currentTimeMillis();
		final long elapsedTime = currentClickTime - mLastClickTime;
		// Drops a click that arrives within the system double-tap timeout of the last accepted
		// one; with a 300 ms timeout, a second tap 200 ms later is ignored.
		if (elapsedTime < ViewConfiguration.getDoubleTapTimeout())
		{
			return;
		}
		// Only accepted clicks move the reference time forward.
		mLastClickTime = currentClickTime;

		// Blocks input while the next screen is being opened.
		disableExternalInputs();

		final TaskInformation item = adapter.getItem(position);
		final App app = ((App) this.getApplication());
		// The incident's typeInformation is serialized to JSON, and the navigation factory picks
		// the screen from that generic type object.
		final String json = JsonObjectSerializer.toJson(item.typeInformation);
		app.getNavigationFactory().openScreenFromGenericTypeObject(MyIncidentsActivity.this, json, false);
	}

	/**
	 * Downloads the incidents of the current user
	 */
	private void downloadIncidents()
	{
		// Clears the old sections so that a refresh does not add the three sections a second time.
		resetView();
		disableExternalInputs();
		progress = ProgressDialog.show(MyIncidentsActivity.this, null, getString(R.string.text_progress_open_myincidents_screen));

		final Task task = WebserviceProvider.getInstance().taskWebservice.getMyTaskItems();
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<StatusTypedTaskList>()
		{
			/**
			 * Update the UI with the result
			 */
			@Override
			public void onComplete(final StatusTypedTaskList list)
			{
				// Sections are added in the order open, in progress, completed; the completed
				// setter also makes the list visible, so it has to run last.
				setOpenIncidents(list.pendingTasks);
				setInProgressIncidents(list.inProgressTasks);
				setCompletedIncidents(list.completedTasks);
				enableExternalInputs();
				progress.dismiss();
			}

			@Override
			public void onError(final Throwable t, final boolean isRetry)
			{
				MyIncidentsActivity.this.enableExternalInputs();
				progress.dismiss();
				if (!isRetry)
				{
					if (t instanceof PnResponseException)
					{
						final PnExceptionLocalizer<PnResponseException> loc = new PnExceptionLocalizer<PnResponseException>(MyIncidentsActivity.this.getBaseContext(), PnResponseException.class);
						final String msg = loc.getLocalizedString((PnResponseException) t);
						Notifier.errorPopup(null, msg, t);
					}
					else
					{
						// Unlike the asset list, errors other than PnResponseException show their
						// toString text here.
						Notifier.errorPopup(null, t.toString(), t);
					}
				}
			}
		});
	}

	/**
	 * Clears the list
	 */
	private void resetView()
	{
		adapter.clear();
	}

	private void setOpenIncidents(final TaskList tasklist)
	{
		// The header takes an opaque ARGB colour literal, a localized title and the section's item
		// count, and the section's tasks follow it.
		final MyIncidentsListHeader headerSection = new MyIncidentsListHeader(this, 0xFFF82121, getString(R.string.text_header_open_incidents), tasklist.resultList.size());
		adapter.addSection(headerSection, tasklist.resultList);
		adapter.notifyDataSetChanged();
	}

	private void setInProgressIncidents(final TaskList tasklist)
	{
		final MyIncidentsListHeader headerSection = new MyIncidentsListHeader(this, 0xFFFFB408, getString(R.string.text_header_inprogress_incidents), tasklist.resultList.size());
		adapter.addSection(headerSection, tasklist.resultList);
		adapter.notifyDataSetChanged();
	}

	private void setCompletedIncidents(final TaskList tasklist)
	{
		final MyIncidentsListHeader headerSection = new MyIncidentsListHeader(this, 0xFF7F7F7F, getString(R.string.text_header_closed_incidents), tasklist.resultList.size());
		adapter.addSection(headerSection, tasklist.resultList);
		adapter.notifyDataSetChanged();
		// The list becomes visible only after all three sections exist.
		incidentList.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			downloadIncidents();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
