/*
 * Decodes a Base64 code into domain, username and password, logs in through LoginHelper, and on
 * success creates or edits an account, makes it active and restarts at the startup screen with a
 * forced relogin. The class is the helper's result listener, so the flow is: public createAccount,
 * then startLogin, then one of the callbacks below. An SSL failure shows a dialog that can retry
 * the login with SSL checking turned off. Every error path uses the handler stored by the public
 * createAccount, so that method must run before any callback.
 */
package nl.quanobex.telesto.planonpa.models;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.utilities.LoginHelper;
import nl.quanobex.telesto.webservice.api.model.Person;

public class UrlAccountCreator implements LoginHelper.OnLoginResultListener {
	private final LoginHelper loginHelper;
	private final Activity context;
	private ITaskResultCallback<Boolean> resultHandler;
	private String domain;
	private String username;
	private String password;
	private String uniqueId;
	private AlertDialog exceptionDialog;

	public UrlAccountCreator(Activity context) {
		this.context = context;

		loginHelper = new LoginHelper(context);
		loginHelper.setOnLoginResultListener(this);
	}

	/**
	 * Writes each byte as two lowercase hex digits, masked to its unsigned value so -1 becomes
	 * "ff". 256 bytes give 512 characters.
	 */
	private String bytArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();

		for (byte b : a) {
			sb.append(String.format("%02x", b & 0xff));
		}

		return sb.toString();
	}

	/**
	 * Uses the domain, username and uniqueId fields filled in by the public createAccount.
	 */
	private void createAccount() {
		Account a = loginHelper.createOrEditAccount(domain, username, uniqueId, "LOGIN_TYPE_TWOWAY");
		PlanonAccountManager.getInstance().setActiveAccount(a);

		// Go to the startup screen with a forced relogin.
		App app = (App)context.getApplication();
		HashMap<String, Object> extras = new HashMap<String, Object>();
		// The flag is passed as the string "true", not as a Boolean.
		extras.put("key_force_relogin", Boolean.TRUE.toString());
		app.getNavigationFactory().goToStartup(context, extras);
	}

	/**
	 * When loginAfterOk is true, OK retries with the stored credentials. The negative button
	 * reports the same way as onLoginCancelled.
	 */
	private void promptUserForSsl(final boolean loginAfterOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_invalid_ssl_dialog);
		builder.setMessage(R.string.text_invalid_ssl_dialog);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Set before startLogin so that the retry runs with SSL checking ignored.
				loginHelper.setIgnoreSSL(true);

				if (loginAfterOk) {
					startLogin();
				}
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resultHandler.onError(null, true);
			}
		});

		exceptionDialog = builder.create();
		exceptionDialog.show();
	}

	private void startLogin() {
		loginHelper.loginTwoWayAuth(domain, username, password, uniqueId);
	}

	public void createAccount(ITaskResultCallback<Boolean> resultHandler, String urlToDecode) {
		this.resultHandler = resultHandler; // Store the result handler

		String decodedUrl = null;

		try {
			// Base64.decode throws IllegalArgumentException on malformed input. The String is
			// built with the platform default charset.
			decodedUrl = new String(Base64.decode(urlToDecode, Base64.DEFAULT));

		} catch (IllegalArgumentException ex) {
			this.resultHandler.onError(new Throwable(context.getString(R.string.text_error_invalid_code)), false);
			return;
		}

		// The decoded code has the form: domain@ @base64(username)@ @password
		int beginUser = decodedUrl.indexOf("@ @");
		// The second search starts just after the first three-character separator, so the two
		// matches are always distinct. For "host@ @X@ @pw", beginUser is 4 and beginPass is 8.
		int beginPass = decodedUrl.indexOf("@ @", beginUser + 3);

		if (beginUser == -1 || beginPass == -1) {
			this.resultHandler.onError(new Throwable(context.getString(R.string.text_error_invalid_code)), false);
			return;
		}

		domain = decodedUrl.substring(0, beginUser);

		// Skips past the separator, so the encoded username in the example is "X", taken from
		// index 7 up to 8.
		beginUser += 3;
		String encodedUsername = decodedUrl.substring(beginUser, beginPass);
		try {
			username = new String(Base64.decode(encodedUsername, Base64.DEFAULT));
		} catch (IllegalArgumentException ex) {
			this.resultHandler.onError(new Throwable(context.getString(R.string.text_error_invalid_code)), false);
			return;
		}

		beginPass += 3;
		// The password is everything after the second separator, including any further separators.
		password = decodedUrl.substring(beginPass);

		// 256 random bytes become a 512-character hex uniqueId. It is added to the end of the
		// password and is also passed separately to the login and to account creation.
		SecureRandom sr = new SecureRandom();
		byte[] randomBytes = new byte[256];
		sr.nextBytes(randomBytes);
		this.uniqueId = bytArrayToHex(randomBytes);
		password += uniqueId;

		startLogin();
	}

	@Override
	public void onLoginCancelled() {
		// Reports a cancellation with a null throwable and the flag set to true.
		resultHandler.onError(null, true);
	}

	@Override
	public void onLoginFailed(Exception e) {
		resultHandler.onError(new Throwable(context.getString(R.string.text_error_login_failed)), false);
	}

	@Override
	public void onLoginSuccess(Person loggedInUser) {
		// The account is created and made active first, so setActiveAccountPerson applies to the
		// new account.
		createAccount();
		PlanonAccountManager.getInstance().setActiveAccountPerson(loggedInUser);
	}

	@Override
	public void onSslCertificateFailed() {
		// Passes true so that accepting the dialog retries the login straight away.
		promptUserForSsl(true);
	}

}
