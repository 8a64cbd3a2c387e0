/*
 * Seven kinds of edit field value, from scannable object to decimal.
 */
package nl.quanobex.telesto.webservice.api.model;

public enum EditFieldType
{
   ScannableObject,
   Integer,
   String,
   Date,
   DateTime,
   Boolean,
   Decimal;
}
