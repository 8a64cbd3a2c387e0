package nl.quanobex.telesto.webservice.api.impl.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.quanobex.telesto.webservice.api.model.PictureData;
import nl.quanobex.telesto.webservice.api.model.PictureDataOld;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Class that can turn Java classes into Json Strings and vice versa
 */
    public class JsonObjectSerializer
    {
        /**
         * Field containing the version of this web services JSON interface.
         */
        private static final double CURRENT_VERSION = 1.0;

        /**
         * The GSon builder instance.
         */
        private static final GsonBuilder BUILDER = new GsonBuilder();
        private static final TimeZone myTimeZone;
        /**
         * Static initialiser block for the GSon builder.
         */
        static
        {
            BUILDER.setVersion(CURRENT_VERSION);
            myTimeZone = TimeZone.getDefault();

            BUILDER.registerTypeAdapter(PictureDataOld.class, getPictureBuilder());
            BUILDER.registerTypeAdapter(PictureData.class, new JsonPictureDataTypeMarshaller());

            BUILDER.serializeNulls();

            BUILDER.registerTypeAdapter(Date.class, new DateTypeAdapter());
            BUILDER.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // ISO 8601 Date Format
            BUILDER.registerTypeAdapter(Throwable.class, new JsonThrowableTypeMarshaller());
            BUILDER.registerTypeAdapter(Calendar.class, new JsonCalendarTypeMarshaller());
            BUILDER.registerTypeAdapter(DateTime.class, new JsonDateTimeTypeMarshaller());
            BUILDER.registerTypeAdapter(StringBuffer.class, new JsonStringBufferTypeMarshaller());
            BUILDER.registerTypeAdapter(StringBuilder.class, new JsonStringBuilderTypeMarshaller());
        }

        /**
         * Deserializes the specified JSon string into an object of the specified type. Returns null when the
         * specified type is void.
         * 
         * @param <T> the type of the return object
         * @param aJson the JSON string
         * @param aReturnType the class
         * @return the object used to deserialize the json object to
         */
        public static <T> T fromJson(String aJson, Type aReturnType)
        {
            if (aReturnType == Void.TYPE || aReturnType == Void.class)
            {
                return null;
            }

            Gson gson = BUILDER.create();
            return gson.fromJson(aJson, aReturnType);
        }

        /**
         * Deserializes the specified JSon stream into an object of the specified type. The stream is closed
         * afterwards.
         * 
         * @param <T> the type of the return object
         * @param aJson the JSON stream
         * @param aReturnType the parametrized type
         * @return the object used to deserialize the json object to
         * @throws IOException when closing the stream fails
         */
        public static <T> T fromJson(InputStream aJson, Type aReturnType) throws IOException
        {
            if (aReturnType == Void.TYPE || aReturnType == Void.class)
            {
                return null;
            }

            Reader reader = new InputStreamReader(aJson);
            try
            {
                return fromJson(reader, aReturnType);
            }
            finally
            {
                reader.close();
            }
        }
        
        /**
         * Deserializes the JSon read from the specified reader into an object of the specified type.
         * 
         * @param <T> the type of the return object
         * @param aJson the JSON reader
         * @param aReturnType the parametrized type
         * @return the object used to deserialize the json object to
         * @throws IOException when reading fails
         */
        public static <T> T fromJson(Reader aJson, Type aReturnType) throws IOException
        {
            if (aReturnType == Void.TYPE || aReturnType == Void.class)
            {
                return null;
            }

            Gson gson = BUILDER.create();
            return gson.fromJson(aJson, aReturnType);
        }

        /**
         * Deserializes the JSon read from the specified JSon reader into an object of the specified type.
         * 
         * @param <T> the type of the return object
         * @param aJsonReader the JSON reader
         * @param aReturnType the parametrized type
         * @return the object used to deserialize the json object to
         */
        public static <T> T fromJson(JsonReader aJsonReader, Type aReturnType)
        {
            if (aReturnType == Void.TYPE || aReturnType == Void.class)
            {
                return null;
            }

            Gson gson = BUILDER.create();
            return gson.fromJson(aJsonReader, aReturnType);
        }
        
        /**
         * Serializes the given object into a json string.
         * 
         * @param aToSend The object to be serialized.
         * 
         * @return The serialized object.
         */
        public static String toJson(Object aToSend)
        {
            if (aToSend != null)
            {
                Gson gson = BUILDER.create();
                return gson.toJson(aToSend);
            }
            return null;
        }
        
        /**
         * Serializes the given object into the given Appendable.
         * 
         * @param aToSend The object to be serialized.
         * @param aAppendable The appendable to add the object to.
         */
        public static void toJson(Object aToSend, Appendable aAppendable)
        {
            Gson gson = BUILDER.create();
            gson.toJson(aToSend, aAppendable);
        }

        private static Object getPictureBuilder()
        {
            return new TypeAdapter<PictureDataOld>()
            {

                @Override
                public void write(JsonWriter aOut, PictureDataOld aValue) throws IOException
                {
                    if (aValue != null)
                    {
                        aValue.compress();
                        aOut.beginArray();

                        final int theSize = aValue.theData.length;

                        aOut.value(theSize);
                        for (int i = 0; i < aValue.theData.length; i++)
                        {
                            aOut.value(aValue.theData[i]);
                        }
                        aOut.endArray();
                    }
                    else
                    {
                        aOut.nullValue();
                    };
                }

                @Override
                public PictureDataOld read(JsonReader reader) throws IOException
                {
                    final JsonToken token = reader.peek();
                    if (token == JsonToken.BEGIN_ARRAY)
                    {
                        reader.beginArray();
                        final int size = reader.nextInt();

                        final byte[] bytes = new byte[size];
                        int pos = 0;

                        while (JsonToken.END_ARRAY != reader.peek())
                        {
                            bytes[pos] = (byte) reader.nextInt();
                            pos++;
                        }
                        reader.endArray();

                        final PictureDataOld endRes = new PictureDataOld(bytes);
                        endRes.uncompress();
                        return endRes;
                    }
                    else
                    {
                        reader.nextNull();
                        return null;
                    }

                }

            };

        }

        private static class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
        {
            private final DateFormat dateFormat;

            private DateTypeAdapter()
            {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                dateFormat.setTimeZone(myTimeZone);
            }

            @Override public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext)
            {
                return new JsonPrimitive(dateFormat.format(date));                                                             // This is the key line which deals with the date format when serialising to json.
            }

            @Override public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
            {
                DateTime dt2;
                
                String jsonString = jsonElement.getAsString();
                dt2 = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(jsonString);
                
                return dt2.toDate();                             
            }            
        }
    }
