/*
 * Turns each reservation into a tile view, chosen by its type and the length of its scheduled
 * span, and adds it with addView. addReservation picks a builder by resType. Each reservation
 * builder uses a full layout when getMinuteDifference is 30 or more, a compact one from 15 to 29,
 * and a short one below 15. Each tile gets its reservation as its tag. Taps and long presses on
 * the reserve, end and extend buttons go through small handler objects to the single
 * meetNowListener, and onAfterLayoutView later hides profile icons that end up too short on
 * screen.
 */
package nl.quanobex.telesto.planonpa.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.async.IResultHandler;

public class MeetnowAgendaAdapter extends AgendaAdapter {

	/**
	 * Callbacks for tile buttons. The meet-now callbacks get Calendar copies of the scheduled
	 * times, while the end and extend callbacks get the Reservation itself.
	 */
	public interface MeetNowButtonListener {
		void onMeetNowButtonClicked(Calendar start, Calendar end);
		void onMeetNowButtonLongClicked(Calendar start);
		void onEndMeetingClicked(Reservation reservation);
		void onExtendMeetingClicked(Reservation reservation);
		void onExtendMeetingLongClicked(Reservation reservation);
	}

	/**
	 * Serves both click and long click on a free-time reserve tile. It reads meetNowListener when
	 * the event happens, so a listener set after the tiles were built still gets the calls.
	 */
	private class ReserveButtonHandler implements View.OnClickListener, View.OnLongClickListener {

		private final Reservation reservation;

		public ReserveButtonHandler(Reservation reservation) {
			super();
			this.reservation = reservation;
		}

		@Override
		public void onClick(View v) {
			// Each click builds new Calendar instances from the reservation's Date fields, so the
			// listener gets its own objects rather than shared state.
			Calendar start = Calendar.getInstance();
			start.setTime(reservation.scheduledBegin);

			Calendar end = Calendar.getInstance();
			end.setTime(reservation.scheduledEnd);

			if (meetNowListener != null)
				meetNowListener.onMeetNowButtonClicked(start, end);
		}

		@Override
		public boolean onLongClick(View v) {
			Calendar start = Calendar.getInstance();
			start.setTime(reservation.scheduledBegin);

			if (meetNowListener != null)
				meetNowListener.onMeetNowButtonLongClicked(start);

			// Returning true consumes the long press, so Android does not also deliver an onClick
			// for the same touch.
			return true;
		}
	}

	/**
	 * addMyReservation uses this handler for both the end and the cancel button, so the listener
	 * gets onEndMeetingClicked in both cases and must check canEndMeeting or canCancelMeeting
	 * itself to tell them apart.
	 */
	private class EndButtonHandler implements View.OnClickListener {

		private final Reservation reservation;

		public EndButtonHandler(Reservation reservation) {
			super();
			this.reservation = reservation;
		}

		@Override
		public void onClick(View v) {
			if (meetNowListener != null)
				meetNowListener.onEndMeetingClicked(reservation);
		}
	}

	/**
	 * Attached to the extend button for both click and long click, and it passes the whole
	 * reservation rather than times.
	 */
	private class ExtendButtonHandler implements View.OnClickListener, View.OnLongClickListener {

		private final Reservation reservation;

		public ExtendButtonHandler(Reservation reservation) {
			super();
			this.reservation = reservation;
		}

		@Override
		public void onClick(View v) {
			if (meetNowListener != null)
				meetNowListener.onExtendMeetingClicked(reservation);
		}

		@Override
		public boolean onLongClick(View v) {
			if (meetNowListener != null)
				meetNowListener.onExtendMeetingLongClicked(reservation);

			// Consumes the long press, so the plain extend click is not fired as well.
			return true;
		}
	}

