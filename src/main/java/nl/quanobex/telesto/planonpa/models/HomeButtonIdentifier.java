/*
 * Runtime-retained method annotation carrying one string value, which can be read by reflection at
 * run time.
 */
package nl.quanobex.telesto.planonpa.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface HomeButtonIdentifier
{
    String value();
}
