/*
 * Builds the tiles of a claim-now agenda. addReservation picks one of six builders by the
 * reservation's type; each builder inflates or creates a view, tags it with its reservation and
 * adds it to this adapter. Reservations whose minute difference is 30 or more get a large layout
 * with extra parts, and shorter ones get a compact layout. Taps on the end, cancel and reserve
 * buttons go through small handler classes to the single ClaimNowButtonListener, and are dropped
 * while none is set. Person pictures come from the image cache, or on a miss from an ImageTask
 * whose callback fills the view later.
 */
package nl.quanobex.telesto.planonpa.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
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

public class ClaimNowAgendaAdapter extends AgendaAdapter
{
    /**
     * Receives the user's actions on the tiles: a tap or long press on a reserve button, and the
     * end or cancel button on the user's own reservations.
     */
    public interface ClaimNowButtonListener
    {
        void onClaimNowButtonClicked(Reservation reservation);

        /**
         * Gets a new Calendar set to the begin time of the free slot whose reserve button was long
         * pressed.
         */
        void onClaimNowButtonLongClicked(Calendar calendar);

        void onEndReservationClicked(Reservation reservation);
    }

    /**
     * Layout resource inflated for every reserve button; it is a layout id, not a view id.
     */
    private static final int CLAIMNOW_BUTTON_ID = R.layout.claimnow_button;

    /**
     * Time format from the device's locale settings, fetched once in the constructor and used for
     * all begin, end and claim-until texts.
     */
    private final DateFormat format;

    /**
     * Kept as an Activity because the App lookup and the person-details navigation need it, while
     * inflation uses getContext.
     */
    private final Activity context;

    /**
     * The only receiver of button events; it stays null until setReserveButtonListener is called,
     * and every handler checks it before forwarding.
     */
    private ClaimNowButtonListener claimNowListener;

    public ClaimNowAgendaAdapter(Activity activity)
    {
        super(activity);
        context = activity;
        format = android.text.format.DateFormat.getTimeFormat(getContext());
    }

    /**
     * Add the view to the layout for an exchange reservation.
     *
     * @param reservation the reservation details
     */
    private void addExchangeReservation(Reservation reservation)
    {
        // The duration decides the layout: a minute difference of 29 gives the compact tile, and
        // 30 or more gives the large one with a subtitle.
        TimeSpan timeSpan = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);

        // Only the subtitle is read from these values, and only in the large layout.
        InformationValue values = reservation.getHeadDisplayValues();
        View view;

        if (timeSpan.getMinuteDifference() >= 30)
        {
            // Time span is at least 30 minutes. Show a large reservation layout
            view = LayoutInflater.from(getContext()).inflate(R.layout.exchange_reservation_layout, null, false);

            TextView subTitleTxt = (TextView) view.findViewById(R.id.text2);
            subTitleTxt.setText(values.subTitle);
        }
        else
        {
            // Time span is less than 30 minutes. Show a compact reservation layout
            view = LayoutInflater.from(getContext()).inflate(R.layout.exchange_reservation_compact_layout, null, false);
        }
        TextView titleTxt = (TextView) view.findViewById(R.id.text1);
        TextView timeTxt = (TextView) view.findViewById(R.id.text_time);

