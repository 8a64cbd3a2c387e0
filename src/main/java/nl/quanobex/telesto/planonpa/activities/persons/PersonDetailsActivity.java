/*
 * Shows the details of one person and lets the signed-in user act on them. downloadPerson reads
 * the launching intent's extras and loads a Person from the webservice, either by code or by a
 * JSON-encoded GenericTypeObject. setPersonInfo then fills the screen: header texts, department
 * and manager, phone and email rows built at runtime, the avatar (cached copy first, then a fresh
 * fetch), and the floor plan, floor name and availability icon. Which of these parts appear
 * depends on the server interface version, disabled use cases and whether the shown person is the
 * signed-in one (me). The screen is refilled on each load, so setupHeaders must bind the
 * containers before any download result arrives.
 */
package nl.quanobex.telesto.planonpa.activities.persons;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageUploader;
import nl.quanobex.telesto.planonpa.utilities.Mustach;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.MobileEditable;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PersonAvailability;
import nl.quanobex.telesto.webservice.api.model.PictureResult;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.SmallFloor;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Keeps two people apart: me is the signed-in person, read once in onCreate, and currentPerson is
 * whoever setPersonInfo last displayed. Comparing their uniqueID values decides the own-profile
 * features: the edit menu item, the location header and seeing one's own plan while marked
 * private.
 */
public class PersonDetailsActivity extends BasePlanonActivity {
   /**
    * Keys into InformationValue.extraData. The phone and email keys each hold one or more values
    * joined by tab characters, which setPhoneNumbers and setEmailAddresses split into rows.
    */
   private static final String KEY_ADDRESS = "address";
   /**
    * Colour ints passed to DrawableUtils.makeHeaderDrawable for the five section headers.
    * HEADER1_COLOR also fills the phone row separators and HEADER2_COLOR the email row separators,
    * so changing either also restyles those separators.
    */
   private static final int HEADER1_COLOR = -7412658;
   private static final int HEADER2_COLOR = -11550747;
   private static final int HEADER3_COLOR = -3430561;
   private static final int HEADER4_COLOR = -3448979;
   private static final int HEADER5_COLOR = -1720241;
   private static final String KEY_ADDITIONAL_INFO = "ADDITIONAL_INFO";
   private static final String KEY_WORKNUMBER = "worknumber";
   private static final String KEY_PRIVATENUMBER = "privatephone";
   private static final String KEY_MOBILENUMBER = "mobilenumber";
   private static final String KEY_WORKMAIL = "workmail";
   private static final String KEY_PRIVATEMAIL = "privatemail";
   private static final String KEY_ETCMAIL = "etcmail";
   private String personCode;
   /**
    * Read from PlanonAccountManager in onCreate before any download starts, because the download
    * callbacks and setPersonInfo compare against it.
    */
   private Person me;
   /**
    * Null until the first person download completes, which is why onCreateOptionsMenu checks it
    * before offering the edit item. The upload paths also upload for this person.
    */
   private Person currentPerson;
   /**
    * Bound in setupHeaders. setPhoneNumbers and setEmailAddresses empty them with removeAllViews
    * before adding rows, so a refresh rebuilds the lists instead of appending duplicates.
    */
   private LinearLayout phoneContainer;
   private LinearLayout emailcontainer;
   private App app;

