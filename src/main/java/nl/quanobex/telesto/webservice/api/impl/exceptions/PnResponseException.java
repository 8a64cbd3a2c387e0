/*
 * Checked exception for error responses from the web service, carrying a text and a numeric error
 * ID that Gson can serialize. getMessage reads the server interface version from the shared
 * WebServiceData instance, so the text it returns depends on that global state at call time.
 */
package nl.quanobex.telesto.webservice.api.impl.exceptions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.model.StringVersion;

/**
 * Exception carrying a message and an error ID from a web service response.
 */

public class PnResponseException extends Exception {

	/* mobi Exceptions */

  public static final int MOBI_APPSERVER_OFFLINE = 103;
  public static final int MOBI_APPSERVER_IN_CONFIG_MODE = 105;
  public static final int MOBI_APPSERVER_STARTING_MODE = 106;
  public static final int MOBI_ARGUMENT_EMPTY = 112;

  /**
   * Codes are not declared in numeric order; each value from 100 to 156, plus 158, appears exactly
   * once.
   */
  public static final int MOBI_LOGIN_FIRST = 100;

  public static final int MOBI_DOUBLE_ACCOUNT_GROUP = 101;

  public static final int MOBI_MOBILE_SETTINGS_LOAD_FAILURE = 102;

  public static final int MOBI_DB_LOAD_ERROR = 104;
  public static final int MOBI_DB_SAVE_ERROR = 122;

  public static final int MOBI_NO_USER_ATTACHED_TO_ACCOUNT = 107;

  public static final int MOBI_IMAGE_UPLOAD_DISABLED = 108;

  public static final int MOBI_SAVE_FILE_FAILURE = 109;
  public static final int MOBI_IMAGE_CORRUPTED = 110;
  public static final int MOBI_ERROR_IN_WEB_REQUEST = 111;
  public static final int MOBI_NOTIFICATION_REGISTER_FAILURE = 113;
  public static final int MOBI_NOTIFICATION_REGISTER_FAILURE_DEVICE = 114;
  public static final int MOBI_NO_CURRENT_RESERVATION = 117;
  public static final int MOBI_CONFIGURATION_ERROR_FLEXPLACE = 115;
  public static final int MOBI_RESERVATION_OUT_OF_HOURS = 116;
  public static final int MOBI_USER_HAS_NO_SPACE = 118;
  public static final int MOBI_ROOM_NOT_EXIST = 119;

	public static final int MOBI_FLEX_NOT_EXIST = 120;
  public static final int MOBI_ORDER_NOT_EXIST = 121;
  public static final int MOBI_ASSET_NOT_EXIST = 123;
  public static final int MOBI_PERSON_NOT_EXIST = 124;
  public static final int MOBI_ARGUMENT_FAILURE = 125;

  public static final int MOBI_USER_SPACE_NOT_LINKED = 126;
  public static final int MOBI_STANDARDORDER_CONFIGURATION_ERROR_FIELD_NOT_FILLED = 127;
  public static final int MOBI_ACTION_FAILED_COMMENT = 128;
  public static final int MOBI_NO_RESERVATION_FOUND = 129;
  public static final int MOBI_RESERVATION_CANT_EXTEND = 130;
  public static final int MOBI_MOBILE_SETTINGS_CONFIG_ERROR = 131;
  public static final int MOBI_RESERVATION_END_BEFORE_BEGIN = 132;
  public static final int MOBI_RESERVATION_OCCUPIED = 133;
  public static final int MOBI_NO_USER_ATTACHED_TO_ACCOUNTGROUP = 134;
  public static final int MOBI_NO_PROPERTY_ATTACHED_TO_ACCOUNT = 135;
  public static final int MOBI_ACTION_NOT_ALLOWED_SAVE = 136;
  public static final int MOBI_ACTION_NOT_ALLOWED_READ = 137;
  public static final int MOBI_ACTION_ITEM_UPDATED = 138;
  public static final int MOBI_ACTION_SAVE_INCOMPLETE_DATA = 139;
  public static final int MOBI_ACTION_SAVE_WRONG_TYPE = 140;
  public static final int MOBI_ACTION_ITEM_NO_NULL_FOR_FIELD = 141;
  public static final int MOBI_ACTION_INVALID_SCANDATA = 142;
  public static final int MOBI_ACTION_INVALID_REFERENCE = 143;
  public static final int MOBI_ACTION_DISABLED = 144;
  public static final int MOBI_BARCODE_NO_INTERPRETER = 145;
  public static final int MOBI_BARCODE_NO_DATA = 146;
  public static final int MOBI_BARCODE_NOT_ENABLED = 147;
  public static final int MOBI_AUTHORIZATION_ERROR = 148;
  public static final int MOBI_CHANGE_AVAILABILITY_FAILED = 149;
  public static final int MOBI_ACTION_NOT_FOUND = 150;
  public static final int MOBI_ACTION_FAILED = 151;
  public static final int MOBI_PROPERTY_NOT_FOUND = 152;
  public static final int MOBI_QUESTIONNAIRE_HAS_MANDATORY_UNASNWERED_QUESTION = 153;
  public static final int MOBI_AUTHORIZATION_PROBLEM_ON_COMLOG_BOM = 154;
  public static final int MOBI_PROBLEM_IN_USEREXTENSIONS = 155;
  public static final int MOBI_MAX_RESERVABLE_DAYS_REACHED = 156;
  public static final int MOBI_NONBOOKABLEPERIOD_IS_ACTIVE = 158;

	@Expose
	@SerializedName( "message" )
	@Since( 1.0d )
	private final String message;

	/**
	 * Holds the same text as message in both constructors and is serialized as "exMessage";
	 * getMessage returns it for servers older than 2.0.0.0.
	 */
	@Expose
	@SerializedName( "exMessage" )
	@Since( 1.0d )
	private final String compatMessage;

	/**
	 * Public error ID, one of the codes above or 0 from the one-argument constructor; serialized
	 * as "ID".
	 */
	@Expose
	@SerializedName( value = "ID" )
	@Since( 1.0d )
	public final int ID;

	/**
	 * No ID is given, so ID is 0, a value no constant above uses.
	 */
	public PnResponseException( final String exceptionMessage ) {
		super( exceptionMessage );
		message = exceptionMessage;
		compatMessage = exceptionMessage;
		ID = 0;
	}

	/**
	 * The text also goes to Exception, but getMessage is overridden, so callers get the field
	 * copies.
	 */
	public PnResponseException( final String exceptionMessage, final int aID ) {
		super( exceptionMessage );
		message = exceptionMessage;
		compatMessage = exceptionMessage;
		ID = aID;
	}

	/**
	 * Overriding this changes toString and the default getLocalizedMessage too, since both use
	 * getMessage.
	 */
	@Override
    public String getMessage() {
		StringVersion versions = WebServiceData.getInstance().getServerInterfaceVersion();
		if ( WebServiceData.getInstance().getServerInterfaceVersion() != null ) {
			// servers older than 2.0.0.0 get the compatibility message
			if ( versions.isOlderThan( "2.0.0.0" ) ) {
				return compatMessage;

			} else {
				return message;
			}

		} else {
			return message;
		}
	}

}
