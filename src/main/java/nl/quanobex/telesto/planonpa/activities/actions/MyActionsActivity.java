/*
 * Shows the signed-in user's actions grouped by category and lets them send a report on one,
 * optionally with a photo. onCreate builds the list, adapter and report dialog, then
 * downloadMyActions fetches the categorized actions and setReportActions turns them into adapter
 * sections. Tapping an action opens ActionReportDialog, which calls back into sendReport.
 * sendReport submits the report and, when a photo was captured, hands the returned ReportDetails
 * to uploadReportImage. ImageUploader state is shared with onActivityResult and onStop, and the
 * progress dialog and input lock bracket each network step.
 */
package nl.quanobex.telesto.planonpa.activities.actions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.models.listadapters.MyActionsListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageUploader;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.ActionReportDialog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.CategorizedActionList;
import nl.quanobex.telesto.webservice.api.model.CategoryItemMap;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Implements ISendReportCallback so the ActionReportDialog created in createActionsList can hand
 * the finished report back through sendReport.
 */
public class MyActionsActivity extends BasePlanonActivity implements ActionReportDialog.ISendReportCallback {

    /**
     * Adapter for the list.
     */
    private MyActionsListAdapter adapter;

    /**
     * Actions list.
     */
    private ListView actionList;

    /**
     * Dialog for creating the report.
     */
    private ActionReportDialog actionReportDialog;

    /**
     * Download the my actions list from the PW.
     */
    private void downloadMyActions() {
        App app = (App) getApplication();
        // When the MY_ACTIONS use case is disabled, no task is started and no progress dialog is
        // shown; the screen shows the same empty-list text as an empty download result.
        if (app.mobileSettings.listOfDisabledUsecases.contains("MY_ACTIONS")) {
            actionList.setVisibility(View.GONE);
            View emptyList = findViewById(R.id.empty_list_container);
            TextView emptyListTextView = (TextView) findViewById(R.id.empty_list);
            emptyListTextView.setText(R.string.text_no_actions);
            emptyList.setVisibility(View.VISIBLE);
            enableExternalInputs(); // unlock screen
            return;
        }
        // Inputs are locked before the progress dialog appears, so the list cannot be used while
        // the download runs; every callback path below unlocks them again.
        disableExternalInputs();
        progress.setMessage(getString(R.string.text_progress_open_myactions_screen));
        progress.show();
        Task task = WebserviceProvider.getInstance().personReportWebservice.getCategorizedActionsOfMe();

        TaskManager.getInstance().startTask(task, new ITaskResultCallback<CategorizedActionList>() {
            @Override
            public void onComplete(CategorizedActionList result) {
                // For an empty result, setReportActions already dismisses the progress dialog and
                // unlocks inputs itself, so the two calls after it run a second time in that case.
                setReportActions(result);
                enableExternalInputs();
                progress.dismiss();
            }

            @Override
            public void onError(Throwable error, boolean cancelled) {
                enableExternalInputs(); // unlock screen
                progress.dismiss(); // finish the progress dialog

                // A cancelled task shows nothing. Errors that are not PnResponseException are shown
                // with the message of the error itself.
                if (!cancelled) {
                    // Webservice errors get a localized message from PnExceptionLocalizer, while
                    // other errors fall back to their own localized message.
                    if (error instanceof PnResponseException) {
                        PnResponseException responseException = (PnResponseException) error;
                        String errorMessage = new PnExceptionLocalizer<PnResponseException>(MyActionsActivity.this.getBaseContext(), PnResponseException.class).getLocalizedString(responseException);
                        Notifier.errorPopup(null, errorMessage, error);
                    } else {
                        Notifier.errorPopup(null, error.getLocalizedMessage(), error);
                    }
                }
            }
        });
    }

    /**
     * Create reports from the result of the my actions web service call.
     *
     * @param result The result of the web service call.
     */
    private void setReportActions(CategorizedActionList result) {
        // Counts items across all categories. For example, categories holding 0 and 3 items give
        // 3, so the list is shown and both categories get a section, including the empty one.
        int numberResult = 0;
        for (CategoryItemMap<ActionDetails> actionItemMap : result.typedAssets) {
            numberResult += actionItemMap.itemList.size();
        }
        // With no items at all, the list is hidden and the empty-list container takes its place.
        if (numberResult == 0) {
            actionList.setVisibility(View.GONE);
            View emptyList = findViewById(R.id.empty_list_container);
            TextView emptyListTextView = (TextView) findViewById(R.id.empty_list);
            emptyListTextView.setText(R.string.text_no_actions);
            emptyList.setVisibility(View.VISIBLE);
            progress.dismiss();
            enableExternalInputs(); // unlock screen
            return;
        } else {
            for (CategoryItemMap<ActionDetails> actionCategory : result.typedAssets) {
                // Every category gets its own name as its section header.
                adapter.addSection(actionCategory.catItem.displayName, actionCategory.itemList);
            }
        }
        // The adapter is told to redraw once, after every section has been added.
        adapter.notifyDataSetChanged();
    }

