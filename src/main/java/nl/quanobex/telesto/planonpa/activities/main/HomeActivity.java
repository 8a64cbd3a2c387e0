/*
 * Builds the home screen. It has a paged grid of navigation buttons chosen from server-provided
 * mobile settings, and a header with the signed-in person's name, department, photo and
 * availability. Two pop-up menus let the user change availability, edit the profile or log out.
 * onCreate reads the active account person, builds the menus, then the button pages, then fills
 * the header, whose click handlers rely on the menus already existing. Button factories are
 * private methods tagged with HomeButtonIdentifier, which addButtonsToLayout matches to settings
 * keys by reflection, and every grid button shares one cooldown flag that ignores further taps for
 * a second.
 */
package nl.quanobex.telesto.planonpa.activities.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.HomeButtonIdentifier;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.MostUsedPersonMap;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.RelativePathUtil;
import nl.quanobex.telesto.planonpa.utilities.ViewPagerHelper;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.GridLayout;
import nl.quanobex.telesto.planonpa.views.HomeButton;
import nl.quanobex.telesto.planonpa.views.IndicatorLineView;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.ButtonDetails;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PersonAvailability;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

public class HomeActivity extends BasePlanonActivity {
    /**
     * Buttons built through createHomeButton, in creation order; each was registered as a branding
     * observer when created, and onDestroy walks this list to unregister them. A new list is
     * assigned on every addButtonsToLayout call.
     */
    private List<HomeButton> homeButtonList;

    /**
     * Side margin of each grid page in dp; createGridLayout converts it to pixels and uses twice
     * that value for the bottom margin and, when no OTAP text is shown, for the top margin.
     */
    private static final int SIDE_MARGIN = 20;
    /**
     * Grid padding and cell spacing in dp, converted to pixels for the current screen in
     * createGridLayout.
     */
    private static final int GRID_PADDING = 15;

    /**
     * Receives the grid pages; it is created in initPagerHelper before addButtonsToLayout runs,
     * because that method adds pages to it.
     */
    private ViewPagerHelper pagerHelper;
    /**
     * Active account person, read once in onCreate. Null means no account is active, which sends
     * the user to settings; the handlers that open the two menus check it first.
     */
    private Person me;
    /**
     * Index of the page last shown, kept current by the indicator listener and applied after the
     * pages are built.
     */
    private int lastPage = 0;
    /**
     * Shared by every grid button: the first tap sets it and a one-second CountDownTimer clears
     * it, so taps on any grid button during that second are ignored and a screen is not opened
     * twice.
     */
    private boolean cooldown = false;
    private Dialog workAtHomeMenu;
    /**
     * Profile menu with logout and edit entries, always built by createMenus and dismissed in
     * onStop if showing.
     */
    private Dialog personMenu;
    /**
     * Long presses counted on the availability button; the third one shows version details and
     * sets it back to 0.
     */
    private int amountOfLongPresses = 0;

    /**
     * Checks if the mobile settings contains the KEY BURN_NFC, if so, it adds
     * the BURN_SENSOR button to the LIST
     * 
     * @param listOfButtons
     *            List of the buttons from the mobile settings
     * @return boolean whether a button is added.
     */
    private boolean addBurnSensorCheck(List<ButtonDetails> listOfButtons) {
        // At the first BURN_NFC entry it appends a BURN_SENSOR entry and returns at once, so
        // iteration never continues over the list it just changed. Only one BURN_SENSOR is added,
        // however many BURN_NFC entries exist; an empty list returns false.
        for (ButtonDetails b : listOfButtons) {
            if (b.key.equals("BURN_NFC")) {
                listOfButtons.add(new ButtonDetails("BURN_SENSOR"));
                return true;
            }
        }
        return false;
    }