   /**
    * Makes the avatar tappable. Each tap registers a fresh upload listener with ImageUploader and
    * then opens the uploader for iconInfo, so the result always reaches the imageView of the
    * current screen.
    */
   private void addImageUploadOption(final ImageView imageView, final IconInformation iconInfo) {
      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
               @Override
               public void onCapture(Bitmap capturedImage) {
                  // A captured image is announced and uploaded for currentPerson, the person shown
                  // when the capture arrives. The result comes back through onImageUploadResult
                  // below.
                  Notifier.info(getString(R.string.text_progress_upload_image));
                  ImageUploader.uploadImage(currentPerson, capturedImage, PersonDetailsActivity.this);
               }

               @Override
               public void onImageUploadResult(Boolean imageUploadSuccess, Bitmap capturedImage) {
                  // The avatar is swapped only on success. On failure the old picture stays and
                  // only the failure toast is shown.
                  if (imageUploadSuccess) {
                     imageView.setImageBitmap(capturedImage);
                     Notifier.info(getString(R.string.toast_image_upload_successful));
                  }
                  else {
                     Notifier.info(getString(R.string.toast_image_upload_failed));
                  }
               }
            });
            ImageUploader.openUploader(PersonDetailsActivity.this, PersonDetailsActivity.this, iconInfo);
         }
      });
   }

   /**
    * Looks up the floor the person is on and writes its name into floor_text. A null floor leaves
    * the previous text in place. Errors are dropped silently, since onError is empty.
    */
   private void downloadFloor(final Person currentPerson) {
      Task<SmallFloor> getFloorOfPerson = WebserviceProvider.getInstance().userWebservice.getFloorOfPerson(currentPerson);
      TaskManager.getInstance().startTask(getFloorOfPerson, new ITaskResultCallback<SmallFloor>() {
         @Override
         public void onComplete(SmallFloor floor) {
            if (floor != null) {
               // Looked up on each completion instead of being cached in a field, so it always
               // targets the current layout.
               TextView floorText = (TextView) findViewById(R.id.floor_text);
               floorText.setText(floor.name);
            }
         }

         @Override
         public void onError(Throwable error, boolean isHandled) {
         }
      });
   }

   /**
    * Requests a floor plan image sized to the full screen width and a fixed height of 300. For
    * example, a screen 1080 pixels wide asks for 1080 by 300. The decoded bitmap goes to
    * setFloorplan, which also hides the progress bar. On error nothing is hidden or shown.
    */
   private void downloadFloorplan(Person person) {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      int width = displayMetrics.widthPixels;
      int height = 300;
      Task<PictureResult> getUserFloorPlan = WebserviceProvider.getInstance().cadViewerWebservice.getUserFloorPlan(person, width, height);
      TaskManager.getInstance().startTask(getUserFloorPlan, new ITaskResultCallback<PictureResult>() {
         @Override
         public void onComplete(PictureResult result) {
            // BitmapFactory returns null for bytes it cannot decode. setFloorplan then sets a null
            // bitmap, which clears the ImageView.
            Bitmap bitmap = BitmapFactory.decodeByteArray(result.getPictureData(), 0, result.getPictureData().length);
            setFloorplan(bitmap);
         }

         @Override
         public void onError(Throwable error, boolean isHandled) {
         }
      });
   }

   /**
    * Shows an image at once and refreshes it in the background. The cached bitmap is drawn
    * immediately, or the no-image placeholder if nothing is cached. An ImageTask then fetches the
    * server copy. A null iconInformation skips all of this, so the view keeps whatever it showed.
    */
   private void downloadImage(final ImageView imageViewToFill, final IconInformation iconInformation) {
      if (null != iconInformation) {
         final ImageTask task = new ImageTask(this, iconInformation, this);
         Bitmap cachedImage = ImageCacheUtils.getCachedImage(this, iconInformation);
         if (null != cachedImage) {
            // With app.stacheMode on, every bitmap shown here, cached or fresh, first passes
            // through Mustach.setMustache.
            imageViewToFill.setImageBitmap(app.stacheMode ? Mustach.setMustache(this, cachedImage) : cachedImage);
         }
         else {
            imageViewToFill.setImageResource(R.drawable.ic_person_noimage);
         }
         task.setOnResultHandler(new IResultHandler<Bitmap>() {
            @Override
            public void onComplete(Bitmap result) {
               // A fetched bitmap replaces the view only when the task reports a new version, so
               // an unchanged image leaves the cached copy on screen. A null result always falls
               // back to the placeholder, even over a cached image shown a moment earlier.
               if (result != null && task.hasNewVersion()) {
                  Bitmap imageToSet = app.stacheMode ? Mustach.setMustache(getBaseContext(), result) : result;
                  imageViewToFill.setImageBitmap(imageToSet);
               }
               else if (result == null) {
                  imageViewToFill.setImageResource(R.drawable.ic_person_noimage);
               }
            }
         });
         task.runTask();
      }
   }

   private void downloadMyEditable() {
      if (me == null || app.serverInterfaceVersion == null || app.serverInterfaceVersion.isOlderThan("1.1.0.0") || app.mobileSettings.listOfDisabledUsecases.contains("EDIT_MY_PERSON")) {
         return;
      }
      Task<MobileEditable> getMyPersonDetailsEditable = WebserviceProvider.getInstance().editBOWebservice.getMyPersonDetailsEditable();
      TaskManager.getInstance().startTask(getMyPersonDetailsEditable, new ITaskResultCallback<MobileEditable>() {
         @Override
         public void onComplete(MobileEditable currentEditableMe) {
            // Both outcomes call enableExternalInputs, so inputs blocked by the parallel person
            // download are released when this task ends too.
            enableExternalInputs();
            app.currentEditableMe = currentEditableMe;
         }

         @Override
         public void onError(Throwable error, boolean isHandled) {
            enableExternalInputs();
            // No popup for errors already flagged as handled, or for anything other than a
            // PnResponseException. Those end with inputs re-enabled and nothing shown.
            if (!isHandled && error instanceof PnResponseException) {
               String errorText = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error);
               Notifier.errorPopup(null, errorText, error);
            }
         }
      });
   }

   /**
    * Blocks the screen with the progress dialog and disabled inputs, then loads the person by
    * code. On success the screen is filled. When the loaded person is the signed-in one, the
    * account manager's stored person is replaced with this fresher copy.
    */
   private void downloadPersonWithCode(String code) {
      progress.setMessage(getString(R.string.text_progress_open_persondetails_screen));
      progress.show();
      disableExternalInputs();
      Task<Person> getPersonWithCode = WebserviceProvider.getInstance().userWebservice.getPersonWithCode(code);
      TaskManager.getInstance().startTask(getPersonWithCode, new ITaskResultCallback<Person>() {
         @Override
         public void onComplete(Person foundPerson) {
            // A null person is treated as not found. The dialog and inputs must be released before
            // the early return, and the details container is swapped for the error container.
            if (foundPerson == null) {
               progress.dismiss();
               enableExternalInputs();
               showErrorImageAndText();
               Notifier.errorPopup(null, getString(R.string.text_error_person_not_exist), null);
               return;
            }
            progress.dismiss();
            enableExternalInputs();
            setPersonInfo(foundPerson);
            // Runs after setPersonInfo, so the stored account person is updated only once the
            // screen already shows the same data.
            if (me.uniqueID.equals(foundPerson.uniqueID)) {
               PlanonAccountManager.getInstance().setActiveAccountPerson(foundPerson);
            }
         }

         @Override
         public void onError(Throwable error, boolean isHandled) {
            progress.dismiss();
            enableExternalInputs();
            if (!isHandled && error instanceof PnResponseException) {
               String errorText = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error);
               Notifier.errorPopup(null, errorText, error);
            }
         }
      });
   }

   /**
    * Same flow as downloadPersonWithCode, but the person is resolved through grabPerson from a
    * GenericTypeObject. This path never updates the active account person.
    */
   private void downloadPersonWithGenericTypeObject(GenericTypeObject genericTypeObject) {
      progress.setMessage(getString(R.string.text_progress_open_persondetails_screen));
      progress.show();
      disableExternalInputs();
      Task<Person> grabPerson = WebserviceProvider.getInstance().taskTypeGrabberInformationWebservice.grabPerson(genericTypeObject);
      TaskManager.getInstance().startTask(grabPerson, new ITaskResultCallback<Person>() {
         @Override
         public void onComplete(Person foundPerson) {
            if (foundPerson == null) {
               progress.dismiss();
               enableExternalInputs();
               showErrorImageAndText();
               Notifier.errorPopup(null, getString(R.string.text_error_person_not_exist), null);
               return;
            }
            progress.dismiss();
            enableExternalInputs();
            setPersonInfo(foundPerson);
         }

         @Override
         public void onError(Throwable error, boolean isHandled) {
            progress.dismiss();
            enableExternalInputs();
            if (!isHandled && error instanceof PnResponseException) {
               String errorText = new PnExceptionLocalizer<>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error);
               Notifier.errorPopup(null, errorText, error);
            }
         }
      });
   }

   /**
    * Undoes showErrorImageAndText. onOptionsItemSelected calls it before every menu action, so a
    * refresh after a failed load shows the details again.
    */
   private void hideErrorImageAndText() {
      findViewById(R.id.errorContainer).setVisibility(View.GONE);
      findViewById(R.id.detailsContainer).setVisibility(View.VISIBLE);
   }

   private void openMaps(String address) {
      // A geo URI with position 0,0 and a q query, so the maps app searches for the address text
      // rather than a coordinate.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
      startActivity(intent);
   }

   /**
    * Shows the department header (header4) and row only when the department exists and has a
    * non-empty name; otherwise both are hidden. When shown, both are set disabled.
    */
   private void setDepartment() {
      View header = findViewById(R.id.header4);
      ViewGroup departmentContainer = (ViewGroup) findViewById(R.id.department_container);
      TextView departmentText = (TextView) findViewById(R.id.department_text);
      if (currentPerson.department != null && !TextUtils.isEmpty(currentPerson.department.name)) {
         header.setVisibility(View.VISIBLE);
         departmentContainer.setVisibility(View.VISIBLE);
         departmentText.setText(currentPerson.department.name);
         header.setEnabled(false);
         departmentContainer.setEnabled(false);
      }
      else {
         header.setVisibility(View.GONE);
         departmentContainer.setVisibility(View.GONE);
      }
   }

   /**
    * Rebuilds the email section from three tab-separated extraData values, always in the order
    * work, private, other. Each helper appends a row plus a separator per address and returns the
    * last separator, which is handed on so the final one can be removed. Example: work "a\tb",
    * private absent, other "c" gives a, sep, b, sep, c, sep. The last sep is removed, leaving five
    * children.
    */
   private void setEmailAddresses(InformationValue informationValue) {
      View header = findViewById(R.id.header2);
      // Made visible up front so a refresh can re-show a header hidden for a previous person. It
      // is hidden again below if no rows were added.
      header.setVisibility(View.VISIBLE);
      emailcontainer.removeAllViews();
      String emailStringWork = informationValue.extraData.get(KEY_WORKMAIL);
      String emailStringPrivate = informationValue.extraData.get(KEY_PRIVATEMAIL);
      String emailStringOther = informationValue.extraData.get(KEY_ETCMAIL);
      // An absent or empty value yields an empty array and thus no rows. Two tabs in a row would
      // produce an empty string and so an empty row. Trailing tabs are discarded by String.split.
      String[] workMails = emailStringWork != null && !TextUtils.isEmpty(emailStringWork) ? emailStringWork.split("\\t") : new String[0];
      String[] privateMails = emailStringPrivate != null && !TextUtils.isEmpty(emailStringPrivate) ? emailStringPrivate.split("\\t") : new String[0];
      String[] otherMails = emailStringOther != null && !TextUtils.isEmpty(emailStringOther) ? emailStringOther.split("\\t") : new String[0];

      // Starts the chain with null, so if all three arrays are empty the chain returns null and
      // nothing is removed.
      View separator = setWorkMails(workMails, null);
      separator = setPrivatemails(privateMails, separator);
      separator = setOtherMails(otherMails, separator);

      // Drop the separator after the last entry
      if (separator != null) {
         emailcontainer.removeView(separator);
      }
      // Zero children means no addresses at all, so the header is hidden too.
      if (emailcontainer.getChildCount() == 0) {
         header.setVisibility(View.GONE);
      }

   }

   /**
    * Hides the floor plan spinner and shows the decoded image. It is the only place the spinner is
    * hidden after a download.
    */
   private void setFloorplan(Bitmap bitmap) {
      ((ProgressBar) findViewById(R.id.floorplan_progress)).setVisibility(View.GONE);
      ((ImageView) findViewById(R.id.floorplan)).setImageBitmap(bitmap);
   }

   /**
    * Same rule as setDepartment, applied to the manager name under header3.
    */
   private void setManager() {
      View header = findViewById(R.id.header3);
      ViewGroup managerContainer = (ViewGroup) findViewById(R.id.manager_container);
      TextView managerText = (TextView) findViewById(R.id.manager_text);
      if (currentPerson.manager != null && !TextUtils.isEmpty(currentPerson.manager.name)) {
         header.setVisibility(View.VISIBLE);
         managerContainer.setVisibility(View.VISIBLE);
         managerText.setText(currentPerson.manager.name);
         header.setEnabled(false);
         managerContainer.setEnabled(false);
      }
      else {
         header.setVisibility(View.GONE);
         managerContainer.setVisibility(View.GONE);
      }
   }

   /**
    * Appends one row per mobile number, labelled as mobile. A tap dials, a long press copies, and
    * the row's button opens messaging. After each row it adds a separator one density-independent
    * pixel tall, full width with side margins. It returns the last separator added, or the
    * incoming one unchanged when the array is empty, so setPhoneNumbers can always remove the
    * trailing line.
    */
   private View setMobilePhones(String[] mobilePhones, View separator) {
      for (String mobilePhone : mobilePhones) {
         View phoneView = LayoutInflater.from(this).inflate(R.layout.phone_listitem, null, false);
         TextView phoneNumber = (TextView) phoneView.findViewById(R.id.text1);
         TextView phoneNumberType = (TextView) phoneView.findViewById(R.id.text2);
         ImageButton smsButton = (ImageButton) phoneView.findViewById(R.id.button1);
         phoneNumber.setText(mobilePhone);
         phoneNumberType.setText(R.string.text_mobile_number);
         PhoneClickHandler onClickListener = new PhoneClickHandler(mobilePhone);
         phoneView.setOnClickListener(onClickListener);
         phoneView.setOnLongClickListener(onClickListener);
         smsButton.setOnClickListener(new SmsClickHandler(mobilePhone));
         phoneContainer.addView(phoneView);

         separator = new View(this);
         // applyDimension multiplies dip by screen density, so 1 dip becomes 3 pixels at density
         // 3.0. The int cast truncates fractional results.
         int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
         int marginPx = (int) getResources().getDimension(R.dimen.margin_default);
         LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
         separatorParams.setMargins(marginPx, 0, marginPx, 0);
         separator.setLayoutParams(separatorParams);
         separator.setBackgroundColor(HEADER1_COLOR);
         phoneContainer.addView(separator);
      }
      return separator;
   }

   /**
    * Adds rows for addresses from the etcmail value, labelled as other mails. Layout, click
    * handling and separators are the same as setWorkMails.
    */
   private View setOtherMails(String[] otherMails, View separator) {
      for (String otherMail : otherMails) {
         View emailView = LayoutInflater.from(this).inflate(R.layout.email_listitem, null, false);
         TextView emailtext = (TextView) emailView.findViewById(R.id.text1);
         TextView emailType = (TextView) emailView.findViewById(R.id.text2);
         emailtext.setText(otherMail);
         emailType.setText(R.string.text_other_mails);
         EmailClickHandler onClickListener = new EmailClickHandler(otherMail);
         emailView.setOnClickListener(onClickListener);
         emailView.setOnLongClickListener(onClickListener);
         emailcontainer.addView(emailView);

         separator = new View(this);
         int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
         int marginPx = (int) getResources().getDimension(R.dimen.margin_default);
         LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
         separatorParams.setMargins(marginPx, 0, marginPx, 0);
         separator.setLayoutParams(separatorParams);
         separator.setBackgroundColor(HEADER2_COLOR);
         emailcontainer.addView(separator);
      }
      return separator;
   }

   /**
    * Central fill routine, reached from both download paths. It records the person, writes the
    * header texts, and renders department, manager, phones, emails, avatar and floor plan request.
    * If app reports personal data cleared, it returns after the floor plan request, before the
    * availability-dependent floor section, the upload handler, the availability icon and the menu
    * refresh.
    */
   private void setPersonInfo(Person foundPerson) {
      if (null != foundPerson) {
         this.personCode = foundPerson.uniqueID;
         this.currentPerson = foundPerson;

         TextView connectInfo = (TextView) findViewById(R.id.text1);
         TextView worEentityncode = (TextView) findViewById(R.id.text2);
         TextView roomCode = (TextView) findViewById(R.id.location_text);
         TextView connectionType = (TextView) findViewById(R.id.text5);
         TextView additionalInfo = (TextView) findViewById(R.id.person_additional_info);
         ImageView image = (ImageView) findViewById(R.id.image1);
         ImageView roomIcon = (ImageView) findViewById(R.id.location_image);

         // Every text and list below reads from this one InformationValue: title, subTitle,
         // description, imageKey and the extraData map.
         InformationValue informationValue = foundPerson.getHeadDisplayValues();

         connectInfo.setText(informationValue.title);
         worEentityncode.setText(informationValue.subTitle);
         connectionType.setText(informationValue.description);

         final String address = informationValue.extraData.get(KEY_ADDRESS);

         String additionalInfoString = informationValue.extraData.get(KEY_ADDITIONAL_INFO);
         // Set explicitly to empty when missing, so a refresh doesn't keep the previous person's
         // additional info.
         if (additionalInfoString != null) {
            additionalInfo.setText(additionalInfoString);
         }
         else {
            additionalInfo.setText("");
         }

         if (address != null) {
            // Underlined through HTML so the address reads as a link. The click listener opens it
            // via openMaps.
            roomCode.setText(Html.fromHtml("<u>" + address + "</u>"));
            roomCode.setClickable(true);

            roomCode.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  openMaps(address);
               }
            });
         }

         setDepartment();
         setManager();
         setPhoneNumbers(informationValue);
         setEmailAddresses(informationValue);
         if (informationValue.imageKey != null) {
            downloadImage(image, informationValue.imageKey);
         }
         else {
            downloadImage(image, new IconInformation(foundPerson.uniqueID, foundPerson.name, PnType.Person));
         }

         // Requested for every person before the privacy check below, so the private branch may
         // hide a plan that is still downloading.
         downloadFloorplan(foundPerson);

         if (app.isPersonalDataCleared()) {
            return;
         }

         if (!app.serverInterfaceVersion.isOlderThan("1.0.0.13")) {
            // Own details get the location header text instead of the floor plan header.
            if (foundPerson.uniqueID.equals(me.uniqueID)) {
               ((TextView) (findViewById(R.id.text_header_floorplan))).setText(getString(R.string.text_header_location));
            }

            // PRIVATE availability hides the floor section only for other people. Viewing oneself,
            // or anyone not PRIVATE, loads the floor name and shows the public layout.
            if (foundPerson.availability == PersonAvailability.PRIVATE && !foundPerson.uniqueID.equals(me.uniqueID)) {
               setPrivateFloorPlan();
            }
            else {
               downloadFloor(foundPerson);
               setPublicFloorPlan();
            }
         }

         // Attached for whoever is shown, with that person's imageKey, which may be null.
         addImageUploadOption(image, informationValue.imageKey);

         if (app.serverInterfaceVersion.isOlderThan("1.1.2.0") || app.mobileSettings.listOfDisabledUsecases.contains("WORK_HOME")) {
            roomIcon.setVisibility(View.GONE);
         }
         else {
            // Each listed availability selects one gray drawable. The default branch leaves the
            // previous icon untouched for any other value.
            switch (foundPerson.availability) {
               case AT_HOME:
                  roomIcon.setImageResource(R.drawable.ic_workathome_home_gray);
                  break;
               case AT_WORK:
                  roomIcon.setImageResource(R.drawable.ic_workathome_work_gray);
                  break;
               case FREE:
                  roomIcon.setImageResource(R.drawable.ic_workathome_free_gray);
                  break;
               case PRIVATE:
                  roomIcon.setImageResource(R.drawable.ic_workathome_private_gray);
                  break;
               case TRAVEL:
                  roomIcon.setImageResource(R.drawable.ic_workathome_driving_gray);
                  break;
               case UNDEFINED:
                  roomIcon.setImageResource(R.drawable.ic_undefined_questionmark_gray);
                  break;

               default:
                  break;
            }
         }

         // Forces onCreateOptionsMenu to run again now that currentPerson is set, so the edit item
         // can appear for one's own details.
         invalidateOptionsMenu();
      }
   }

   /**
    * Same pattern as setEmailAddresses, for work, mobile and private numbers in that order under
    * header1. It clears the container before showing the header, so the header's final visibility
    * depends only on this person's numbers.
    */
   private void setPhoneNumbers(InformationValue informationValue) {
      View header = findViewById(R.id.header1);
      phoneContainer.removeAllViews();
      header.setVisibility(View.VISIBLE);
      String workPhoneNumberString = informationValue.extraData.get(KEY_WORKNUMBER);
      String mobilePhoneNumberString = informationValue.extraData.get(KEY_MOBILENUMBER);
      String privatePhoneNumberString = informationValue.extraData.get(KEY_PRIVATENUMBER);
      String[] workPhones = workPhoneNumberString != null && !TextUtils.isEmpty(workPhoneNumberString) ? workPhoneNumberString.split("\\t") : new String[0];
      String[] mobilePhones = mobilePhoneNumberString != null && !TextUtils.isEmpty(mobilePhoneNumberString) ? mobilePhoneNumberString.split("\\t") : new String[0];
      String[] privatePhones = privatePhoneNumberString != null && !TextUtils.isEmpty(privatePhoneNumberString) ? privatePhoneNumberString.split("\\t") : new String[0];
      View separator = setWorkPhones(workPhones, null);
      separator = setMobilePhones(mobilePhones, separator);
      separator = setPrivatePhones(privatePhones, separator);

      // Drop the separator after the last entry
      if (separator != null) {
         phoneContainer.removeView(separator);

      }
      if (phoneContainer.getChildCount() == 0) {
         header.setVisibility(View.GONE);
      }
   }

   /**
    * Within floorplan_information, leaves visible only the private notice, the location text and
    * text3. Every other child is hidden, including the plan image and its progress bar.
    */
   private void setPrivateFloorPlan() {
      LinearLayout container = (LinearLayout) findViewById(R.id.floorplan_information);
      for (int i = 0; i < container.getChildCount(); i++) {
         View child = container.getChildAt(i);
         if (child.getId() == (R.id.floorplan_private_text) || child.getId() == (R.id.location_text) || child.getId() == (R.id.text3)) {
            child.setVisibility(View.VISIBLE);
         }
         else {
            child.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Adds rows for privatephone numbers, labelled with the shared private label. Dial, copy and
    * messaging handlers are the same as for the other phone kinds.
    */
   private View setPrivatePhones(String[] privatePhones, View separator) {
      for (String privatePhone : privatePhones) {
         View phoneView = LayoutInflater.from(this).inflate(R.layout.phone_listitem, null, false);
         TextView phoneNumber = (TextView) phoneView.findViewById(R.id.text1);
         TextView phoneNumberType = (TextView) phoneView.findViewById(R.id.text2);
         ImageButton smsButton = (ImageButton) phoneView.findViewById(R.id.button1);
         phoneNumber.setText(privatePhone);
         phoneNumberType.setText(R.string.text_private_email_or_number);
         PhoneClickHandler onClickListener = new PhoneClickHandler(privatePhone);
         phoneView.setOnClickListener(onClickListener);
         phoneView.setOnLongClickListener(onClickListener);
         smsButton.setOnClickListener(new SmsClickHandler(privatePhone));
         phoneContainer.addView(phoneView);

         separator = new View(this);
         int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
         int marginPx = (int) getResources().getDimension(R.dimen.margin_default);
         LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
         separatorParams.setMargins(marginPx, 0, marginPx, 0);
         separator.setLayoutParams(separatorParams);
         separator.setBackgroundColor(HEADER1_COLOR);
         phoneContainer.addView(separator);
      }
      return separator;
   }

   /**
    * Adds rows for privatemail addresses, labelled with the same private label used for private
    * phone numbers.
    */
   private View setPrivatemails(String[] privateMails, View separator) {
      for (String privateMail : privateMails) {
         View emailView = LayoutInflater.from(this).inflate(R.layout.email_listitem, null, false);
         TextView emailtext = (TextView) emailView.findViewById(R.id.text1);
         TextView emailType = (TextView) emailView.findViewById(R.id.text2);
         emailtext.setText(privateMail);
         emailType.setText(R.string.text_private_email_or_number);
         EmailClickHandler onClickListener = new EmailClickHandler(privateMail);
         emailView.setOnClickListener(onClickListener);
         emailView.setOnLongClickListener(onClickListener);
         emailcontainer.addView(emailView);

         separator = new View(this);
         int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
         int marginPx = (int) getResources().getDimension(R.dimen.margin_default);
         LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
         separatorParams.setMargins(marginPx, 0, marginPx, 0);
         separator.setLayoutParams(separatorParams);
         separator.setBackgroundColor(HEADER2_COLOR);
         emailcontainer.addView(separator);
      }
      return separator;
   }

   /**
    * Opposite of setPrivateFloorPlan: the private notice, location text and text3 are hidden and
    * all other children shown. The floor plan progress bar is hidden here as well, so it is not
    * visible while the plan is still loading.
    */
   private void setPublicFloorPlan() {
      LinearLayout container = (LinearLayout) findViewById(R.id.floorplan_information);
      for (int i = 0; i < container.getChildCount(); i++) {
         View child = container.getChildAt(i);
         if (child.getId() == (R.id.floorplan_private_text) || child.getId() == (R.id.location_text) || child.getId() == (R.id.text3) || child.getId() == (R.id.floorplan_progress)) {
            child.setVisibility(View.GONE);
         }
         else {
            child.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * First link of the email chain, labelled with the shared work label. It receives null from
    * setEmailAddresses and returns either null (no work addresses) or its last separator.
    */
   private View setWorkMails(String[] workMails, View separator) {
      for (String workMail : workMails) {
         View emailView = LayoutInflater.from(this).inflate(R.layout.email_listitem, null, false);
         TextView emailtext = (TextView) emailView.findViewById(R.id.text1);
         TextView emailType = (TextView) emailView.findViewById(R.id.text2);
         emailtext.setText(workMail);
         emailType.setText(R.string.text_work_email_or_number);
         EmailClickHandler onClickListener = new EmailClickHandler(workMail);
         emailView.setOnClickListener(onClickListener);
         emailView.setOnLongClickListener(onClickListener);
         emailcontainer.addView(emailView);

         separator = new View(this);
         int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
         int marginPx = (int) getResources().getDimension(R.dimen.margin_default);
         LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
         separatorParams.setMargins(marginPx, 0, marginPx, 0);
         separator.setLayoutParams(separatorParams);
         separator.setBackgroundColor(HEADER2_COLOR);
         emailcontainer.addView(separator);
      }
      return separator;
   }

   /**
    * First link of the phone chain. Same structure as setMobilePhones, with the shared work label.
    */
   private View setWorkPhones(String[] workPhones, View separator) {
      for (String workPhone : workPhones) {
         View phoneView = LayoutInflater.from(this).inflate(R.layout.phone_listitem, null, false);
         TextView phoneNumber = (TextView) phoneView.findViewById(R.id.text1);
         TextView phoneNumberType = (TextView) phoneView.findViewById(R.id.text2);
         ImageButton smsButton = (ImageButton) phoneView.findViewById(R.id.button1);
         phoneNumber.setText(workPhone);
         phoneNumberType.setText(R.string.text_work_email_or_number);
         PhoneClickHandler onClickListener = new PhoneClickHandler(workPhone);
         phoneView.setOnClickListener(onClickListener);
         phoneView.setOnLongClickListener(onClickListener);
         smsButton.setOnClickListener(new SmsClickHandler(workPhone));
         phoneContainer.addView(phoneView);

         separator = new View(this);
         int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
         int marginPx = (int) getResources().getDimension(R.dimen.margin_default);
         LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
         separatorParams.setMargins(marginPx, 0, marginPx, 0);
         separator.setLayoutParams(separatorParams);
         separator.setBackgroundColor(HEADER1_COLOR);
         phoneContainer.addView(separator);
      }
      return separator;
   }

   /**
    * Swaps the details for the error container. It is only undone by hideErrorImageAndText, which
    * runs on the next menu action.
    */
   private void showErrorImageAndText() {
      findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
      findViewById(R.id.detailsContainer).setVisibility(View.GONE);
   }

   /**
    * Decides how to load the person from the intent's key_master_extras map; without that map
    * nothing loads. A key_generic_type_object entry, parsed from JSON, takes priority over
    * key_pn_code. Only the code path also fetches the signed-in person's editable form. The
    * refresh menu item calls this again, repeating the same choice.
    */
   public void downloadPerson() {
      Intent i = getIntent();
      Bundle extras = i.getExtras();
      HashMap<String, Object> masterExtras = (HashMap<String, Object>) extras.get("key_master_extras");
      if (masterExtras == null) {
         return;
      }
      Object genericTypeObjectValue = masterExtras.get("key_generic_type_object");
      GenericTypeObject genericTypeObject = null;
      String code = null;
      if (genericTypeObjectValue != null) {
         genericTypeObject = JsonObjectSerializer.fromJson(genericTypeObjectValue.toString(), GenericTypeObject.class);
      }
      else {
         Object pnCodeValue = masterExtras.get("key_pn_code");
         code = pnCodeValue.toString();
      }

      if (genericTypeObject != null) {
         downloadPersonWithGenericTypeObject(genericTypeObject);
      }
      else if (code != null) {
         downloadPersonWithCode(code);
         downloadMyEditable();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Two upload results arrive here. For request code 100, ImageUploader prepares the picture
      // itself from the application context. For 420, the image URI in the result intent is loaded
      // through MediaStore and uploaded for currentPerson directly.
      if (requestCode == ImageUploader.CAPTURE_IMAGE_REQUEST) {
         // Cleared for every result code, including a cancel, before the OK check.
         ImageUploader.setUploading(false);
         if (resultCode == Activity.RESULT_OK) {
            ImageUploader.preparePictureForUpload(getApplicationContext());
         }
      }
      else if (requestCode == ImageUploader.SELECT_PICTURE) {
         ImageUploader.setUploading(false);
         if (resultCode == Activity.RESULT_OK) {
            android.net.Uri selectedImageUri = data.getData();
            Bitmap bm = null;
            try {
               bm = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
               Notifier.info(getString(R.string.text_progress_upload_image));
               ImageUploader.uploadImage(currentPerson, bm, PersonDetailsActivity.this);
            }
            catch (IOException e) {
               e.printStackTrace();
               Notifier.info(getString(R.string.toast_image_upload_failed));
            }
         }
      }
   }

   /**
    * The layout must be set before setupHeaders, which looks up the header views and binds the
    * phone and email containers that setPersonInfo later rebuilds.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      setContentView(R.layout.default_person_details_layout);
      app = (App) getApplication();
      me = PlanonAccountManager.getInstance().getActiveAccountPerson();
      setupHeaders();
      if (progress == null || !progress.isShowing()) {
         super.onCreate(savedInstanceState);
         ActionbarTitleColorSetter.setTitle(this, R.string.title_person_details_screen);
         downloadPerson();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.activity_menu_persondetails, menu);
      if (app.serverInterfaceVersion != null && !app.serverInterfaceVersion.isOlderThan("1.1.0.0") && me != null && currentPerson != null && me.uniqueID.equals(currentPerson.uniqueID) && app.mobileSettings != null
            && !app.mobileSettings.listOfDisabledUsecases.contains("EDIT_MY_PERSON")) {
         MenuItem menuItem = menu.findItem(R.id.menu_edit);
         menuItem.setVisible(true);
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Runs hideErrorImageAndText for every item, including those passed on to super, and only then
    * looks at which item was chosen.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      hideErrorImageAndText();
      int id = item.getItemId();
      if (id == R.id.menu_refresh) {
         downloadPerson();
         return true;
      }
      else if (id == R.id.menu_edit) {
         // EDIT_MY_PERSON is checked again on selection. The displayed person is passed to the
         // edit screen as JSON under key_person_object.
         if (!app.mobileSettings.listOfDisabledUsecases.contains("EDIT_MY_PERSON")) {
            App planonApp = (App) getApplication();
            HashMap<String, Object> extras = new HashMap<>();
            String serializedPerson = JsonObjectSerializer.toJson(currentPerson);
            extras.put("key_person_object", serializedPerson);
            planonApp.getNavigationFactory().goToEditPersonalDetailsScreen(this, extras);
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Dismisses an open uploader dialog once the activity is no longer visible.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (ImageUploader.isDialogShowing()) {
         ImageUploader.dismissDialog();
      }
   }

   /**
    * Gives each of the five section headers a background drawable built from its colour constant
    * with factor 0.8, then binds the phone and email containers.
    */
   public void setupHeaders() {
      View header1 = findViewById(R.id.header1);
      View header2 = findViewById(R.id.header2);
      View header3 = findViewById(R.id.header3);
      View header4 = findViewById(R.id.header4);
      View header5 = findViewById(R.id.header5);

      header1.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER1_COLOR, .8f));
      header2.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER2_COLOR, .8f));
      header3.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER3_COLOR, .8f));
      header4.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER4_COLOR, .8f));
      header5.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(this, HEADER5_COLOR, .8f));

      phoneContainer = (LinearLayout) findViewById(R.id.phone_container);
      emailcontainer = (LinearLayout) findViewById(R.id.email_container);
   }

   /**
    * Each instance holds one address. A tap starts an ACTION_SENDTO intent with a mailto URI for
    * it. A long press copies it to the clipboard, using the address as the clip label too.
    * Returning true consumes the long press, so no tap follows.
    */
   private class EmailClickHandler implements View.OnClickListener, View.OnLongClickListener {
      private final String _email;

      public EmailClickHandler(String email) {
         _email = email;
      }

      @Override
      public void onClick(View v) {
         Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", _email, null));
         startActivity(sendIntent);
      }

      @Override
      public boolean onLongClick(View v) {
         String emailpaste = _email;
         ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
         ClipData clip = ClipData.newPlainText(emailpaste, emailpaste);
         clipboard.setPrimaryClip(clip);
         Notifier.info(getString(R.string.text_email_copied_to_clipboard));
         return true;
      }
   }

   /**
    * Each instance holds one number. A tap opens the dialer with it filled in via a tel URI,
    * without placing the call. A long press copies it the same way EmailClickHandler copies an
    * address.
    */
   private class PhoneClickHandler implements View.OnClickListener, View.OnLongClickListener {
      private final String _number;

      public PhoneClickHandler(String number) {
         _number = number;
      }

      @Override
      public void onClick(View v) {
         Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _number));
         startActivity(dialIntent);
      }

      @Override
      public boolean onLongClick(View v) {
         String numberpaste = _number;
         ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
         ClipData clip = ClipData.newPlainText(numberpaste, numberpaste);
         clipboard.setPrimaryClip(clip);
         Notifier.info(getString(R.string.text_phone_copied_to_clipboard));
         return true;
      }
   }

   /**
    * Opens messaging for one number. It first tries the typed mms-sms intent with the number in
    * the address extra, but starts it only if queryIntentActivities finds a handler that matches
    * by default.
    */
   private class SmsClickHandler implements View.OnClickListener {
      private final String _number;

      public SmsClickHandler(String number) {
         _number = number;
      }

      @Override
      public void onClick(View v) {
         Intent smsIntent = new Intent(Intent.ACTION_VIEW);
         smsIntent.setType("vnd.android-dir/mms-sms");
         smsIntent.putExtra("address", _number);
         List<ResolveInfo> activities = getPackageManager().queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
         if (activities.size() > 0) {
            startActivity(smsIntent);
         }
         else {
            // No messaging app handles the typed intent; fall back to an sms: URI
            smsIntent = new Intent(Intent.ACTION_VIEW);
            // Uri.fromParts treats the number as the scheme-specific part and encodes it, so
            // characters such as spaces or plus signs don't break the sms URI.
            smsIntent.setData(Uri.fromParts("sms", _number, null));
            startActivity(smsIntent);
         }
      }
   }
}
