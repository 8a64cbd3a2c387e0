/*
 * Department holding a code as its id and a name, with no fields of its own.
 */
package nl.quanobex.telesto.webservice.api.model;

/**
 * Public class that represent a Department. 
 *
 */
public class Department extends BaseAndroidObject
{

   public Department(final String code, final String name)
   {
      super(code, name);
   }

   @SuppressWarnings("unused")
   private Department()
   {
      super();
   }
}