    /**
     * Method that finds the homebutton methods using reflection and checks if
     * they match with the information that is given from the server. Every
     * method needed has to be annotated with the correct value. The desired
     * HomeButton is added to a {@link ViewGroup} if possible.
     * 
     */
    private void addButtonsToLayout() {
        // Buttons from an earlier call are no longer tracked once this list is replaced.
        homeButtonList = new ArrayList<>();
        // The scanner button is created directly, not through settings, so it is always the first
        // cell of the first page.
        GridLayout layout = createGridLayout();
        createScannerButton(layout);
        final App app = (App) getApplication();

        if (app.mobileSettings != null) {
            // Works on a copy, so the BURN_SENSOR entry added below does not change
            // app.mobileSettings.
            List<ButtonDetails> listOfButtons = new ArrayList<>(app.mobileSettings.listOfButtons);

            // [Button amount + scanner] + check for visibility of
            // BURN_NFC, to add the BURN_SENSOR button
            int nbrOfButtons = listOfButtons.size() + 1;
            // This appends BURN_SENSOR to a copy of the settings list, before the loop, so the loop
            // below also creates that button.
            if (addBurnSensorCheck(listOfButtons)) {
                nbrOfButtons++;
            }

            // Holds what the factory returned for the current key and is reset to false after each
            // key, so a key with no matching method, or whose factory threw, counts as not made.
            boolean madeButton = false;
            // Buttons placed so far, starting at 1 for the scanner.
            int amountOfButton = 1;

            // Add buttons according to mobile settings
            for (ButtonDetails b : listOfButtons) {
                // Each key is compared with the annotation value of the methods declared on this
                // class; the first match is invoked with the current grid and the key's details,
                // and returns whether it added a button. The NFC factories return false when NFC
                // is missing or switched off.
                for (Method m : getClass().getDeclaredMethods()) {
                    // check if the 'method' is a 'button' method (has the
                    // HomeButtonIdentifier annotation) and if the key matches
                    // the 'action'
                    if (m.isAnnotationPresent(HomeButtonIdentifier.class)
                            && m.getAnnotation(HomeButtonIdentifier.class).value().equals(b.key)) {
                        try {
                            // An exception thrown inside the factory arrives wrapped and is caught
                            // here, leaving madeButton false, so that key drops out of the count
                            // below.
                            madeButton = (boolean) m.invoke(this, layout, b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // nbrOfButtons starts as the expected total, scanner included, and shrinks by one
                // for each key that produced no button.
                if (madeButton) {
                    amountOfButton++;
                } else {
                    nbrOfButtons--;
                }
                // Nine cells per page: when the running count reaches a multiple of nine, the full
                // grid moves onto a page and a fresh grid starts, unless the count already equals
                // nbrOfButtons. Example: eight made buttons give nbrOfButtons 9, so at count 9
                // there is no split and the one full grid becomes the only page below. With twelve
                // made, nbrOfButtons is 13, the split happens at 9, and the remaining four land on
                // page two.
                if (madeButton && amountOfButton % 9 == 0 && amountOfButton != nbrOfButtons) {
                    LinearLayout container = new LinearLayout(getBaseContext());
                    container.addView(layout);
                    pagerHelper.addPage(container);
                    layout = createGridLayout();
                }
                madeButton = false;
            }
            // The current grid, full or partly filled, always becomes the last page.
            LinearLayout container = new LinearLayout(getBaseContext());
            container.addView(layout);
            pagerHelper.addPage(container);

            // Add default buttons when mobile buttons is empty
            if (listOfButtons.size() == 0 && app.serverInterfaceVersion.isOlderThan("1.0.0.13")) {
                createFloorplanButton(layout, null);
                createMyMeetingsButton(layout, null);
                createMyAssetsButton(layout, null);
                creatMyIncidentsButton(layout, null);
                createSearchPersonsButton(layout, null);
                createMyActionsButton(layout, null);

            }

        } else {
            // Without mobile settings, the single page holds only the scanner button.
            LinearLayout container = new LinearLayout(this);
            container.addView(layout);
            pagerHelper.addPage(container);
        }

    }

    /**
     * A onLongClickListener is added to the given View to implement a
     * secret version logger.
     * 
     * @param view
     *            On this view will the longClick be placed.
     */
    private void addInfoButtonOnPrivacySettingsLongClick(final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The count is kept in a field, so presses add up across separate long clicks
                // until the third.
                amountOfLongPresses++;

                if (amountOfLongPresses == 3) {
                    try {
                        PackageManager manager = getPackageManager();
                        // versionCode and lastUpdateTime both come from this app's package info;
                        // lastUpdateTime is in milliseconds since the epoch and is formatted in
                        // the device's default locale.
                        int vc = manager.getPackageInfo(getPackageName(), 0).versionCode;
                        String date = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()))
                                .format(new Date(manager.getPackageInfo(getPackageName(), 0).lastUpdateTime));

                        Toast.makeText(getBaseContext(), "VC: " + vc + " Last Update: " + date, Toast.LENGTH_LONG)
                                .show();
                    } catch (PackageManager.NameNotFoundException e) {
                        // When the lookup fails, only a debug line is logged; the counter still
                        // resets below.
                        Log.d("Log Version Details", "Not Found");
                    }
                    amountOfLongPresses = 0;
                }

                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    /**
     * Method used to change the location of the current user to the availability
     * given.<br>
     * Updates the availability icon on a successful change.
     * 
     * @param availability
     *            Location that the user wants to change its availability to.
     */
    private void changeLocation(final PersonAvailability availability) {
        // The progress dialog stays up until the task reports; both the completion and the error
        // path dismiss it.
        final ProgressDialog progress = ProgressDialog.show(HomeActivity.this, null,
                getString(R.string.text_progress_changing_location));
        final ImageButton workAtHomeButton = (ImageButton) findViewById(R.id.btn_work_at_home);
        final App app = (App) getApplication();

        // The new availability is sent to the server first; the cached person and the icon change
        // only after the server answers true.
        Task<Boolean> locationTask = WebserviceProvider.getInstance().userWebservice.setCurrentLocation(availability);
        TaskManager.getInstance().startTask(locationTask, new ITaskResultCallback<Boolean>() {
            @Override
            public void onComplete(Boolean isChanged) {
                PlanonAccountManager accountManager = PlanonAccountManager.getInstance();
                progress.dismiss();
                // On false, the cached person and the icon keep the old availability.
                if (isChanged) {
                    Person activeAccountPerson = accountManager.getActiveAccountPerson();
                    if (activeAccountPerson != null) {
                        // The cached active person is updated and stored back in the account
                        // manager, so later getActiveAccountPerson calls see the new availability.
                        activeAccountPerson.availability = availability;
                        accountManager.setActiveAccountPerson(activeAccountPerson);

                        // Same availability-to-icon mapping as in setPerson; a change to one
                        // should be mirrored in the other.
                        switch (availability) {
                            case FREE:
                                workAtHomeButton.setImageResource(R.drawable.ic_workathome_free);
                                break;
                            case AT_HOME:
                                workAtHomeButton.setImageResource(R.drawable.ic_workathome_home);
                                break;
                            case TRAVEL:
                                workAtHomeButton.setImageResource(R.drawable.ic_workathome_driving);
                                break;
                            case AT_WORK:
                                workAtHomeButton.setImageResource(R.drawable.ic_workathome_work);
                                break;
                            case PRIVATE:
                                workAtHomeButton.setImageResource(R.drawable.ic_workathome_private);
                                break;
                            case UNDEFINED:
                                workAtHomeButton.setImageResource(R.drawable.ic_undefined_questionmark);
                                break;
                            default:
                                break;
                        }

                    }
                }
            }

            @Override
            public void onError(Throwable e, boolean handled) {
                // An error only closes the progress dialog; nothing is shown and the icon keeps
                // its old state.
                progress.dismiss();
            }
        });
    }

    /**
     * Factory for the MY_INCIDENTS key, found through its annotation by addButtonsToLayout; it
     * always adds a button and returns true. buttondetails is not read, so the default-button path
     * can pass null.
     */
    @HomeButtonIdentifier(value = "MY_INCIDENTS")
    private boolean creatMyIncidentsButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(184, 39, 132), R.drawable.ic_home_opentasks,
                getString(R.string.text_homebutton_myincidents), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same cooldown guard as every other grid button: the tap navigates only
                        // when no other tap happened in the last second.
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToMyIncidentsScreen(HomeActivity.this);
                            // The tick interval equals the duration, so onTick does nothing; only
                            // onFinish matters, re-enabling all grid buttons one second after the
                            // tap.
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();
                        }
                    }
                }, "MY_INCIDENTS"));
        return true;

    }

    /**
     * Factory for BURN_SENSOR, which only reaches the settings list after addBurnSensorCheck found
     * BURN_NFC. It adds nothing and returns false when the device lacks the NFC feature or a
     * default adapter, or NFC is switched off; addButtonsToLayout then lowers its count.
     */
    @HomeButtonIdentifier(value = "BURN_SENSOR")
    private boolean createBurnSensorButton(GridLayout layout, ButtonDetails buttondetails) {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return false;
        }
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        // NFC state is checked only while the grid is built; switching NFC on later does not add
        // the button until the grid is built again.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        // Alpha 240 of 255 gives a nearly opaque black background.
        layout.addView(createHomeButton(Color.argb(240, 0, 0, 0), R.drawable.ic_burn_nfc,
                getString(R.string.text_homebutton_burn_sensor), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (cooldown == false) {
                            cooldown = true;
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToAWM(HomeActivity.this, getBaseContext());
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();

                        }
                    }
                }, "BURN_SENSOR"));
        return true;
    }

    /**
     * Creates a home button whose icon is loaded from the given icon
     * information.
     */
    private HomeButton createDynamicHomeButton(int bkgrColor, IconInformation iconInfo, String text, View.OnClickListener listener) {
        // Differs from createHomeButton: wrap-content size, a null id, and no branding
        // registration or entry in homeButtonList, so branding changes and the unregister loop in
        // onDestroy do not reach this button.
        ViewGroup.MarginLayoutParams contentParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        HomeButton button = new HomeButton(getBaseContext(), null);
        button.setText(text);
        button.setLayoutParams(contentParams);
        // The icon comes from server-given icon information instead of a drawable resource.
        button.setIconInformation(iconInfo);
        button.setBackgroundColor(bkgrColor);
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * Factory for the MY_CAD_FLEXSPACE key; it always adds a button. The id given to HomeButton is
     * FREE_FLEXPLACES, not the settings key.
     */
    @HomeButtonIdentifier(value = "MY_CAD_FLEXSPACE")
    private boolean createFlexSpaceFloorplanButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(0, 100, 163), R.drawable.ic_home_flexibleworkspace,
                getString(R.string.text_homebutton_flexspaces), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            if (app.serverInterfaceVersion.isOlderThan("1.1.8.0")
                                    && !(app.serverInterfaceVersion.minor == 0
                                            && app.serverInterfaceVersion.hotfix >= 20)) {
                                app.getNavigationFactory().goToCompatFlexibleWorkspaceFloorplanScreen(HomeActivity.this);
                            } else {
                                app.getNavigationFactory().goToFlexibleWorkspaceFloorplanScreen(HomeActivity.this);
                            }
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();

                        }
                    }
                }, "FREE_FLEXPLACES"));
        return true;

    }

    /**
     * Factory for the MY_CAD_MEETING key, also called as a default button with null details; its
     * HomeButton id is FREE_ROOMS.
     */
    @HomeButtonIdentifier(value = "MY_CAD_MEETING")
    private boolean createFloorplanButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(232, 105, 12), R.drawable.ic_home_floorplan,
                getString(R.string.text_homebutton_free_rooms), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            // Same version rule as the flex-space button, here choosing between
                            // the compat and the current floor plan.
                            if (app.serverInterfaceVersion.isOlderThan("1.1.8.0")
                                    && !(app.serverInterfaceVersion.minor == 0
                                            && app.serverInterfaceVersion.hotfix >= 20)) {
                                app.getNavigationFactory().goToCompatFloorPlan(HomeActivity.this);
                            } else {
                                app.getNavigationFactory().goToFloorPlan(HomeActivity.this);
                            }
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();
                        }
                    }
                }, "FREE_ROOMS"));
        return true;

    }

    /**
     * Creates a 3x3 grid for the home buttons; margins and padding are
     * converted from DP to PX depending on the screen.
     *
     * @return the configured grid layout
     */
    private GridLayout createGridLayout() {
        int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int sideMargin = SIDE_MARGIN;
        int gridPadding = GRID_PADDING;

        // Display metrics of this screen drive the dp-to-pixel conversions below.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        GridLayout layout = new GridLayout(getBaseContext());

        // dp values become pixels for this screen, with the int cast dropping any fraction.
        // Example: at density 2.0, 20 dp becomes 40 px and 15 dp becomes 30 px.
        sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideMargin, dm);
        gridPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gridPadding, dm);

        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.btn_drop_shadow);
        Drawable colorDrawable = new ColorDrawable(Color.WHITE);
        // Layers are drawn in array order, so the white fill is painted over the shadow drawable.
        LayerDrawable composedBackground = new LayerDrawable(new Drawable[] { backgroundDrawable, colorDrawable });

        layout.setHorizontalSpacing(gridPadding);
        layout.setVerticalSpacing(gridPadding);
        // Three rows by three columns give the nine cells per page that addButtonsToLayout counts
        // on.
        layout.setRows(3);
        layout.setColumns(3);
        layout.setIsSquare(true);
        layout.setBackgroundDrawable(composedBackground);
        layout.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);

        final App app = (App) getApplication();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
        // When OTAP text is shown above the pages, the grid gets no top margin; otherwise twice
        // the side margin. Example at density 2.0: 80 px top, 40 px left and right, 80 px bottom.
        int marginTop = TextUtils.isEmpty(app.otapInformation) ? sideMargin * 2 : 0;
        lp.setMargins(sideMargin, marginTop, sideMargin, sideMargin * 2);
        layout.setLayoutParams(lp);

        return layout;
    }

    /**
     * Builds a grid button from a drawable resource, using the label also as its content
     * description for accessibility. Each button made here is registered as a branding observer
     * and kept in homeButtonList, so onDestroy can unregister it.
     */
    private HomeButton createHomeButton(int bkgrColor, int drawableId, String text, View.OnClickListener listener, String id) {
        ViewGroup.MarginLayoutParams contentParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        HomeButton button = new HomeButton(getBaseContext(), id);
        button.setText(text);
        button.setLayoutParams(contentParams);
        button.setImageResource(drawableId);
        button.setBackgroundColor(bkgrColor);
        button.setOnClickListener(listener);
        button.setContentDescription(text);

        App app = (App) getApplication();
        app.branding.registerObserver(button);
        homeButtonList.add(button);

        return button;
    }

    private void createMenus() {
        final App app = (App) getApplication();
        if (app.serverInterfaceVersion != null && !app.serverInterfaceVersion.isOlderThan("1.1.2.0")) {
            createWorkAtHomeMenu();
        }
        createPersonMenu();

        setWorkAtHomeButton();

    }

    /**
     * Factory for the MY_ACTIONS key, also one of the default buttons; it always adds a button and
     * returns true.
     */
    @HomeButtonIdentifier(value = "MY_ACTIONS")
    private boolean createMyActionsButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(157, 190, 18), R.drawable.ic_home_reports,
                getString(R.string.text_homebutton_myactions), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToMyActionsScreen(HomeActivity.this);
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();

                        }
                    }
                }, "MY_ACTIONS"));
        return true;

    }

    /**
     * Factory for the MY_ASSETS key, also one of the default buttons; it always adds a button and
     * returns true.
     */
    @HomeButtonIdentifier(value = "MY_ASSETS")
    private boolean createMyAssetsButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(119, 136, 153), R.drawable.ic_home_assets,
                getString(R.string.text_homebutton_myassets), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            HashMap<String, Object> data = new HashMap<>();
                            data.put("key_pn_code", 0);
                            app.getNavigationFactory().goToMyAssetScreen(HomeActivity.this);
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();
                        }
                    }
                }, "MY_ASSETS"));
        return true;

    }

    /**
     * Factory for the MY_MEETING key, also one of the default buttons; its HomeButton id is
     * MY_MEETINGS.
     */
    @HomeButtonIdentifier(value = "MY_MEETING")
    private boolean createMyMeetingsButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(186, 128, 191), R.drawable.ic_home_meetings,
                getString(R.string.text_homebutton_mymeetings), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToMyReservationScreen(HomeActivity.this);
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();
                        }
                    }
                }, "MY_MEETINGS"));
        return true;

    }

    /**
     * Factory for BURN_NFC, with the same NFC checks as BURN_SENSOR: nothing is added, and false
     * returned, when NFC is absent or switched off.
     */
    @HomeButtonIdentifier(value = "BURN_NFC")
    private boolean createNfcBurnViewButton(GridLayout layout, ButtonDetails buttondetails) {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return false;
        }
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }

        layout.addView(createHomeButton(Color.rgb(136, 136, 136), R.drawable.ic_burn_nfc,
                getString(R.string.text_homebutton_burn_nfc), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (cooldown == false) {
                            cooldown = true;
                            // The inherited progress dialog is shown while the writer screen
                            // opens; onStop dismisses it once this activity is hidden.
                            progress.setMessage(getString(R.string.progress_message_open_scanner));
                            progress.show();
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToQrToNFCWriterScreen(HomeActivity.this, true, null);
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();

                        }
                    }
                }, "BURN_NFC"));
        return true;
    }

    /**
     * Builds the profile dialog anchored at the bottom left, sized to its content, with no title
     * and a transparent background. The layout params are edited on the object from getAttributes
     * and applied by setAttributes at the end.
     */
    private void createPersonMenu() {
        personMenu = new Dialog(this);
        personMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        personMenu.setContentView(R.layout.person_menu);
        personMenu.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = personMenu.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The y offset lifts the dialog up from the bottom edge; example: 50 dp at density 2.0 is
        // 100 px.
        lp.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        lp.dimAmount = 0;

        View logout = personMenu.findViewById(R.id.btn_logout);
        View editPerson = personMenu.findViewById(R.id.btn_edit_person);

        final App app = (App) getApplication();

        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu is dismissed first, so it does not stay open under the confirmation
                // dialog.
                personMenu.dismiss();
                onLogoutButtonClick(v);
            }
        });

        editPerson.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                personMenu.dismiss();
                HashMap<String, Object> data = new HashMap<String, Object>();
                // me is non-null here: the menu is only shown from the photo handler, which checks
                // me, or from setPerson's handler, which is only set up for a non-null me.
                data.put("key_pn_code", me.uniqueID);
                app.getNavigationFactory().goToPersonDetailsScreen(HomeActivity.this, data, true);
            }
        });

        personMenu.getWindow().setAttributes(lp);

    }

    /**
     * The scanner button has no annotation; addButtonsToLayout calls this directly, so the scanner
     * is present on every home screen under the id SCANNER.
     */
    private void createScannerButton(GridLayout layout) {
        layout.addView(createHomeButton(Color.rgb(63, 170, 220), R.drawable.ic_home_qr,
                getString(R.string.text_homebutton_scanner), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToBarcodeScannerScreen(HomeActivity.this);
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();
                        }
                    }
                }, "SCANNER"));

    }

    /**
     * Factory for the MY_PEOPLE_SEARCH key, also one of the default buttons; its HomeButton id is
     * SEARCH_PERSON.
     */
    @HomeButtonIdentifier(value = "MY_PEOPLE_SEARCH")
    private boolean createSearchPersonsButton(GridLayout layout, ButtonDetails buttondetails) {

        layout.addView(createHomeButton(Color.rgb(204, 6, 29), R.drawable.ic_home_search,
                getString(R.string.text_homebutton_people), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!cooldown) {
                            cooldown = true;
                            App app = (App) getApplication();
                            app.getNavigationFactory().goToSearchPersonScreen(HomeActivity.this);
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    cooldown = false;
                                }
                            }.start();

                        }
                    }
                }, "SEARCH_PERSON"));
        return true;

    }

    /**
     * Factory for the MY_WEBPAGE key. Unlike the other factories it reads buttondetails, taking
     * its url, color, title, subtitle and icon from the head display values, so it needs real
     * details.
     */
    @HomeButtonIdentifier(value = "MY_WEBPAGE")
    private boolean createWebViewButton(GridLayout layout, ButtonDetails buttondetails) {
        InformationValue head = buttondetails.getHeadDisplayValues();
        // A relative url from the settings is resolved against the web service base url.
        final String url = RelativePathUtil.getAbsoluteUrl(WebServiceData.getInstance().getUrl(), head.extraData.get("url"));
        int bkgrColor;
        if (!TextUtils.isEmpty(head.extraData.get("color"))) {
            // The color is parsed as hexadecimal and ORed with 0xff000000, so alpha is always
            // full. Example: "FF8800" gives 0x00FF8800, then 0xFFFF8800, an opaque orange. A
            // non-hex value throws NumberFormatException; reached through reflection, it ends in
            // the catch in addButtonsToLayout and no button is added.
            bkgrColor = (int) Long.parseLong(head.extraData.get("color"), 16) | 0xff000000;// by
                                                                                       // default
                                                                                       // set
                                                                                       // full
                                                                                       // alpha
        } else {
            // With no color given, the button falls back to gray.
            bkgrColor = Color.GRAY;
        }
        final String title = head.title;
        final String subTitle = head.subTitle;
        
        // The title labels the button; the subtitle is passed on as the web page title for the
        // next screen.
        layout.addView(createDynamicHomeButton(bkgrColor, head.iconKey, title, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!cooldown) {
                    cooldown = true;
                    
                    // The url is only checked at tap time; when it is invalid, an info message
                    // appears and the cooldown clears at once, so the next tap needs no one-second
                    // wait.
                    if (!URLUtil.isValidUrl(url)) {
                        Notifier.info(getString(R.string.text_error_url_invalid));
                        cooldown = false;
                        return;
                    }
                    
                    App app = (App) getApplication();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("key_web_page_title", subTitle);
                    data.put("key_web_page_url", url);
                    app.getNavigationFactory().goToWebViewScreen(HomeActivity.this, data);
                    new CountDownTimer(1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            cooldown = false;
                        }
                    }.start();

                }
            }
        }));
        return true;
    }

    /**
     * Builds the availability dialog anchored at the bottom right, laid out like the profile menu.
     * Each of its five entries dismisses it and then calls changeLocation with its own
     * availability; UNDEFINED has no entry.
     */
    private void createWorkAtHomeMenu() {
        workAtHomeMenu = new Dialog(this);
        workAtHomeMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        workAtHomeMenu.setContentView(R.layout.work_location_menu);
        workAtHomeMenu.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = workAtHomeMenu.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.dimAmount = 0;

        // These lookups search the dialog's content view, set just above, not the activity layout.
        View freButton = workAtHomeMenu.findViewById(R.id.btn_free);
        View workAtHomeButton = workAtHomeMenu.findViewById(R.id.btn_home_work);
        View carButton = workAtHomeMenu.findViewById(R.id.btn_car);
        View officeButton = workAtHomeMenu.findViewById(R.id.btn_work);
        View privateButton = workAtHomeMenu.findViewById(R.id.btn_private);

        freButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workAtHomeMenu.dismiss();
                changeLocation(PersonAvailability.FREE);
            }

        });

        workAtHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workAtHomeMenu.dismiss();
                changeLocation(PersonAvailability.AT_HOME);
            }

        });

        carButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workAtHomeMenu.dismiss();
                changeLocation(PersonAvailability.TRAVEL);
            }

        });

        officeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workAtHomeMenu.dismiss();
                changeLocation(PersonAvailability.AT_WORK);
            }

        });

        privateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workAtHomeMenu.dismiss();
                changeLocation(PersonAvailability.PRIVATE);
            }

        });

        workAtHomeMenu.getWindow().setAttributes(lp);

    }

    /**
     * Asks for confirmation, then logs out through the account manager. On success it deletes the
     * person map file, clears personal data and the cache, and restarts from the startup flow; on
     * failure it shows an error popup and stays on this screen.
     */
    private void doNormalLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_menu_delete_account);
        builder.setMessage(R.string.text_dialog_delete_confirmation);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final App app = (App) getApplication();
                progress.setMessage(getString(R.string.text_progress_unregistering_device));
                progress.show();
                // Read while the account exists, as the file name comes from it.
                final String personMapFilename = new MostUsedPersonMap(HomeActivity.this).getFilename();

                // The callback gets null on success and the failing exception otherwise; the
                // progress dialog is dismissed in both cases.
                PlanonAccountManager.getInstance().logout(new IResultHandler<Exception>() {

                    @Override
                    public void onComplete(Exception result) {
                        progress.dismiss();
                        if (result == null) {

                            // The filename may be null, in which case no file is deleted; the
                            // outcome of the deletion is only logged.
                            if (personMapFilename != null) {
                                XLog.debug("Personmap deleted success? "
                                        + getBaseContext().deleteFile(personMapFilename));
                            }
                            app.clearPersonalData();

                            app.emptyCache();
                            app.getNavigationFactory().startUp(HomeActivity.this, false);

                        } else {
                            Notifier.errorPopup(null, result.getMessage(), result);
                        }
                    }
                });

            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no op
            }
        });

        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * Same flow as doNormalLogout but through logoutTwoWay; onLogoutButtonClick chooses it when
     * the current user is two-way.
     */
    private void doTwoWayLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_menu_delete_account);
        builder.setMessage(R.string.text_dialog_delete_confirmation);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                progress.setMessage(getString(R.string.text_progress_unregistering_device));
                progress.show();

                final App app = (App) getApplication();
                // Read while the account exists, as the file name comes from it.
                final String personMapFilename = new MostUsedPersonMap(HomeActivity.this).getFilename();
                
                PlanonAccountManager.getInstance().logoutTwoWay(new IResultHandler<Exception>() {
                    
                    @Override
                    public void onComplete(Exception result) {
                        progress.dismiss();
                        if (result == null) {

                            if (personMapFilename != null) {
                                XLog.debug("Personmap deleted success? "
                                        + getBaseContext().deleteFile(personMapFilename));
                            }
                            app.clearPersonalData();
                            app.emptyCache();
                            app.getNavigationFactory().startUp(HomeActivity.this, false);

                        } else {
                            Notifier.errorPopup(null, result.getMessage(), result);
                        }
                    }
                });
                
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no op
            }
        });

        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * Makes the photo open the profile menu, shows any cached bitmap at once, then starts a
     * background load. It runs on every onResume with a known person, so the click handler is set
     * again each time.
     */
    private void downloadPersonImage(Person person, IconInformation iconInfo) {
        final ImageView personImage = (ImageView) findViewById(R.id.person_image);
        personImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (me != null) {
                    personMenu.show();
                }
            }

        });
        final ImageTask task = new ImageTask(this, iconInfo, this);
        // The cached image fills the photo while the task runs; with no cached image, whatever the
        // view already showed stays.
        Bitmap bitmap = ImageCacheUtils.getCachedImage(this, iconInfo);
        if (bitmap != null) {
            personImage.setImageBitmap(bitmap);
        }

        task.setOnResultHandler(new IResultHandler<Bitmap>() {

            @Override
            public void onComplete(Bitmap result) {
                // The downloaded bitmap replaces the photo only when the task reports a new
                // version.
                if (task.hasNewVersion()) {
                    personImage.setImageBitmap(result);
                }
            }
        });
        task.runTask();
    }

    /**
     * The pager is created first because addButtonsToLayout adds pages to it, and it is attached
     * to the container only after all pages exist.
     */
    private void initPagerHelper() {
        pagerHelper = new ViewPagerHelper(this);
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        addButtonsToLayout();
        pagerHelper.addViewPagerToLayout(container);
        // lastPage is applied after the pages exist, and the listener below keeps it current as
        // the user swipes.
        pagerHelper.setCurrentPage(lastPage);
        pagerHelper.indicator.setOnPageChangedListener(new IndicatorLineView.OnPageChangedListener() {

            @Override
            public void onPageChanged(int position) {
                lastPage = position;
            }
        });
    }

    /**
     * Does nothing without a signed-in person; otherwise the account type picks which logout
     * confirmation to show.
     */
    private void onLogoutButtonClick(View v) {
        if (me == null) {
            return;
        }
        if (PlanonAccountManager.getInstance().isCurrentUserTwoWay()) {
            doTwoWayLogout();
        } else {
            doNormalLogout();
        }
    }

    /**
     * Fills the header from the person's head display values; a null person leaves it untouched.
     * The photo is only loaded when an image key exists; updatePersonImage is the path that also
     * falls back to an icon built from the person.
     */
    private void setPerson(Person person) {
        if (person != null) {
            TextView personNameTextView = (TextView) findViewById(R.id.person_name);
            TextView personDepartmentTextView = (TextView) findViewById(R.id.person_department);
            View button = findViewById(R.id.person_info_container);
            // Tapping the name and department area opens the profile menu, like tapping the photo.
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    personMenu.show();
                }
            });
            InformationValue head = person.getHeadDisplayValues();
            personNameTextView.setText(head.title);
            personDepartmentTextView.setText(head.subTitle);
            if (head.imageKey != null) {
                downloadPersonImage(person, head.imageKey);
            }
            ImageButton availability = (ImageButton) findViewById(R.id.btn_work_at_home);
            // Same availability-to-icon mapping as in changeLocation.
            switch (person.availability) {
                case FREE:
                    availability.setImageResource(R.drawable.ic_workathome_free);
                    break;
                case AT_HOME:
                    availability.setImageResource(R.drawable.ic_workathome_home);
                    break;
                case TRAVEL:
                    availability.setImageResource(R.drawable.ic_workathome_driving);
                    break;
                case AT_WORK:
                    availability.setImageResource(R.drawable.ic_workathome_work);
                    break;
                case PRIVATE:
                    availability.setImageResource(R.drawable.ic_workathome_private);
                    break;
                case UNDEFINED:
                    availability.setImageResource(R.drawable.ic_undefined_questionmark);
                    break;
                default:
                    break;

            }

        }
    }

    private void setWorkAtHomeButton() {
        View button = findViewById(R.id.btn_work_at_home);
        final App app = (App) getApplication();
        // app.mobileSettings may be null, as addButtonsToLayout also handles.
        if (app.serverInterfaceVersion == null || app.serverInterfaceVersion.isOlderThan("1.1.2.0")
                || (app.mobileSettings != null
                        && app.mobileSettings.listOfDisabledUsecases.contains("WORK_HOME"))) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (me != null) {
                        workAtHomeMenu.show();
                    }
                }
            });
            // The version-details long press is only attached while the button is visible.
            addInfoButtonOnPrivacySettingsLongClick(button);
        }
    }

    /**
     * With a signed-in person it enables external inputs and fills the header; otherwise it
     * deactivates all accounts, clears the theme and opens settings.
     */
    private void setupPersonInformation() {
        final App app = (App) getApplication();
        if (me != null) {
            enableExternalInputs();
            setPerson(me);
        } else {
            PlanonAccountManager.getInstance().deactivateAllAccounts();
            app.branding.setTheme(null);
            app.getNavigationFactory().goToSettings(this, false);
        }
    }

    /**
     * Expects me to be non-null, which onResume checks. Without an image key, the icon information
     * is built from the person's unique id and name with the Person type.
     */
    private void updatePersonImage() {
        InformationValue head = me.getHeadDisplayValues();
        if (head.imageKey != null) {
            downloadPersonImage(me, head.imageKey);
        } else {
            downloadPersonImage(me, new IconInformation(me.uniqueID, me.name, PnType.Person));
        }
    }

    /**
     * Only delegates to the base activity's branding.
     */
    @Override
    public void brand(BrandingTheme brandingTheme, boolean animate) {
        super.brand(brandingTheme, animate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: menus first, so setPerson's handlers have a menu
        // to show, then the pages, then the person header.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        final App app = (App) getApplication();
        // Read once here; onResume does not read it again.
        me = PlanonAccountManager.getInstance().getActiveAccountPerson();

        TextView OTAPText = (TextView) findViewById(R.id.otap_text);
        // The OTAP text is shown only when non-empty; createGridLayout applies the same test to
        // choose the grid's top margin.
        if (!TextUtils.isEmpty(app.otapInformation)) {
            XLog.debug(app.otapInformation);
            OTAPText.setText(app.otapInformation);
            OTAPText.setVisibility(View.VISIBLE);
        } else {
            OTAPText.setVisibility(View.GONE);
        }

        XLog.debug("onCreate HomeActivity");

        createMenus();
        initPagerHelper();
        setupPersonInformation();

        // check for notification intent extras
        Intent intent = getIntent();
        if (intent.getBooleanExtra("notification", false)) {
            // The flag is removed, so reading this intent again does not trigger the notification
            // navigation a second time.
            intent.removeExtra("notification");

            String uniqueID = intent.getStringExtra("uniqueId");
            // A missing type falls back to 0 before the navigation factory parses the
            // notification.
            final short type = intent.getShortExtra("type", (short) 0);
            
            app.getNavigationFactory().parseNotification(this, uniqueID, type);

        }
        // The theme stored under THEMING in the account data is applied without animation.
        brand((BrandingTheme) PlanonAccountManager.getInstance().getObjectDataFromAccount("THEMING",
                BrandingTheme.class), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        /*
         * Show the settings menu item on the home screen.
         */
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        // The settings item is made visible here, if the menu has one.
        if (settingsItem != null) {
            settingsItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        final App app = (App) getApplication();
        // For users not signed in through SSO, leaving the home screen resets the client's logout
        // state and clears the stored login details.
        if (!PlanonAccountManager.getInstance().isCurrentUserSSO()) {
            WebServiceClient.getInstance().resetLogoutState();
            WebServiceData.getInstance().setLoginDetails(null);
        }
        // homeButtonList was filled in addButtonsToLayout during onCreate; buttons made by
        // createDynamicHomeButton are not in it.
        for (HomeButton b : homeButtonList) {
            app.branding.unregisterObserver(b);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            App app = (App) getApplication();
            app.getNavigationFactory().goToSettings(this, true);
        }
        // Returns true for every item, marking each one as handled, including items other than
        // settings.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no person, the redirect to settings runs again; otherwise the photo is refreshed
        // from cache and server.
        if (me == null) {
            setupPersonInformation();
        } else {
            updatePersonImage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The progress dialog and both menus are closed, so none stays showing while this activity
        // is not visible.
        progress.dismiss();
        if (workAtHomeMenu != null && workAtHomeMenu.isShowing()) {
            workAtHomeMenu.dismiss();
        }
        if (personMenu != null && personMenu.isShowing()) {
            personMenu.dismiss();
        }

    }

    @Override
    public void unbrand() {
        // Without branding, the action bar title reverts to the main activity title.
        ActionbarTitleColorSetter.setTitle(this, R.string.title_activity_main);
    }

}
