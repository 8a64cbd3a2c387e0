package nl.quanobex.telesto.webservice.api.impl.remote;

/**
 * JSon (un)marshaller for the {@link StringBuilder} type.
 * 
 */
class JsonStringBuilderTypeMarshaller extends AbstractCharSequenceTypeMarshaller<StringBuilder>
{
    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractCharSequenceTypeMarshaller#unmarshall(java.lang.String)
     */
    @Override
    protected StringBuilder unmarshall(String aJsonValue)
    {
        return new StringBuilder(aJsonValue);
    }
}
