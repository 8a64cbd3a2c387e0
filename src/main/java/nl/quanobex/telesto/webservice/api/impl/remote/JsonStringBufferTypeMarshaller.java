package nl.quanobex.telesto.webservice.api.impl.remote;

/**
 * JSon (un)marshaller for the {@link StringBuffer} type.
 */
class JsonStringBufferTypeMarshaller extends AbstractCharSequenceTypeMarshaller<StringBuffer>
{
    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractCharSequenceTypeMarshaller#unmarshall(java.lang.String)
     */
    @Override
    protected StringBuffer unmarshall(String aJsonValue)
    {
        return new StringBuffer(aJsonValue);
    }
}
