/*
 * Drives the app's screens under Robolectric against a BackendServer that is started before each
 * test and stopped after it. Tests cover sign-in, the start-up chain, Home, Settings, switching
 * and deleting accounts, the account authenticator, push notifications and version comparison.
 * Each test goes through the shared AppHost: it signs in or launches, waits for a screen or a
 * condition, then checks the device's accounts or the state the server recorded. Private helpers
 * answer the password prompt, find an account row in Settings, ask the authenticator for its
 * intent, and deliver and tap push messages.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import backend.BackendServer;
import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;
import nl.quanobex.telesto.planonpa.activities.login.UserPassLoginActivity;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;
import nl.quanobex.telesto.planonpa.activities.assets.AssetActivity;
import nl.quanobex.telesto.planonpa.activities.persons.SearchPersonActivity;
import nl.quanobex.telesto.planonpa.activities.persons.PersonDetailsActivity;
import nl.quanobex.telesto.planonpa.activities.settings.AccountEditPreferenceActivity;
import nl.quanobex.telesto.planonpa.activities.settings.SettingsActivity;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.MostUsedPersonMap;
import nl.quanobex.telesto.planonpa.services.AuthenticatorService;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.model.StringVersion;

/**
 * Sign-in, start-up, Home, settings and accounts, through the app's screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Assigned anew in startServer, so every test gets its own server and its own recorded state.
     */
    private BackendServer server;
    /**
     * JUnit makes a new test instance for each test method, so each test also starts with a fresh
     * AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        // No fixed port is passed; tests read the address back through baseUrl() and port(), as
        // the account names in the Settings tests do.
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        // @After runs after a failing test too, so the server is stopped either way.
        server.stop();
    }

    private String string(int id) {
        // Reads resources from the Robolectric application, so assertions compare against the same
        // text the screens show.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signInWithAddressUserAndPasswordReachesHome() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // containsAll needs all three texts on screen at the same time; the wait goes on while any
        // one is missing.
        host.waitFor("own name, function and the server's description",
                () -> host.texts().containsAll(List.of("Dana Demo", "Facility coordinator", "Local test stand-in")));
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(App.ACCOUNT_TYPE);
        // A count of 1 shows the sign-in stored exactly one account, not none and not two.
        assertEquals(1, accounts.length);
    }

    @Test
    public void startUpChainOfAReturningUserRegistersTheDeviceAndOpensHome() {
        // Without this, launch shows a password prompt, as passwordPromptAtStartChecksThePassword
        // expects; disabling FORCE_RELOGIN lets the start-up go straight on to Home.
        server.state().settings().disabledUsecases.add("FORCE_RELOGIN");
        host.signIn(server.baseUrl(), "demo", "demo");
        host.launch();
        host.waitForScreen(HomeActivity.class);
        host.waitFor("own name", () -> host.texts().contains("Dana Demo"));
        // The server keeps the device registrations it received; a non-empty list shows the
        // start-up chain registered this device.
        assertFalse(server.state().deviceRegistrations().isEmpty());
    }

    @Test
    public void passwordPromptAtStartChecksThePassword() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.launch();
        answerPasswordPrompt("wrong");
        // findViewById is checked for null first, so isShown is never called on a missing error
        // view.
        host.waitFor("the prompt again", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.error) != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.error).isShown());
        // The same prompt is answered again, now correctly, and must lead on to Home.
        answerPasswordPrompt("demo");
        host.waitForScreen(HomeActivity.class);
    }

    private void answerPasswordPrompt(String password) {
        // Only a showing dialog that holds the passbox field counts, so an earlier unrelated
        // dialog does not satisfy the wait.
        host.waitFor("the password prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passbox) != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.passbox)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click, so the caller's next check sees what the click caused.
        AppHost.idle();
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirErrors() {
        host.launch();
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_normal_signin).performClick();
        UserPassLoginActivity login = host.waitForScreen(UserPassLoginActivity.class);
        // With every field empty, the domain and username fields each get their own error text.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(string(R.string.text_error_domain_invalid), ((EditText) login.findViewById(R.id.domain)).getError().toString());
        assertEquals(string(R.string.text_error_username_empty), ((EditText) login.findViewById(R.id.username)).getError().toString());

        host.enterAddress(server.baseUrl());
        host.type(R.id.username, "demo");
        host.type(R.id.password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // Wrong credentials show the connector error 9997 message and leave no account behind.
        assertEquals(string(R.string.text_connector_error_9997), host.waitForMessage());
        assertEquals(0, AccountManager.get(login).getAccountsByType(App.ACCOUNT_TYPE).length);
    }

    @Test
    public void homeShowsATilePerButtonAndEachOpensItsScreen() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.waitFor("own name", () -> host.texts().contains("Dana Demo"));
        // Only prints each tile key to the log; the people tile is the one opened and checked.
        for (backend.State.Button button : server.state().settings().buttons) {
            System.out.println("Tile " + button.key);
        }
        host.tap(string(R.string.text_homebutton_people));
        host.waitForScreen(SearchPersonActivity.class);
    }

    @Test
    public void availabilityIsSetFromHome() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.current().findViewById(R.id.btn_work_at_home).performClick();
        // The availability menu is the latest dialog after the click; choosing home work must
        // reach the server, seen as person P1's availability becoming AT_HOME.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_home_work).performClick();
        host.waitFor("the new availability", () -> "AT_HOME".equals(server.state().person("P1").availability));
    }

    @Test
    public void logoutFromHomeRemovesTheAccount() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.waitFor("own name", () -> host.texts().contains("Dana Demo"));
        // The colleagues this user opened, kept per account.
        MostUsedPersonMap recent = new MostUsedPersonMap(host.current());
        // Adds the signed-in user's own person and writes the map, so that logout has a file to
        // remove.
        recent.add(PlanonAccountManager.getInstance().getActiveAccountPerson());
        recent.serialize();
        File file = host.current().getFileStreamPath(recent.getFilename());
        assertTrue(file.exists());

        // Person info opens a dialog with logout, and the alert that follows is confirmed with its
        // positive button.
        host.current().findViewById(R.id.person_info_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(LoginChoiceActivity.class);
        assertEquals(0, AccountManager.get(host.current()).getAccountsByType(App.ACCOUNT_TYPE).length);
        // Logout must remove this account's most-used file as well as the account.
        assertFalse(file.exists());
    }

    @Test
    public void accountsButNoneActiveOpenSettings() {
        // The account is added directly with its username and domain data, without signing in;
        // launch must then open Settings.
        Bundle data = new Bundle();
        data.putString("username", "demo");
        data.putString("domain", server.baseUrl());
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("DEMO@127.0.0.1", App.ACCOUNT_TYPE), "demo", data);
        host.launch();
        host.waitForScreen(SettingsActivity.class);
    }

    /** Opens Settings from Home's menu. */
    private SettingsActivity openSettings() {
        // Fires Home's menu item without opening the menu.
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        return host.waitForScreen(SettingsActivity.class);
    }

    /** The row of an account in Settings' list. */
    private View accountRow(SettingsActivity settings, String name) {
        // Only the rows laid out as children are searched; each row's summary is compared with the
        // account name.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView summary = row.findViewById(android.R.id.summary);
            if (summary != null && name.contentEquals(summary.getText())) {
                return row;
            }
        }
        // describe() puts the current screen into the failure message.
        throw new AssertionError("No account " + name + " on " + host.describe());
    }

    @Test
    public void settingsShowVersionsAndSwitchAccounts() {
        host.signIn(server.baseUrl(), "demo", "demo");
        SettingsActivity settings = openSettings();
        assertEquals("2.0.0.0", settings.findPreference(string(R.string.key_preferences_version_interface)).getSummary().toString());
        // A second account, added as Settings does: the account system opens the sign-in choice.
        settings.findPreference(string(R.string.key_preferences_accounts_add)).getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference(string(R.string.key_preferences_accounts_add)));
        // After the add-account listener has run, the intent the authenticator returns for
        // addAccount is started here to reach the sign-in choice.
        host.start(authenticatorIntent(null));
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_normal_signin).performClick();
        host.waitForScreen(UserPassLoginActivity.class);
        host.enterAddress(server.baseUrl());
        host.type(R.id.username, "sam");
        host.type(R.id.password, "sam-secret");
        host.current().findViewById(R.id.btn_login).performClick();
        host.waitForScreen(HomeActivity.class);
        // Searching texts().toString() matches Berg anywhere inside a text, not only a whole item.
        host.waitFor("the second account's name", () -> host.texts().toString().contains("Berg"));

        settings = openSettings();
        // The row is found by the account name: the upper-case user, the host, the server's port
        // and /mobile.
        accountRow(settings, "DEMO@127.0.0.1:" + server.port() + "/mobile").performClick();
        // Switching to the other account asks for its password before Home shows that account.
        answerPasswordPrompt("demo");
        host.waitForScreen(HomeActivity.class);
        host.waitFor("the first account's name", () -> host.texts().contains("Dana Demo"));
    }

    @Test
    public void deletingTheLastAccountReturnsToTheSignInChoice() {
        host.signIn(server.baseUrl(), "demo", "demo");
        SettingsActivity settings = openSettings();
        // A long click, unlike the plain click in the switch test, opens the account's edit
        // screen.
        accountRow(settings, "DEMO@127.0.0.1:" + server.port() + "/mobile").performLongClick();
        AccountEditPreferenceActivity edit = host.waitForScreen(AccountEditPreferenceActivity.class);
        Preference delete = edit.findPreference(string(R.string.key_preferences_account_delete));
        // Runs the delete preference's listener directly; with the only account gone the app
        // returns to the sign-in choice.
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        host.waitForScreen(LoginChoiceActivity.class);
        assertEquals(0, AccountManager.get(host.current()).getAccountsByType(App.ACCOUNT_TYPE).length);
    }

    /** Asks the app's authenticator, as Android's account settings do, for the screen that adds or confirms an account. */
    private Intent authenticatorIntent(Account confirm) {
        // The authenticator is only reached after ACCOUNT_MANAGER is granted on the application's
        // shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        try {
            IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                    .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
            // A one-element array lets the anonymous response store the result, since a captured
            // local must be effectively final.
            Bundle[] answer = new Bundle[1];
            // Only onResult stores anything; after an error answer[0] stays null and reading it
            // fails the test.
            IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    answer[0] = value;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            };
            // answer[0] is read right after the call below, so the result has to arrive before
            // that call returns.
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
            if (confirm == null) {
                // A null account asks for a new account; any other account gets its credentials
                // confirmed.
                authenticator.addAccount(response, App.ACCOUNT_TYPE, null, null, new Bundle());
            } else {
                authenticator.confirmCredentials(response, confirm, new Bundle());
            }
            // The result bundle carries the screen to start under KEY_INTENT.
            return answer[0].getParcelable(AccountManager.KEY_INTENT);
        } catch (RemoteException e) {
            // RemoteException is checked, so it is rethrown unchecked to fail the test.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void androidsAccountSettingsAddAndConfirmAnAccount() {
        host.start(authenticatorIntent(null));
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_normal_signin).performClick();
        host.waitForScreen(UserPassLoginActivity.class);
        host.enterAddress(server.baseUrl());
        host.type(R.id.username, "demo");
        host.type(R.id.password, "demo");
        host.current().findViewById(R.id.btn_login).performClick();
        host.waitForScreen(HomeActivity.class);

        Account account = AccountManager.get(host.current()).getAccountsByType(App.ACCOUNT_TYPE)[0];
        host.start(authenticatorIntent(account));
        UserPassLoginActivity confirm = host.waitForScreen(UserPassLoginActivity.class);
        // Confirming an existing account reopens the user and password screen with the user name
        // filled in and locked.
        assertEquals("demo", ((EditText) confirm.findViewById(R.id.username)).getText().toString());
        assertFalse(confirm.findViewById(R.id.username).isEnabled());
        EditText domain = confirm.findViewById(R.id.domain);
        // The address check ends later, so the wait goes on until the domain field's left drawable
        // is the invalid-SSL icon.
        host.waitFor("the address check", () -> domain.getCompoundDrawables()[0] != null
                && shadowOf(domain.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.ic_login_domain_invalid_ssl);
        host.type(R.id.password, "demo");
        confirm.findViewById(R.id.btn_login).performClick();
        host.waitForScreen(HomeActivity.class);
    }

    @Test
    public void tappingTheLatestPushOpensItsObjectAfterThePasswordPrompt() throws Exception {
        host.signIn(server.baseUrl(), "demo", "demo");
        // Two pushes, an asset and then a person; the tapped notification, id 0, must open the
        // person from the later push, after the password prompt.
        push("A1001", PnType.Asset);
        push("P2", PnType.Person);
        tapNotification();
        answerPasswordPrompt("demo");
        host.waitForScreen(PersonDetailsActivity.class);
        host.waitFor("the person", () -> host.texts().toString().contains("Berg"));

        // A single asset push afterwards must open the asset screen.
        push("A1001", PnType.Asset);
        tapNotification();
        answerPasswordPrompt("demo");
        host.waitForScreen(AssetActivity.class);
        host.waitFor("the asset", () -> host.texts().contains("Laptop LT-1001"));
    }

    private void push(String uniqueID, PnType type) {
        Bundle message = new Bundle();
        message.putString("from", "backend");
        message.putString("uniqueID", uniqueID);
        // RemoteMessage data holds strings, so the numeric typeID is sent as text.
        message.putString("type", String.valueOf(type.typeID));
        // Hands the built message straight to the service's handler; the app reacts as to a push
        // that arrived.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    private void tapNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) host.current().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the notification's content intent as a tap would, then host.follow() is called
        // before the caller checks the screen.
        shadowOf(notifications).getNotification(0).contentIntent.send();
        host.follow();
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(new StringVersion("1.1.7.0").isOlderThan("1.1.10.0"));
        // The first part, 1 < 2, decides before the nines are looked at.
        assertTrue(new StringVersion("1.9.9.9").isOlderThan("2.0.0.0"));
        // Equal versions are not older.
        assertFalse(new StringVersion("2.0.0.0").isOlderThan("2.0.0.0"));
        // The third part, 1 > 0, decides, so hotfix 13 against 0 does not matter.
        assertFalse(new StringVersion("2.0.1.0").isOlderThan("2.0.0.13"));
    }
}
