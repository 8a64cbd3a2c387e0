/*
 * Converts Throwables to JSON objects holding the class name, the message, an ID for
 * PnResponseException and a nested cause object, and rebuilds them on read. Serialising first
 * walks the raw cause chain and clears causes that refer to their own throwable, then recurses
 * through getCause. Reading resolves the class by name and takes one of three rebuild paths:
 * PnResponseException with its ID, RemoteException from its message, or any other type through a
 * public String constructor, with the cause set by reflection.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import android.os.RemoteException;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;

/**
 * JSon (un)marshaller for the {@link Throwable} type.
 */
class JsonThrowableTypeMarshaller implements JsonSerializer<Throwable>, JsonDeserializer<Throwable>
{
    /**
     * CAUSE is both a JSON key and the name of Throwable's private field read by reflection below,
     * so changing it affects both.
     */
    private static final String CAUSE = "cause";
    private static final String CLASS = "class";
    private static final String MESSAGE = "message";

    /**
     * Default constructor.
     */
    public JsonThrowableTypeMarshaller()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Throwable deserialize(JsonElement aJsonElement, Type aTypeOfT, JsonDeserializationContext aContext) throws JsonParseException
    {
        final JsonObject jsonObject = (JsonObject) aJsonElement;
        final String clazzName = jsonObject.get(CLASS).getAsString();
        final JsonElement messageElement = jsonObject.get(MESSAGE);
        // Serialising always writes the message key, as JSON null when there is no message; this
        // branch turns that back into a Java null.
        final String message = messageElement.isJsonNull() ? null : messageElement.getAsString();
        // The ID is only present for PnResponseException
        final JsonElement idElement = jsonObject.get("ID");
        final Number id = idElement != null ? idElement.getAsNumber() : null;
        // The cause goes through the context, which for Throwable leads back into this
        // deserializer, so a nested chain is rebuilt from the innermost cause outwards.
        final Throwable cause = aContext.deserialize(jsonObject.get(CAUSE), Throwable.class);

        try
        {
            final Class<?> c = PnResponseException.class;
            final Class<?> clazz = Class.forName(clazzName, false, JsonThrowableTypeMarshaller.class.getClassLoader());
            Throwable result;

            // Assignability is tested rather than equality, so subclasses take the same branch as
            // their base type.
            if (!c.isAssignableFrom(clazz))
            {
                if (!RemoteException.class.isAssignableFrom(clazz))
                {
                    // Try to reconstruct the exception from its class name
                    final Constructor<? extends Throwable> constructor = clazz.asSubclass(Throwable.class).getConstructor(String.class);

                    // A class without a public constructor taking a single String fails with
                    // NoSuchMethodException, which is caught below.
                    result = constructor.newInstance(message);

                    // Assign the cause via reflection (since Throwable doesn't
                    // have a public setter)
                    final Field causeField = Throwable.class.getDeclaredField(CAUSE);

                    causeField.setAccessible(true);
                    // Setting the field directly also works when the constructor already set a
                    // cause, a case in which initCause would throw.
                    causeField.set(result, cause);
                }
                else
                {
                    // RemoteException is rebuilt from its message only
                    result = new RemoteException(message);
                }
            }
            else
            {
                // A subclass name still produces a plain PnResponseException, and the cause read
                // above is not attached.
                result = new PnResponseException(message, id.intValue());
            }
            return result;
        }
        catch (final ClassNotFoundException | ClassCastException | SecurityException | NoSuchMethodException | NoSuchFieldException | IllegalArgumentException | InstantiationException | IllegalAccessException ex)
        {
            // Reflection failures are returned as the deserialised value, a RuntimeException
            // wrapping the failure, rather than thrown.
            return new RuntimeException(ex);
        }
        catch (final InvocationTargetException ex)
        {
            // Unwraps the exception thrown by the constructor itself.
            return new RuntimeException(ex.getCause());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonElement serialize(Throwable aSrc, Type aTypeOfSrc, JsonSerializationContext aContext)
    {
        // This changes the cause chain of aSrc itself before it is read; see unwrapCause.
        unwrapCause(aSrc);

        final JsonObject jsonObject = new JsonObject();

        jsonObject.add(CLASS, new JsonPrimitive(aSrc.getClass().getName()));
        jsonObject.addProperty(MESSAGE, aSrc.getMessage());

        if (aSrc instanceof PnResponseException)
        {
            jsonObject.add("ID", new JsonPrimitive(new Integer(((PnResponseException) aSrc).ID)));
        }

        final Throwable cause = aSrc.getCause();

        if (cause != null)
        {
            // Calls serialize directly rather than through the context, so causes always use this
            // format, e.g.
            // {"class":"java.io.IOException","message":"x","cause":{"class":"java.lang.IllegalStateException","message":"y"}}.
            jsonObject.add(CAUSE, serialize(cause, Throwable.class, aContext));
        }

        return jsonObject;
    }

    /**
     * Walks the cause chain depth-first through the private cause field, passing a RemoteException
     * through by way of getCause; a field that cannot be read is rethrown as RuntimeException.
     */
    private void unwrapCause(Throwable aThrowable)
    {
        if (!(aThrowable instanceof RemoteException))
        {
            if (aThrowable != null)
            {
                try
                {
                    // Read the raw cause field via reflection, since getCause()
                    // hides a cause that still refers to the throwable itself.
                    final Field causeField = Throwable.class.getDeclaredField(CAUSE);
                    causeField.setAccessible(true);

                    final Throwable cause = (Throwable) causeField.get(aThrowable);

                    if (aThrowable == cause)
                    {
                        // An uninitialised cause refers to the throwable itself;
                        // clear it so the recursion below ends.
                        aThrowable.initCause(null);
                    }

                    // When the cause was the throwable itself and has just been cleared, this call
                    // revisits the same throwable, reads null and stops one step later.
                    unwrapCause(cause);
                }
                catch (final NoSuchFieldException ex)
                {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
                catch (final IllegalAccessException ex)
                {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }
        }
        else
        {
            // Continue with the cause of the RemoteException
            unwrapCause(aThrowable.getCause());
        }
    }
}
