/*
 * Shows one room and lets the user book it, mark attendance and report incidents on it. onCreate
 * reads a map of intent extras. downloadRoomInformation then fetches the room, either from a
 * JSON-serialized generic type object or from a room code. When the room arrives, setRoom fills
 * the header and initViewPager builds the tabs. Reservations, reported incidents and report
 * actions are then downloaded in parallel, and each callback fills its own part of the screen.
 * Reserve, extend and end actions come back from the agenda adapter, and each one ends by
 * downloading the reservations again. The flags isShowingUp and downloadingIntervalTime decide
 * which finishing request hides the calendar loading screen.
 */
package nl.quanobex.telesto.planonpa.activities.workplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.MeetnowAgendaAdapter;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.TimeSpan;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.IncidentReportListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageUploader;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.TimeFormatter;
import nl.quanobex.telesto.planonpa.utilities.ViewPagerHelper;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.ActionReportDialog;
import nl.quanobex.telesto.planonpa.views.AgendaView;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.ActionList;
import nl.quanobex.telesto.webservice.api.model.AllowedReservationTimeList;
import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.api.model.ReportList;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.api.model.ReservationList;
import nl.quanobex.telesto.webservice.api.model.ReservationType;
import nl.quanobex.telesto.webservice.api.model.ShowStatus;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.api.model.TimeFrame;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * The agenda adapter calls back into this activity for meet-now, extend and end clicks, and the
 * report dialog calls back into it to send a report.
 */
