package nl.quanobex.telesto.webservice.api.impl.remote;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Base class for (custom) type marshallers simplifying the (un)marshalling process.
 * 
 * @param <T> The type to do the (un)marshalling for.
 */
abstract class AbstractTypeMarshaller<T> extends TypeAdapter<T>
{
    /* (non-Javadoc)
     * @see com.google.gson.TypeAdapter#read(com.google.gson.stream.JsonReader)
     */
    @Override
    public final T read(JsonReader aReader) throws IOException
    {
        final JsonToken theToken = aReader.peek();

        if (theToken != JsonToken.NULL)
        {
            return unmarshall(theToken, aReader);
        }

        aReader.nextNull();
        return null;
    }

    /* (non-Javadoc)
     * @see com.google.gson.TypeAdapter#write(com.google.gson.stream.JsonWriter, java.lang.Object)
     */
    @Override
    public final void write(JsonWriter aWriter, T aValue) throws IOException
    {
        if (aValue != null)
        {
            aWriter.value(marshall(aValue));
        }
        else
        {
            aWriter.nullValue();
        }
    }

    /**
     * Returns the string as the value for the given type.
     * <p>This base implementation returns the result of
     * {@link com.google.gson.stream.JsonReader#nextString JsonReader.nextString()}.</p>
     * <p>When the implementation is not able to handle the type of the token, it must invoke this method by calling
     * {@code super.unmarshall(aPeek, aReader)}.</p>
     * 
     * @param aPeek The next token to look at.
     * @param aReader The reader.
     * @return The resulting value of the supplied character sequence.
     * @throws IOException When something went wrong when reading from the reader.
     */
    protected T unmarshall(JsonToken aPeek, JsonReader aReader) throws IOException
    {
        return unmarshall(aReader.nextString());
    }

    /**
     * Returns the unmarshalled instance of the implementation type for the specified string, not {@code null}.
     * 
     * @param aJsonValue The string to parse (may be a zero-length string).
     * @return The resulting unmarshalled instance, not {@code null}.
     */
    protected abstract T unmarshall(String aJsonValue);

    /**
     * Returns the marshalled string representation for the given type, not {@code null}.
     * 
     * @param aValue The object to represent as a string by marshalling (not <code>null</code>).
     * @return The marshalled string, not {@code null}.
     */
    protected abstract String marshall(T aValue);
}
