/*
 * Shows one flexible workspace, found by a code passed in the launching intent, and lets the user
 * claim it, end claims, pick a claim length and upload a picture of it. onCreate reads the extras
 * and calls downloadFlexibleWorkspace, which loads the workspace and fills the header. It then
 * builds the pager with the agenda tab and calls downloadReservations. Reservations are rendered
 * through setReservations, may trigger show-up reports and a one-time auto claim, and are followed
 * by a download of the allowed claim lengths. Claim and end actions reload the reservations when
 * they succeed. Shared flags decide when the agenda's loading screen is hidden.
 */
package nl.quanobex.telesto.planonpa.activities.workplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.ClaimNowAgendaAdapter;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.TimeSpan;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageUploader;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.TimeFormatter;
import nl.quanobex.telesto.planonpa.utilities.ViewPagerHelper;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.AgendaView;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.AllowedReservationTimeList;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.api.model.ReservationList;
import nl.quanobex.telesto.webservice.api.model.ReservationType;
import nl.quanobex.telesto.webservice.api.model.ShowStatus;
import nl.quanobex.telesto.webservice.api.model.TimeFrame;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Activity that also acts as the agenda adapter's button listener, so taps on claim and end
 * buttons in the agenda come back here. Several callbacks read the options menu, the pager helper
 * and the current workspace. They expect onCreateOptionsMenu and initViewPager to have run first.
 */
