/*
 * Rebuilds a StackTraceElement from a JSON object by turning the object back into text and
 * splitting that text on commas and colons, rather than reading its members. Input that is not an
 * object yields null, and keys that are absent keep their defaults.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JsonStackTraceElementDeserializer can be used to deserialize a JsonElement
 * into a StackTraceElement instance.
 *
 */
public class JsonStackTraceElementDeserializer implements JsonDeserializer<StackTraceElement>
{
    /**
     * These are the expected keys; any other key falls through the switch and is ignored.
     */
    static final String FILE_NAME = "fileName";
    static final String METHOD_NAME = "methodName";
    static final String DECLARING_CLASS = "declaringClass";
    static final String LINE_NUMBER = "lineNumber";

    /**
     * {@inheritDoc}
     */
    @Override
    public StackTraceElement deserialize(JsonElement aJson, Type aType, JsonDeserializationContext aContext) throws JsonParseException
    {
        StackTraceElement ste = null;
        if (aJson.isJsonObject())
        {
            final String stackTraceElementAsString = aJson.toString();
            if (stackTraceElementAsString != null && !stackTraceElementAsString.isEmpty())
            {
                
                // Strips the surrounding braces, so {"methodName":"run","lineNumber":12} becomes
                // "methodName":"run","lineNumber":12, which splits into two key/value pairs.
                final String[] completeStackTraceElementValue = stackTraceElementAsString.substring(1, stackTraceElementAsString.length()-1).split(",");
                
                if (completeStackTraceElementValue.length > 0)
                {
                    // Defaults used when a key is missing: empty strings and line number 0.
                    String declaringClass = "";
                    String methodName = "";
                    String fileName = "";
                    int lineNumber = 0;

                    for (int j = 0; j < completeStackTraceElementValue.length; j++)
                    {
                        final String[] split = completeStackTraceElementValue[j].split(":");
                        // Quotes are removed from both parts, so "lineNumber":12 gives the key
                        // lineNumber and the value 12.
                        final String key = split[0].replace("\"", "");
                        final String value = split[1].replace("\"", "");

                        switch (key)
                        {
                        case DECLARING_CLASS:
                            declaringClass = value;
                            break;
                        case METHOD_NAME:
                            methodName = value;
                            break;
                        case FILE_NAME:
                            // The raw, still-quoted part is compared, so only an unquoted JSON
                            // null becomes a Java null; a quoted "null" string stays as text.
                            fileName = "null".equals(split[1]) ? null : value;
                            break;
                        case LINE_NUMBER:
                            // A value that is not a decimal integer throws NumberFormatException.
                            lineNumber = Integer.valueOf(value);
                            break;
                        }
                    }
                    ste = new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
                }
            }
        }
        return ste;
    }
}
