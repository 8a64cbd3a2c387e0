/*
 * Collects shared string keys, fixed string values and numeric defaults for account and login data
 * in one class, so that the code writing a value and the code reading it use the same literal.
 * Changing a key string makes values stored under the old key unreachable.
 */
package nl.quanobex.telesto.planonpa.models.authentication;

public class AccountConstants
{
    /**
     * Key names. Their exact text matters wherever they are used to store or look up values, so
     * renaming one breaks reading any value already saved under it.
     */
    public static final String USERNAME_KEY = "username";
    public static final String ENCRYPTED_USERNAME_KEY = "username_encrypted";
    public static final String DOMAIN_KEY = "domain";
    public static final String LOGIN_TYPE_KEY = "loginType";
    public static final String LOCALE_KEY = "locale";
    public static final String DEVICE_REGISTERED = "device_registered";
    public static final String DEVICE_VERSION = "device_version";
    public static final String IGNORE_SSL_KEY = "ignoreSSL";
    public static final String REGISTRATION_ID = "device_registration_id";
    public static final String OTAP_KEY = "otap_key";

    public static final String THEMING = "THEMING";
    public static final String MOBILE_SETTINGS = "MOBILE_SETTINGS";
    public static final String VERSION_DETAILS = "VERSION_DETAILS";
    public static final String PERSON_KEY = "PERSON_KEY";

    public static final String IS_FREEFW_VISITED_KEY = "is_freefw_visited";
    public static final String IS_FREEROOM_VISITED_KEY = "is_freeroom_visited";

    /**
     * Fixed values for the login type. Comparisons against them must match these exact strings.
     */
    public static final String LOGIN_TYPE_NORMAL = "LOGIN_TYPE_NORMAL";
    public static final String LOGIN_TYPE_TWOWAY = "LOGIN_TYPE_TWOWAY";
    public static final String LOGIN_TYPE_CLOUD = "LOGIN_TYPE_CLOUD";

    public static final String PROPERTY_KEY = "selected_property";

    public static final String IS_ACTIVE_ACCOUNT = "IS_ACTIVE_ACCOUNT";
    public static final String LOGGED_OUT_KEY = "logged_out";

    /**
     * Server address used when no other server is given.
     */
    public static final String DEFAULT_SERVER =
            "http://server.example/pss";


    /**
     * Both timeouts default to 60. Their unit is decided by the code that reads them.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60;
    public static final int DEFAULT_SOCKET_TIMEOUT = 60;
}