public class FlexibleWorkspaceActivity extends BasePlanonActivity implements
    ClaimNowAgendaAdapter.ClaimNowButtonListener
{

    /**
     * Page id of the agenda tab in the pager, used in every show and hide call for its loading
     * screen.
     */
    private static final int AGENDA_TAB_ID = 0;
    /**
     * Workspace code from the key_pn_code extra, used to fetch the workspace from the server.
     */
    private String workspaceCode;
    private ViewPagerHelper pagerHelper;
    private AgendaView agendaView;
    private ClaimNowAgendaAdapter agendaAdapter;
    /**
     * True only when the key_scanned extra parses as "true". Show-up reports are sent only in this
     * case.
     */
    private boolean scanContext;
    /**
     * Claim lengths offered in the long-click dialog. It stays null until the first download
     * succeeds, and the dialog is not shown while it is null.
     */
    private AllowedReservationTimeList allowedReservationTimes;
    /**
     * Kept so onStop can dismiss the claim-length dialog if it is still open.
     */
    private AlertDialog longClickDialog;
    /**
     * Workspace that claims, reloads and image uploads act on. Refresh sets it to null to force a
     * fresh fetch.
     */
    private FlexibleWorkspace currentWorkspace;
    /**
     * One-shot switch for the automatic claim or end offer in setReservations. It is cleared by
     * the key_ignore_autoclaim extra or by the first matching reservation, and no shown code sets
     * it back to true.
     */
    private boolean doAutoClaim = true;
    /**
     * Set by the refresh menu item and never cleared in this class, so after a refresh no show-up
     * reports are sent.
     */
    private boolean isRefresh = false;
    private boolean isShowingUp = false; // true while a show-up report is running; keeps the loading screen up
    /**
     * Options menu, null until onCreateOptionsMenu runs. The claim and end callbacks call findItem
     * on it without a null check.
     */
    private Menu menu = null;
    /**
     * True while the allowed claim lengths are being fetched. showUp reads it so that it does not
     * hide the loading screen while that fetch is still pending.
     */
    private boolean downloadingAllowedReservationTimes;
    /**
     * Last reservation list handed to setReservations. showUp re-renders it after a status change.
     */
    private ReservationList reservationList = null;

    /**
     * Builds the agenda tab as an AgendaView inside a ScrollView, wires this activity's adapter to
     * it, and registers the page with a loading screen. setReservations depends on agendaView and
     * agendaAdapter being set here.
     */
    private void addAgendaTab()
    {
        // The AgendaView is given the scroll view it lives in, and is then added to it as its only
        // child.
        ScrollView agendaScrollview = new ScrollView(this);
        agendaScrollview.setId(R.id.scroll_container);
        agendaView = new AgendaView(FlexibleWorkspaceActivity.this, agendaScrollview);
        agendaView.setId(R.id.reservation_container);
        agendaAdapter = new ClaimNowAgendaAdapter(this);
        agendaView.setAdapter(agendaAdapter);
        agendaScrollview.addView(agendaView);
        pagerHelper.addPageWithLoadingScreen(AGENDA_TAB_ID, agendaScrollview);
    }

    /**
     * Makes the header image clickable to open the uploader for the given icon. A successful
     * upload replaces the bitmap shown in that same view.
     */
    private void addImageUploadOption(final ImageView aImageView, final IconInformation aIconInfo)
    {
        aImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is passed twice, once as the context and once as the host that
                // receives the camera and gallery results in onActivityResult.
                ImageUploader.openUploader(FlexibleWorkspaceActivity.this, FlexibleWorkspaceActivity.this, aIconInfo);

                // handles captured images and the upload result.
                ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener()
                {
                    @Override
                    public void onCapture(Bitmap aImage)
                    {
                        XLog.debug("Uploading image...");
                        Notifier.info(getString(R.string.text_progress_upload_image));

                        // The upload targets currentWorkspace as it is at capture time, not the
                        // workspace that was shown when the click happened.
                        ImageUploader.uploadImage(currentWorkspace, aImage, FlexibleWorkspaceActivity.this);
                    }

                    @Override
                    public void onImageUploadResult(Boolean aResult, Bitmap aImage)
                    {
                        if (aResult)
                        {
                            aImageView.setImageBitmap(aImage);
                            Notifier.info(getString(R.string.toast_image_upload_successful));
                        }
                        else
                        {
                            Notifier.info(getString(R.string.toast_image_upload_failed));
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server to claim the current workspace for the given period while cancelling the
     * user's other claims. The server answers with one of three result strings. Any other string
     * leads to no action, and the loading screen stays as it was.
     */
    private void createClaimWithMultipleCheck(Date aStartDateTime, Date aEndDateTime)
    {
        Task task = WebserviceProvider.getInstance().flexibleWorkspaceWebservice.reserveWorkspaceCancelOthers(currentWorkspace, aStartDateTime, aEndDateTime);
        TaskManager.getInstance().startTask(task, new ITaskResultCallback<String>()
        {

            @Override
            public void onComplete(String aResult)
            {
                Log.d("Result String", aResult);
                // The menu must already exist here, because findItem is called on it before the
                // result is checked.
                final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
                // No claim was made, so only the loading screen is hidden and a message is shown.
                // Nothing is reloaded.
                if (aResult.equals("ERROR_PEXI_CLAIM_FOUND"))
                {
                    pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                    Notifier.info(getString(R.string.toast_pexi_error));
                }
                else if (aResult.equals("CANCELED_CLAIMED"))
                {
                    // Refresh is switched off around the reload call and switched on again
                    // straight after it returns.
                    refreshItem.setEnabled(false);
                    
                    Notifier.info(getString(R.string.toast_cancelled_claimed));
                    downloadReservations(currentWorkspace);
                    
                    refreshItem.setEnabled(true);
                }
                else if (aResult.equals("CLAIM_MADE"))
                {
                    refreshItem.setEnabled(false);
                    
                    Notifier.info(getString(R.string.toast_claim_success));
                    downloadReservations(currentWorkspace);
                    
                    refreshItem.setEnabled(true);
                }
            }

            @Override
            public void onError(Throwable aError, boolean aHandled)
            {
                // The inputs and the progress dialog are restored here as well, because this claim
                // can be reached while the workspace is still loading, through auto claim from
                // setReservations.
                enableExternalInputs();
                progress.dismiss();
                pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                // Only errors the task layer did not already handle get a popup. Other throwables
                // are dropped silently once the screen is restored.
                if (!aHandled && aError instanceof PnResponseException)
                {
                    PnResponseException responseException = (PnResponseException) aError;
                    String localized = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString(responseException);
                    Notifier.errorPopup(null, localized, aError);
                }
            }

        });
    }

    /**
     * Claims exactly the reservation's scheduled begin and end times.
     */
    private void createClaimWithMultipleCheck(Reservation aReservation)
    {
        createClaimWithMultipleCheck(aReservation.scheduledBegin, aReservation.scheduledEnd);
    }

    /**
     * Shows a single-choice list of claim lengths built from allowedReservationTimes. Picking one
     * claims that time frame. If the times are not loaded yet, only a debug line is written and no
     * dialog appears.
     */
    private void createReserveDialog()
    {
        if (allowedReservationTimes != null)
        {
            final App app = (App) getApplication();

            AlertDialog.Builder builder = new AlertDialog.Builder(FlexibleWorkspaceActivity.this);
            builder.setTitle(R.string.title_dialog_reservation);

            // There is one option per time frame, so the chosen index aWhich maps back to the same
            // element of resultList.
            String[] options = new String[allowedReservationTimes.resultList.size()];
            TimeFormatter timeFormatter = new TimeFormatter(FlexibleWorkspaceActivity.this);

            for (int i = 0; i < options.length; i++)
            {
                TimeFrame time = allowedReservationTimes.resultList.get(i);
                // Ordinary frames show their length. For example, a start of 10:00 and an end of
                // 11:30 give 5400 seconds, which TimeFormatter turns into the label. A frame
                // marked isEndWorkingDay gets a fixed end-of-day label instead.
                if (!time.isEndWorkingDay)
                {
                    Calendar start = Calendar.getInstance();
                    start.setTime(time.start);

                    Calendar end = Calendar.getInstance();
                    end.setTime(time.end);

                    long differenceInSeconds = TimeSpan.getSecondDifference(start, end);
                    options[i] = timeFormatter.formatTime(differenceInSeconds);
                }
                else
                {
                    options[i] = getString(R.string.text_end_of_working_day);
                }
            }

            // -1 means no option is preselected, so the user has to tap one to trigger a claim.
            builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface aDialog, int aWhich)
                {
                    aDialog.dismiss();
                    // Reads the list again at click time. This assumes allowedReservationTimes
                    // still has at least aWhich+1 entries when the tap arrives.
                    TimeFrame timeFrame = allowedReservationTimes.resultList.get(aWhich);

                    // servers from 1.1.10.0 on get a claim that checks for other claims.
                    if (!app.serverInterfaceVersion.isOlderThan("1.1.10.0"))
                    {
                        createClaimWithMultipleCheck(timeFrame.start, timeFrame.end);
                    }
                    else
                    {
                        makeReservation(timeFrame.start, timeFrame.end);
                    }
                }
            });

            // Kept in a field so onStop can dismiss it.
            longClickDialog = builder.create();
            longClickDialog.show();
        }
        else
        {
            XLog.debug("Allowed reservation times is null");
        }
    }

    /**
     * Fetches the claim lengths allowed from now until today's claim-until time. The result feeds
     * createReserveDialog. The loading screen is hidden when this finishes, unless a show-up
     * report is still running.
     */
    private void downloadAllowedReservationTimes(FlexibleWorkspace aWorkspace)
    {
        // Set before the request so a show-up report finishing in the meantime leaves the loading
        // screen up.
        downloadingAllowedReservationTimes = true;
        Calendar claimUntill = Calendar.getInstance();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preference is a "HH:mm" string with "17:00" as default. Splitting "17:00" gives
        // ["17","00"], which sets hour 17 and minute 0 on today's date. Seconds and milliseconds
        // stay as they are now.
        String claimUntil = sharedPreferences.getString(getString(R.string.key_preferences_flex_claim_until), "17:00");

        String[] values = claimUntil.split(":");
        claimUntill.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values[0]));
        claimUntill.set(Calendar.MINUTE, Integer.valueOf(values[1]));

        Task downloadTask = WebserviceProvider.getInstance().flexibleWorkspaceWebservice.getAllowedreservationTimes(aWorkspace, claimUntill.getTime());
        TaskManager.getInstance().startTask(downloadTask, new ITaskResultCallback<AllowedReservationTimeList>()
        {

            @Override
            public void onComplete(AllowedReservationTimeList aResult)
            {
                // The flag is cleared on success and on failure alike. On failure the previous
                // allowedReservationTimes stays in place, which is null on first load.
                downloadingAllowedReservationTimes = false;
                allowedReservationTimes = aResult;
                if (!isShowingUp)
                {
                    pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                }
            }

            @Override
            public void onError(Throwable aError, boolean aHandled)
            {
                downloadingAllowedReservationTimes = false;
                if (!isShowingUp)
                {
                    pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                }
            }
        });
    }

    /**
     * Reads the workspace code and the auto-claim opt-out from the intent, then loads or rebuilds
     * the screen. The network path disables inputs and shows a progress dialog. Every branch of
     * its callback enables the inputs again and dismisses the dialog.
     */
    private void downloadFlexibleWorkspace()
    {
        Bundle extras = getIntent().getExtras();
        HashMap<String, Object> master = null;
        if (extras != null)
        {
            // Unchecked cast: the extra is expected to be a HashMap of String to Object, as in
            // onCreate.
            master = ((HashMap<String, Object>) extras.get("key_master_extras"));
        }
        if (master != null)
        {
            if (master.containsKey("key_pn_code"))
            {
                workspaceCode = master.get("key_pn_code").toString();
            }
            // Only the presence of this key counts. Its value is not read.
            if (master.containsKey("key_ignore_autoclaim"))
            {
                doAutoClaim = false;
            }
        }

        // When the workspace, reservations and allowed times are all held, the screen is rebuilt
        // from them without network calls. A refresh sets currentWorkspace to null, so it always
        // takes the fetch path.
        if (currentWorkspace == null || reservationList == null || allowedReservationTimes == null)
        {
            disableExternalInputs();
            progress.setMessage(getString(R.string.text_progress_open_flexworkspace_screen));
            progress.show();
            Task flexibleWorkspaceTask = WebserviceProvider.getInstance().flexibleWorkspaceWebservice.getWorkspaceWithCode(workspaceCode);
            TaskManager.getInstance().startTask(flexibleWorkspaceTask, new ITaskResultCallback<FlexibleWorkspace>()
            {

                @Override
                public void onComplete(FlexibleWorkspace aResult)
                {
                    // A null result means no workspace has this code. The error view is shown and
                    // progress is dismissed.
                    if (aResult == null)
                    {
                        enableExternalInputs();
                        progress.dismiss();
                        showErrorImageAndText();
                        Notifier.errorPopup(null, getString(R.string.text_error_flexspace_not_exist), null);
                    }
                    else
                    {
                        // The header must be filled before the pager is built, and the pager must
                        // exist before downloadReservations, which shows the agenda's loading
                        // screen at once.
                        setFlexibleWorkspaceInfo(aResult);
                        initViewPager();
                        // When the CLAIM_NOW use case is switched off in the mobile settings, no
                        // agenda tab exists, so reservations are not fetched.
                        boolean isDisabled = ((App) getApplication()).mobileSettings.listOfDisabledUsecases.contains("CLAIM_NOW");
                        if (!isDisabled)
                        {
                            downloadReservations(aResult);
                        }
                        enableExternalInputs();
                        progress.dismiss();
                    }
                }

                @Override
                public void onError(Throwable aError, boolean aHandled)
                {
                    enableExternalInputs();
                    progress.dismiss();
                    if (!aHandled && aError instanceof PnResponseException)
                    {
                        PnResponseException responseException = (PnResponseException) aError;
                        String localized = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString(responseException);

                        Notifier.errorPopup(null, localized, aError);
                    }
                }
            });
        }
        else
        {
            // Same order as the network path. The stored list is rendered directly, and the
            // loading screen is hidden unless a show-up report is pending.
            setFlexibleWorkspaceInfo(currentWorkspace);
            initViewPager();
            boolean isDisabled = ((App) getApplication()).mobileSettings.listOfDisabledUsecases.contains("CLAIM_NOW");
            if (!isDisabled)
            {
                setReservations(reservationList);
                if (!isShowingUp)
                {
                    pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                }
            }
        }
    }

    /**
     * Shows the cached image, or the task's default image, straight away. It then always runs the
     * image task and replaces the picture with its result, or with the default image when the
     * result is null.
     */
    private void downloadFlexspaceImage(final ImageView aImageView, final IconInformation aIconInformation)
    {

        // The task is created first because its default image is needed both for the immediate
        // fallback and inside the result handler.
        ImageTask task = new ImageTask(this, aIconInformation, this);
        Bitmap image = ImageCacheUtils.getCachedImage(this, aIconInformation);

        if (image != null)
        {
            aImageView.setImageBitmap(image);
        }
        else
        {
            aImageView.setImageBitmap(task.getDefaultImage());
        }

        task.setOnResultHandler(new IResultHandler<Bitmap>()
        {

            @Override
            public void onComplete(Bitmap aResult)
            {
                if (aResult != null)
                {
                    aImageView.setImageBitmap(aResult);
                }
                else
                {
                    aImageView.setImageBitmap(task.getDefaultImage());
                }
            }
        });
        task.runTask();
    }

    /**
     * Fetches the workspace's reservations, including free slots, up to today's claim-until time.
     * It renders them, starts show-up reports and then chains the allowed-times download. The
     * agenda's loading screen is shown here and hidden by whichever of those later steps
     * completes.
     */
    private void downloadReservations(FlexibleWorkspace aWorkspace)
    {
        pagerHelper.showLoadingScreen(AGENDA_TAB_ID);

        Calendar claimUntill = Calendar.getInstance();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Same "HH:mm" preference and parsing as in downloadAllowedReservationTimes. A value of
        // "08:30" gives a cutoff of 08:30 today.
        String claimUntil = sharedPreferences.getString(getString(R.string.key_preferences_flex_claim_until), "17:00");

        String[] values = claimUntil.split(":");
        claimUntill.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values[0]));
        claimUntill.set(Calendar.MINUTE, Integer.valueOf(values[1]));

        final App app = (App) getApplication();

        Task reservationsTask = WebserviceProvider.getInstance().flexibleWorkspaceWebservice.getReservationWithFreeSpace(aWorkspace, claimUntill.getTime());
        TaskManager.getInstance().startTask(reservationsTask, new ITaskResultCallback<ReservationList>()
        {

            @Override
            public void onComplete(ReservationList aResult)
            {
                XLog.debug("reservations downloaded");
                setReservations(aResult);
                // Every reservation with canShow starts its own report. isShowingUp is set before
                // each call so the loading screen is not hidden in between.
                for (final Reservation reservation : aResult.resultList)
                {
                    // report show-up for reservations that allow it; servers older than 1.1.2.0 are skipped.
                    if (!app.serverInterfaceVersion.isOlderThan("1.1.2.0") && reservation.canShow)
                    {
                        isShowingUp = true;
                        showUp(reservation);
                    }
                }
                // Starts only after the list has been handled, so
                // downloadingAllowedReservationTimes is still false while showUp runs
                // synchronously in the loop above.
                downloadAllowedReservationTimes(aWorkspace);
            }

            @Override
            public void onError(Throwable aError, boolean aHandled)
            {
                XLog.error(aError.getMessage(), aError);
                // If the reservation fetch fails, the allowed times are not fetched, and the
                // agenda keeps whatever it showed before.
                pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                if (!aHandled && aError instanceof PnResponseException)
                {
                    PnResponseException responseException = (PnResponseException) aError;
                    String localized = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString(responseException);
                    Notifier.errorPopup(null, localized, aError);
                }
            }
        });
    }

    /**
     * Stops the given claim on its own location code, then reloads the agenda. Refresh is disabled
     * until done, and it is enabled again on any error.
     */
    private void endReservation(Reservation aReservation)
    {
        // The menu must already exist, and refresh stays off until the server answers.
        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(false);
        
        pagerHelper.showLoadingScreen(AGENDA_TAB_ID);
        // The stop request uses the reservation's own location code, so it does not depend on
        // currentWorkspace. The reload afterwards does.
        Task reserveTask = WebserviceProvider.getInstance().flexibleWorkspaceWebservice.stopReservation(aReservation.workspaceLocationCode, aReservation);
        TaskManager.getInstance().startTask(reserveTask, new ITaskResultCallback<Boolean>()
        {

            @Override
            public void onComplete(Boolean aResult)
            {
                // The Boolean result is not checked, so any completion shows the claim-ended
                // message and reloads.
                pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                Notifier.info(getString(R.string.toast_claim_ended));
                downloadReservations(currentWorkspace);
                
                refreshItem.setEnabled(true);
            }

            @Override
            public void onError(Throwable aError, boolean aHandled)
            {
                pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                refreshItem.setEnabled(true);
                if (!aHandled && aError instanceof PnResponseException)
                {
                    PnResponseException responseException = (PnResponseException) aError;
                    Notifier.info(new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class)
                        .getLocalizedString(responseException));
                }
            }
        });
    }

    /**
     * Hides the error picture and text, but only when both views are present in the layout.
     */
    private void hideErrorImageAndText()
    {
        ImageView image = (ImageView) findViewById(R.id.error_image);
        TextView text = (TextView) findViewById(R.id.error_text);

        if (image != null && text != null)
        {
            image.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a fresh ViewPagerHelper on each call and adds its pager to the viewpager_container
     * layout. The agenda tab is added only when the CLAIM_NOW use case is enabled. When it is not,
     * agendaView and agendaAdapter keep their earlier values or stay null.
     */
    private void initViewPager()
    {
        pagerHelper = new ViewPagerHelper(this);
        boolean isDisabled = ((App) getApplication()).mobileSettings.listOfDisabledUsecases.contains("CLAIM_NOW");
        if (!isDisabled)
        {
            addAgendaTab();
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.viewpager_container);
        pagerHelper.addViewPagerToLayout(container);

    }

    /**
     * Plain claim of the current workspace for the given period, without cancelling other claims.
     * Refresh is off and the loading screen is up until the server answers. A successful
     * completion shows the success message and reloads, whatever the Boolean result is.
     */
    private void makeReservation(Date aStartDateTime, Date aEndDateTime)
    {
        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(false);
        
        pagerHelper.showLoadingScreen(AGENDA_TAB_ID);
        Task reserveTask = WebserviceProvider.getInstance().flexibleWorkspaceWebservice.reserveWorkspace(currentWorkspace, aStartDateTime, aEndDateTime);
        TaskManager.getInstance().startTask(reserveTask, new ITaskResultCallback<Boolean>()
        {

            @Override
            public void onComplete(Boolean aResult)
            {
                Notifier.info(getString(R.string.toast_claim_success));
                downloadReservations(currentWorkspace);
                
                refreshItem.setEnabled(true);
            }

            @Override
            public void onError(Throwable aError, boolean aHandled)
            {
                refreshItem.setEnabled(true);
                pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                // An unhandled error gets a localized server message for PnResponseException and a
                // generic reservation-failed message for anything else. A handled error only
                // restores the screen.
                if (!aHandled)
                {
                    if (aError instanceof PnResponseException)
                    {
                        PnResponseException responseException = (PnResponseException) aError;
                        Notifier.info(new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class)
                                .getLocalizedString(responseException));
                    }
                    else
                    {
                        Notifier.info(getString(R.string.toast_reservation_failed));
                    }
                }
            }
        });
    }

    /**
     * Claims exactly the reservation's scheduled begin and end times.
     */
    private void makeReservation(Reservation aReservation)
    {
        makeReservation(aReservation.scheduledBegin, aReservation.scheduledEnd);
    }

    /**
     * Stores the workspace as currentWorkspace and fills the header: title in the action bar,
     * subtitle and description in the text views, and the image with its upload handler. When
     * CLAIM_NOW is off, the description is replaced by a message saying that claiming is off.
     */
    private void setFlexibleWorkspaceInfo(FlexibleWorkspace aFlexibleWorkspace)
    {
        currentWorkspace = aFlexibleWorkspace;
        InformationValue headerValues = aFlexibleWorkspace.getHeadDisplayValues();

        TextView text1  = (TextView) findViewById(R.id.text1);
        TextView text3  = (TextView) findViewById(R.id.text3);
        ImageView image = (ImageView) findViewById(R.id.image1);

        ActionbarTitleColorSetter.setTitle(this, headerValues.title);
        text1.setText(headerValues.subTitle);

        boolean isDisabled = ((App) getApplication()).mobileSettings.listOfDisabledUsecases.contains("CLAIM_NOW");
        if (isDisabled)
        {
            text3.setText(getString(R.string.text_mobile_setting_claim_now_off));
        }
        else
        {
            text3.setText(headerValues.description);
        }

        // Without an image key from the server, a key is built from the workspace's unique id,
        // name and type, so the image can still be loaded and uploaded.
        IconInformation iconInfo = headerValues.imageKey;
        if (iconInfo == null)
        {
            iconInfo = new IconInformation(currentWorkspace.uniqueID, currentWorkspace.name, PnType.FlexibleWorkspace);
        }

        downloadFlexspaceImage(image, iconInfo);
        addImageUploadOption(image, iconInfo);
    }

    /**
     * Stores the list and rebuilds the agenda from it, adding each reservation to the adapter in
     * order. While doAutoClaim is set, the first free slot or endable own reservation clears it.
     * If the auto-claim preference is on, that reservation is also claimed or offered for ending.
     * This means at most one automatic action per activity.
     */
    private void setReservations(ReservationList aReservationList)
    {
        reservationList = aReservationList;
        agendaAdapter.setReserveButtonListener(this);
        agendaView.resetView();
        final App app = (App) getApplication();
        XLog.debug("Amount of reservations: " + aReservationList.resultList.size());

        for (final Reservation reservation : aReservationList.resultList)
        {
            if (doAutoClaim)
            {
                SharedPreferences value = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The auto-claim preference defaults to off, so without it the flag is still
                // cleared but nothing happens automatically.
                boolean autoClaim = value.getBoolean(getString(R.string.key_preferences_flex_autoclaim), false);

                if (reservation.resType == ReservationType.ReserveNowFreeTime)
                {
                    // The flag is cleared before any claim starts, so the reload triggered by that
                    // claim does not auto claim again.
                    doAutoClaim = false;

                    if (autoClaim)
                    {
                        if (!app.serverInterfaceVersion.isOlderThan("1.1.10.0"))
                        {
                            createClaimWithMultipleCheck(reservation);
                        }
                        else
                        {
                            XLog.debug("Auto make reservation");
                            makeReservation(reservation);
                            // On older servers, the loop stops after the plain claim, and the
                            // remaining reservations are not added. The reload after a successful
                            // claim rebuilds the agenda.
                            return;
                        }
                    }
                }
                else if (reservation.resType == ReservationType.MyReservation && reservation.canEndMeeting)
                {
                    doAutoClaim = false;

                    // When the user already holds an endable reservation, the user is asked for
                    // confirmation instead of ending it at once.
                    if (autoClaim)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.title_attention);
                        builder.setMessage(R.string.alert_message_end_reservation);
                        builder.setPositiveButton(R.string.alert_button_end_reservation, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int aWhich)
                            {
                                XLog.debug("Auto end reservation");
                                endReservation(reservation);
                            }
                        });
                        builder.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Do nothing
                            }
                        });
                        builder.show();
                    }
                }
            }

            // Every reservation reaches the adapter except those skipped by the return above.
            agendaAdapter.addReservation(reservation);
        }
    }

    /**
     * Shows the error picture and text, for example when no workspace matches the code. Nothing
     * changes if either view is missing.
     */
    private void showErrorImageAndText()
    {
        ImageView image = (ImageView) findViewById(R.id.error_image);
        TextView text = (TextView) findViewById(R.id.error_text);

        if (image != null && text != null)
        {
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports that the user showed up for the given reservation. This happens only when the screen
     * was opened by a scan, is not a refresh, and the REPORT_SHOW use case is enabled. Every path
     * clears isShowingUp, and the loading screen is hidden only when the allowed-times download is
     * not pending.
     */
    private void showUp(final Reservation aRes)
    {
        App app = (App) getApplication();

        if (!isRefresh && scanContext && !app.mobileSettings.listOfDisabledUsecases.contains("REPORT_SHOW"))
        {

            Task task = WebserviceProvider.getInstance().reservationWebservice.reportShow(aRes);
            TaskManager.getInstance().startTask(task, new ITaskResultCallback<Boolean>()
            {

                @Override
                public void onComplete(Boolean aResult)
                {
                    isShowingUp = false;
                    if (aResult)
                    {
                        // aRes came from the list stored in reservationList, so re-rendering that
                        // list picks up the new status.
                        aRes.currentShowStatus = ShowStatus.SHOWN_UP;
                        setReservations(reservationList);
                        Notifier.info(getString(R.string.text_set_show));
                    }
                    else
                    {
                        Notifier.info(getString(R.string.text_error_show));
                    }
                    // Hidden only once the allowed times have finished loading, as in onError.
                    if (!downloadingAllowedReservationTimes)
                    {
                        pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                    }
                }

                @Override
                public void onError(Throwable aError, boolean aHandled)
                {
                    isShowingUp = false;
                    if (!aHandled && aError instanceof PnResponseException)
                    {
                        PnResponseException responseException = (PnResponseException) aError;
                        String localized = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString(responseException);
                        Notifier.errorPopup(null, localized, aError);
                    }
                    if (!downloadingAllowedReservationTimes)
                    {
                        pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
                    }
                }
            });
        }
        else
        {
            // When no report is sent, the loading screen can be hidden here. In the
            // downloadReservations loop this happens before the allowed-times download has
            // started.
            isShowingUp = false;
            if (!downloadingAllowedReservationTimes)
            {
                pagerHelper.hideLoadingScreen(AGENDA_TAB_ID);
            }
        }

    }

    /**
     * Receives the camera and gallery results started by ImageUploader. In both cases the
     * uploader's busy state is cleared, and a cancelled result does nothing more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 100: photo taken with the camera
        if (requestCode == ImageUploader.CAPTURE_IMAGE_REQUEST)
        {
            ImageUploader.setUploading(false);

            if (resultCode == Activity.RESULT_OK)
            {
                XLog.debug("preparing image...");
                // After a camera capture, the picture is prepared from the uploader's own state
                // instead of from the returned intent.
                ImageUploader.preparePictureForUpload(getApplicationContext());
            }
        }
        // 420: image picked from the gallery
        else if (requestCode == ImageUploader.SELECT_PICTURE)
        {
            ImageUploader.setUploading(false);

            if (resultCode == Activity.RESULT_OK)
            {
                // The picked image's URI is read from the result intent and loaded as a full
                // bitmap through MediaStore. If loading fails, only a failure message is shown.
                Uri imageUri = data.getData();
                Bitmap image;

                try
                {
                    image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    Notifier.info(getString(R.string.text_progress_upload_image));

                    ImageUploader.uploadImage(currentWorkspace, image, this);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Notifier.info(getString(R.string.toast_image_upload_failed));
                }
            }
        }
    }

    /**
     * Claim button tapped on a free slot of the agenda. The two server version thresholds differ:
     * a 1.1.10.x server gets the checked claim from the length dialog, but a plain claim from this
     * button.
     */
    @Override
    public void onClaimNowButtonClicked(Reservation aReservation)
    {
        final App app = (App) getApplication();

        // servers from 1.1.11.0 on show the loading screen and get a claim that checks for other claims.
        if (!app.serverInterfaceVersion.isOlderThan("1.1.11.0"))
        {
            pagerHelper.showLoadingScreen(AGENDA_TAB_ID);
            createClaimWithMultipleCheck(aReservation);
        }
        else
        {
            // makeReservation shows the loading screen itself.
            makeReservation(aReservation);
        }
    }

    /**
     * The tapped start time is not used. The dialog offers the allowed lengths loaded for the
     * workspace.
     */
    @Override
    public void onClaimNowButtonLongClicked(Calendar aStartDateTime)
    {
        createReserveDialog();
    }

    /**
     * Sets up the layout and default title, then loads the workspace. Without extras or without
     * the key_master_extras map, it returns before loading anything, and the screen keeps its
     * default title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_flexible_workspace_layout);

        ActionbarTitleColorSetter.setTitle(this, R.string.title_flexible_workspace_screen);

        Bundle extras = getIntent().getExtras();
        Object virtualExtras;
        HashMap<String, Object> master;
        if (extras == null)
        {
            return;
        }
        virtualExtras = extras.get("key_master_extras");
        if (virtualExtras == null)
        {
            return;
        }

        master = ((HashMap<String, Object>) virtualExtras);

        if (master.containsKey("key_scanned"))
        {
            // Any value other than the text "true" (in any letter case) leaves scanContext false.
            scanContext = Boolean.parseBoolean(master.get("key_scanned").toString());
        }

        downloadFlexibleWorkspace();
    }

    /**
     * Keeps the inflated menu in a field, because the claim and end callbacks switch its refresh
     * item on and off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_menu_flexibleworkspace, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * End button tapped on one of the user's reservations in the agenda.
     */
    @Override
    public void onEndReservationClicked(Reservation aReservation)
    {
        endReservation(aReservation);
    }

    /**
     * Refresh clears currentWorkspace so that downloadFlexibleWorkspace fetches everything again.
     * It also sets isRefresh, which stops show-up reports for the rest of this activity's life.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem)
    {
        if (aMenuItem.getItemId() == R.id.menu_refresh)
        {
            isRefresh = true;
            currentWorkspace = null;
            hideErrorImageAndText();
            downloadFlexibleWorkspace();
            return true;
        }

        return super.onOptionsItemSelected(aMenuItem);
    }

    /**
     * Dismisses the claim-length dialog and the uploader's dialog if they are showing when the
     * activity stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (longClickDialog != null && longClickDialog.isShowing())
        {
            longClickDialog.dismiss();
        }
        if (ImageUploader.isDialogShowing())
        {
            ImageUploader.dismissDialog();
        }
    }

}
