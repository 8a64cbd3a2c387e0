/*
 * Turns JSON values into Strings, accepting JSON booleans as their text form and sending every
 * other token through the inherited unmarshalling path.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * JSon (un)marshaller for the {@link String} type.
 */
class JsonStringTypeMarshaller extends AbstractCharSequenceTypeMarshaller<String>
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected String unmarshall(String aJsonValue)
    {
        // Returned unchanged, so a zero-length JSON string gives an empty String, not null.
        return aJsonValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String unmarshall(JsonToken aPeek, JsonReader aReader) throws IOException
    {
        // Automatically convert booleans to strings
        if (aPeek != JsonToken.BOOLEAN)
        {
            return super.unmarshall(aPeek, aReader);
        }

        // A JSON true becomes the string "true".
        return Boolean.toString(aReader.nextBoolean());
    }
}
