/*
 * Method annotation holding a string array, kept at run time so reflection can read it.
 */
package nl.quanobex.telesto.webservice.api.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Params 
{
    String[] value();
}
