package nl.quanobex.telesto.webservice.api.impl.remote;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Base class for date/time type marshalers simplifying access to ISO 8601 date/time parsers/printers.
 * 
 * @param <T> The type to do the (un)marshalling, must be one of Date, Calendar, Joda's DateTime.
 */
abstract class AbstractDateTimeTypeMarshaller<T> extends AbstractTypeMarshaller<T>
{
    /**
     * ISO 8601 parser.
     */
    protected static final DateTimeFormatter ISO8601DATETIMEPARSER = ISODateTimeFormat.dateTimeParser();
    /**
     * ISO 8601 printer (no millis).
     */
    protected static final DateTimeFormatter ISO8601DATETIMEPRINTER = ISODateTimeFormat.dateTimeNoMillis();
}
