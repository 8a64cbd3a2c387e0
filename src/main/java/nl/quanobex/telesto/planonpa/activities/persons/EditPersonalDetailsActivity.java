/*
 * Shows an editable form of a person's phone numbers, email addresses and location, fetched from
 * the web service and saved back to it. onCreate calls downloadMyEditable, which picks the person
 * from the launch intent or the active account, fills the header, then fetches a MobileEditable;
 * addEditableFields turns its categories into table rows. Text rows write valid input straight
 * into their EditValue through OnValueEditListener and count invalid fields in errorCounter, which
 * onSaveClick checks before sending currentEditable. Location rows start the QR scanner, and
 * onActivityResult passes the code to the ScanValueChangedListener held in currentlyScannedField,
 * which accepts only room codes.
 */
package nl.quanobex.telesto.planonpa.activities.persons;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.DedicatedQrCodeScannerActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.ScannableEditItem;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.Mustach;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.ClearableEditText;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnTypeNotDefinedException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.CategoryItemMap;
import nl.quanobex.telesto.webservice.api.model.EditField;
import nl.quanobex.telesto.webservice.api.model.EditFieldType;
import nl.quanobex.telesto.webservice.api.model.EditValue;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.MobileEditable;
import nl.quanobex.telesto.webservice.api.model.MobileFieldType;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ScanResult;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

public class EditPersonalDetailsActivity extends BasePlanonActivity {
    /**
     * Opaque ARGB colours, one per category header; the separator lines in both the phone and
     * email lists reuse HEADER1_COLOR.
     */
    private static final int HEADER1_COLOR = 0xff8EE44E;
    private static final int HEADER2_COLOR = 0xff4FBFE5;
    private static final int HEADER3_COLOR = 0xffE5C04F;
    /**
     * Request code for the scanner activity; both launch paths (direct and after a camera
     * permission grant) use it, and onActivityResult only reads a code for this value.
     */
    private static final int SCAN_REQUEST_ID = 2345;
    /**
     * These keys are compared with each EditField's display name to choose a localized label; a
     * field whose name is not among them gets no label from the map.
     */
    private static final String KEY_PRIVATENUMBER = "privatephone";
    private static final String KEY_WORKNUMBER = "worknumber";
    private static final String KEY_MOBILENUMBER = "mobilenumber";

    private static final String KEY_PRIVATEMAIL = "privatemail";
    private static final String KEY_WORKMAIL = "workmail";
    private static final String KEY_ETCMAIL = "etcmail";
    /**
     * Key into the head display values' extraData for the optional fourth header line.
     */
    private static final String KEY_ADDITIONAL_INFO = "ADDITIONAL_INFO";

    private TableLayout editContainer;
    private MenuItem cancelMenu;
    private MenuItem saveMenu;
    private Person person;
    private MobileEditable currentEditable;
    /**
     * Rebuilt on every addEditableFields call so that a failed save can call reset on every
     * scannable row currently shown.
     */
    private List<ScannableEditItem> scannableEditItems;
    /**
     * Number of text fields whose current input fails validation; each OnValueEditListener adds at
     * most one through its hasError flag, and saving is refused while this is above zero.
     */
    private int errorCounter = 0;
    /**
     * Set when a scan button is pressed and kept across the camera permission prompt, so the scan
     * result is written to the row whose button started it.
     */
    private ScanValueChangedListener currentlyScannedField;

