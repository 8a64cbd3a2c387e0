/*
 * Shows one asset and lets the user report actions on it. The asset is identified either by a
 * serialized generic type object or by a code, both taken from the intent extras. Loading runs as
 * a chain of callbacks: fetch the asset, create a fresh pager helper, fill the header, fetch the
 * reported incidents, then add the actions tab, attach the pager and fetch the actions. Each step
 * starts only from the previous step's callback. The progress dialog, pagerHelper and currentAsset
 * are shared across these callbacks. Sending a report posts the action, optionally uploads a photo
 * and then reloads the whole screen through the same chain.
 */
package nl.quanobex.telesto.planonpa.activities.assets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.ImageTask;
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
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.ActionList;
import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.api.model.ReportList;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

/*--------------------------------------------------------------
 * Asset screen: shows the asset image and display information,
 * with a view pager holding the reported incidents tab and the
 * tab with actions that can be reported on the asset.
 *--------------------------------------------------------------
 */
public class AssetActivity extends BasePlanonActivity implements ActionReportDialog.ISendReportCallback {
    /**
     * Keys that ViewPagerHelper uses to show and hide the loading screen of each tab. They are
     * passed only to the loading-screen calls, never to addPage, so they do not fix the tab order.
     */
    private static final int    REPORT_INCIDENT_TAB_ID  = 2;
    private static final int    REPORTED_INCIDENTS_TAB_ID  = 1;

    /**
     * Chosen in onCreate: when it is non-null the asset is fetched by generic type, otherwise by
     * assetCode. It stays fixed for the life of the activity, so a refresh repeats the same kind
     * of lookup.
     */
    private GenericTypeObject   objectType;
    private String              assetCode = null;

    private View                  	 reportedIncidentsView;
    private ListView 				 actionList;
    private ActionReportDialog    	 actionReportDialog;
    private ViewPagerHelper          pagerHelper;
    
    /**
     * Set by setAsset once an asset load succeeds, and null before that. Photo uploads and
     * sendReport's doActionOnBo use whatever asset it holds at the time of the call.
     */
    private SmallAsset               currentAsset;
    private IncidentReportListAdapter incidentAdapter;
    private TextView    			 noActionText;

    /**
     * True for about one second after an action is tapped, so that several quick taps open the
     * report dialog only once.
     */
    private boolean cooldown = false;

