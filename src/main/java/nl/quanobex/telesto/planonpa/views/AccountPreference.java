/*
 * Shows one Android account as a row in a preference screen. The title is the account's stored
 * username in upper case, and the summary is the account name, decrypted when the account is
 * flagged. Once the row view is bound, a tap sends a select request and a long press an edit
 * request to the AccountClickListener set through setOnAccountClickListener; with no listener both
 * are ignored. Each time the view is created, the otap_key label and the active-account marker are
 * read from account data through the PlanonAccountManager given to the constructor.
 */
package nl.quanobex.telesto.planonpa.views;

import android.accounts.Account;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.utilities.EncryptionProvider;
import nl.quanobex.telesto.planonpa.utilities.XLog;

/**
 * An implementation of Preference for Accounts.
 */
public class AccountPreference extends Preference {

    private final Account account;
    private AccountClickListener accountClickListener;
    private boolean checked = false;
    private PlanonAccountManager am;
    private TextView otapView;

    public AccountPreference(Context context, PlanonAccountManager accountManager, Account account) {
        super(context);
        setLayoutResource(R.layout.preference_account_base_layout);
        this.am = accountManager;
        this.account = account;
        // The account must carry a non-null username value, since it is upper-cased for the title.
        setTitle(accountManager.getStringDataFromAccount("username", account).toUpperCase());
        String username = account.name;
        // Any non-null username_encrypted value marks account.name as encrypted; otherwise the raw
        // name is shown as the summary.
        if (accountManager.getStringDataFromAccount("username_encrypted", account) != null) {
            username = EncryptionProvider.decrypt(context, account.name);
        }
        setSummary(username);
    }

    /**
     * Reached only from a long press, set up in onBindView.
     */
    private void onPreferenceClick() {
        if (this.accountClickListener != null) {
            this.accountClickListener.onAccountEditClick(this, account);
        }
    }

    /**
     * Reached from a plain tap on the bound row.
     */
    private void onSelectAccountClick() {
        if (this.accountClickListener != null) {
            this.accountClickListener.onAccountSelectClick(this, account);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.setFocusable(true);
        view.setLongClickable(true);
        view.setBackgroundResource(R.drawable.activated_holo_selector);
        // These listeners are installed again on every bind, so the row's click behaviour always
        // routes to the current accountClickListener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAccountClick();
            }
        });

        // Returning true consumes the long press, so it yields only the edit request and not a tap
        // as well.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onPreferenceClick();
                return true;
            }
        });
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);

        // The layout must contain an otap_text TextView; its visibility is set on every creation,
        // so a recycled state never carries over.
        otapView = (TextView) v.findViewById(R.id.otap_text);
        String otap = am.getStringDataFromAccount("otap_key", account);
        if(otap != null){
            otapView.setText(otap);
            otapView.setVisibility(View.VISIBLE);
        } else {
            XLog.debug("No otap");
            otapView.setVisibility(View.GONE);
        }

        // The active marker is only ever made visible here; no branch in this code hides it.
        if (am.getBooleanDataFromAccount("IS_ACTIVE_ACCOUNT", account)) {
            v.findViewById(R.id.active_account_indicator).setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Sets a listener for clicks on this {@link AccountPreference}
     *
     * @param accountClickListener
     *            The {@link AccountClickListener}
     */
    public void setOnAccountClickListener(AccountClickListener accountClickListener) {
        this.accountClickListener = accountClickListener;
    }

    /**
     * The interface for classes that want to be notified of clicks on an
     * {@link AccountPreference}.
     */
    public interface AccountClickListener {

        /**
         * Shared key string, declared here so implementers and callers use the same value.
         */
        String ACCOUNT_KEY = "account";

        /**
         * Called when the edit dialog is requested for an {@link Account}.
         *
         * @param preference
         *            The {@link AccountPreference} which needs the dialog
         * @param account
         *            The account to be edited.
         */
        void onAccountEditClick(AccountPreference preference, Account account);

        void onAccountSelectClick(AccountPreference view, Account account);
    }

}