    /**
     * Stores the editable before building rows because the row listeners write into its EditValues
     * and onSaveClick later sends this same object.
     */
    private void addEditableFields(MobileEditable editable) {
        this.currentEditable = editable;

        // Clearing both the views and the scannable list keeps a repeated call from duplicating
        // rows or resetting rows that are no longer shown.
        editContainer.removeAllViews();
        scannableEditItems = new ArrayList<>();

        for (CategoryItemMap categoryItemMap : editable.getFields()) {
            TableRow tableRow = new TableRow(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View headerView = inflater.inflate(R.layout.default_list_header, null, false);
            ((TextView) headerView.findViewById(R.id.text1)).setText(categoryItemMap.catItem.displayName);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.weight = 1f;
            // The header spans three table columns so it stretches across the full width of the
            // form.
            lp.span = 3;
            headerView.setLayoutParams(lp);
            tableRow.addView(headerView);
            // A category whose sysName matches none of these cases is skipped entirely: its header
            // is inflated but never added, and its fields are not shown.
            switch (categoryItemMap.catItem.sysName) {
                case "phone":
                    headerView.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER1_COLOR, 0.8f));
                    // The header row is added before the category's fields so it appears above
                    // them.
                    editContainer.addView(tableRow);
                    addPhoneNumbers(categoryItemMap.itemList);
                    break;

                case "email":
                    headerView.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER2_COLOR, 0.8f));
                    editContainer.addView(tableRow);
                    addEmails(categoryItemMap.itemList);
                    break;

