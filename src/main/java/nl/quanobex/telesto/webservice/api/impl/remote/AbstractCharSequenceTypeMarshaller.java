package nl.quanobex.telesto.webservice.api.impl.remote;

/**
 * Base class for (un)marshallers of character sequence types: the value is written as its
 * string representation.
 * 
 * @param <T> The character sequence type to do the (un)marshalling for.
 */
abstract class AbstractCharSequenceTypeMarshaller<T extends CharSequence> extends AbstractTypeMarshaller<T>
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected String marshall(T aValue)
    {
        return aValue.toString();
    }
}
