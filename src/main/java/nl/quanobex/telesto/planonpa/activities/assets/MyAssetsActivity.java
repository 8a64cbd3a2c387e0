/*
 * Shows the current user's assets grouped by category and opens an asset screen when one is
 * tapped. onCreate wires the list to its adapter and starts downloadMyAssets, which clears the
 * view, blocks input and shows a progress dialog, then runs the webservice task through
 * TaskManager. The callback either fills the adapter with one section per category or shows an
 * empty-list message, and in each outcome it dismisses the dialog and re-enables input. Tapping an
 * asset sets openedNextFragment, so the list is downloaded again on the next onResume. The refresh
 * menu item also reloads it.
 */
package nl.quanobex.telesto.planonpa.activities.assets;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.MyAssetsListHeader;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.MyAssetsListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.CategorizedAssetlList;
import nl.quanobex.telesto.webservice.api.model.CategoryItemMap;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.async.Task;

public class MyAssetsActivity extends BasePlanonActivity implements AdapterView.OnItemClickListener
{
	private ListView myAssetsList;
	private MyAssetsListAdapter adapter;

	// Set once an asset screen has been opened from this list; the list is then reloaded on resume.
	private boolean openedNextFragment = false;
	private FragmentManager.OnBackStackChangedListener backstackListener;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_list_layout);

		ActionbarTitleColorSetter.setTitle(this, R.string.title_myassets_screen);

		myAssetsList = (ListView) findViewById(R.id.list);
		// The adapter holds the header sections and asset items; setMyAssetList adds to it and
		// resetView clears it.
		adapter = new MyAssetsListAdapter(getBaseContext());
		myAssetsList.setAdapter(adapter);
		myAssetsList.setOnItemClickListener(this);

		// Starts the first load; onResume also runs after onCreate, but openedNextFragment is
		// still false then, so no second download starts.
		downloadMyAssets();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_menu_myassets, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens the asset screen of the clicked asset
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Disables the list so that quick repeated taps cannot open several asset screens; the
		// timer below enables it again.
		parent.setEnabled(false);

		final SmallAsset myAsset = adapter.getItem(position);

		final App app = ((App) this.getApplication());

		final HashMap<String, Object> objectsMap = new HashMap<String, Object>();
		// The asset screen receives only the asset's uniqueID, under the "key_pn_code" key.
		objectsMap.put("key_pn_code", myAsset.uniqueID);

		app.getNavigationFactory().goToAssetScreen(this, objectsMap, true);
		// Marks that a reload is needed when this activity resumes after the asset screen.
		openedNextFragment = true;

		// Runs once for 1000 ms with a 1000 ms tick, so onTick does no work and only onFinish
		// matters: it enables the list again one second after the tap.
		new CountDownTimer(1000, 1000)
		{
			@Override
			public void onTick(final long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				parent.setEnabled(true);
			}
		}.start();
	}

	/**
	 * Resultcallback when the downloadMyAssets task has finished successfully
	 */
	private void setMyAssetList(final CategorizedAssetlList list)
	{
		// With zero categories, the list is replaced by the empty-list container and the method
		// returns early, so no sections are added. The dialog still has to be dismissed and input
		// re-enabled here.
		if (list.typedAssets.size() == 0)
		{
			myAssetsList.setVisibility(View.GONE);
			final View v = findViewById(R.id.empty_list_container);
			final TextView tv = (TextView) findViewById(R.id.empty_list);
			tv.setText(R.string.text_no_assets);
			v.setVisibility(View.VISIBLE);
			progress.dismiss();
			enableExternalInputs();
			return;
		}

		String catName;
		// Each category becomes a header carrying its item count, followed by its items; a
		// category holding 3 assets adds a header showing 3 and then those 3 rows.
		for (final CategoryItemMap ci : list.typedAssets)
		{
			catName = ci.catItem.displayName;
			final MyAssetsListHeader section = new MyAssetsListHeader(this.getBaseContext(), catName, ci.itemList.size());
			adapter.addSection(section, ci.itemList);
		}

		// Only one notify is needed after all sections are added.
		adapter.notifyDataSetChanged();

		progress.dismiss();
		enableExternalInputs();
	}

	/**
	 * Downloads the categorized assets of the current user
	 */
	private void downloadMyAssets()
	{
		// Clears the adapter first so that a reload replaces the old sections instead of appending
		// to them.
		resetView();
		disableExternalInputs();
		// The dialog is kept in progress so that onComplete, onError and onStop can dismiss it.
		progress = ProgressDialog.show(MyAssetsActivity.this, null, getString(R.string.text_progress_open_myassets_screen));

		final Task task = WebserviceProvider.getInstance().userWebservice.getMyCategorizedAssets();
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<CategorizedAssetlList>()
		{
			/**
			 * Update the UI with the result
			 */
			@Override
			public void onComplete(final CategorizedAssetlList list)
			{
				setMyAssetList(list);
			}

			@Override
			public void onError(final Throwable t, final boolean isRetry)
			{
				// Input and the dialog are restored before any error popup, so the screen is
				// usable again whatever the error is.
				MyAssetsActivity.this.enableExternalInputs();
				progress.dismiss();
				// Only errors that are not retries show a popup; a PnResponseException gets a
				// localized message, any other error shows its own message.
				if (!isRetry)
				{
					if (t instanceof PnResponseException)
					{
						final PnExceptionLocalizer<PnResponseException> loc = new PnExceptionLocalizer<PnResponseException>(MyAssetsActivity.this.getBaseContext(), PnResponseException.class);
						final String msg = loc.getLocalizedString((PnResponseException) t);
						Notifier.errorPopup(null, msg, t);
					}
					else
					{
						// Not every Throwable has a localized message, so toString is the fallback
						// when it is null.
						final String msg = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString();
						Notifier.errorPopup(null, msg, t);
					}
				}
			}
		});
	}

	/**
	 * Clears the list and hides the empty-list message
	 */
	private void resetView()
	{
		adapter.clear();
		// Hides a message left over from an earlier empty result so that the list can show again.
		findViewById(R.id.empty_list_container).setVisibility(View.GONE);
		myAssetsList.setVisibility(View.VISIBLE);
	}

	/**
	 * Reloads the assets when returning from an opened asset screen
	 */
	private void refreshAssets()
	{
		Log.d("openedNextFragment", String.valueOf(openedNextFragment));
		if (openedNextFragment)
		{
			downloadMyAssets();
		}
	}

	@Override
	public void onResume()
	{
		// Reloads before super.onResume, and only when an asset screen was opened from this list.
		refreshAssets();
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			downloadMyAssets();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop()
	{
		// call the superclass method first
		super.onStop();
		// Dismisses the dialog so it is not left attached when the activity stops in the middle of
		// a download.
		progress.dismiss();
	}
}
