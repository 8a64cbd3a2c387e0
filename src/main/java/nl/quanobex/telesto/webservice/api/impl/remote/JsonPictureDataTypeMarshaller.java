/*
 * Encodes PictureData bytes as one Base64 JSON string and decodes them back; null values are
 * handled by the base class and never reach these methods.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import android.util.Base64;

import nl.quanobex.telesto.webservice.api.model.PictureData;

/**
 * JSon (un)marshaller for the {@link PictureData} type.
 */
class JsonPictureDataTypeMarshaller extends AbstractTypeMarshaller<PictureData>
{
    /**
     * Default constructor.
     */
    public JsonPictureDataTypeMarshaller()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String marshall(PictureData aValue)
    {
        // NO_WRAP keeps the encoded text free of line breaks inside the JSON string.
        return Base64.encodeToString(aValue.theData, Base64.NO_WRAP);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PictureData unmarshall(String aValue)
    {
        // Text that is not valid Base64 throws IllegalArgumentException.
        return new PictureData(Base64.decode(aValue, Base64.NO_WRAP));
    }
}
