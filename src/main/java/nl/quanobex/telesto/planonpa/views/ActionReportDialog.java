/*
 * Collects an optional comment and photo for an action and hands them to an ISendReportCallback.
 * When the action's report type is NOTAVAILABLE, show sends at once. Otherwise it builds an
 * AlertDialog around an inflated layout with a comment field and an image button. A photo captured
 * through ImageUploader is held in reportImageHolder until the report is sent. The positive button
 * checks that a FORCED report has a comment before sending and dismissing, while cancel and the
 * negative button re-enable the activity's external inputs instead.
 */
package nl.quanobex.telesto.planonpa.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.models.IActionReportListAdapter;
import nl.quanobex.telesto.planonpa.utilities.ImageUploader;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.ActionCommentType;
import nl.quanobex.telesto.webservice.api.model.ActionDetails;

public class ActionReportDialog {
    private final Activity context;
    private final ISendReportCallback callback;
    private final IActionReportListAdapter adapter;
    /**
     * Used only to call enableExternalInputs when the dialog is cancelled or its negative button
     * is pressed.
     */
    private final BasePlanonActivity activity;
    /**
     * Photo for the open dialog, cleared after sending so the next report starts without one.
     */
    private Bitmap reportImageHolder = null;
    private AlertDialog dialog;

    public ActionReportDialog(Activity context,BasePlanonActivity activity,
                              IActionReportListAdapter adapter,
                              ISendReportCallback callback) {
        this.context = context;
        this.adapter = adapter;
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * The icon is set only when the action has iconInfo and the adapter returns a bitmap for its
     * uniqueID. It is scaled so its longer side is 48dp, for example 144px at a density of 3.
     */
    private AlertDialog createReportDialog(ActionDetails action, View view) {
        int iconSize;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(action.name);
        if (action.iconInfo != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay()
                    .getMetrics(displayMetrics);
            iconSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);

            Bitmap bitmap = adapter.getIcon(action.iconInfo.uniqueID);
            if (bitmap != null) {
                bitmap = resizeBitmap(bitmap, iconSize);
                XLog.debug(bitmap.getWidth() + ", " + bitmap.getHeight());
                Drawable imageIcon = new BitmapDrawable(context.getResources(),
                        bitmap);
                alertDialog.setIcon(imageIcon);
            }
        }
        alertDialog.setCancelable(true);
        alertDialog.setView(view);
        // The null listener is replaced in show once the dialog is on screen.
        alertDialog.setPositiveButton(R.string.text_button_reportdialog_positive, null);
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.enableExternalInputs();
            }
        });
        // A back press cancels because the dialog is cancelable, and this path re-enables external
        // inputs too.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                activity.enableExternalInputs();
            }
        });
        return alertDialog.create();
    }

    /**
     * Scales so the longer side equals size while keeping the aspect ratio. A 200x100 bitmap with
     * size 144 becomes 144 by (144/200)*100 = 72. A square takes the first branch, and fractional
     * sizes are truncated by the int casts.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, final int size) {
        float scaledWidth;
        float scaledHeight;
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        if ((imageWidth / imageHeight) >= 1.0f) {
            scaledWidth = size;
            scaledHeight = (size / imageWidth) * imageHeight;
        } else {
            scaledHeight = size;
            scaledWidth = (size / imageHeight) * imageWidth;
        }

        return Bitmap.createScaledBitmap(bitmap, (int) scaledWidth,
                (int) scaledHeight, true);
    }

    /**
     * Acts only on the dialog from the latest show call, and does nothing before the first one.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing(){
        return dialog != null ? dialog.isShowing() : false;
    }

    public void show(final ActionDetails action) {
        // NOTAVAILABLE skips the dialog: the report goes out immediately with no image and an
        // empty comment.
        if (action.reportType == ActionCommentType.NOTAVAILABLE) {
            if (context != null) {
                callback.sendReport(action, null, "");
            }
            return;
        }

        View alertLayout = LayoutInflater.from(
                context).inflate(R.layout.report_dialog_layout, null, false);

        final EditText reportComment = (EditText) alertLayout.findViewById(R.id.report_comment);
        // Inflate the image button and add an click listener
        final ImageButton reportImage = (ImageButton) alertLayout.findViewById(R.id.report_image);
        // Each tap registers a fresh upload listener, and a captured bitmap is both kept for
        // sending and shown on the button.
        reportImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUploader.openUploaderNoDialog(context);
                ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
                    @Override
                    public void onImageUploadResult(Boolean success, Bitmap bitmap) {
                    }

                    @Override
                    public void onCapture(Bitmap bitmap) {
                        reportImageHolder = bitmap;
                        reportImage.setImageBitmap(bitmap);
                    }
                });
            }
        });
        // Add a click listener to the positive button to verify that input is
        // given if the report dialog is forced
        dialog = createReportDialog(action, alertLayout);
        // Outside touches don't close the dialog, though back still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // getButton only returns the button after show. A listener set this way does not dismiss
        // automatically, so a FORCED report with an empty comment stays open showing the error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (action.reportType == ActionCommentType.FORCED
                        && TextUtils.isEmpty(reportComment.getText().toString())) {
                    reportComment.setError(context.getString(R.string.text_error_reportdialog_comment));
                    return;
                }

                // Sends only when context is non-null; the dialog is dismissed in either case.
                if (context != null) {
                    callback.sendReport(action, reportImageHolder, reportComment.getText().toString());
                    reportImageHolder = null;
                }
                dialog.dismiss();
            }
        });

    }

    public interface ISendReportCallback {

        void sendReport(final ActionDetails action,
                        final Bitmap image,
                        final String comment);

    }
}