    /**
     * Turns the header image into an upload button. Each click opens the uploader and then
     * registers a new listener through the static setter. When a photo is captured, onCapture
     * uploads it against currentAsset as it is at that moment. On success, the returned bitmap
     * replaces the header image.
     */
    private void addImageUploadOption(final ImageView aImageView, final IconInformation aIconInfo) {
        aImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageUploader.openUploader(AssetActivity.this, AssetActivity.this, aIconInfo);
                // uploadReportImage calls this same static setter with its own listener, which
                // ends in a report message and a reload instead of a header update.
                ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
                    @Override
                    public void onCapture(Bitmap aImage) {
                        XLog.debug("Uploading image...");
                        Notifier.info(getString(R.string.text_progress_upload_image));
                        ImageUploader.uploadImage(currentAsset, aImage, AssetActivity.this);
                    }

                    @Override
                    public void onImageUploadResult(Boolean result, Bitmap bitmap) {
                        if(result) {
                            aImageView.setImageBitmap(bitmap);
                            Notifier.info(getString(R.string.toast_image_upload_successful));
                        }
                        else {
                            Notifier.info(getString(R.string.toast_image_upload_failed));
                        }
                    }

                });
            }
        });
    }

    /**
     * Builds the actions tab. The "no actions" text and the ListView share one MATCH_PARENT params
     * object inside a LinearLayout. pagerHelper must already exist, so this runs only after
     * initViewPager.
     */
    private void addReportActionsTab() {
    	// entry for no actions
    	noActionText = new TextView(this);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	
    	noActionText.setLayoutParams(params);
    	noActionText.setGravity(Gravity.CENTER);
    	noActionText.setText(getString(R.string.text_no_actions));
    	
    	// The same adapter backs both the ListView and the report dialog. downloadReportActions
    	// fills it with ActionDetails.
    	incidentAdapter = new IncidentReportListAdapter(getBaseContext());
    	actionReportDialog = new ActionReportDialog(this, this, incidentAdapter, this);
    	LinearLayout layout = new LinearLayout(getBaseContext());
    	layout.addView(noActionText);
        actionList = new ListView(this);
    	actionList.setLayoutParams(params);
    	actionList.setAdapter(incidentAdapter);
    	layout.addView(actionList);
        // When the REPORT_NOW use case is not disabled, the layout becomes a page with a loading
        // screen and the empty-text is hidden until the fetch returns no actions. When it is
        // disabled, only the bare text becomes a page.
        if(!((App) this.getApplication()).mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
            noActionText.setVisibility(View.GONE);
            pagerHelper.addPageWithLoadingScreen(REPORT_INCIDENT_TAB_ID, layout);
        }
        else {
            pagerHelper.addPage(noActionText);
        }
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Example: a tap at t=0 sets the flag and opens the dialog. Taps before the
                // timer's onFinish about 1000 ms later return here without doing anything.
                if (cooldown)
                    return;
                cooldown = true;
                // The cast holds because downloadReportActions only ever adds ActionDetails to
                // this adapter.
                final ActionDetails item = (ActionDetails) incidentAdapter.getItem(position);
                actionReportDialog.show(item);
                // block further clicks for one second
                new CountDownTimer(1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        cooldown = false;
                    }
                }.start();
            }
        });
    }

    /**
     * Inflates the incidents layout without a parent and wraps it in a ScrollView page. The view
     * is kept in reportedIncidentsView so that setReportedIncidents can find incident_container in
     * it. That means this must run before setReportedIncidents.
     */
    private void addReportedIncidentsTab() {
    	ScrollView scrollView = new ScrollView(this);
    	LayoutInflater inflater = LayoutInflater.from(getBaseContext());
    	reportedIncidentsView = inflater.inflate(R.layout.reported_incidents_layout, null, false);
    	scrollView.addView(reportedIncidentsView);
    	pagerHelper.addPageWithLoadingScreen(REPORTED_INCIDENTS_TAB_ID, scrollView);
    }

    /**
     * Attaches the pager to the screen's container. It is called from downloadReportActions only
     * after both tabs have been added.
     */
    private void addViewPagerToLayout() {
    	final LinearLayout layout = (LinearLayout) findViewById(R.id.viewpager_container);
    	pagerHelper.addViewPagerToLayout(layout);
    }

    /**
     * Shows the cached bitmap, or the task's default image when nothing is cached, so the header
     * never waits on the network. The task then runs anyway. Its result overwrites the image, and
     * a null result falls back to the default again.
     */
    private void downloadAssetImage(final ImageView aImageView, IconInformation aIconData) {
    	final ImageTask task = new ImageTask(this, aIconData, this);
    	Bitmap b = ImageCacheUtils.getCachedImage(this, aIconData);
    	if(b != null) {
    		aImageView.setImageBitmap(b);
    	}
    	else {
    		aImageView.setImageBitmap(task.getDefaultImage());
    	}
    	task.setOnResultHandler(new IResultHandler<Bitmap>() {   	
			@Override
			public void onComplete(Bitmap result) {
				if(result != null) {
					aImageView.setImageBitmap(result);
				}
				else {
					aImageView.setImageBitmap(task.getDefaultImage());
				}
			}
		});
        task.runTask();
    }

    /**
     * A non-null objectType selects the generic-type lookup. Otherwise the code from onCreate is
     * used.
     */
    private void downloadAssetInformation() {
    	if(objectType == null) {
    		downloadAssetInformationFromCode();
    	}
    	else {
    		downloadAssetInformationFromGenericType();
    	}
    }

    /**
     * Disables input and shows progress, which stay in place until downloadReportedIncidents
     * finishes. Errors re-enable input but show a popup only for PnResponseException, and this
     * path shows it even when the user cancelled. A null result means no asset matched the code: a
     * popup appears and the layout's error image and text are shown.
     */
    private void downloadAssetInformationFromCode () {
        disableExternalInputs();
    	progress.setMessage(getString(R.string.text_progress_open_asset_screen));
    	progress.show();
        // The webservice only builds the task; nothing runs until TaskManager.startTask is called.
        Task<SmallAsset> task = WebserviceProvider.getInstance().assetWebservice.getAssetWithCode(assetCode);
        TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallAsset>() {
            @Override
            public void onError(Throwable error, boolean userCancelled) {
                enableExternalInputs();
                progress.dismiss();
                if(error instanceof PnResponseException) {
                    Notifier.errorPopup(null, new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error), error);
                }
            }

            @Override
            public void onComplete(SmallAsset result) {
            	if(result == null) {
            		enableExternalInputs();
                    progress.dismiss();
            		Notifier.errorPopup(null, getString(R.string.text_error_asset_not_exist), null);
                    showErrorImageAndText();
            	}
            	else {
            		// The order matters. initViewPager creates the helper that both tab builders
            		// use, and setAsset sets currentAsset before any upload or report can use it.
            		initViewPager(result);
            		setAsset(result);
            		downloadReportedIncidents(result);
            	}
            }
        });
    }

    /**
     * Same chain as the code lookup, except the asset is requested with the generic type object. A
     * null result shows a notifier update instead of an error popup and does not show the error
     * views.
     */
    private void downloadAssetInformationFromGenericType () {
        disableExternalInputs();
    	progress.setMessage(getString(R.string.text_progress_open_asset_screen));
    	progress.show();
        Task<SmallAsset> task = WebserviceProvider.getInstance().taskTypeGrabberInformationWebservice.grabAsset(objectType);
        TaskManager.getInstance().startTask(task, new ITaskResultCallback<SmallAsset>() {
            @Override
            public void onError(Throwable error, boolean userCancelled) {
                enableExternalInputs();
                progress.dismiss();
            	// A user-cancelled request closes quietly, with no popup.
            	if(!userCancelled && error instanceof PnResponseException) {
            		Notifier.errorPopup(null, new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error), error);
                }
            }

            @Override
            public void onComplete(SmallAsset result) {
            	
            	if(result == null) {
            		enableExternalInputs();
                    progress.dismiss();
            		Notifier.update(getString(R.string.text_error_asset_not_exist));
            		 progress.show();
            	}
            	else {
            		initViewPager(result);
            		setAsset(result);
            		downloadReportedIncidents(result);
            	}
            }
        });
    }

    /**
     * Always adds the actions tab last and then attaches the pager. A reported incidents tab, if
     * there is one, has already been added, so it comes first. The actions fetch and its loading
     * screen happen only when REPORT_NOW is not disabled.
     */
    private void downloadReportActions(final SmallAsset aAsset) {
        addReportActionsTab();
        addViewPagerToLayout();
        if(!((App) this.getApplication()).mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
            pagerHelper.showLoadingScreen(REPORT_INCIDENT_TAB_ID);
            Task<ActionList> task = WebserviceProvider.getInstance().assetReportWebservice.getActionsOfBo(aAsset);
            TaskManager.getInstance().startTask(task, new ITaskResultCallback<ActionList>() {
                @Override
                public void onError(Throwable error, boolean userCancelled) {
                    // On failure the loading screen is removed and an empty list stays in view.
                    // The error is only logged.
                    XLog.error(error.getMessage(), error);
                    pagerHelper.hideLoadingScreen(REPORT_INCIDENT_TAB_ID);
                }

                @Override
                public void onComplete(ActionList aActionList) {
                    // An empty result swaps the list for the "no actions" text. Otherwise the
                    // adapter is cleared and then refilled in server order.
                    if (aActionList.resultList.size() == 0) {
                        actionList.setVisibility(View.GONE);
                        noActionText.setVisibility(View.VISIBLE);
                    } else {
                        incidentAdapter.clear();
                        for (ActionDetails actionDetail : aActionList.resultList) {
                            incidentAdapter.add(actionDetail);
                        }
                    }
                    incidentAdapter.notifyDataSetChanged();
                    pagerHelper.hideLoadingScreen(REPORT_INCIDENT_TAB_ID);
                }
            });
        }
    }

    /**
     * Sets the incident's image from the cache when it is present. Otherwise it runs an ImageTask
     * and sets the result only when the task reports a new version. A null imageKey leaves the
     * view's layout default and just logs.
     */
    private void downloadReportedIncidentIcon(ImageView aImageView, InformationValue aData) {
    	IconInformation imageKey = aData.imageKey;
    	if(imageKey != null) {
    		Bitmap b = ImageCacheUtils.getCachedImage(getBaseContext(), imageKey);
    		if(b != null) {
    			aImageView.setImageBitmap(b);
    		}
    		else {    			
    			final ImageTask task = new ImageTask(getBaseContext(), imageKey, this);    			
    			task.setOnResultHandler(new IResultHandler<Bitmap>() {    	
    				@Override
    				public void onComplete(Bitmap result) {
    					if(task.hasNewVersion()) {
                            aImageView.setImageBitmap(result);
    					}
    				}
    			});
    			task.runTask();    			
    		}
    	}
    	else {
    		XLog.debug("My incident icon is null");
    	}
    }

    /**
     * Same lookup as downloadReportedIncidentIcon, but it uses iconKey, the status icon, and fills
     * the second icon view.
     */
    private void downloadReportedIncidentStatusIcon(ImageView aImageView, InformationValue aData) {
    	IconInformation iconKey = aData.iconKey;
    	if(iconKey != null) {
    		Bitmap b = ImageCacheUtils.getCachedImage(getBaseContext(), iconKey);
    		if(b != null) {
    			aImageView.setImageBitmap(b);
    		}
    		else {    			
    			final ImageTask task = new ImageTask(getBaseContext(), iconKey, this);    			
    			task.setOnResultHandler(new IResultHandler<Bitmap>() {    	
    				@Override
    				public void onComplete(Bitmap result) {
    					if(task.hasNewVersion()) {
                            aImageView.setImageBitmap(result);
    					}
    				}
    			});
    			task.runTask();    			
    		}
    	}
    	else {
    		XLog.debug("My incident status icon is null");
    	}
    }

    /**
     * Closes the progress dialog opened by the asset load. A failed incidents fetch still goes on
     * to downloadReportActions, so reporting stays possible. When REPORT_NOW is disabled, only the
     * progress dialog is closed and no tabs are built.
     */
    private void downloadReportedIncidents(final SmallAsset aAsset) {
        if(!((App) this.getApplication()).mobileSettings.listOfDisabledUsecases.contains("REPORT_NOW")) {
            Task<ReportList> task = WebserviceProvider.getInstance().assetReportWebservice.getReportedActions(aAsset);

            TaskManager.getInstance().startTask(task, new ITaskResultCallback<ReportList>() {
                @Override
                public void onError(Throwable error, boolean userCancelled) {
                    XLog.debug(error.getMessage());
                    progress.dismiss();
                    enableExternalInputs();
                    downloadReportActions(aAsset);
                }

                @Override
                public void onComplete(ReportList reportList) {
                    enableExternalInputs();
                    progress.dismiss();
                    // The incidents tab is added only when there is at least one report, so an
                    // empty list produces no tab. It is added before the actions tab so that it
                    // appears first.
                    if (reportList.resultList.size() > 0) {
                        addReportedIncidentsTab();
                        setReportedIncidents(reportList);
                        downloadReportActions(aAsset);

                    } else {
                        //we don't want to show a tab that has no data in it
                        downloadReportActions(aAsset);
                    }
                }
            });
        }
        else {
            progress.dismiss();
            enableExternalInputs();
        }

    }

    private void hideErrorImageAndText() {
        ImageView errorImage = (ImageView) findViewById(R.id.error_image);
        TextView errorText = (TextView) findViewById(R.id.error_text);
        if (errorImage != null && errorText != null) {
            errorImage.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }


    private void initViewPager(final SmallAsset aAsset) {
    	pagerHelper = new ViewPagerHelper(this);
    }

    private void setAsset(final SmallAsset aAsset) {
    	currentAsset = aAsset;
        TextView assetTitle = (TextView)findViewById(R.id.text1);
        TextView assetSubTitle = (TextView)findViewById(R.id.text2);
        TextView assetDescription = (TextView)findViewById(R.id.text3);
        ImageView image1 = (ImageView)findViewById(R.id.image1);
        InformationValue display = aAsset.getHeadDisplayValues();
        assetTitle.setText(display.title);
        assetSubTitle.setText(display.subTitle);
        assetDescription.setText(display.description);
        downloadAssetImage(image1, display.imageKey);
        addImageUploadOption(image1, display.imageKey);
    }
    
    /**
     * Lists at most three reports in incident_container. Each row shows "title - subTitle", the
     * time since the report, the status name and two icons, followed by a separator. Example: 5
     * reports give 3 rows and then "and 2 more...".
     */
    private void setReportedIncidents(ReportList aList) {
        ReportDetails report;
        InformationValue data;
        
        XLog.debug("reported list size: " + aList.resultList.size());
        // The data is already in hand when this runs, so the loading screen that
        // addReportedIncidentsTab set up can be removed right away.
        pagerHelper.hideLoadingScreen(REPORTED_INCIDENTS_TAB_ID);    
        LinearLayout layout = (LinearLayout) reportedIncidentsView.findViewById(R.id.incident_container);
        float fontSize = getResources().getDimension(R.dimen.textsize_default);
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getBaseContext());
        int maxDisplayAmount = Math.min(3, aList.resultList.size());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Takes the margin_default pixel size as is. The result is used only
        // for the side margins of the "more" text.
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_default);
        for(int i = 0; i < maxDisplayAmount; i++) {
        	report = aList.resultList.get(i);
        	data = report.getHeadDisplayValues();      
        	LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        	View item = inflater.inflate(R.layout.asset_incident_listitem, null, false);
        	TextView text1 = (TextView)item.findViewById(R.id.text1);
        	TextView text2 = (TextView)item.findViewById(R.id.text2);
        	TextView text3 = (TextView)item.findViewById(R.id.text3);
        	ImageView icon1 = (ImageView)item.findViewById(R.id.icon1);
        	ImageView icon2 = (ImageView)item.findViewById(R.id.icon2);

            TimeFormatter timeFormatter = new TimeFormatter(this);
            text1.setText(String.format("%s - %s", data.title, data.subTitle));
            // A report without reportedOn leaves text2 as the layout provides it.
            if(report.reportedOn != null) {

                Calendar now = Calendar.getInstance();
                Calendar reported = Calendar.getInstance();
                reported.setTime(report.reportedOn);
                // For a past report, the difference from TimeSpan.getSecondDifference is given to
                // formatPastTime. Math.max turns a negative difference into 0.
                if(reported.before(now)) {
                    text2.setText( timeFormatter.formatPastTime(Math.max(0L, TimeSpan.getSecondDifference(reported, now))));
                }
                else {
                    // A reportedOn later than the device clock is shown as a plain date in the
                    // locale's short date format rather than as a relative time.
                    text2.setText(dateFormat.format(report.reportedOn));
                }
            }

            text3.setText(report.statusName);
        	downloadReportedIncidentIcon(icon1, data);
        	downloadReportedIncidentStatusIcon(icon2, data);
        	layout.addView(item); 			

        	//seperator
        	ImageView separator = new ImageView(this);
 			separator.setImageResource(R.color.lightSeperator);
            // The separator is 1dp high, converted to pixels. For example, at density 2.0 it
            // becomes a 2 px line across the full width.
            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm)));
			layout.addView(separator);
        }

        // Only reports beyond the first three are counted. Exactly three reports add no extra
        // line.
        if(aList.resultList.size() > 3) {
            TextView moreText = new TextView(this);
            moreText.setTextColor(getResources().getColor(R.color.primaryText));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);


            params.setMargins(margin, 0, margin, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            moreText.setLayoutParams(params);
            // COMPLEX_UNIT_PX is used because getDimension has already returned textsize_default
            // in pixels.
            moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            moreText.setText(String.format("and %s more...", aList.resultList.size()-3));
            layout.addView(moreText);
        }
    }

    private void showErrorImageAndText() {
        ImageView errorImage = (ImageView) findViewById(R.id.error_image);
        TextView errorText = (TextView) findViewById(R.id.error_text);
        if (errorImage != null && errorText != null) {
            errorImage.setVisibility(View.VISIBLE);
            // The null check covers layouts that do not contain these views, since findViewById
            // then returns null.
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the listener before starting the upload, so the result callback is in place when
     * the upload begins. The progress dialog shown by sendReport stays open until the upload
     * result arrives. After that the whole screen reloads so the new report appears.
     */
    private void uploadReportImage(ReportDetails aReport, Bitmap aImage) {
        ImageUploader.setOnImageUploadListener(new ImageUploader.OnUploadListener() {
            @Override
            public void onCapture(Bitmap imageBmp) {
            }

            @Override
            public void onImageUploadResult(Boolean result, Bitmap bitmap) {
                if (result) {
                    Notifier.info(getString(R.string.text_send_report_successful));
                } else {
                    Notifier.info(getString(R.string.text_error_report_sent_image_failed));
                }
                progress.dismiss();                
                // Reloads on both success and failure, because the report itself was already
                // created by doActionOnBo.
                downloadAssetInformation();
            }
        });

        ImageUploader.uploadImage(aReport, aImage, this);
    }

    /**
     * Both handled request codes clear the uploading flag first. onStop reads that flag to decide
     * whether the report dialog may be dismissed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //camera
        if (requestCode == ImageUploader.CAPTURE_IMAGE_REQUEST) {
            ImageUploader.setUploading(false);
            if (resultCode == RESULT_OK) {
                XLog.debug("preparing image...");
                ImageUploader.preparePictureForUpload(getApplicationContext());
            }
        }
        //gallery
        else if (requestCode == ImageUploader.SELECT_PICTURE) {
            ImageUploader.setUploading(false);
            if (resultCode == RESULT_OK) {
                // The picked image's URI is decoded through MediaStore and uploaded against
                // currentAsset, which updates the asset's image, not a report. A read failure
                // tells the user that the upload failed.
                Uri imageUri = data.getData();
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getBaseContext().getContentResolver(), imageUri);
                    Notifier.info(getString(R.string.text_progress_upload_image));
                    ImageUploader.uploadImage(currentAsset, bitmap, this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Notifier.info(getString(R.string.toast_image_upload_failed));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_asset_layout);
        Intent intent = getIntent();
    	// The extras arrive as one serializable HashMap under a single key instead of as separate
    	// intent extras.
    	HashMap<String, Object> extras = (HashMap<String, Object>)intent.getExtras().getSerializable("key_master_extras");
    	
    	// With no map there is nothing to look up, so only a toast appears and no load starts.
    	if(extras == null) {
        	Toast.makeText(getBaseContext(), getString(R.string.text_error_asset_not_exist), Toast.LENGTH_LONG).show();
        	return;
        }
        Object obj = extras.get("key_generic_type_object");
        // The generic type object arrives as JSON text and takes precedence over key_pn_code when
        // both are present.
        if(obj != null) {
        	objectType = (GenericTypeObject) JsonObjectSerializer.fromJson(obj.toString(), GenericTypeObject.class);
        }
        else {
        	assetCode = extras.get("key_pn_code").toString();
        }
    	ActionbarTitleColorSetter.setTitle(this, R.string.title_asset_screen);
        downloadAssetInformation();        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu_asset, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Refresh hides any error views and reruns the full chain, which builds a new pager helper
    	// and new tabs.
    	switch(item.getItemId()) {
	    	case R.id.menu_refresh:
				hideErrorImageAndText();
		    	downloadAssetInformation();
	    		return true;
    	}
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The report dialog survives onStop while an upload is running, so the photo flow can
        // return to it. Otherwise it is closed together with any open uploader dialog.
        if (actionReportDialog != null && actionReportDialog.isShowing() && !ImageUploader.isUploading())
            actionReportDialog.dismiss();
        if (ImageUploader.isDialogShowing())
            ImageUploader.dismissDialog();
    }

    /**
     * Called by ActionReportDialog when the user submits. The action and text are posted against
     * currentAsset. If a bitmap was attached, the new report's image is uploaded before the
     * reload. Otherwise the reload starts at once.
     */
    @Override
    public void sendReport(ActionDetails action, final Bitmap aBitmap, String text) {
        disableExternalInputs();
    	progress.setMessage(getString(R.string.text_progress_send_report));
    	progress.show();
    	Task<ReportDetails> task = WebserviceProvider.getInstance().assetReportWebservice.doActionOnBo(currentAsset, action, text);
        TaskManager.getInstance().startTask(task, new ITaskResultCallback<ReportDetails>() {
        	 @Override
             public void onError(Throwable error, boolean userCancelled) {
                 progress.dismiss();
                 enableExternalInputs();
                 // A cancelled send shows nothing. Other errors show the server's localized
                 // message for PnResponseException, or a generic failure text for anything else.
                 if(!userCancelled) {
	                 if(error instanceof PnResponseException) {
	                	 Notifier.info(new PnExceptionLocalizer<PnResponseException>(getBaseContext(), PnResponseException.class).getLocalizedString((PnResponseException) error));                	 
	                 }
	                 else {
	                	 Notifier.info(getString(R.string.text_send_report_failed));  
	                 }
                 }
             }

             @Override
             public void onComplete(final ReportDetails aReport) {
            	 // With a bitmap, uploadReportImage takes over closing the progress dialog and
            	 // reloading, so nothing is closed here.
            	 if (aBitmap != null)
            		 uploadReportImage(aReport, aBitmap);
            	 else {
            	     Notifier.info(getString(R.string.text_send_report_successful));
                     progress.dismiss();
         	    	 downloadAssetInformation();
            	 }
             }
         });
    }
}
