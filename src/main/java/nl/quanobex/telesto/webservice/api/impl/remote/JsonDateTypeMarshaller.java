/*
 * Maps java.util.Date to and from ISO 8601 text by wrapping it in a Joda DateTime and reusing the
 * shared formatters.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * JSon (un)marshaller for the {@link Date} type.
 */
class JsonDateTypeMarshaller extends AbstractDateTimeTypeMarshaller<Date>
{
    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractDateTimeTypeMarshaller#marshall(java.lang.Object)
     */
    @Override
    protected String marshall(Date aValue)
    {
        // A Date has no zone, so the printed offset is that of Joda's default zone; milliseconds
        // are dropped.
        return ISO8601DATETIMEPRINTER.print(new DateTime(aValue));
    }

    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractDateTimeTypeMarshaller#unmarshall(java.lang.String)
     */
    @Override
    protected Date unmarshall(String aValue)
    {
        // Only the instant survives toDate; the parsed offset is not kept.
        return ISO8601DATETIMEPARSER.parseDateTime(aValue).toDate();
    }
}
