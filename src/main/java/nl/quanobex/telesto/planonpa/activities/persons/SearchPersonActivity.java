/*
 * Person search screen. Text typed into the search field is debounced by SearchFieldHandler and
 * sent as a webservice search through TaskManager. Results are drawn as cards in searchGrid, and
 * each card starts an ImageRetrievalTask that shows a cached or placeholder image and then any
 * newer downloaded one. A MostUsedPersonMap is loaded in the background and drawn into
 * mostRecentGrid; tapping any card opens the details screen, records the person, saves the map and
 * reloads that grid. Search-result image tasks are tracked in runningTasks so that resets, new
 * searches and back navigation can cancel them; the recent grid's tasks are tracked in
 * recentTasks and cancelled only by back navigation.
 */
package nl.quanobex.telesto.planonpa.activities.persons;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.MostUsedPersonMap;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.Mustach;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.PersonGrid;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PersonList;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * SearchPerson Activity.
 *
 */
public class SearchPersonActivity extends BasePlanonActivity implements View.OnClickListener {
	/**
	 * Keys of the map handed from each card to ImageRetrievalTask; the two producers
	 * (showSearchResult and the recent-grid task) and the consumer in doInBackground must use the
	 * same three.
	 */
	private static final String KEY_IMAGE_ID = "key_image_id";
	private static final String KEY_IMAGE_VIEW = "key_image_view";
	private static final String KEY_LOADER_VIEW = "key_loader_view";
	/**
	 * Time of the last accepted card click, compared with the double-tap timeout in onClick.
	 */
	long mLastClickTime = 0;
	/**
	 * Text of the most recent search sent, cleared when results are reset or the search fails; the
	 * editor action skips a search equal to it.
	 */
	private String lastSearch;
	private PersonGrid mostRecentGrid;
	private View noResultView;
	private MostUsedPersonMap personMap;
	private View searchClear;
	private EditText searchField;
	private PersonGrid searchGrid;
	/**
	 * Last search result, or null after a failed search; setOldResultList redraws it.
	 */
	private PersonList searchResultList;
	private Task<PersonList> searchTask;
	private View searchUpdate;
	private SearchFieldHandler textChangedHandler;

	/**
	 * Cleared by a card click and set back to true whenever the debounce timer expires or the text
	 * changes, so only an expiry already pending at that click is skipped. It also decides in
	 * onCreate whether the keyboard opens.
	 */
	private boolean updateOnScreenOpen = true;

	/** Minimal amount of characters before querying autocomplete. */
	private int minimalSearchCharacterCount = 3;

	/**
	 * Boolean to check if click-action was already taken.
	 */
	private boolean cooldown = false;

	/**
	 * Search-result image tasks currently running; each is added right after execute and removes
	 * itself in onPostExecute.
	 */
	private ArrayList<AsyncTask> runningTasks = new ArrayList<AsyncTask>();

	/**
	 * Map and image tasks of the recent grid, tracked the same way; only back navigation cancels
	 * them.
	 */
	private ArrayList<AsyncTask> recentTasks = new ArrayList<AsyncTask>();

	private void cancellAllRetrievalTasks() {
		// Iterates a copy because entries are removed inside the loop. The removal is needed here
		// because a cancelled AsyncTask gets onCancelled instead of onPostExecute and would
		// otherwise stay listed.
		for (AsyncTask task : (ArrayList<AsyncTask>) runningTasks.clone()) {
			task.cancel(true);
			runningTasks.remove(task);
		}
	}