public class RoomActivity extends BasePlanonActivity implements
MeetnowAgendaAdapter.MeetNowButtonListener, ActionReportDialog.ISendReportCallback {
	/**
	 * Parsed from the "key_generic_type_object" extra; when it is present it takes precedence over
	 * the room code.
	 */
	private GenericTypeObject genericTypeObject;
	/**
	 * Read from "key_pn_code" and used only when the extras hold no generic type object.
	 */
	private String roomCode;

	/**
	 * Recreated on every initViewPager call, so each room load builds fresh tabs.
	 */
	private ViewPagerHelper pagerHelper;
	private AgendaView reservationView;
	/**
	 * Set by setRoom and passed to every later webservice call; the refresh menu clears it before
	 * reloading.
	 */
	private SmallRoom currentRoom;

	/**
	 * Allowed reservation slots, downloaded only when the reservation list contains a
	 * ReserveNowFreeTime entry; while null, the meet-now long-click menu shows nothing.
	 */
	private List<TimeFrame> timeFrameList;
	private ReportList reportList;
	private ReservationList reservationList;

	/**
	 * True while the allowed-times request runs; showUp leaves the calendar loading screen up
	 * while this is set, so the later of the two requests hides it.
	 */
	private boolean downloadingIntervalTime;

	/**
	 * Set by the refresh menu and never cleared here, so a show-up report can only be sent during
	 * the first load.
	 */
	private boolean isRefresh;
	/**
	 * True while a show-up report may be pending; the allowed-times callbacks do not hide the
	 * calendar loading screen while it is set.
	 */
	private boolean isShowingUp;


	/**
	 * From the "key_scanned" extra; showUp reports attendance only when this is true.
	 */
	private boolean scanResult;

	/**
	 * Tab id used with pagerHelper to show and hide the calendar tab's loading screen.
	 */
	private static final int CALENDAR_TAB_ID = 0;
	private IncidentReportListAdapter incidentAdapter;
	private ListView actionListView;
	private TextView noActionText;
	private ActionList actionList = null;
	/**
	 * Tab id used with pagerHelper to show and hide the report tab's loading screen.
	 */
	private static final int REPORT_INCIDENT_TAB_ID = 1;

	private ActionReportDialog actionReportDialog;

	/**
	 * Opaque ARGB colour applied to the subtitle of each listed incident.
	 */
	private static final int INCIDENT_TEXT_COLOR = 0xFFDD0000;
	private App app;
	/**
	 * Holds whichever extend or meet-now choice dialog was created last, so onStop can dismiss it.
	 */
	private AlertDialog longClickDialog;

	private MeetnowAgendaAdapter agendaAdapter;

	/**
	 * All state starts empty; the room to show is picked later from the intent extras.
	 */
	public RoomActivity() {
		downloadingIntervalTime = false;
		isRefresh = false;
		isShowingUp = false;
		actionListView = null;
		reportList = null;
		reservationList = null;
		noActionText = null;
		genericTypeObject = null;
		roomCode = null;
		scanResult = false;
	}

	/**
	 * Without extras, or without the "key_master_extras" map, it returns before locking the
	 * orientation or starting any download, and only the empty layout is shown.
	 */
	@SuppressWarnings({ "ConstantConditions" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_room_layout);
		app = (App) getApplication();

		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			return;
		}

		// Values are read through toString, so the map may hold strings or other objects.
		Map mapArgs = (HashMap)extras.get("key_master_extras");
		if (mapArgs == null) return;

		if (mapArgs.containsKey("key_scanned")) {
			// Boolean.parseBoolean returns true only for "true", ignoring case; any other value
			// leaves scanResult false.
			scanResult = Boolean.parseBoolean(mapArgs.get("key_scanned").toString());
		}

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// downloadRoomInformation reads the same extras a second time to decide how the room is
		// fetched.
		downloadRoomInformation();
	}

	/**
	 * Wraps the agenda in a scroll view and adds it as a page whose loading screen stays up until
	 * the reservation downloads hide it.
	 */
	private void addCalendarTab() {
		ScrollView scrollview = new ScrollView(this);

		scrollview.setId(R.id.scroll_container);
		reservationView = new AgendaView(this, scrollview);
		reservationView.setId(R.id.reservation_container);

		// The adapter's click listener is attached in setReservations, each time the reservations
		// are redrawn.
		agendaAdapter = new MeetnowAgendaAdapter(this);

		reservationView.setAdapter(agendaAdapter);

		scrollview.addView(reservationView);

		pagerHelper.addPageWithLoadingScreen(CALENDAR_TAB_ID, scrollview);
	}

	/**
	 * Tapping the room image opens the uploader for this icon; the listener is registered right
	 * after opening it.
	 */
	private void addImageUploadOption(final ImageView imageView, final IconInformation iconInfo) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageUploader.openUploader(RoomActivity.this, RoomActivity.this, iconInfo);

				ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
					@Override
					public void onCapture(Bitmap bitmap) {
						XLog.debug(getString(R.string.text_progress_upload_image));
						Notifier.info(getString(R.string.text_progress_upload_image));

						// A captured picture is uploaded against the current room, not against the
						// icon information.
						ImageUploader.uploadImage(currentRoom, bitmap, RoomActivity.this);
					}

					@Override
					public void onImageUploadResult(Boolean success, Bitmap bitmap) {
						if (success) {
							// On success the tapped image view shows the uploaded bitmap without
							// downloading the image again.
							imageView.setImageBitmap(bitmap);
							Notifier.info(getString(R.string.toast_image_upload_successful));
						} else {
							Notifier.info(getString(R.string.toast_image_upload_failed));
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the report tab: a "no actions" text and an action list that share one match-parent
	 * layout params object, placed side by side in a linear layout.
	 */
	private void addReportTab() {
		noActionText = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		noActionText.setLayoutParams(layoutParams);
		noActionText.setGravity(Gravity.CENTER);
		noActionText.setText(getString(R.string.text_no_actions));

		incidentAdapter = new IncidentReportListAdapter(this);
		actionReportDialog = new ActionReportDialog(this, this, incidentAdapter, this);

		LinearLayout layout = new LinearLayout(this);
		layout.addView(noActionText);

		actionListView = new ListView(this);
		actionListView.setLayoutParams(layoutParams);
		actionListView.setAdapter(incidentAdapter);

		layout.addView(actionListView);

		if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
			// The text stays hidden until setReportActions receives an empty action list.
			noActionText.setVisibility(View.GONE);
			pagerHelper.addPageWithLoadingScreen(REPORT_INCIDENT_TAB_ID, layout);
		} else {
			pagerHelper.addPage(noActionText);
		}

		actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Kept per listener; a tap arriving within the double-tap timeout of the last accepted
			// tap is ignored. If the timeout were 300 ms, taps at 1000, 1200 and 1400 ms would
			// open the dialog at 1000 and 1400 only.
			long mLastClickTime = 0;
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long now = System.currentTimeMillis();
				if (now - mLastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
					return;
				}

				mLastClickTime = now;

				// Inputs are disabled before the action dialog opens for the tapped item.
				disableExternalInputs();
				ActionDetails actionDetails = incidentAdapter.getItem(position);
				actionReportDialog.show(actionDetails);
			}
		});
	}

	/**
	 * Marks the allowed-times download as running, then stores the slots that the meet-now menu
	 * offers.
	 */
	private void downloadIntervalTimes(SmallRoom room) {
		downloadingIntervalTime = true;
		Task<AllowedReservationTimeList> timeList = WebserviceProvider.getInstance().roomWebservice.getAllowedreservationTimes(room);
		TaskManager.getInstance().startTask(timeList, new ITaskResultCallback<AllowedReservationTimeList>() {
			@Override
			public void onComplete(AllowedReservationTimeList timeList) {
				// Both outcomes clear the flag and hide the calendar loading screen unless a
				// show-up report is still pending; on error timeFrameList keeps its previous
				// value.
				downloadingIntervalTime = false;
				timeFrameList = timeList.resultList;
				if (!isShowingUp) {
					pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				}
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				downloadingIntervalTime = false;
				XLog.error(error.getMessage(), error);
				if (!isShowingUp) {
					pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				}
			}
		});
	}

	/**
	 * Shows the report tab's loading screen; success hides it through setReportActions, and
	 * failure hides it directly.
	 */
	private void downloadReportActions(final SmallRoom room) {
		if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
			pagerHelper.showLoadingScreen(REPORT_INCIDENT_TAB_ID);

			Task<ActionList> atask = WebserviceProvider.getInstance().roomReportWebservice.getActionsOfBo(room);
			TaskManager.getInstance().startTask(atask, new ITaskResultCallback<ActionList>() {
				@Override
				public void onComplete(ActionList actionlist) {
					setReportActions(actionlist);
				}

				@Override
				public void onError(Throwable error, boolean cancelled) {
					XLog.error(error.getMessage(), error);
					pagerHelper.hideLoadingScreen(REPORT_INCIDENT_TAB_ID);

					// On failure this also re-enables inputs and closes the room-loading progress
					// dialog if it is still open.
					enableExternalInputs();
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
				}
			});
		}
	}


	/**
	 * On success this callback re-enables inputs and dismisses the inherited progress dialog,
	 * closing what the room download opened, and then fills the incident header.
	 */
	private void downloadReportedIncidents(final SmallRoom smallRoom) {
		if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
			Task<ReportList> atask = WebserviceProvider.getInstance().roomReportWebservice.getReportedActions(smallRoom);
			TaskManager.getInstance().startTask(atask, new ITaskResultCallback<ReportList>() {
				@Override
				public void onComplete(ReportList reportlist) {
					enableExternalInputs();
					progress.dismiss();

					setReportedIncidents(reportlist);
				}

				@Override
				public void onError(Throwable error, boolean cancelled) {
					enableExternalInputs();
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
				}
			});
		} else if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Requests reservations from two hours before now to eight hours after; at 14:00 the window is
	 * 12:00 to 22:00.
	 */
	private void downloadReservations(final SmallRoom room) {
		pagerHelper.showLoadingScreen(CALENDAR_TAB_ID);

		Calendar startCal = Calendar.getInstance();
		startCal.add(Calendar.HOUR, -2);

		Calendar endCal = Calendar.getInstance();
		endCal.add(Calendar.HOUR, 8);

		Task<ReservationList> getReservation = WebserviceProvider.getInstance().roomWebservice.getReservation(room,
				startCal.getTime(), endCal.getTime());
		TaskManager.getInstance().startTask(getReservation, new ITaskResultCallback<ReservationList>() {
			@Override
			public void onComplete(ReservationList reservationList) {
				XLog.debug("reservations downloaded");
				boolean freeTimeFlag = false;
				// The list is drawn first, so the loop below works on the same Reservation objects
				// the adapter holds.
				setReservations(reservationList);

				// The loop stops at the first ReserveNowFreeTime entry, so reservations after it
				// are not checked for show-up.
				for (Reservation res : reservationList.resultList) {
					if (res.resType == ReservationType.ReserveNowFreeTime) {
						freeTimeFlag = true;
						break;
					}

					if (!app.serverInterfaceVersion.isOlderThan("1.1.2.0") && res.canShow) {
						isShowingUp = true;
						showUp(res);
					}
				}

				// With a free-time entry the allowed-times download hides the loading screen
				// later; otherwise it is hidden here unless a show-up report is pending.
				if (freeTimeFlag) {
					downloadIntervalTimes(room);
				} else if (!isShowingUp){
					pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				}
			}

			// On failure inputs and the progress dialog are released here, because the normal path
			// never runs.
			public void onError(Throwable error, boolean cancelled) {
				XLog.error(error.getMessage(), error);
				pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				enableExternalInputs();
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		});
	}

	/**
	 * Shows the cached bitmap, or the task's default image, at once, then runs the task and
	 * replaces the image with its result; a null result falls back to the default.
	 */
	private void downloadRoomImage(final ImageView imgView, IconInformation imageKey) {
		// Created before the cache check because the default image comes from the task.
		final ImageTask task = new ImageTask(this, imageKey, this);

		Bitmap cachedImage = ImageCacheUtils.getCachedImage(this, imageKey);
		if (cachedImage != null) {
			imgView.setImageBitmap(cachedImage);
		} else {
			imgView.setImageBitmap(task.getDefaultImage());
		}

		task.setOnResultHandler(new IResultHandler<Bitmap>() {
			@Override
			public void onComplete(Bitmap result) {
				if (result != null) {
					imgView.setImageBitmap(result);
				} else {
					imgView.setImageBitmap(task.getDefaultImage());
				}

			}
		});
		task.runTask();
	}

	/**
	 * Clears the incident header and the cached lists, then picks the fetch method from the
	 * extras; with neither a type object nor a code, nothing is loaded.
	 */
	private void downloadRoomInformation() {
		resetView();
		reservationList = null;
		reportList = null;
		actionList = null;

		Bundle extras = getIntent().getExtras();
		Map map = (HashMap)extras.get("key_master_extras");
		Object typeObjectEx = map.get("key_generic_type_object");
		if (typeObjectEx != null) {
			String jsonString = typeObjectEx.toString();
			genericTypeObject = JsonObjectSerializer.fromJson(jsonString, GenericTypeObject.class);

			downloadRoomInformationFromGenericType();

		} else if (map.containsKey("key_pn_code")) {
			roomCode = map.get("key_pn_code").toString();

			downloadRoomInformationFromCode();
		} else { return; }

		// The lists were cleared above and the preceding download calls do not fill them
		// synchronously, so the downloads redraw the screen and this block is skipped.
		if (reservationList != null && reportList != null && currentRoom != null && actionList != null) {
			setRoom(currentRoom);

			initViewPager(currentRoom);

			if (currentRoom.isReservable
					&& !app.mobileSettings.listOfDisabledUsecases.contains("MEET_NOW")) {
				setReservations(reservationList);
				pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
			}

			setReportedIncidents(reportList);

			if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
				setReportActions(actionList);
			}

			pagerHelper.hideLoadingScreen(REPORT_INCIDENT_TAB_ID);
		}
	}

	/**
	 * Blocks input and shows the progress dialog, then fetches the room by code; the dialog is
	 * closed by the later report-download callbacks or by the error paths.
	 */
	private void downloadRoomInformationFromCode() {
		disableExternalInputs();
		progress.setMessage(getString(R.string.text_progress_open_room_screen));
		progress.show();

		Task<SmallRoom> getRoom = WebserviceProvider.getInstance().roomWebservice.getRoomWithCode(roomCode);
		TaskManager.getInstance().startTask(getRoom, new ITaskResultCallback<SmallRoom>() {
			@Override
			public void onComplete(SmallRoom room) {
				// A null room means the code matched nothing: inputs are released and an error
				// popup plus the error image and text are shown.
				if (room == null) {
					enableExternalInputs();
					progress.dismiss();
					Notifier.errorPopup(null, getString(R.string.text_error_room_not_exist), null);
					showErrorImageAndText();
					return;
				}

				// Order matters: setRoom stores currentRoom, which initViewPager and the downloads
				// below all read.
				setRoom(room);

				initViewPager(currentRoom);

				if (currentRoom.isReservable
						&& !app.mobileSettings.listOfDisabledUsecases.contains("MEET_NOW")) {
					// The calendar tab and its reservations exist only for reservable rooms with
					// MEET_NOW enabled; setReservations depends on the agenda that tab creates.
					downloadReservations(currentRoom);
				}

				downloadReportedIncidents(currentRoom);
				if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
					downloadReportActions(currentRoom);
				}
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				XLog.debug("Room failed");
				enableExternalInputs();
				progress.dismiss();
				// Only an uncancelled PnResponseException gets a localized popup; other failures
				// only release the inputs and the dialog.
				if (!cancelled && error instanceof PnResponseException) {
					PnExceptionLocalizer localizer = new PnExceptionLocalizer(getBaseContext(), PnResponseException.class);
					Notifier.errorPopup(getString(R.string.text_title_base_error),
							localizer.getLocalizedString((PnResponseException) error), error);
				}
			}
		});
	}

	/**
	 * Same flow as the code path, but the room comes from the generic type object; a null room
	 * shows a popup without the error image.
	 */
	private void downloadRoomInformationFromGenericType() {
		disableExternalInputs();
		progress.setMessage(getString(R.string.text_progress_open_room_screen));
		progress.show();

		Task<SmallRoom> getRoom = WebserviceProvider.getInstance().taskTypeGrabberInformationWebservice.grabSmallRoom(genericTypeObject);
		TaskManager.getInstance().startTask(getRoom, new ITaskResultCallback<nl.quanobex.telesto.webservice.api.model.SmallRoom>() {
			@Override
			public void onComplete(SmallRoom room) {
				if (room == null) {
					enableExternalInputs();
					progress.dismiss();
					Notifier.errorPopup(null, getString(R.string.text_error_room_not_exist), null);
					return;
				}

				setRoom(room);

				initViewPager(currentRoom);

				if (currentRoom.isReservable
						&& !app.mobileSettings.listOfDisabledUsecases.contains("MEET_NOW")) {
					downloadReservations(currentRoom);
				}

				downloadReportedIncidents(currentRoom);
				if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
					downloadReportActions(currentRoom);
				}
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				XLog.debug("Room failed");
				enableExternalInputs();
				progress.dismiss();
				if (!cancelled && error instanceof PnResponseException) {
					PnExceptionLocalizer<PnResponseException> localizer = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class);
					// Unlike the code path, this popup has no title.
					Notifier.errorPopup(null,
							localizer.getLocalizedString((PnResponseException) error), error);
				}
			}
		});
	}

	/**
	 * Shows the calendar loading screen and asks the server to move the reservation's end; every
	 * outcome reloads the reservations, which then manage the loading screen.
	 */
	private void extendReservation(final Reservation reservation, Calendar newEndTime) {
		pagerHelper.showLoadingScreen(CALENDAR_TAB_ID);
		Task<Boolean> extend = WebserviceProvider.getInstance().roomWebservice.extendReservation(currentRoom, reservation, newEndTime.getTime());
		TaskManager.getInstance().startTask(extend, new ITaskResultCallback<Boolean>() {
			@Override
			public void onComplete(Boolean isSuccess) {
				if (isSuccess) {
					Notifier.info(getString(R.string.toast_extend_reservation_success));
				} else {
					Notifier.info(getString(R.string.toast_extend_reservation_failed));
				}

				downloadReservations(currentRoom);
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				// The loading screen is hidden first, then shown again by the reload that follows.
				pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				if (!cancelled && error instanceof PnResponseException) {
					Notifier.info(new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class)
							.getLocalizedString((PnResponseException) error));
				}

				downloadReservations(currentRoom);
			}
		});
	}

	/**
	 * Offers four end times in 30-minute steps after the scheduled end; for an end of 15:00 the
	 * choices are 15:30, 16:00, 16:30 and 17:00.
	 */
	private void generateExtendMenuItems(final  Reservation reservation) {
		final List<Calendar> endTimeList = new ArrayList<>();
		List<String> timeStringList = new ArrayList<>();

		Calendar reservationEndTime = Calendar.getInstance();
		reservationEndTime.setTime(reservation.scheduledEnd);
		Calendar newEndTime = (Calendar)reservationEndTime.clone();
		Calendar oldEndTime;

		TimeFormatter timeFormatter = new TimeFormatter(this);

		for (int i = 0;i < 4;i ++) {
			oldEndTime = newEndTime;

			// Each step clones the previous calendar, so every list entry is a separate object;
			// adding to one shared instance would leave all four entries at the last time.
			newEndTime = (Calendar)oldEndTime.clone();
			newEndTime.add(Calendar.MINUTE, 30);
			endTimeList.add(newEndTime);

			// Measured from the original end, so the labels format 1800, 3600, 5400 and 7200
			// seconds.
			long timeDiff = TimeSpan.getSecondDifference(reservationEndTime, newEndTime);
			timeStringList.add(timeFormatter.formatTime(timeDiff));
		}

		CharSequence[] timeStrings = new CharSequence[timeStringList.size()];
		timeStringList.toArray(timeStrings);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_dialog_extend);
		builder.setSingleChoiceItems(timeStrings, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The chosen row index maps directly onto endTimeList, because both lists were
				// filled in the same order.
				Calendar newEndTime = endTimeList.get(whichButton);
				extendReservation(reservation, newEndTime);

				dialog.dismiss();
			}
		});

		longClickDialog = builder.create();
		longClickDialog.show();
	}

	/**
	 * The tapped time appears only in the dialog title; each option is one downloaded allowed time
	 * frame, labelled by its length, and picking it reserves that exact frame.
	 */
	private void generateMeetNowMenuItems(Calendar startTime) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
		final String dateString = df.format(startTime.getTime());

		List<String> timeString = new ArrayList<>();
		final List<TimeSpan> timeSpanList = new ArrayList<>();
		TimeFormatter timeFormatter = new TimeFormatter(this);

		// When no allowed times have been downloaded, the method returns before any dialog is
		// built.
		if (timeFrameList == null) return;
		for (TimeFrame timeSlice : timeFrameList) {
			Calendar start = Calendar.getInstance();
			start.setTime(timeSlice.start);
			Calendar end = Calendar.getInstance();
			end.setTime(timeSlice.end);

			TimeSpan timeSpan = new TimeSpan(start, end);
			timeSpanList.add(timeSpan);

			long timeDiff = timeSpan.getSecondDifference();
			timeString.add(timeFormatter.formatTime(timeDiff));
		}

		CharSequence[] timeStrings = new CharSequence[timeString.size()];
		timeString.toArray(timeStrings);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_dialog_reservation) + "\t" + dateString);
		builder.setSingleChoiceItems(timeStrings, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				TimeSpan time = timeSpanList.get(whichButton);
				makeReservation(time);

				dialog.dismiss();
			}
		});

		longClickDialog = builder.create();
		longClickDialog.show();
	}

	/**
	 * The error views may be missing from the layout; in that case nothing is changed.
	 */
	private void hideErrorImageAndText() {
		ImageView errorImage = (ImageView) findViewById(R.id.error_image);
		TextView errorText = (TextView) findViewById(R.id.error_text);

		if (errorImage == null || errorText == null) return;

		errorImage.setVisibility(View.GONE);
		errorText.setVisibility(View.GONE);
	}

	/**
	 * Tabs appear in the order they are added, so the calendar tab comes before the report tab
	 * when both exist.
	 */
	private void initViewPager(SmallRoom room) {
		pagerHelper = new ViewPagerHelper(this);

		if (room.isReservable && !app.mobileSettings.listOfDisabledUsecases.contains("MEET_NOW")) {
			addCalendarTab();
		}

		if (!app.mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
			addReportTab();
		}

		LinearLayout viewPagerContainer = (LinearLayout) findViewById(R.id.viewpager_container);
		pagerHelper.addViewPagerToLayout(viewPagerContainer);
	}

	/**
	 * Shows the calendar loading screen and books the span; success, refusal and error all reload
	 * the reservations so the agenda matches the server.
	 */
	private void makeReservation(TimeSpan time) {
		pagerHelper.showLoadingScreen(CALENDAR_TAB_ID);
		Task<Boolean> reserve = WebserviceProvider.getInstance().roomWebservice.reserveRoom(currentRoom,
				time.startTime.getTime(), time.endTime.getTime());

		TaskManager.getInstance().startTask(reserve, new ITaskResultCallback<Boolean>() {
			@Override
			public void onComplete(Boolean isSuccess) {
				if (isSuccess) {
					Notifier.info(getString(R.string.toast_reservation_success));
				} else {
					Notifier.info(getString(R.string.toast_reservation_failed));
				}

				downloadReservations(currentRoom);
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				if (!cancelled && error instanceof PnResponseException) {
					Notifier.info(new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class)
							.getLocalizedString((PnResponseException) error));
				}

				downloadReservations(currentRoom);
			}
		});
	}

	/**
	 * Hides the incident header and shows text3, the room description, until reported incidents
	 * arrive to replace it.
	 */
	private void resetView() {
		View incidentContainer = findViewById(R.id.incident_container);
		View image2 = findViewById(R.id.image2);
		View text3 = findViewById(R.id.text3);

		incidentContainer.setVisibility(View.GONE);
		image2.setVisibility(View.GONE);
		text3.setVisibility(View.VISIBLE);
	}

	/**
	 * An empty list switches the tab to the "no actions" text without clearing the adapter;
	 * otherwise the adapter contents are replaced. Both paths hide the tab's loading screen.
	 */
	private void setReportActions(ActionList actionlist) {
		actionList = actionlist;

		if (actionlist.resultList.size() == 0) {
			actionListView.setVisibility(View.GONE);
			noActionText.setVisibility(View.VISIBLE);
		} else {
			incidentAdapter.clear();
			for (ActionDetails action : actionlist.resultList) {
				incidentAdapter.add(action);
			}
		}

		incidentAdapter.notifyDataSetChanged();
		pagerHelper.hideLoadingScreen(REPORT_INCIDENT_TAB_ID);
	}

	/**
	 * Rebuilds the incident header from the newest list; the header replaces the description only
	 * when at least one report exists.
	 */
	private void setReportedIncidents(ReportList reportList) {
		this.reportList = reportList;

		LinearLayout incidentContainer = (LinearLayout) findViewById(R.id.incident_container);
		ImageView image2 = (ImageView) findViewById(R.id.image2);
		TextView text3 = (TextView) findViewById(R.id.text3);

		incidentContainer.removeAllViews();


		if (reportList.resultList.size() > 0) {
			incidentContainer.setVisibility(View.VISIBLE);
			image2.setVisibility(View.VISIBLE);
			text3.setVisibility(View.GONE);
		}

		SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		// Rows drawn: 0 reports gives 0 rows, 1 gives 1, and any count from 3 up gives 1.
		int n = Math.min(1, reportList.resultList.size());

		// getDimension returns pixels, which is why the text sizes below use COMPLEX_UNIT_PX.
		float padding = getResources().getDimension(R.dimen.textsize_default);

		// exactly two reports are both shown; otherwise only the first one
		if (reportList.resultList.size() == 2)
			n++;

		for (int i = 0; i < n; i++) {
			ReportDetails report = reportList.resultList.get(i);

			InformationValue headDisplay = report.getHeadDisplayValues();

			TextView dateText = new TextView(this);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding);
			dateText.setTextColor(getResources().getColor(R.color.primaryText));


			TextView titleText = new TextView(this);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding);
			titleText.setTextColor(getResources().getColor(R.color.primaryText));

			TextView subTitle = new TextView(this);
			subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding);

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);


			dateText.setTypeface(null, Typeface.BOLD);
			// Without a reportedOn date the date label stays empty and the title starts the row.
			if (report.reportedOn != null)
				dateText.setText(String.format("%s: ", date.format(report.reportedOn)));

			titleText.setText(headDisplay.title);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setSingleLine();

			subTitle.setTextColor(INCIDENT_TEXT_COLOR);
			subTitle.setText(headDisplay.subTitle);
			subTitle.setEllipsize(TextUtils.TruncateAt.END);
			subTitle.setSingleLine();


			linearLayout.addView(dateText);
			linearLayout.addView(titleText);

			incidentContainer.addView(linearLayout);
			incidentContainer.addView(subTitle);
		}

		int size = reportList.resultList.size();
		// For more than two reports, one is drawn and the rest are counted; with 5 reports the
		// line reads "and 4 more".
		if (size > 2) {
			TextView text = new TextView(this);
			text.setTextColor(getResources().getColor(R.color.primaryText));
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding);
			String moreString;
			String andString = getString(R.string.text_and);
			Integer remainderCount = size - 1;
			moreString = andString + " " + remainderCount.toString() + " " + getString(R.string.text_more);
			text.setText(String.format(moreString));

			incidentContainer.addView(text);
		}
	}

	/**
	 * Stores the list and redraws the agenda from scratch: the adapter and the agenda view are
	 * cleared and every reservation is added again. Callable only once the calendar tab exists.
	 */
	private void setReservations(ReservationList reservationList) {
		this.reservationList = reservationList;

		// Set on every redraw so the adapter's meet-now, extend and end buttons report to this
		// activity.
		agendaAdapter.setReserveButtonListener(this);
		agendaAdapter.clear();

		reservationView.resetView();
		for (Reservation res : reservationList.resultList) {
			agendaAdapter.addReservation(res);
		}
	}

	/**
	 * Stores the room and fills the header: the title goes to the action bar, the subtitle to
	 * text1, the people count to text2 and the description to text3.
	 */
	private void setRoom(SmallRoom room) {
		currentRoom = room;

		ImageView img1 = (ImageView) findViewById(R.id.image1);
		ImageView icon1 = (ImageView) findViewById(R.id.icon1);
		TextView title = (TextView) findViewById(R.id.text1);
		TextView subTitle = (TextView) findViewById(R.id.text2);
		TextView desc = (TextView) findViewById(R.id.text3);

		IconInformation iconInfo;

		InformationValue displayValues = currentRoom.getHeadDisplayValues();

		ActionbarTitleColorSetter.setTitle(this, displayValues.title);
		title.setText(displayValues.subTitle);
		subTitle.setText("" + room.peopleCount);
		desc.setText(displayValues.description);

		// The people-count icon and text are made visible only for reservable rooms.
		if (currentRoom.isReservable) {
			icon1.setVisibility(View.VISIBLE);
			subTitle.setVisibility(View.VISIBLE);
		}

		iconInfo = displayValues.imageKey;

		// Without an image key, one is built from the room's unique ID, name and the Room type, so
		// the image can still be loaded and uploaded.
		if (iconInfo == null) {
			IconInformation icon = new IconInformation(currentRoom.uniqueID, currentRoom.name, PnType.Room);
			iconInfo = icon;
		}
		downloadRoomImage(img1, iconInfo);
		addImageUploadOption(img1, iconInfo);
	}

	/**
	 * The error views may be missing from the layout; in that case nothing is shown.
	 */
	private void showErrorImageAndText() {
		ImageView errorImage = (ImageView) findViewById(R.id.error_image);
		TextView errorText = (TextView) findViewById(R.id.error_text);

		if (errorImage == null || errorText == null) return;

		errorImage.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.VISIBLE);
	}

	/**
	 * Reports attendance only on the first load, only when the screen was opened from a scan, and
	 * only when REPORT_SHOW is enabled; otherwise it just clears the pending flag.
	 */
	private void showUp(final Reservation reservation) {
		if (!isRefresh && scanResult && !app.mobileSettings.listOfDisabledUsecases.contains("REPORT_SHOW")) {
			Task<Boolean> showUpTask = WebserviceProvider.getInstance().reservationWebservice.reportShow(reservation);
			TaskManager.getInstance().startTask(showUpTask, new ITaskResultCallback<Boolean>() {
				@Override
				public void onComplete(Boolean result) {
					isShowingUp = false;

					if (result) {
						// Success changes the status locally and redraws the stored list without
						// downloading it again.
						reservation.currentShowStatus = ShowStatus.SHOWN_UP;
						setReservations(reservationList);
						Notifier.info(getString(R.string.text_set_show));
					} else
						Notifier.info(getString(R.string.text_error_show));

					// The calendar loading screen stays up while the allowed-times download is
					// still running; that callback hides it instead.
					if (!downloadingIntervalTime) {
						pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
					}
				}

				@Override
				public void onError(Throwable error, boolean cancelled) {
					isShowingUp = false;

					if (!cancelled &&error instanceof PnResponseException) {
						PnResponseException pnException = (PnResponseException) error;
						PnExceptionLocalizer<PnResponseException> localizer = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class);
						String localizedMessage = localizer.getLocalizedString(pnException);
						Notifier.errorPopup(null, localizedMessage, error);
					}

					if (!downloadingIntervalTime) {
						pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
					}
				}
			});
		} else {
			isShowingUp = false;
			if (!downloadingIntervalTime) {
				pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
			}
		}
	}

	/**
	 * Uploads the picture attached to a newly created report; whatever the outcome, the listener
	 * closes the progress dialog and reloads the whole room screen.
	 */
	private void uploadReportImage(ReportDetails reportDetails, Bitmap image) {
		ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
			@Override
			public void onCapture(Bitmap bitmap) {
				//do nothing
			}

			@Override
			public void onImageUploadResult(Boolean success, Bitmap bitmap) {
				if (success) {
					Notifier.info(RoomActivity.this.getString(R.string.text_send_report_successful));
				} else {
					Notifier.info(RoomActivity.this.getString(R.string.text_error_report_sent_image_failed));
				}

				progress.dismiss();

				downloadRoomInformation();
			}
		});

		ImageUploader.uploadImage(reportDetails, image, RoomActivity.this);
	}

	/**
	 * Both request codes clear the uploader's uploading state first, which decides in onStop
	 * whether the report dialog stays open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ImageUploader.CAPTURE_IMAGE_REQUEST) {
			ImageUploader.setUploading(false);
			if (resultCode == Activity.RESULT_OK) {
				XLog.debug("preparing image...");
				//noinspection ConstantConditions
				ImageUploader.preparePictureForUpload(getApplicationContext());
			}
		}
		else if (requestCode == ImageUploader.SELECT_PICTURE) {
			ImageUploader.setUploading(false);
			if (resultCode == Activity.RESULT_OK) {
				// A picked gallery image is loaded from its content URI and uploaded against the
				// current room; a read failure shows the upload-failed toast instead.
				Uri uri = data.getData();
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
					Notifier.info(getString(R.string.text_progress_upload_image));
					ImageUploader.uploadImage(currentRoom, bitmap, this);
				} catch (IOException e) {
					e.printStackTrace();
					Notifier.info(getString(R.string.toast_image_upload_failed));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_menu_room, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Ends the reservation on the server; success and failure both reload the reservations, and
	 * the success toast is shown after the reload has started.
	 */
	@Override
	public void onEndMeetingClicked(final Reservation reservation) {
		pagerHelper.showLoadingScreen(CALENDAR_TAB_ID);
		Task<Void> endReservation = WebserviceProvider.getInstance().roomWebservice.endReservation(currentRoom, reservation);
		TaskManager.getInstance().startTask(endReservation, new ITaskResultCallback<Void>() {

			@Override
			public void onComplete(Void result) {
				downloadReservations(currentRoom);

				Notifier.info(getString(R.string.toast_reservation_ended));
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				pagerHelper.hideLoadingScreen(CALENDAR_TAB_ID);
				if (!cancelled && error instanceof PnResponseException) {
					Notifier.info(new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error));
				}

				downloadReservations(currentRoom);
			}
		});
	}

	/**
	 * A short click extends the meeting by 15 minutes past its scheduled end, so an end of 10:45
	 * becomes 11:00; a long click offers 30-minute steps instead.
	 */
	@Override
	public void onExtendMeetingClicked(Reservation reservation) {
		Calendar newEndTime = Calendar.getInstance();
		newEndTime.setTime(reservation.scheduledEnd);
		newEndTime.add(Calendar.MINUTE, 15);
		extendReservation(reservation, newEndTime);
	}

	@Override
	public void onExtendMeetingLongClicked(Reservation reservation) {
		generateExtendMenuItems(reservation);
	}

	/**
	 * Without an end time the booking lasts one hour: 09:10 gives 09:10 to 10:10. The clone keeps
	 * the caller's start calendar unchanged.
	 */
	@Override
	public void onMeetNowButtonClicked(Calendar currentTime, Calendar endTime) {
		if (endTime == null) {
			endTime = (Calendar)currentTime.clone();
			endTime.add(Calendar.HOUR, 1);
		}

		TimeSpan timeSpan = new TimeSpan(currentTime, endTime);
		makeReservation(timeSpan);
	}

	@Override
	public void onMeetNowButtonLongClicked(Calendar currentTime) {
		generateMeetNowMenuItems(currentTime);
	}

	/**
	 * Refresh sets isRefresh so attendance is not reported again, clears the room and the error
	 * view, then reloads everything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_refresh) {
			isRefresh = true;
			currentRoom = null;
			hideErrorImageAndText();
			downloadRoomInformation();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Portrait is requested again on every resume, as well as in onCreate.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * The report dialog stays open while an image upload is running, so leaving for the camera or
	 * gallery keeps it; the choice dialogs and the uploader dialog are always closed.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (actionReportDialog != null && actionReportDialog.isShowing()) {
			if (!ImageUploader.isUploading()) {
				actionReportDialog.dismiss();
			}
		}
		if (longClickDialog != null && longClickDialog.isShowing()) {
			longClickDialog.dismiss();
		}

		if (ImageUploader.isDialogShowing()) {
			ImageUploader.dismissDialog();
		}
	}

	/**
	 * Creates the report with its description; with an image the upload callback finishes the
	 * flow, otherwise the progress dialog is closed here and the incidents and the whole room are
	 * reloaded.
	 */
	@Override
	public void sendReport(final ActionDetails actionDetails, final Bitmap image,String description) {
		disableExternalInputs();
		progress.setMessage(getString(R.string.text_progress_send_report));
		progress.show();
		Task<ReportDetails> report = WebserviceProvider.getInstance().roomReportWebservice.doActionOnBo(currentRoom, actionDetails, description);
		TaskManager.getInstance().startTask(report, new ITaskResultCallback<ReportDetails>() {
			@Override
			public void onComplete(ReportDetails reportDetails) {
				if (image != null) {
					uploadReportImage(reportDetails, image);
				} else {
					Notifier.info(RoomActivity.this.getString(R.string.text_send_report_successful));
					progress.dismiss();
					downloadReportedIncidents(currentRoom);
					downloadRoomInformation();
				}
			}

			@Override
			public void onError(Throwable error, boolean cancelled) {
				progress.dismiss();
				enableExternalInputs();

				// Cancelled requests stay silent; other errors show the localized server message
				// or a generic failure text.
				if (!cancelled) {
					if (error instanceof PnResponseException) {
						Notifier.info(new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class)
								.getLocalizedString((PnResponseException) error));
					} else {
						Notifier.info(RoomActivity.this.getString(R.string.text_send_report_failed));
					}
				}
			}
		});
	}
}
