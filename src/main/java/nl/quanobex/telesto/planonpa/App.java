package nl.quanobex.telesto.planonpa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

import nl.quanobex.telesto.planonpa.activities.iot.IoTScannerObservable;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.factories.NavigationFactory;
import nl.quanobex.telesto.planonpa.models.Branding;
import nl.quanobex.telesto.planonpa.utilities.Foreground;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.MobileEditable;
import nl.quanobex.telesto.webservice.api.model.MobileSettings;
import nl.quanobex.telesto.webservice.api.model.RemoteServerTime;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;
import nl.quanobex.telesto.webservice.model.StringVersion;

/**
 * This class provides holders for all data needed in the application.
 */
public class App extends Application {

    private NavigationFactory navigationFactory;

    /**
     * The branding to use with this app.
     */
    public Branding branding;

    public static final String ACCOUNT_TYPE = "nl.quanobex.telest.account.planonpa";

    public static final int cameraPermission = 1;

    /**
     * The mime type for NFC
     */
    public static final String NFC_MIMETYPE = "application/vnd.telesto";

    /**
     * The individual properties assigned to a user.
     */
    public SmallProperty property;

    public MobileEditable currentEditableMe;

    public boolean stacheMode = false;

    /**
     * The mobile settings currently used.
     */
    public MobileSettings mobileSettings = null;

    public RemoteServerTime serverTime = null;

    public String language = null;

    /**
     * Version of the app server.
     */
    public StringVersion appServerVersion = null;

    /**
     * Version of the interface.
     */
    public StringVersion serverInterfaceVersion = null;

    /**
     * Name and version of self-update file.
     */
    public String otapInformation;

    /**
     * When using a device with multiple screens (like a tablet, multiple windows and a big screen),
     * the real device resolution can be different than the resolution of the margin app window. In
     * this case the window size of the app should still adapt to the layout of the mobile active.
     * This window size is the real X and Y resolution of the device.
     */
    private Point screenSize = null;

    /**
     * IoT scanner observable.
     */
    public IoTScannerObservable ioTScannerObservable;

    /**
     * Check if the locale is one of the available locales. Used in setLocale
     * @param locale    The locale as string.
     * @return true if the locale is available
     */
    private boolean isLocaleValid(String locale) {

        // A null language counts as invalid, so setLocale falls back to the device locale.
        if (locale == null) {
            return false;
        }
        boolean result = false;
        Locale[] locales = Locale.getAvailableLocales();

        for (Locale l : locales) {
            // Compared against Locale.toString(), for example "en_US", so the stored value must
            // use that form.
            if (locale.equals(l.toString())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public void clearPersonalData() {

        serverInterfaceVersion = null;
        appServerVersion = null;
        mobileSettings = null;
        language = null;
        // Only the theme is cleared, and isPersonalDataCleared does not check branding.
        branding.setTheme(null);
        otapInformation = null;
    }

    public void emptyCache() {
        // listFiles returns null when the cache directory cannot be read, and only files at the
        // top level are deleted.
        File cacheDir = this.getExternalCacheDir();
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file: files)
           file.delete();
    }

    public NavigationFactory getNavigationFactory() {
        if (navigationFactory == null) {
            navigationFactory = new NavigationFactory(this);
        }

        return navigationFactory;
    }

    /**
     * The size is cached after the first call, except that the reflection paths return without
     * caching and are queried again on every call.
     */
    public Point getRealWindowSize(WindowManager windowManager) {
        // Check if real window size has been set yet.
        if (screenSize == null) {
            // Retrieve the default display.
            Display display = windowManager.getDefaultDisplay();

            // Retrieve the metrics of the default display.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // Assume for now, the display size is the real window size.
            int realWidth = displayMetrics.widthPixels;
            int realHeight = displayMetrics.heightPixels;

            // Check for Android API 14 (ICE_CREAM_SANDWICH), there we can check if the device is
            // allowed to retrieve screen resolutions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                    return new Point(realWidth, realHeight);
                } catch (Exception ex) {}
            }

            // Check for Android API 17 (JELLY_BEAN_MR1), there we can retrieve the screen
            // resolution.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // This will return the screen resolution in x and y pixels.
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    realWidth = realSize.x;
                    realHeight = realSize.y;
                    return new Point(realWidth, realHeight);
                } catch (Exception ex) {}
            }

            // Set the real window size for the first time.
            screenSize = new Point(realWidth, realHeight);
        }

        return screenSize;
    }

    public boolean isOnline() {

        boolean result = false;

        ConnectivityManager connManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Connected alone is not enough; the network must also be reported available.
            result = networkInfo.isAvailable();
        }

        return result;
    }

    public boolean isPersonalDataCleared() {

        // Matches the fields reset in clearPersonalData, except branding.
        return (serverInterfaceVersion == null
                && appServerVersion == null
                && mobileSettings == null
                && language == null
                && otapInformation == null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        //called when user changes ui/locale settings in android device settings.
        super.onConfigurationChanged(newConfig);

        // A locale stored on the account overrides a device locale change; without one the current
        // language is kept.
        String locale = PlanonAccountManager.getInstance().getStringDataFromAccount("locale");

        if (locale != null) {
            language = PlanonAccountManager.getInstance().getStringDataFromAccount("locale");
            setLocale();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.branding = new Branding();
        ioTScannerObservable = new IoTScannerObservable();

        // Must run before onConfigurationChanged uses PlanonAccountManager.getInstance.
        PlanonAccountManager.Initialize(this);

        // Create foreground monitor.
        Foreground.init(this);
    }

    public void removeBranding() {

        XLog.debug("Branding removed! :(");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the stored preference is removed; the in-memory branding object is kept.
        editor.remove("branding");
        editor.apply();
    }

    public void resetNavigationFactory() {
        navigationFactory = null;

    }

    /**
     * Set locale to language.
     */
    public void setLocale() {

        // An unknown language is replaced by the device default, so language is always set after
        // this method.
        if (!isLocaleValid(language)) {
            // If language is invalid, use device locale.
            String locale = Locale.getDefault().toString();

            XLog.debug(String.format("Locale unknown: %s. Setting to default: %s", language, locale));
            language = locale;
        }

        XLog.debug("Set locale to: " + language);

        // The value is split on "_", so a value such as "en_US" becomes language "en" with
        // country "US".
        String[] parts = language.split("_", 3);
        Locale locale = parts.length == 1 ? new Locale(parts[0])
                : parts.length == 2 ? new Locale(parts[0], parts[1])
                : new Locale(parts[0], parts[1], parts[2]);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Only the base context's resources are updated, so activities that already exist keep
        // their old strings until they are recreated.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
