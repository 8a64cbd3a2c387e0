/*
 * Shows the two login options and starts either the username/password login or the QR scan login,
 * both under one request code. A successful result is handed to the account authenticator, and the
 * activity finishes. A cancelled or failed child login leaves it open so the user can pick again.
 * It observes the application's branding from creation to destruction, applying a theme through
 * brand and restoring the defaults through unbrand. On devices with NFC it turns foreground NFC
 * reading on while resumed and off while paused.
 */
package nl.quanobex.telesto.planonpa.activities.login;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;

public class LoginChoiceActivity extends AccountAuthenticatorActivity implements IBrandable {
    /**
     * The QR scan activity reuses this request code for the login activities it starts itself, so
     * both screens route their child results the same way.
     */
    public static final int AUTHENTICATION_REQUEST = 1;

    /**
     * Stays null on devices without the NFC system feature, which is why onPause and onResume
     * check it before use.
     */
    private NfcHandler nfcHandler;

    @Override
    public void brand(BrandingTheme theme, boolean isLocal) {
        // Each theme entry is optional. A missing title or company name keeps the current text,
        // but a missing background image or app icon switches to the default background or hides
        // the home icon.
        View container = findViewById(R.id.container);
        TextView title = (TextView) findViewById(R.id.title);
        IconInformation icon = theme.imageMap.get("homescreenBackground");
        IconInformation appIcon = theme.imageMap.get("appIcon");
        String actionbarColor = theme.colorMap.get("titleBarColor");
        String homescreenTitle = theme.textMap.get("homescreenTitle");
        String companyTitle = theme.textMap.get("companyTitle");

        if (actionbarColor != null) {
            // The hex is parsed as a long because an eight-digit value such as "80336699"
            // overflows Integer.parseInt. For example "#336699" becomes 0x336699, and the OR turns
            // it into 0xff336699; "80336699" likewise becomes 0xff336699.
            actionbarColor = actionbarColor.startsWith("#") ? actionbarColor.substring(1) : actionbarColor;
            // Force the color to be fully opaque
            getActionBar().setBackgroundDrawable(
                    new ColorDrawable((int) Long.parseLong(actionbarColor, 16) | 0xff000000)
            );
        }

        if (icon != null) {
            // The real window size is used so the cached background image is fetched at screen
            // dimensions; if no bitmap is returned the current background is kept.
            Point size = ((App) getApplication()).getRealWindowSize(getWindowManager());
            Bitmap bitmap = ImageCacheUtils.getCachedImage(this, icon, size.x, size.y);

            if (bitmap != null) {
                container.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        } else {
            container.setBackgroundResource(R.drawable.main_background);
        }

        if (homescreenTitle != null) {
            ActionbarTitleColorSetter.setTitle(this, homescreenTitle);
        }
        if (companyTitle != null) {
            // Builds the greeting as the localized welcome text, a space and the themed company
            // name, matching the form unbrand uses with the default name.
            title.setText(getString(R.string.text_welcome_to) + " " + companyTitle);
        }

        if (appIcon != null) {
            Bitmap bitmap = ImageCacheUtils.getCachedImage(this, appIcon);

            if (bitmap != null) {
                getActionBar().setIcon(new BitmapDrawable(bitmap));
            }
        } else {
            // unbrand turns the home icon back on, so this only lasts while a theme without an app
            // icon is applied.
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancel returns the user to this choice screen
        // without finishing.
        if (requestCode == AUTHENTICATION_REQUEST && resultCode == RESULT_OK) {
            // The extras from the child login are returned to the caller of the account
            // authenticator before this activity finishes.
            setAccountAuthenticatorResult(data.getExtras());
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared web service data needs a context before any login screen uses it.
        WebServiceData.getInstance().setContext(getBaseContext());
        setContentView(R.layout.activity_loginchoice);
        ActionbarTitleColorSetter.setTitle(this, R.string.app_name);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            this.nfcHandler = new NfcHandler(this, "application/vnd.telesto");
        }

        App app = (App) getApplication();

        // Without an active account the branding theme is cleared before this activity registers,
        // so no leftover theme from a previous account is kept.
        if (PlanonAccountManager.getInstance().getActiveAccount() == null) {
            app.branding.setTheme(null);
        }

        app.branding.registerObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        App app = (App) getApplication();
        // Unregistering stops the branding object from holding or calling this destroyed activity.
        app.branding.unregisterObserver(this);
    }

    /**
     * Click handler for the username/password option; its outcome returns through
     * onActivityResult.
     */
    public void onNormalSignInClick(View view) {
        Intent intent = new Intent(this, UserPassLoginActivity.class);

        startActivityForResult(intent, AUTHENTICATION_REQUEST);
    }

    @Override
    protected void onPause() {
        if (nfcHandler != null) {
            nfcHandler.disableForegroundReading(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (nfcHandler != null) {
            nfcHandler.enableForegroundReading();
        }

        super.onResume();
    }

    /**
     * Click handler for the QR scan option, started with the same request code as the normal
     * sign-in.
     */
    public void onTwoWaySignInClick(View view) {
        Intent intent = new Intent(this, QrScanLoginActivity.class);

        startActivityForResult(intent, AUTHENTICATION_REQUEST);
    }

    @Override
    public void unbrand() {
        View container = findViewById(R.id.container);
        TextView title = (TextView) findViewById(R.id.title);

        ActionbarTitleColorSetter.setTitle(this, R.string.app_name);
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.actionbarDefaultBackground)));
        container.setBackgroundResource(R.drawable.main_background);
        title.setText(getString(R.string.text_welcome_to) + " " + getString(R.string.text_company_name));
        getActionBar().setDisplayShowHomeEnabled(true);
    }
}