	/**
	 * Runs on the ImageRetrievalTask background thread, so every view change is posted with
	 * runOnUiThread. With null icon information nothing happens and the loader stays visible.
	 * Otherwise a cached bitmap, or the no-image placeholder on a cache miss, is shown at once. In
	 * stache mode, cached and downloaded bitmaps both pass through Mustach.setMustache first.
	 */
	private void downloadImage(final ImageView aImageView, IconInformation aIconInformation, final ProgressBar aLoader) {
		// Get images

		final App app = (App) getApplication();

		if (aIconInformation != null) {

			Bitmap imageAsBitmap;
			final ImageTask task = new ImageTask(this, aIconInformation, null);

			// Try to get image from cache
			imageAsBitmap = ImageCacheUtils.getCachedImage(this, aIconInformation);

			if (imageAsBitmap != null) {
				if (app.stacheMode) {
					imageAsBitmap = Mustach.setMustache(SearchPersonActivity.this, imageAsBitmap);
				}

				final Bitmap finalCachedImage = imageAsBitmap;
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aLoader.setVisibility(View.GONE);
						aImageView.setImageBitmap(finalCachedImage);
					}
				});
			} else {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aLoader.setVisibility(View.GONE);
						aImageView.setImageResource(R.drawable.ic_person_noimage);
					}
				});
			}

			task.setOnResultHandler(new IResultHandler<Bitmap>() {

				@Override
				public void onComplete(Bitmap aTrackedObject) {
					if (aTrackedObject != null) {
						// A downloaded bitmap replaces the shown image only when it is non-null
						// and hasNewVersion reports true.
						if (task.hasNewVersion()) {
							Bitmap selectedImage = aTrackedObject;
							if (app.stacheMode) {
								selectedImage = Mustach.setMustache(SearchPersonActivity.this, selectedImage);
							}
							final Bitmap finalImage = selectedImage;
							// Set image in list view
							SearchPersonActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									aLoader.setVisibility(View.GONE);
									aImageView.setImageBitmap(finalImage);
								}
							});
						}
					}
				}
			});

			// Runs whether or not the cache hit, so a cached image can still be replaced by a
			// newer one.
			task.runTask();
		}

	}

	/**
	 * Reloads the map from storage and redraws the recent grid when done; the task is tracked
	 * together with the recent grid's image tasks.
	 */
	private void openMostSearchedPersonMap() {
		@SuppressWarnings("unchecked")
		AsyncTask<Void, Void, Void> task = new getMostUsedPersonMapTask().execute();
		recentTasks.add(task);
	}

	private void resetSearchResultView() {

		// Cancels every TaskManager task, which includes a search still in flight, plus the
		// search-result image tasks, before clearing the results.
		TaskManager.getInstance().cancelAllTasks();
		cancellAllRetrievalTasks();
		searchUpdate.setVisibility(View.GONE);
		lastSearch = null;
		noResultView.setVisibility(View.GONE);
		searchGrid.removeAllViews();

	}

	private void saveMostSearchedMap() {
		synchronized (this) {
			if (personMap != null) {
				personMap.serialize();
			}
		}
	}

	/**
	 * Searches the field.
	 */
	private void searchPerson(String aSearch) {
		// Make cancell on the current running search task.
		resetSearchResultView();
		cancellAllRetrievalTasks();

		this.searchUpdate.setVisibility(View.VISIBLE);
		// Recorded before the request starts, so an identical editor-action search is skipped even
		// while this one is still running.
		this.lastSearch = aSearch;

		this.searchTask = WebserviceProvider.getInstance().userWebservice.searchPerson(aSearch);
		// Both callbacks replace searchResultList: a result is stored and drawn, and an error
		// clears it. Only PnResponseException errors that were not cancellations reach the user,
		// as a localized popup; the others are only logged.
		TaskManager.getInstance().startTask(this.searchTask, new ITaskResultCallback<PersonList>() {
			@Override
			public void onComplete(PersonList aTrackedObject) {
				SearchPersonActivity.this.searchResultList = aTrackedObject;
				showSearchResult(aTrackedObject);
			}

			/*
			 * (non-Javadoc)
			 * @see nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback#onError(java.lang.Throwable, boolean)
			 */
			@Override
			public void onError(Throwable aError, boolean aCancelled) {
				SearchPersonActivity.this.searchResultList = null;
				XLog.error("Unable to download searchresult", aError);
				SearchPersonActivity.this.searchUpdate.setVisibility(View.GONE);
				SearchPersonActivity.this.lastSearch = null;
				if (!aCancelled && aError instanceof PnResponseException) {
					Notifier.errorPopup(null, (new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class))
						.getLocalizedString((PnResponseException) aError), aError);
				}
			}
		});
	}

	/**
	 * Redraws the last stored result, if there is one, when the views are built; before the first
	 * successful search nothing happens.
	 */
	private void setOldResultList() {
		if (this.searchResultList != null) {
			showSearchResult(this.searchResultList);
		}
	}

	private void showSearchResult(PersonList aPersonList) {

		this.searchUpdate.setVisibility(View.GONE);
		this.searchGrid.removeAllViews();
		// An empty result shows the no-results view; only resetSearchResultView hides it again.
		if (aPersonList.resultList.size() == 0) {
			this.noResultView.setVisibility(View.VISIBLE);
		}

		for (Person person : aPersonList.resultList) {

			// Each card carries its Person as the tag, which onClick reads, and fades in over 200
			// ms.
			View view = LayoutInflater.from(SearchPersonActivity.this)
				.inflate(R.layout.person_button_layout, null, false);
			view.setClickable(true);
			view.setFocusable(true);
			view.setOnClickListener(this);
			view.setTag(person);
			view.setBackgroundResource(R.drawable.activated_holo_selector);

			TextView textView1 = (TextView) view.findViewById(R.id.text1);
			TextView textView2 = (TextView) view.findViewById(R.id.text2);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			ProgressBar loader = (ProgressBar) view.findViewById(R.id.image_loader);

			InformationValue displayValues = person.getHeadDisplayValues();

			textView1.setText(displayValues.title);
			textView2.setText(displayValues.subTitle);

			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(200L);

			view.startAnimation(anim);
			searchGrid.addView(view);

			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put(KEY_IMAGE_VIEW, imageView);

			hashMap.put(KEY_IMAGE_ID, displayValues.imageKey);
			hashMap.put(KEY_LOADER_VIEW, loader);

			// One image task per card; the map passes the card's own image view, icon key and
			// loader.
			@SuppressWarnings("unchecked")
			AsyncTask<HashMap<String, Object>, Void, Void> task = new ImageRetrievalTask().execute(hashMap);
			runningTasks.add(task);
		}
	}

	/**
	 * Initial startup of list.
	 */
	public void createPersonList() {

		ScrollView scroll_container = (ScrollView) findViewById(R.id.scroll_container);
		// Touching the scroll area hides the keyboard; returning false leaves the touch to the
		// ScrollView, so scrolling still works.
		scroll_container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View aView, MotionEvent aEvent) {
				aView.performClick();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(aView.getWindowToken(), 0);

				return false;
			}
		});

		this.searchField = (EditText) findViewById(R.id.search);
		// One handler serves both as the text watcher for the debounced search and as the editor
		// action listener for an explicit search.
		this.textChangedHandler = new SearchFieldHandler();
		this.searchField.addTextChangedListener(this.textChangedHandler);
		this.searchField.setOnEditorActionListener(this.textChangedHandler);

		this.noResultView = findViewById(R.id.no_results);

		this.searchClear = findViewById(R.id.search_clear);
		// Setting the text to null triggers afterTextChanged with empty text, which hides this
		// button. The restarted debounce timer then finds fewer than the minimum characters and
		// sends no search, as long as that minimum is at least one.
		this.searchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Remove text from search field
				SearchPersonActivity.this.searchField.setText(null);
				resetSearchResultView();
			}
		});

		View header_container1 = findViewById(R.id.header1);
		View header_container2 = findViewById(R.id.header2);
		header_container1.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, 0xFF90E54F, 0.8f));
		header_container2.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, 0xFF4EBEE5, 0.8f));

		this.searchGrid = (PersonGrid) findViewById(R.id.search_grid);
		this.mostRecentGrid = (PersonGrid) findViewById(R.id.most_recent_grid);
		this.searchUpdate = findViewById(R.id.search_progress);

		// Must follow the view lookups above, because drawing results uses searchGrid,
		// searchUpdate and noResultView.
		setOldResultList();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Image and map tasks are cancelled after leaving; TaskManager tasks are not touched here.
		runningTasks.addAll(recentTasks);
		recentTasks.clear();
		cancellAllRetrievalTasks();
	}

	/**
	 * OnClick method. Handles a click action on a person.
	 */
	@Override
	public void onClick(View aView) {

		// Because the system might falsely detect a DoubleTap/Fast double
		// click, make a timer to prevent screen changes and searches
		if (!this.cooldown) {
			this.cooldown = true;
		} else {
			return;
		}

		// A second guard against double clicks. Assume a double-tap timeout of 300 ms: a click at
		// 1,200 ms after one accepted at 1,000 ms is ignored, while a click at 1,400 ms passes and
		// becomes the new mLastClickTime.
		long clickTime = System.currentTimeMillis();
		if (clickTime - mLastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
			return;
		}
		mLastClickTime = clickTime;

		// Pending tasks, including a running search, are cancelled before leaving for the details
		// screen.
		TaskManager.getInstance().cancelAllTasks();
		App app = (App) getApplication();
		Person loggedInPerson = PlanonAccountManager.getInstance().getActiveAccountPerson();

		Person person = (Person) aView.getTag();
		// Skip an auto-search still pending from before this click.
		this.updateOnScreenOpen = false;

		HashMap<String, Object> bundle = new HashMap<String, Object>();
		// The details screen receives the person's uniqueID under "key_pn_code".
		bundle.put("key_pn_code", person.uniqueID);

		app.getNavigationFactory()
			.goToPersonDetailsScreen(this, bundle, true);

		//Close keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aView.getWindowToken(), 0);

		// Only add a person in the mostSearchedList when he's not equal to your self.
		if (!loggedInPerson.name.equals(person.name)) {
			// The map is changed and written to storage, then reloaded by a fresh task that also
			// redraws the recent grid with the new entry.
			synchronized (this) {
				this.personMap.add(person);
				saveMostSearchedMap();
			}
			openMostSearchedPersonMap();
		}
		// Make a 1 second timer to prevent double click action, causing screen changed/ search requests
		new CountDownTimer(1000, 1000) {
			@Override
			public void onFinish() {
				// Fires once, after 1000 ms, and allows the next click.
				cooldown = false;
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}

		}.start();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_search_person_screen);
		this.setContentView(R.layout.default_search_person_layout);

		// setContentView has to come before this call, because it looks up all the screen's views.
		createPersonList();
		XLog.debug("onCreate searchperson");
		enableExternalInputs();

		App app = (App) getApplication();

		// Without mobile settings, the default minimum of 3 characters stays.
		if (app.mobileSettings != null) {
			this.minimalSearchCharacterCount = app.mobileSettings.autoSearchCompleteCount;
		}

		// Loads and draws the recent grid on every creation.
		openMostSearchedPersonMap();

		// Opens the keyboard on the search field while auto-search is armed, which is the state of
		// every fresh instance.
		if (this.updateOnScreenOpen) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchField, 0);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Persists the map whenever the screen leaves view, so the changes survive if the activity
		// is destroyed.
		saveMostSearchedMap();
	}

	/**
	 * Retrieve the image of the searchresult persons.
	 */
	private class ImageRetrievalTask extends AsyncTask<HashMap<String, Object>, Void, Void> {
		/**
		 * Unpacks the card map and does the image work off the UI thread; onPostExecute then drops
		 * the task from its task list.
		 */
		@Override
		protected Void doInBackground(HashMap<String, Object>... aHashMapArray) {
			HashMap<String, Object> hashMap = aHashMapArray[0];
			ImageView imageView = (ImageView) hashMap.get(KEY_IMAGE_VIEW);
			IconInformation imageKey = (IconInformation) hashMap.get(KEY_IMAGE_ID);
			ProgressBar loader = (ProgressBar) hashMap.get(KEY_LOADER_VIEW);

			downloadImage(imageView, imageKey, loader);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			runningTasks.remove(this);
			recentTasks.remove(this);
		}

	}

	/**
	 *  Text-change handler for the search field (with auto-complete).
	 */
	private class SearchFieldHandler implements TextWatcher, TextView.OnEditorActionListener {

		/**
		 * Latest text of the field, set on every change and on editor actions, and read when the
		 * debounce timer expires.
		 */
		private String search;

		private final CountDownTimer keyboardTimer = new CountDownTimer(3000, 3000) {
			@Override
			public void onFinish() {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			}

			@Override
			public void onTick(long millisUntilFinished) {
				// not used
			}
		};

		/**
		 * Debounce timer: it restarts on each text change, so a search starts only once typing
		 * pauses for one second. With a minimum of 3, pausing after "ab" sends nothing, while
		 * pausing after "abc" hides the keyboard and searches for "abc". Unlike the editor action,
		 * it does not compare the text with lastSearch.
		 */
		private final CountDownTimer timer = new CountDownTimer(1000, 1000) {

			@Override
			public void onFinish() {
				if (SearchPersonActivity.this.updateOnScreenOpen) {
					if (SearchFieldHandler.this.search.length() >= SearchPersonActivity.this.minimalSearchCharacterCount) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						searchPerson(SearchFieldHandler.this.search);
					}
				}
				// Re-arms auto-search whether or not this expiry was skipped.
				SearchPersonActivity.this.updateOnScreenOpen = true;
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// not used
			}
		};

		@Override
		public void afterTextChanged(Editable aS) {
			XLog.debug("Text is changed");
			this.search = aS.toString();
			SearchPersonActivity.this.updateOnScreenOpen = true;
			// Both timers restart from zero on each keystroke.
			this.timer.cancel();
			this.keyboardTimer.cancel();
			// Text beginning with "stachemode", in any case, starts no timer, so typing the
			// commands never triggers a search; they only take effect through the search key.
			if (!this.search.toLowerCase(Locale.US)
				.startsWith("stachemode")) {
				this.timer.start();
			}
			// The clear button is visible only while there is text.
			if (!TextUtils.isEmpty(aS.toString())) {
				SearchPersonActivity.this.searchClear.setVisibility(View.VISIBLE);
			} else {
				SearchPersonActivity.this.searchClear.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence aS, int aStart, int aCount, int aAfter) {
			// Not used
		}

		@Override
		public boolean onEditorAction(TextView aV, int aActionId, KeyEvent aEvent) {
			// On the search key, "stachemode on" and "stachemode off" toggle app.stacheMode, which
			// decides whether images get Mustach applied. Any other non-empty text is searched
			// unless it equals lastSearch.
			if (aActionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(aV.getWindowToken(), 0);

				this.search = aV.getText().toString();
				App app = (App) getApplication();

				if (this.search.equalsIgnoreCase("stachemode on")) {
					app.stacheMode = true;
					Notifier.info("Stachemode is on");
				} else if (this.search.equalsIgnoreCase("stachemode off")) {
					app.stacheMode = false;
					Notifier.info("Stachemode is off");
				} else if (SearchPersonActivity.this.lastSearch == null
						|| !SearchPersonActivity.this.lastSearch.equals(this.search)) {
					if (this.search.length() > 0) {
						searchPerson(this.search);
					}
				}
			}

			// Enter, done and search all stop the pending timers, so the debounced search does not
			// repeat what was just submitted.
			if ((aEvent != null && aEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || aActionId == EditorInfo.IME_ACTION_DONE
					|| aActionId == EditorInfo.IME_ACTION_SEARCH) {
				this.keyboardTimer.cancel();
				this.timer.cancel();
			}

			// Always consumes the action.
			return true;
		}

		@Override
		public void onTextChanged(CharSequence aS, int aStart, int aBefore, int aCount) {
			// Not used
		}
	}

	/**
	 * Class to retrieve the most used Persons in the app.
	 *
	 */
	private class getMostUsedPersonMapTask extends AsyncTask<Void, Void, Void> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... aArg0) {
			// A fresh map replaces the field and is filled from storage on the background thread;
			// onClick and saveMostSearchedMap read the field on the UI thread.
			synchronized (SearchPersonActivity.this) {
				SearchPersonActivity.this.personMap = new MostUsedPersonMap(SearchPersonActivity.this);
				SearchPersonActivity.this.personMap.deserialize();
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(Void aResult) {
			// Runs on the UI thread after loading. The recent grid is rebuilt from getList(9),
			// skipping null entries, using the same card layout, tag, click handling and image
			// task as the search results.
			recentTasks.remove(this);
			mostRecentGrid.removeAllViews();
			for (Person person : personMap.getList(9)) {
				if (person != null) {

					View view = LayoutInflater.from(SearchPersonActivity.this)
						.inflate(R.layout.person_button_layout, null, false);
					view.setClickable(true);
					view.setFocusable(true);
					view.setOnClickListener(SearchPersonActivity.this);
					view.setTag(person);
					view.setBackgroundResource(R.drawable.activated_holo_selector);

					TextView textView1 = (TextView) view.findViewById(R.id.text1);
					TextView textView2 = (TextView) view.findViewById(R.id.text2);
					ImageView imageView = (ImageView) view.findViewById(R.id.image);
					ProgressBar loader = (ProgressBar) view.findViewById(R.id.image_loader);

					InformationValue displayValues = person.getHeadDisplayValues();

					textView1.setText(displayValues.title);
					textView2.setText(displayValues.subTitle);

					AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(200L);

					view.startAnimation(anim);
					mostRecentGrid.addView(view);

					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put(KEY_IMAGE_VIEW, imageView);

					hashMap.put(KEY_IMAGE_ID, displayValues.imageKey);
					hashMap.put(KEY_LOADER_VIEW, loader);

					@SuppressWarnings("unchecked")
					AsyncTask<HashMap<String, Object>, Void, Void> task = new ImageRetrievalTask().execute(hashMap);
					recentTasks.add(task);
				}
			}
		}
	}
}