        // The title is set only for a person with a non-empty uniqueID; otherwise the layout's own
        // title text stays.
        if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID))
        {
            titleTxt.setText(reservation.person.getFullName());
        }
        //text_time with the meeting time in format "begin - end"
        timeTxt.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

        // Add the reservation to the parent view
        view.setTag(reservation);
        // All six builders tag their view with its reservation in this way.
        this.addView(view);
    }

    /**
     * Add the view for my reservation.
     *
     * @param reservation the reservation
     */
    private void addMyReservation(Reservation reservation)
    {
        TimeSpan timeSpan = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);

        InformationValue values = reservation.getHeadDisplayValues();
        View view;

        if (timeSpan.getMinuteDifference() >= 30)
        {
            // Time span is at least 30 minutes. Show a large reservation layout
            view = LayoutInflater.from(getContext()).inflate(R.layout.current_flex_reservation_layout, null, false);

            TextView subTitleTxt = (TextView) view.findViewById(R.id.text2);
            TextView endMeetingBtn = (TextView) view.findViewById(R.id.btn_end);
            subTitleTxt.setText(values.subTitle);

            // One handler serves both end and cancel, and both reach the listener through
            // onEndReservationClicked.
            EndButtonHandler endHandler = new EndButtonHandler(reservation);
            // End takes precedence over cancel; when neither flag is set, the button keeps the
            // visibility and text from the layout and gets no click handler.
            if (reservation.canEndMeeting)
            {
                endMeetingBtn.setVisibility(View.VISIBLE);
                endMeetingBtn.setOnClickListener(endHandler);
            }
            else if (reservation.canCancelMeeting)
            {
                endMeetingBtn.setText(R.string.text_button_cancel);
                endMeetingBtn.setVisibility(View.VISIBLE);
                endMeetingBtn.setOnClickListener(endHandler);
            }
        }
        else
        {
            // Time span is less than 30 minutes. Show a compact reservation layout
            view = LayoutInflater.from(getContext()).inflate(R.layout.current_flex_reservation_compact_layout, null, false);
        }
        TextView titleTxt = (TextView) view.findViewById(R.id.text1);
        TextView timeTxt = (TextView) view.findViewById(R.id.text_time);
        // These three views are looked up for both layouts, so each layout has to provide text1,
        // text_time and show_image.
        ImageView imgDirectionIcon = (ImageView) view.findViewById(R.id.show_image);

        if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID))
        {
            titleTxt.setText(reservation.person.getFullName());
        }
        //text_time with the meeting time in format "begin - end"
        timeTxt.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

        App app = (App) context.getApplication();
        if (app.serverInterfaceVersion.isOlderThan("1.1.2.0") || reservation.currentShowStatus == null ||
                app.mobileSettings.listOfDisabledUsecases.contains("REPORT_SHOW"))
        {
            imgDirectionIcon.setVisibility(View.GONE);
        }
        else
        {
            // Each listed status maps to its own drawable: no-show, showed up or unknown.
            switch (reservation.currentShowStatus)
            {
                case NO_SHOW:
                    imgDirectionIcon.setImageResource(R.drawable.ic_noshow_noshow);
                    break;
                case SHOWN_UP:
                    imgDirectionIcon.setImageResource(R.drawable.ic_noshow_showed);
                    break;
                case UNKNOWN:
                    imgDirectionIcon.setImageResource(R.drawable.ic_noshow_unknown);
                    break;
            }
        }

        // Add the reservation to the parent view
        view.setTag(reservation);
        this.addView(view);
    }

    /**
     * ad a reservation that's not occupied by the current user
     *
     * @param reservation the reservation details
     */
    private void addOtherReservation(Reservation reservation)
    {
        // Declared final so the picture click listener below can use it.
        final App app = (App) context.getApplication();
        TimeSpan timeSpan = new TimeSpan(reservation.scheduledBegin, reservation.scheduledEnd);

        InformationValue values = reservation.getHeadDisplayValues();
        View view;
        if (timeSpan.getMinuteDifference() >= 30)
        {
            // Time span is at least 30 minutes. Show a large reservation layout
            view = LayoutInflater.from(getContext()).inflate(R.layout.other_reservation_layout, null, false);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView subTitleTxt = (TextView) view.findViewById(R.id.text2);

            // The picture and its tap to open person details exist only in the large layout, and
            // only for a person with a non-empty uniqueID.
            if (reservation.person != null && !TextUtils.isEmpty(reservation.person.uniqueID))
            {
                loadPicture(icon, reservation.person.getHeadDisplayValues().imageKey);
                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The person details screen receives the person's uniqueID under the key
                        // key_pn_code.
                        final HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("key_pn_code", reservation.person.uniqueID);
                        app.getNavigationFactory().goToPersonDetailsScreen(context, data, true);
                    }
                });
            }
            subTitleTxt.setText(values.subTitle);
        }
        else
        {
            // Time span is less than 30 minutes. Show a compact reservation layout
            view = LayoutInflater.from(getContext()).inflate(R.layout.other_reservation_compact_layout, null, false);
        }

        TextView titleTxt = (TextView) view.findViewById(R.id.text1);
        TextView timeTxt = (TextView) view.findViewById(R.id.text_time);
        ImageView imgDirectionIcon = (ImageView) view.findViewById(R.id.show_image);

        // Unlike the own and exchange builders, this sets the title for any non-null person, even
        // one without a uniqueID.
        if (reservation.person != null)
        {
            titleTxt.setText(reservation.person.getFullName());
        }
        //text_time with the meeting time in format "begin - end"
        timeTxt.setText(String.format("%s - %s", format.format(reservation.scheduledBegin), format.format(reservation.scheduledEnd)));

        // The same show-status rules apply here as for the user's own reservations.
        App application = (App) context.getApplication();
        if (application.serverInterfaceVersion.isOlderThan("1.1.2.0") || reservation.currentShowStatus == null ||
                application.mobileSettings.listOfDisabledUsecases.contains("REPORT_SHOW"))
        {
            imgDirectionIcon.setVisibility(View.GONE);
        }
        else
        {
            switch (reservation.currentShowStatus)
            {
                case NO_SHOW:
                    imgDirectionIcon.setImageResource(R.drawable.ic_noshow_noshow);
                    break;
                case SHOWN_UP:
                    imgDirectionIcon.setImageResource(R.drawable.ic_noshow_showed);
                    break;
                case UNKNOWN:
                    imgDirectionIcon.setImageResource(R.drawable.ic_noshow_unknown);
                    break;
            }
        }
        // Add the reservation to the parent view
        view.setTag(reservation);
        this.addView(view);
    }

    /**
     * Add a reserve button.
     *
     * @param reservation the reservation details
     */
    private void addReserveButton(Reservation reservation)
    {
        // Add a Reserve button at that time
        View reserveBtn = LayoutInflater.from(getContext()).inflate(CLAIMNOW_BUTTON_ID, null, false);

        // Every reserve button gets the same view id, reserve_button_id.
        reserveBtn.setId(R.id.reserve_button_id);
        // One handler object serves both the click and the long click for this slot.
        ReserveButtonHandler btnHandler = new ReserveButtonHandler(reservation);
        reserveBtn.setOnClickListener(btnHandler);
        reserveBtn.setOnLongClickListener(btnHandler);

        reserveBtn.setTag(reservation);

        TextView txtClaimTill = (TextView) reserveBtn.findViewById(R.id.claim_time);
        // The text is the claim-until string, then a space, then the slot's end time; for example,
        // a slot ending at 14:30 in a 24-hour locale gives that string followed by 14:30.
        txtClaimTill.setText(String.format(context.getString(R.string.text_claim_workspace_till) + " %s", format.format(reservation.scheduledEnd)));

        this.addView(reserveBtn);
    }

    /**
     * Add a sub reservation.
     *
     * @param reservation the sub reservation
     */
    private void addSubReservation(Reservation reservation)
    {
        // Sub reservations, like transaction periods, are plain views whose only content is a
        // tiled background, with no text or listeners.
        View subReservation = new View(getContext());
        subReservation.setBackgroundResource(R.drawable.sub_reservation_tile);
        subReservation.setTag(reservation);

        addView(subReservation);
    }

    /**
     * Add the UI to depict the transaction timespan.
     *
     * @param reservation the transaction period
     */
    private void addTransactionPeriod(Reservation reservation)
    {
        View transitionTime = new View(getContext());
        transitionTime.setBackgroundResource(R.drawable.transition_time_tile);
        transitionTime.setTag(reservation);

        addView(transitionTime);
    }

    /**
     * Load a picture and set it to an imageview.
     *
     * @param iv          the imageview.
     * @param information the information
     */
    private void loadPicture(final ImageView iv, IconInformation information)
    {
        // The cache is checked at 200 by 200 first; on a hit the bitmap is shown at once and no
        // request is made.
        Bitmap cachedImage = ImageCacheUtils.getCachedImage(getContext(), information, 200, 200);
        if (cachedImage != null)
        {
            iv.setImageBitmap(cachedImage);
        }
        else
        {
            // On a miss, the handler is registered before runTask as ImageTask requires, and a
            // null result falls back to the default no-image bitmap.
            final ImageTask task = new ImageTask(getContext(), information, 200, 200);
            task.setOnResultHandler(new IResultHandler<Bitmap>()
            {
                @Override
                public void onComplete(Bitmap bitmap)
                {
                    if (bitmap != null)
                    {
                        iv.setImageBitmap(bitmap);
                    }
                    else
                    {
                        iv.setImageBitmap(task.getDefaultImage());
                    }
                }
            });
            task.runTask();
        }
    }

    @Override
    public void addReservation(Reservation reservation)
    {
        // Dispatches on the reservation type; any type not listed falls to default and adds no
        // view.
        switch (reservation.resType)
        {
            case MyReservation:
                addMyReservation(reservation);
                break;
            case OtherReservation:
                addOtherReservation(reservation);
                break;
            case OutlookReservation:
                addExchangeReservation(reservation);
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
            default:
                break;
        }
    }

    /**
     * This adapter makes no per-view adjustment after layout.
     */
    @Override
    public void onAfterLayoutView(View view, Reservation r, Rect positions)
    {
        // Do nothing
    }

    public void setReserveButtonListener(ClaimNowButtonListener listener)
    {
        this.claimNowListener = listener;
    }

    /**
     * Binds the end or cancel button to its reservation, so the callback reports which reservation
     * was tapped.
     */
    private class EndButtonHandler implements View.OnClickListener
    {
        private final Reservation reservation;

        public EndButtonHandler(Reservation reservation)
        {
            this.reservation = reservation;
        }

        @Override
        public void onClick(View view)
        {
            if (claimNowListener != null)
            {
                claimNowListener.onEndReservationClicked(reservation);
            }
        }
    }

    /**
     * Binds a reserve button to its free-time slot for both tap and long press.
     */
    private class ReserveButtonHandler implements View.OnClickListener, View.OnLongClickListener
    {
        private final Reservation reservation;

        public ReserveButtonHandler(Reservation reservation)
        {
            this.reservation = reservation;
        }

        @Override
        public void onClick(View view)
        {
            if (claimNowListener != null)
            {
                claimNowListener.onClaimNowButtonClicked(reservation);
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            // A long press passes the slot's begin time as a fresh Calendar in the device's
            // default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(reservation.scheduledBegin);

            if (claimNowListener != null)
            {
                claimNowListener.onClaimNowButtonLongClicked(cal);
            }
            // Returns true even without a listener, so the long press is consumed and no ordinary
            // click follows it.
            return true;
        }
    }

}