    /**
     * Upload an image to the PW.
     *
     * @param reportDetails The report details.
     * @param image         The image to upload.
     */
    private void uploadReportImage(ReportDetails reportDetails, Bitmap image) {

        // The listener is registered before uploadImage is called, so the upload result has a
        // handler when it arrives.
        ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
            @Override
            public void onCapture(Bitmap image) {
                XLog.debug("Capture do nothing");
            }

            @Override
            public void onImageUploadResult(Boolean success, Bitmap image) {
                // The report itself has already been accepted at this point, so a failed upload
                // only changes the message to say that the image did not go through.
                if (success) {
                    XLog.debug("Image upload successful.");
                    Notifier.info(getString(R.string.text_send_report_successful));
                } else {
                    XLog.debug("Image upload unsuccessful.");
                    Notifier.info(getString(R.string.text_error_report_sent_image_failed));
                }
                // Inputs are unlocked here once the upload has finished.
                progress.dismiss();
                enableExternalInputs(); // unlock screen
            }
        });
        XLog.debug("Start uploading image.");
        ImageUploader.uploadImage(reportDetails, image, this);
    }

    /**
     * Creates the list of actions in the {@see ListView} on the screen.
     */
    public void createActionsList() {
        // The adapter must exist before the dialog, because the dialog receives it as a
        // constructor argument.
        adapter = new MyActionsListAdapter(this);

        actionReportDialog = new ActionReportDialog(this, this, adapter, this);
        actionList = (ListView) findViewById(R.id.list);
        actionList.setAdapter(adapter);

        /** Perform action when the user clicks on the item in the list. */
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /** Time of the last accepted click. */
            long mLastClickTime = 0L;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Preventing multiple clicks, using the double tap timeout as threshold
                long currentTimeMillis = System.currentTimeMillis();
                // If the double-tap timeout is 300 ms, a tap 200 ms after the last accepted one is
                // dropped. mLastClickTime is not updated in that case, so the window is measured
                // from the last accepted tap.
                if (currentTimeMillis - mLastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                    return;
                }
                mLastClickTime = currentTimeMillis;
                // Inputs stay locked while the dialog is open; this listener does not unlock them.
                disableExternalInputs();

                // The adapter maps the list position to the ActionDetails that the dialog reports
                // on.
                ActionDetails selectedAction = (ActionDetails) adapter.getItem(position);
                actionReportDialog.show(selectedAction);
            }
        });
    }

    /**
     * Prepares the image. When the camera returns.
     *
     * @param requestCode The internal application request code.
     * @param resultCode  RESULT_OK or RESULT_CANCELLED
     * @param data        The intent data or null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CAPTURE_IMAGE_REQUEST is the request code of the camera result that ImageUploader waits for;
        // results with any other code are ignored.
        if (requestCode == ImageUploader.CAPTURE_IMAGE_REQUEST) {
            // The uploading flag is cleared as soon as the camera returns, whether the capture
            // succeeded or not; onStop reads this flag.
            ImageUploader.setUploading(false);
            if (resultCode == RESULT_OK) {
                XLog.debug("preparing image...");
                // Only a successful capture is prepared for upload; a cancelled capture just
                // clears the flag.
                ImageUploader.preparePictureForUpload(getApplicationContext());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before createActionsList, which looks up the list view. The
        // list and adapter in turn must exist before downloadMyActions fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_list_layout);
        createActionsList();
        ActionbarTitleColorSetter.setTitle(this, R.string.title_myactions_screen);
        downloadMyActions();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (actionReportDialog != null) {
            // While ImageUploader reports an upload in progress, the dialog is left open when the
            // activity stops, for example while the camera activity is in front.
            if (actionReportDialog.isShowing() && !ImageUploader.isUploading()) {
                actionReportDialog.dismiss();
            }
        }
    }

    @Override
    public void sendReport(ActionDetails currentAction, final Bitmap capturedImage, String reportText) {

        XLog.debug("Start sending report");
        disableExternalInputs();
        progress.setMessage(getString(R.string.text_progress_send_report));
        progress.show();

        // Logs the report type next to the text the user entered.
        XLog.debug(currentAction.reportType.toString() + " - " + reportText);

        // The returned ReportDetails identifies the created report, and uploadReportImage needs it
        // to attach the photo.
        Task sendReportTask = WebserviceProvider.getInstance().personReportWebservice.doActionOnMe(currentAction, reportText);
        XLog.debug("Sending report");
        TaskManager.getInstance().startTask(sendReportTask, new ITaskResultCallback<ReportDetails>() {
            @Override
            public void onComplete(ReportDetails result) {
                XLog.debug("Send report success.");
                // With a photo, the progress dialog and input lock stay in place until the upload
                // listener in uploadReportImage finishes.
                if (capturedImage != null) {
                    uploadReportImage(result, capturedImage);
                } else {
                    Notifier.info(getString(R.string.text_send_report_successful));
                    progress.dismiss();
                    enableExternalInputs(); // unlock screen
                }
            }

            @Override
            public void onError(Throwable e, boolean cancelled) {
                XLog.debug("Send report failed.");
                progress.dismiss();
                enableExternalInputs(); // unlock screen
                if (!cancelled) {
                    // Webservice errors are localized through PnExceptionLocalizer, while any
                    // other error shows a generic send-failed text; both are shown with
                    // Notifier.info instead of an error popup.
                    if ((e instanceof PnResponseException)) {
                        PnResponseException pnResponseException = (PnResponseException) e;
                        String errorText = new PnExceptionLocalizer<PnResponseException>(
                                MyActionsActivity.this.getBaseContext(), PnResponseException.class)
                                .getLocalizedString(pnResponseException);
                        Notifier.info(errorText);
                    } else {
                        Notifier.info(getString(R.string.text_send_report_failed));
                    }
                }
            }
        });
    }
}
