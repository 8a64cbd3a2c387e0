/*
 * Reads and writes Joda DateTime values directly as ISO 8601 text with the shared formatters; null
 * handling comes from the base class.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import org.joda.time.DateTime;

/**
 * JSon (un)marshaller for the {@link DateTime} type.
 */
class JsonDateTimeTypeMarshaller extends AbstractDateTimeTypeMarshaller<DateTime>
{
    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractDateTimeTypeMarshaller#marshall(java.lang.Object)
     */
    @Override
    protected String marshall(DateTime aValue)
    {
        // The output carries the value's zone offset but no milliseconds.
        return ISO8601DATETIMEPRINTER.print(aValue);
    }

    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractDateTimeTypeMarshaller#unmarshall(java.lang.String)
     */
    @Override
    protected DateTime unmarshall(String aValue)
    {
        // Date-only and fractional-second forms are accepted as well; text that does not parse
        // throws IllegalArgumentException.
        return ISO8601DATETIMEPARSER.parseDateTime(aValue);
    }
}
