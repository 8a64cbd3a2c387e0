/*
 * Converts Calendar values to and from ISO 8601 text through a Joda DateTime, using the shared
 * parser and the millisecond-free printer; JSON nulls are handled by the base class.
 */
package nl.quanobex.telesto.webservice.api.impl.remote;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * JSon (un)marshaller for the {@link Calendar} type.
 */
class JsonCalendarTypeMarshaller extends AbstractDateTimeTypeMarshaller<Calendar>
{
    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractDateTimeTypeMarshaller#marshall(java.lang.Object)
     */
    @Override
    protected String marshall(Calendar aValue)
    {
        // Milliseconds are dropped when printing, so a round trip loses sub-second precision.
        return ISO8601DATETIMEPRINTER.print(new DateTime(aValue));
    }

    /* (non-Javadoc)
     * @see nl.quanobex.telesto.webservice.api.impl.remote.AbstractDateTimeTypeMarshaller#unmarshall(java.lang.String)
     */
    @Override
    protected Calendar unmarshall(String aValue)
    {
        // Malformed text makes Joda throw IllegalArgumentException.
        return ISO8601DATETIMEPARSER.parseDateTime(aValue).toGregorianCalendar();
    }
}
