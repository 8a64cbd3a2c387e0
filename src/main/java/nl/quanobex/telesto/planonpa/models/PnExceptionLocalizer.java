/*
 * Links the integer error codes declared as static int fields on an exception class to localized
 * string resources, and then builds messages for exceptions of that class. The constructor walks
 * those fields by reflection, looks up resources named text_pnerror_<code> and
 * text_connector_error_<code>, and stores the ids it finds in two sparse arrays.
 * getLocalizedString tries the first array, then the second, then the exception's own message, and
 * finally a generic fallback.
 */
package nl.quanobex.telesto.planonpa.models;

import android.content.Context;
import android.util.SparseIntArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;

public class PnExceptionLocalizer<T extends PnResponseException> {
	private final Context context;
	private final SparseIntArray exceptionMap;
	private final SparseIntArray connectorExceptionMap;

	public PnExceptionLocalizer (Context context, Class<T> classType) {
		this.context = context;
		this.exceptionMap = new SparseIntArray();
		this.connectorExceptionMap = new SparseIntArray();

		Field[] declaredFields = classType.getDeclaredFields();
		for (Field f : declaredFields) {
			// Instance fields are skipped because getInt(null) can read only static fields.
			if (!Modifier.isStatic(f.getModifiers())) {
				continue;
			}

			// Only look for int values
			if (!f.getType().getName().equals("int")) {
				continue;
			}

			try {
				int errorCode = f.getInt(null);

				// A field holding 1001 gives the names "text_pnerror_1001" and
				// "text_connector_error_1001".
				String stringName = String.format("text_pnerror_%s", errorCode + "");
				String connectorStringName = String.format("text_connector_error_%s", errorCode + "");

				// With a null context no resources are looked up. Both maps stay empty, so
				// getLocalizedString falls back to the message and never touches the context.
				if (context != null) {
					int stringID = context.getResources().getIdentifier(stringName, "string", this.context.getPackageName());
					int connectorStringID = context.getResources().getIdentifier(connectorStringName, "string", this.context.getPackageName());
					// getIdentifier returns 0 when no resource has that name, so only codes that
					// have a string are recorded.
					if (stringID != 0) {
						exceptionMap.append(errorCode, stringID);
					}
					if (connectorStringID != 0) {
						connectorExceptionMap.append(errorCode, connectorStringID);
					}
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public String getLocalizedString (T ex) {
		String toastString = ex.getMessage();

		// -1 is the default returned for an absent code. Error-code strings are prefixed with
		// "[code] ", while connector strings are shown as they are.
		if (exceptionMap.get(ex.ID, -1) != -1) {
			toastString = "[" + ex.ID + "] " + context.getString(exceptionMap.get(ex.ID));
		} else if (connectorExceptionMap.get(ex.ID, -1) != -1) {
			toastString = context.getString(connectorExceptionMap.get(ex.ID));
		}

		// Reached only when no resource matched and the exception carries no message.
		if (toastString == null) {
			toastString = "Unknown error. [" + ex.ID + "]";
		}

		return toastString;
	}
}
