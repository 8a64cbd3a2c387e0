/*
 * Downloads the user's own floors and shows them as swipeable floorplan pages under the free-rooms
 * title, with the refresh menu item repeating the download. downloadFloors cancels running tasks,
 * shows progress and runs the floor task. Its success callback hands the result to initViewPager,
 * which builds a new adapter sized to the screen and adds it to the pager container. The adapter's
 * last argument is false here, where the flexible-workspace screen passes true.
 */
package nl.quanobex.telesto.planonpa.activities.workplaces.compat;

import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.FloorplanAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.ViewPagerHelper;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.SmallFloorList;
import nl.quanobex.telesto.webservice.async.Task;

public class CompatFloorplanActivity extends BasePlanonActivity
{
	/**
	 * A new helper is created for each pager that is built and shared with that adapter.
	 */
	private ViewPagerHelper pagerHelper;

	private void downloadFloors()
	{
		disableExternalInputs();
		// Cancelling first means a refresh pressed during a running download replaces the earlier
		// task.
		TaskManager.getInstance().cancelAllTasks();
		progress.setMessage(getString(R.string.text_progress_open_floorplans_screen));
		progress.show();
		Task<SmallFloorList> task = WebserviceProvider.getInstance().floorWebservice.getMyFloors();
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallFloorList>()
		{
			@Override
			public void onComplete(SmallFloorList taskResult)
			{
				progress.dismiss();
				// With no floors, a popup is shown and no pager is built.
				if (taskResult.resultList.size() == 0)
				{
					Notifier.errorPopup(null, getString(R.string.text_error_no_floorplans), null);
					enableExternalInputs();
					return;
				}
				initViewPager(taskResult);
				enableExternalInputs();
			}

			@Override
			public void onError(Throwable caughtThrowable, boolean isCanceled)
			{
				enableExternalInputs();
				progress.dismiss();
				// Only server response errors get a localized popup. Any other failure just closes
				// the progress dialog and re-enables input.
				if (caughtThrowable instanceof PnResponseException)
				{
					Notifier.errorPopup(null,
							new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class)
									.getLocalizedString((PnResponseException) caughtThrowable), caughtThrowable);
				}
			}
		});
	}

	private void initViewPager(SmallFloorList floorList)
	{
		pagerHelper = new ViewPagerHelper(this);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		Point screenSize = new Point();
		// the longer side of the display always goes first
		if (displayMetrics.heightPixels > displayMetrics.widthPixels)
		{
			screenSize = new Point(displayMetrics.heightPixels, displayMetrics.widthPixels);
		}
		else
		{
			screenSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}
		FloorplanAdapter adapter = new FloorplanAdapter(this, pagerHelper, screenSize, false);
		adapter.setFloors(floorList);
		adapter.addToLayout((LinearLayout) findViewById(R.id.viewpager_container));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.floorplan_layout);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_free_rooms_screen);
		downloadFloors();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_menu_floorplan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refresh repeats the full download and builds a new pager.
		if (item.getItemId() == R.id.menu_refresh)
		{
			downloadFloors();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