                case "space":
                    headerView.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER3_COLOR, 0.8f));
                    editContainer.addView(tableRow);
                    addSpace(categoryItemMap.itemList);
                    break;
            }
        }
    }

    /**
     * Adds one email row per field and a thin separator between consecutive rows but not after the
     * last; for example three fields give three rows and two lines.
     */
    private void addEmails(List<EditField> list) {
        Map<String, String> labels = new HashMap<>();
        labels.put(KEY_ETCMAIL, getString(R.string.text_other_mails));
        labels.put(KEY_PRIVATEMAIL, getString(R.string.text_private_email_or_number));
        labels.put(KEY_WORKMAIL, getString(R.string.text_work_email_or_number));

        for (Iterator<EditField> primitiveIterator = list.iterator(); primitiveIterator.hasNext(); ) {
            EditField primitive = primitiveIterator.next();
            final LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.editable_email_listitem, null, false);
            ClearableEditText editText = ((ClearableEditText) view.findViewById(R.id.email_edit));
            editText.setLongClickable(false);
            TextView typeText = ((TextView) view.findViewById(R.id.type_text));
            // The initial text is set before the length filter and listener are attached, so
            // loading a value neither triggers validation nor changes the error count.
            String stringValue = getStringValue(primitive.getValue());

            editText.setText(stringValue);
            // Caps further typing at the field's maxSize reported by the server.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(primitive.getValue().maxSize)});
            // One listener per field handles both text changes (validation and storing) and focus
            // loss (showing the error message).
            OnValueEditListener onValueEditListener = new OnValueEditListener(primitive.getValue(), editText);
            editText.addTextChangedListener(onValueEditListener);
            editText.setOnFocusChangeListener(onValueEditListener);

            typeText.setText(labels.get(primitive.getDisplayName()));
            editContainer.addView(view);

            // A separator is added only when another field follows.
            if (primitiveIterator.hasNext()) {
                TableRow row = new TableRow(this);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                View thinLine = new View(this);
                // Converts one density-independent pixel into device pixels for the line height.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                int margin = (int) getResources().getDimension(R.dimen.margin_default);

                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height);
                lp.setMargins(margin, 0, margin, 0);
                lp.span = 3;
                lp.weight = 1f;
                thinLine.setLayoutParams(lp);
                thinLine.setBackgroundColor(HEADER1_COLOR);
                row.addView(thinLine);
                editContainer.addView(row);
            }
        }
    }

    /**
     * Builds the phone rows the same way addEmails builds email rows, using the phone layout and
     * the phone label keys.
     */
    private void addPhoneNumbers(List<EditField> list) {
        Map<String, String> labels = new HashMap<>();
        labels.put(KEY_MOBILENUMBER, getString(R.string.text_mobile_number));
        labels.put(KEY_PRIVATENUMBER, getString(R.string.text_private_email_or_number));
        labels.put(KEY_WORKNUMBER, getString(R.string.text_work_email_or_number));

        XLog.debug("Itemlist size:  " + list.size());
        // Rows and separators are added in order, so with two numbers the table gets row, line,
        // row.
        for (Iterator<EditField> primitiveIterator = list.iterator(); primitiveIterator.hasNext(); ) {
            EditField primitive = primitiveIterator.next();
            final LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.editable_phone_listitem, null, false);
            ClearableEditText editText = ((ClearableEditText) view.findViewById(R.id.phone_edit));

            TextView typeText = ((TextView) view.findViewById(R.id.type_text));

            String stringValue = getStringValue(primitive.getValue());

            editText.setText(stringValue);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(primitive.getValue().maxSize)});
            OnValueEditListener onValueEditListener = new OnValueEditListener(primitive.getValue(), editText);
            editText.addTextChangedListener(onValueEditListener);
            editText.setOnFocusChangeListener(onValueEditListener);

            typeText.setText(labels.get(primitive.getDisplayName()));
            editContainer.addView(view);
            XLog.debug("Add clearable edit text");
            if (primitiveIterator.hasNext()) {
                TableRow row = new TableRow(this);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                View thinLine = new View(this);
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                int margin = (int) getResources().getDimension(R.dimen.margin_default);

                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height);
                lp.setMargins(margin, 0, margin, 0);
                lp.span = 3;
                lp.weight = 1f;
                thinLine.setLayoutParams(lp);
                thinLine.setBackgroundColor(HEADER1_COLOR);
                row.addView(thinLine);
                editContainer.addView(row);
            }
        }
    }

    /**
     * Only scannable fields become rows; each one's ScannableEditItem keeps the value and its text
     * view so a scan result or a reset can update both.
     */
    private void addSpace(List<EditField> list) {
        for (EditField primitive : list) {
            if (primitive.isScannable()) {
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                View view = layoutInflater.inflate(R.layout.editable_scannable_listitem, null, false);
                TextView res = ((TextView) view.findViewById(R.id.text1));
                ImageButton btn = ((ImageButton) view.findViewById(R.id.btn_scan));
                final ScannableEditItem item = new ScannableEditItem(primitive.getValue(), res);
                scannableEditItems.add(item);
                // The null check is needed because getStringValue calls toString on a scannable
                // object and would throw on an empty value.
                if (primitive.getValue().getObject(String.class) != null) {
                    // The displayed starting text is also stored in the item as oldTextValue.
                    item.oldTextValue = getStringValue(primitive.getValue());
                    res.setText(getStringValue(primitive.getValue()));
                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target row is recorded before the permission check so it is still
                        // known when the scanner starts from onRequestPermissionsResult.
                        EditPersonalDetailsActivity.this.currentlyScannedField = new ScanValueChangedListener(item);
                        // Without camera permission the request is made with code 1 and the
                        // scanner is started later from onRequestPermissionsResult; with
                        // permission it starts at once.
                        if (ContextCompat.checkSelfPermission(EditPersonalDetailsActivity.this.getApplicationContext(),
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(EditPersonalDetailsActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    1);

                        } else {
                            Intent i = new Intent(getBaseContext(), DedicatedQrCodeScannerActivity.class);
                            startActivityForResult(i, SCAN_REQUEST_ID);

                        }

                    }
                });

                editContainer.addView(view);
            }
        }
    }

    /**
     * Shows the cached bitmap immediately, or the placeholder when none is cached, then runs an
     * ImageTask that replaces the image only if it returns a non-null bitmap and reports a new
     * version. With a null IconInformation nothing is loaded and the view keeps its layout image.
     */
    private void downloadImage(ImageView img, IconInformation information) {
        final App app = (App) getApplication();
        final ImageTask task;
        if (information != null) {
            task = new ImageTask(this, information, null);
            Bitmap image = ImageCacheUtils.getCachedImage(this, information);
            if (image != null) {
                // When the application's stacheMode is on, Mustach.setMustache is applied to the
                // cached image, and the same is done to the downloaded one below.
                image = app.stacheMode ? Mustach.setMustache(getBaseContext(), image) : image;
                img.setImageBitmap(image);
            } else {
                img.setImageResource(R.drawable.ic_person_noimage);
            }

            task.setOnResultHandler(new IResultHandler<Bitmap>() {
                @Override
                public void onComplete(Bitmap newImage) {
                    // The hasNewVersion check keeps an unchanged download from replacing the image
                    // already shown.
                    if (newImage != null && task.hasNewVersion()) {
                        newImage = app.stacheMode ? Mustach.setMustache(getBaseContext(), newImage) : newImage;
                        img.setImageBitmap(newImage);
                    }
                }
            });

            task.runTask();
        }
    }

    /**
     * Reads a HashMap stored under key_master_extras in the launch intent; if it or the resolved
     * person is missing the method returns without fetching, so the form stays empty and the menu
     * items stay disabled.
     */
    private void downloadMyEditable() {
        Intent startIntent = getIntent();
        Bundle extras = startIntent.getExtras();
        HashMap itemMap = (HashMap) extras.get("key_master_extras");
        if (itemMap == null) {
            return;
        }
        // A serialized person in the map takes priority; otherwise the signed-in account's person
        // is shown.
        Object personJson = itemMap.get("key_person_object");

        if (personJson != null) {
            person = JsonObjectSerializer.fromJson(personJson.toString(), Person.class);

        } else {
            person = PlanonAccountManager.getInstance().getActiveAccountPerson();
        }
        if (person == null) {
            return;
        }
        // The header is filled before the request so it is visible while the progress dialog
        // covers the form.
        setPersonInfo();
        progress.setMessage(getString(R.string.text_progress_open_persondetails_screen));
        progress.show();
        // External inputs are disabled while the request runs and enabled again on both completion
        // and error.
        disableExternalInputs();
        final Task<MobileEditable> tableLayout = WebserviceProvider.getInstance().editBOWebservice.getMyPersonDetailsEditable();
        TaskManager.getInstance().<MobileEditable>startTask(tableLayout, new ITaskResultCallback<MobileEditable>() {
            @Override
            public void onComplete(MobileEditable entity) {
                progress.dismiss();
                enableExternalInputs();
                addEditableFields(entity);
                // Save and cancel become usable only once the form has been built from the fetched
                // editable.
                saveMenu.setEnabled(true);
                cancelMenu.setEnabled(true);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                progress.dismiss();
                enableExternalInputs();
                if (!b) {
                    if (throwable instanceof PnResponseException) {
                        PnExceptionLocalizer<PnResponseException> localizer = new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class);
                        String message = localizer.getLocalizedString((PnResponseException) throwable);
                        Notifier.errorPopup(null, message, throwable);
                    }
                }
            }
        });


    }

    /**
     * Each case asks the EditValue for an object of the listed class and converts it with
     * toString, so a null object throws; the String case casts instead, so a missing string comes
     * back as null. Field types not listed here also return null.
     */
    public String getStringValue(EditValue editValue) {
        switch (editValue.getFieldType()) {
            case ScannableObject:

                return editValue.getObject(String.class).toString();
            case String:

                return (String) editValue.getObject(String.class);
            case Boolean:

                return editValue.getObject(Boolean.class).toString();
            case Date:

                return editValue.getObject(Date.class).toString();
            case Decimal:

                return editValue.getObject(Double.class).toString();
            case Integer:

                return editValue.getObject(Integer.class).toString();
            case DateTime:

                return editValue.getObject(Date.class).toString();
        }
        return null;
    }

    /**
     * Hides the keyboard and closes the screen; nothing is sent to the server, so edits already
     * written into the EditValues go nowhere.
     */
    private void onCancelClick() {
        if (getCurrentFocus() != null) {
            // Close keyboard if open.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token, which is why the focus check above comes
            // first.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        super.finish();

    }

    private void onSaveClick() {
        if (getCurrentFocus() != null) {
            // Close keyboard if open.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // While any text field holds invalid input, saving only shows a message and the form stays
        // open.
        if (errorCounter > 0) {
            Notifier.info(getString(R.string.text_save_with_errors));
        } else {
            progress.setMessage(getString(R.string.text_dialog_edit_profile_save));
            progress.show();
            disableExternalInputs();
            // The saved editable already holds every valid typed value and every accepted scan
            // result, since the listeners write into it directly.
            final Task<Boolean> tableLayout = WebserviceProvider.getInstance().editBOWebservice.save(currentEditable);
            TaskManager.getInstance().<Boolean>startTask(tableLayout, new ITaskResultCallback<Boolean>() {
                @Override
                public void onComplete(Boolean ok) {
                    progress.dismiss();
                    enableExternalInputs();
                    // On completion the success message is shown and the screen closes without
                    // looking at the returned Boolean.
                    Notifier.info(getString(R.string.text_edit_profile_saved));
                    finish();
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    progress.dismiss();
                    enableExternalInputs();
                    if (!b) {
                        if (throwable instanceof PnResponseException) {
                            PnExceptionLocalizer<PnResponseException> localizer = new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class);
                            String message = localizer.getLocalizedString((PnResponseException) throwable);
                            Notifier.errorPopup(null, message, throwable);
                            // Only when the server's exception carries ID 142 is reset called on
                            // every scannable row; other response errors only show the popup.
                            if (((PnResponseException) throwable).ID == 142) {
                                for (ScannableEditItem scannableEditItem : scannableEditItems) {
                                    scannableEditItem.reset();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the four header text views and the picture from the person's head display values; the
     * fourth line is set only when extraData has an ADDITIONAL_INFO entry.
     */
    private void setPersonInfo() {
        if (person == null) {
            return;
        }
        TextView person1 = ((TextView) findViewById(R.id.text1));
        TextView person2 = ((TextView) findViewById(R.id.text2));
        TextView person3 = ((TextView) findViewById(R.id.text3));
        TextView person4 = ((TextView) findViewById(R.id.text4));
        ImageView image = ((ImageView) findViewById(R.id.image1));
        InformationValue val = person.getHeadDisplayValues();
        String p4 = val.extraData.get(KEY_ADDITIONAL_INFO);

        person1.setText(val.title);
        person2.setText(val.subTitle);
        person3.setText(val.description);
        if (p4 != null) {
            person4.setText(p4);
        }

        // Without an image key, an icon reference is built from the person's uniqueID and name
        // with the Person type so a picture can still be looked up.
        if (val.imageKey != null) {
            downloadImage(image, val.imageKey);
        } else {
            downloadImage(image, new IconInformation(person.uniqueID, person.name, PnType.Person));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful scan with a non-null "result" string goes to the row chosen by the last
        // scan button press; an OK result without a code or target does nothing.
        if (requestCode == SCAN_REQUEST_ID && resultCode == RESULT_OK) {

            if (currentlyScannedField != null && intent != null) {
                String code = intent.getStringExtra("result");

                if (code != null) {
                    currentlyScannedField.setNewValue(code);
                    return;
                }
            }

        } else if (requestCode != SCAN_REQUEST_ID && resultCode == RESULT_CANCELED) {
            // A cancelled result from any request other than the scanner closes this whole screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_edit_person_details_layout);
        editContainer = ((TableLayout) findViewById(R.id.edit_container));
        ActionbarTitleColorSetter.setTitle(EditPersonalDetailsActivity.this, getString(R.string.title_person_edit_screen));

        downloadMyEditable();
    }

    /**
     * Both items start disabled and are enabled only after downloadMyEditable has built the form.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu_editperson, menu);
        cancelMenu = menu.findItem(R.id.menu_cancel);
        cancelMenu.setVisible(true);
        cancelMenu.setEnabled(false);
        saveMenu = menu.findItem(R.id.menu_save);
        saveMenu.setVisible(true);
        saveMenu.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_save) {
            onSaveClick();
            return true;
        } else if (id == R.id.menu_cancel) {
            onCancelClick();
            return true;
        }

        // Every menu item is reported as handled, including ones other than save and cancel.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(getBaseContext(), DedicatedQrCodeScannerActivity.class);
                    startActivityForResult(i, SCAN_REQUEST_ID);
                }
                return;
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a still-visible progress dialog so it does not stay attached after the screen
        // is stopped.
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    /**
     * Validates a text field on every edit and writes only valid, trimmed text into its EditValue,
     * so invalid input leaves the previously stored value. The error message itself appears only
     * when focus leaves the field, but valid input clears it during typing.
     */
    private class OnValueEditListener implements TextWatcher, View.OnFocusChangeListener {
        private final EditValue value;
        private final EditText editText;
        private boolean hasError = false;

        public OnValueEditListener(EditValue value, EditText editText) {
            this.value = value;
            this.editText = editText;
        }

        /**
         * Empty input always passes, which lets a field be cleared; email and phone use the
         * platform Patterns, and every other mobile field type passes.
         */
        private boolean isValueOk(String newValue) {
            if (TextUtils.isEmpty(newValue)) {
                return true;
            } else {
                switch (value.getMobileFieldType()) {
                    case Email:
                        return Patterns.EMAIL_ADDRESS.matcher(newValue).matches();
                    case Phone:
                        return Patterns.PHONE.matcher(newValue).matches();
                    default:
                        return true;
                }
            }
        }


        @Override
        public void afterTextChanged(Editable editable) {
            // Trimming makes input of only spaces count as empty, so it passes and is stored as an
            // empty string.
            String newValue = editable.toString().trim();
            if (isValueOk(newValue)) {
                if (hasError) {
                    errorCounter--;
                    hasError = false;
                }
                editText.setError(null);
                value.set(newValue);

            } else {
                if (!hasError) {
                    errorCounter++;
                    hasError = true;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Validation runs again only when focus is lost, and the message is chosen by field
            // type; only email and phone can fail here.
            if (!hasFocus) {
                boolean isValueOk = isValueOk(editText.getText().toString().trim());

                if (!isValueOk) {
                    switch (value.getMobileFieldType()) {
                        case Email:
                            editText.setError(getString(R.string.text_error_invalid_email));
                            break;

                        case Phone:
                            editText.setError(getString(R.string.text_error_invalid_phone));
                            break;
                    }
                } else {
                    editText.setError(null);

                }

            }
        }
    }

    /**
     * Holds the scannable row chosen by the last scan button press and applies a scanned code to
     * it.
     */
    private class ScanValueChangedListener {
        private final ScannableEditItem item;

        public ScanValueChangedListener(ScannableEditItem item) {
            this.item = item;
        }

        /**
         * Decodes the scanned text and rejects it with a message when it cannot be decoded or is
         * not a room; an accepted ScanResult object, not the raw text, is stored in the item's
         * value.
         */
        public void setNewValue(String value) {
            ScanResult scanResult;

            scanResult = ScanResult.decode(value);
            if (scanResult == null) {
                Notifier.info(getString(R.string.text_error_invalid_code));

                return;

            } else {
                try {
                    // An undefined type code throws and gets the same "not a space" message as a
                    // known non-room type.
                    if (PnType.getCodeFromShort(scanResult.type) != PnType.Room) {
                        Notifier.info(getString(R.string.text_error_not_a_space));
                        return;
                    }

                } catch (PnTypeNotDefinedException x) {
                    Notifier.info(getString(R.string.text_error_not_a_space));
                    return;
                }

            }
            item.value.set(scanResult);
            // The row then shows a fixed "location changed" text instead of the scanned code.
            item.text.setText(R.string.text_edit_location_changed);
        }
    }


}