	/**
	 * Kept as an Activity, not just a Context, because the code needs getApplication() to reach
	 * App settings and the navigation factory.
	 */
	private final Activity context;
	/**
	 * addReserveButton uses the short layout below 15 minutes and this full layout otherwise.
	 */
	private static final int MEETNOW_BUTTON_ID = R.layout.meetnow_button;
	private static final int MEETNOW_SHORT_BUTTON_ID = R.layout.meetnow_short_button;
	/**
	 * Stays null until setReserveButtonListener is called, and every handler checks for null, so
	 * clicks before then do nothing.
	 */
	private MeetNowButtonListener meetNowListener;
	/**
	 * Android's getTimeFormat follows the device's 12- or 24-hour setting, and it formats both
	 * ends of every "begin - end" label.
	 */
	private final DateFormat format;

	public MeetnowAgendaAdapter(Activity context) {
		super(context);
		this.context = context;
		format = android.text.format.DateFormat.getTimeFormat(getContext());
	}

	/**
	 * Builds the tile for an Outlook reservation that is not the user's own. For example,
	 * getMinuteDifference 45 gives the full layout with picture and subtitle, 20 gives the compact
	 * layout, and 10 gives the short layout with nothing filled in.
	 */
	private void addExchangeReservation(final Reservation reservation) {
		final TimeSpan ts = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);
		InformationValue display = reservation.getHeadDisplayValues();

		View contentView;

