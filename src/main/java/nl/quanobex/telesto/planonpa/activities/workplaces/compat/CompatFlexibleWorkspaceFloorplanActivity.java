/*
 * Downloads the user's own floors and shows them as swipeable floorplan pages in the
 * flexible-workspace layout, with the refresh menu item running the same download again. Each
 * download cancels running tasks and shows progress while it runs. On success it builds a new
 * pager adapter sized to the screen, passing true as the adapter's last argument where
 * CompatFloorplanActivity passes false.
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

public class CompatFlexibleWorkspaceFloorplanActivity extends BasePlanonActivity
{
	/**
	 * Replaced with a new helper on every successful download and handed to the new adapter.
	 */
	private ViewPagerHelper pagerHelper;

	private void downloadFloors()
	{
		disableExternalInputs();
		// Cancelling first means a refresh pressed during a running download replaces it instead
		// of racing it.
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
				// An empty floor list shows a popup and returns before a pager is built.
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
				// Cancelled tasks, such as one cancelled by a refresh, show no popup. Other
				// non-response errors only close the progress dialog.
				if (!isCanceled && caughtThrowable instanceof PnResponseException)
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
		FloorplanAdapter adapter = new FloorplanAdapter(this, pagerHelper, screenSize, true);
		adapter.setFloors(floorList);
		adapter.addToLayout((LinearLayout) findViewById(R.id.viewpager_container));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_floorplan_layout);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_free_flexplace_screen);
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
		// Refresh re-runs the whole download, which cancels running tasks and builds a fresh
		// pager.
		if (item.getItemId() == R.id.menu_refresh)
		{
			downloadFloors();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