		if (ts.getMinuteDifference() >= 30) {

			contentView = LayoutInflater.from(getContext()).inflate(R.layout.exchange_reservation_layout, null, false);

			final ImageView imageProfile = (ImageView) contentView.findViewById(R.id.icon);

			TextView subTitle = (TextView) contentView.findViewById(R.id.text2);
			subTitle.setText(display.subTitle);

			// The picture and its tap-through to person details need a person with a non-empty
			// uniqueID. Otherwise the icon is removed from layout instead of showing an empty
			// image.
			if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID)) {
				loadPicture(imageProfile, reservation.person.getHeadDisplayValues().imageKey);

				imageProfile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HashMap<String, Object> dataMap = new HashMap<String, Object>();
						// The details screen gets the person's uniqueID under the "key_pn_code"
						// key.
						dataMap.put("key_pn_code", reservation.person.uniqueID);
						((App) context.getApplication()).getNavigationFactory().goToPersonDetailsScreen(context, dataMap, true);
					}
				});
			} else {
				imageProfile.setVisibility(View.GONE);
			}
		} else if (ts.getMinuteDifference() >= 15) {

			contentView = LayoutInflater.from(getContext()).inflate(R.layout.exchange_reservation_compact_layout, null, false);
		} else {

			// The short tier only tags and adds the view, then returns, skipping the title and
			// time code below.
			View rv = LayoutInflater.from(getContext()).inflate(R.layout.short_exchange_reservation_layout, null, false);
			rv.setTag(reservation);

			addView(rv);
			return;
		}

		// Shared by the full and compact tiers, so both layouts must contain text1 and text_time,
		// or setText would be called on null.
		TextView title = (TextView) contentView.findViewById(R.id.text1);
		TextView time = (TextView) contentView.findViewById(R.id.text_time);

		// Without a person, the title keeps whatever text the layout defines.
		if (reservation.person != null) {
			title.setText(reservation.person.getFullName());
		}

		time.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * Mirrors addExchangeReservation with the my_* layouts. addReservation picks it for Outlook
	 * reservations whose myReservation flag is set.
	 */
	private void addMyExchangeReservation(final Reservation reservation) {
		final TimeSpan ts = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);
		InformationValue display = reservation.getHeadDisplayValues();

		View contentView;

		if (ts.getMinuteDifference() >= 30) {

			contentView = LayoutInflater.from(getContext()).inflate(R.layout.my_exchange_reservation_layout, null, false);

			final ImageView imageProfile = (ImageView) contentView.findViewById(R.id.icon);

			TextView subTitle = (TextView) contentView.findViewById(R.id.text2);
			subTitle.setText(display.subTitle);

			if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID)) {
				loadPicture(imageProfile, reservation.person.getHeadDisplayValues().imageKey);

				imageProfile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HashMap<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("key_pn_code", reservation.person.uniqueID);
						((App) context.getApplication()).getNavigationFactory().goToPersonDetailsScreen(context, dataMap, true);
					}
				});
			} else {
				imageProfile.setVisibility(View.GONE);
			}
		} else if (ts.getMinuteDifference() >= 15) {

			contentView = LayoutInflater.from(getContext()).inflate(R.layout.my_exchange_reservation_compact_layout, null, false);
		} else {

			View rv = LayoutInflater.from(getContext()).inflate(R.layout.my_short_exchange_reservation_layout, null, false);
			rv.setTag(reservation);

			addView(rv);
			return;
		}

		TextView title = (TextView) contentView.findViewById(R.id.text1);
		TextView time = (TextView) contentView.findViewById(R.id.text_time);

		if (reservation.person != null) {
			title.setText(reservation.person.getFullName());
		}

		time.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * Builds the user's own reservation tile. Only the full tier gets an end or cancel button, and
	 * in every tier except the short one it may also get an extend button and a show-status icon.
	 */
	private void addMyReservation(Reservation reservation) {
		final TimeSpan ts = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);
		InformationValue display = reservation.getHeadDisplayValues();

		View contentView;

		if (ts.getMinuteDifference() >= 30) {
			contentView = LayoutInflater.from(getContext()).inflate(R.layout.current_reservation_layout, null, false);

			TextView subTitle = (TextView) contentView.findViewById(R.id.text2);
			final TextView endButton = (TextView) contentView.findViewById(R.id.btn_end);

			subTitle.setText(display.subTitle);

			final EndButtonHandler endButtonHandler = new EndButtonHandler(reservation);

			// canEndMeeting takes precedence. When only canCancelMeeting holds, the same button is
			// relabelled for cancelling. When neither holds, the button keeps the layout's default
			// visibility.
			if (reservation.canEndMeeting) {
				endButton.setVisibility(View.VISIBLE);
				endButton.setOnClickListener(endButtonHandler);
			} else if (reservation.canCancelMeeting) {
				endButton.setText(R.string.text_button_cancel_meeting);
				endButton.setVisibility(View.VISIBLE);
				endButton.setOnClickListener(endButtonHandler);
			}

		} else if (ts.getMinuteDifference() >= 15) {

			contentView = LayoutInflater.from(getContext()).inflate(R.layout.current_reservation_compact_layout, null, false);
		} else {

			// Returns before the extend button and show-status icon are set, so short tiles have
			// neither.
			View rv = LayoutInflater.from(getContext()).inflate(R.layout.short_current_reservation_compact_layout, null, false);
			rv.setTag(reservation);

			addView(rv);
			return;
		}

		// Both the full and compact layouts must contain text1, text_time and show_image.
		TextView title = (TextView) contentView.findViewById(R.id.text1);
		TextView time = (TextView) contentView.findViewById(R.id.text_time);
		ImageView image = (ImageView) contentView.findViewById(R.id.show_image);

		// Unlike the other builders, the title here is set only when the person also has a
		// non-empty uniqueID.
		if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID)) {
			title.setText(reservation.person.getFullName());

		}

		time.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

		// Runs for both the full and compact tiers, so each of those layouts must contain
		// btn_extend whenever canExtMeeting can be true.
		if (reservation.canExtMeeting) {
			View extendButton = contentView.findViewById(R.id.btn_extend);
			extendButton.setVisibility(View.VISIBLE);

			ExtendButtonHandler eh = new ExtendButtonHandler(reservation);
			extendButton.setOnClickListener(eh);
			extendButton.setOnLongClickListener(eh);
		}

		App app = (App) this.context.getApplication();

		if (app.serverInterfaceVersion.isOlderThan("1.1.2.0") || reservation.currentShowStatus == null ||
				app.mobileSettings.listOfDisabledUsecases.contains("REPORT_SHOW")) {
			image.setVisibility(View.GONE);

		} else {

			// An enum value not listed here leaves the layout's default image in place.
			switch (reservation.currentShowStatus) {
				case NO_SHOW:
					image.setImageResource(R.drawable.ic_noshow_noshow);
					break;
				case SHOWN_UP:
					image.setImageResource(R.drawable.ic_noshow_showed);
					break;
				case UNKNOWN:
					image.setImageResource(R.drawable.ic_noshow_unknown);
					break;
			}
		}

		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * Builds a tile for another user's reservation: a profile picture in the full tier, like
	 * addExchangeReservation, plus the same show-status icon logic as addMyReservation.
	 */
	private void addOtherReservation(Reservation reservation) {
		final TimeSpan ts = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);
		InformationValue display = reservation.getHeadDisplayValues();

		View contentView;

		if (ts.getMinuteDifference() >= 30) {
			contentView = LayoutInflater.from(getContext()).inflate(R.layout.other_reservation_layout, null, false);

			final ImageView imageProfile = (ImageView) contentView.findViewById(R.id.icon);
			TextView subTitle = (TextView) contentView.findViewById(R.id.text2);

			if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID)) {
				loadPicture(imageProfile, reservation.person.getHeadDisplayValues().imageKey);
				imageProfile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HashMap<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("key_pn_code", reservation.person.uniqueID);
						((App) context.getApplication()).getNavigationFactory().goToPersonDetailsScreen(context, dataMap, true);
					}
				});

			} else {
				imageProfile.setVisibility(View.GONE);
			}

			subTitle.setText(display.subTitle);
		} else if (ts.getMinuteDifference() >= 15) {

			contentView = LayoutInflater.from(getContext()).inflate(R.layout.other_reservation_compact_layout, null, false);
		} else {

			View rv = LayoutInflater.from(getContext()).inflate(R.layout.short_other_reservation_compact_layout, null, false);
			rv.setTag(reservation);

			addView(rv);
			return;
		}

		TextView title = (TextView) contentView.findViewById(R.id.text1);
		TextView time = (TextView) contentView.findViewById(R.id.text_time);
		ImageView image = (ImageView) contentView.findViewById(R.id.show_image);

		if (reservation.person != null) {
			title.setText(reservation.person.getFullName());
		}

		time.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

		App app = (App) this.context.getApplication();

		if (app.serverInterfaceVersion.isOlderThan("1.1.2.0") || reservation.currentShowStatus == null ||
				app.mobileSettings.listOfDisabledUsecases.contains("REPORT_SHOW")) {
			image.setVisibility(View.GONE);

		} else {

			switch (reservation.currentShowStatus) {
				case NO_SHOW:
					image.setImageResource(R.drawable.ic_noshow_noshow);
					break;
				case SHOWN_UP:
					image.setImageResource(R.drawable.ic_noshow_showed);
					break;
				case UNKNOWN:
					image.setImageResource(R.drawable.ic_noshow_unknown);
					break;
			}
		}

		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * Builds the free-time reserve tile. Unlike the reservation builders, it has only two tiers,
	 * split at 15 minutes.
	 */
	private void addReserveButton(Reservation reservation) {

		final TimeSpan ts = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);

		View contentView;
		if (ts.getMinuteDifference() < 15) {
			contentView = LayoutInflater.from(getContext()).inflate(MEETNOW_SHORT_BUTTON_ID, null, false);
		} else {
			contentView = LayoutInflater.from(getContext()).inflate(MEETNOW_BUTTON_ID, null, false);
		}

		TextView text = (TextView) contentView.findViewById(R.id.type_text);
		// The bounds are strict, so only 16 to 19 minutes get 15sp text. For example, 17 shrinks
		// the text, while 15 and 20 keep the layout's size.
		if (ts.getMinuteDifference() > 15 && ts.getMinuteDifference() < 20) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}

		// Every reserve tile gets this same id, so it marks the view as a reserve button rather
		// than identifying one tile.
		contentView.setId(R.id.reserve_button_id);

		// One handler instance serves both events, so click and long click always report the same
		// reservation.
		ReserveButtonHandler clickListener = new ReserveButtonHandler(reservation);
		contentView.setOnClickListener(clickListener);
		contentView.setOnLongClickListener(clickListener);

		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * A plain background tile with no text or listener. It only occupies the reservation's slot.
	 */
	private void addSubReservation(Reservation reservation) {

		View contentView = new View(getContext());
		contentView.setBackgroundResource(R.drawable.sub_reservation_tile);
		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * Another text-free tile, drawn with the transition-time background.
	 */
	private void addTransactionPeriod(Reservation reservation) {

		View contentView = new View(getContext());
		contentView.setBackgroundResource(R.drawable.transition_time_tile);
		contentView.setTag(reservation);

		addView(contentView);
	}

	/**
	 * Fills the ImageView from the image cache when possible. On a miss, it starts an ImageTask
	 * and sets the image when the result arrives.
	 */
	private void loadPicture(final ImageView iv, IconInformation iconInformation) {

		// The cache lookup and the task both ask for 200 by 200, so a loaded image is requested at
		// the same size as a cached one.
		Bitmap response = ImageCacheUtils.getCachedImage(getContext(), iconInformation, 200, 200);

		if (response != null) {
			iv.setImageBitmap(response);
		} else {
			final ImageTask task = new ImageTask(getContext(), iconInformation, 200, 200);
			task.setOnResultHandler(new IResultHandler<Bitmap>() {

				@Override
				public void onComplete(final Bitmap response) {
					// A null result falls back to the task's default image, so the icon is never
					// left as it was after a failed load.
					if (response != null)
						iv.setImageBitmap(response);
					else {
						iv.setImageBitmap(task.getDefaultImage());
					}
				}
			});
			task.runTask();
		}

	}

	/**
	 * Dispatches on resType. Outlook reservations split again on myReservation, and any resType
	 * not listed here adds no view at all.
	 */
	@Override
	public void addReservation(Reservation reservation) {

		switch (reservation.resType) {
			case MyReservation:
				addMyReservation(reservation);
				break;
			case OtherReservation:
				addOtherReservation(reservation);
				break;
			case OutlookReservation:
				if (reservation.myReservation) {
					addMyExchangeReservation(reservation);
				} else {
					addExchangeReservation(reservation);
				}
				break;
			case ReserveNowFreeTime:
				addReserveButton(reservation);
				break;
			case SubReservation:
				addSubReservation(reservation);
				break;
			case TransactionPeriod:
				addTransactionPeriod(reservation);
				break;
		}
	}

	/**
	 * Runs after a tile is laid out. Only tiles whose layout has an R.id.icon view, the full tiers
	 * of the exchange and other builders, are affected.
	 */
	@Override
	public void onAfterLayoutView(View view, Reservation reservation, Rect viewRect) {

		// Hide the profile icon when it has less than 60dp of visible height
		float minImageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			60.f, getContext().getResources().getDisplayMetrics());

		// getGlobalVisibleRect measures only the on-screen part. For example, at density 2.0 the
		// 60dp minimum is 120px, so an icon with 100px visible is hidden, and nothing here shows
		// it again.
		View imgView = view.findViewById(R.id.icon);
		if (imgView != null) {
			Rect imageRect = new Rect();
			imgView.getGlobalVisibleRect(imageRect);
			if (imageRect.height() < minImageHeight) {
				imgView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces any earlier listener, and passing null makes every button handler ignore events.
	 */
	public void setReserveButtonListener(MeetNowButtonListener meetNowListener) {
		this.meetNowListener = meetNowListener;
	}
}
