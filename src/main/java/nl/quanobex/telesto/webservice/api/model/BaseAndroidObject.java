/*
 * Base for objects sent to the web service, carrying a string id and a name under the JSON keys id
 * and name. Subclasses here that do not override equals and hashCode are compared by these two
 * fields only.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Public class that acts as a base class that should participate in every android
 * related object that is send to the Webservice. 
 *
 */
public class BaseAndroidObject
{
   @Expose
   @SerializedName("id")
   @Since(1)
   public final String uniqueID;

   @Expose
   @SerializedName("name")
   @Since(1)
   public final String name;

   public BaseAndroidObject(final String aID, final String aName)
   {
      // Values are stored as given, and null is allowed and handled by equals and hashCode.
      uniqueID = aID;
      name = aName;
   }

   protected BaseAndroidObject()
   {
      // Uses empty strings, not null, so subclasses built through the no-argument path have id ""
      // and name "".
      uniqueID = "";
      name = "";
   }

   @Override
   public boolean equals(final java.lang.Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      // Requires an exact class match, so a Department and a Contract with the same id and name
      // are still unequal.
      if (getClass() != obj.getClass())
      {
         return false;
      }
      final BaseAndroidObject other = (BaseAndroidObject) obj;
      if (this.name == null)
      {
         if (other.name != null)
         {
            return false;
         }
      }
      else if (!this.name.equals(other.name))
      {
         return false;
      }
      if (this.uniqueID == null)
      {
         if (other.uniqueID != null)
         {
            return false;
         }
      }
      else if (!this.uniqueID.equals(other.uniqueID))
      {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Hashes the name first, then the id; with both null the result is 31 * 31 = 961.
      result = (prime * result)
            + ((this.name == null) ? 0 : this.name.hashCode());
      result = (prime * result)
            + ((this.uniqueID == null) ? 0 : this.uniqueID.hashCode());
      return result;
   }

   @Override
   public String toString()
   {
      final StringBuilder builder = new StringBuilder();
      builder.append("ID [");
      builder.append(this.uniqueID);
      builder.append("]  Name [");
      builder.append(this.name);
      builder.append("]");
      return builder.toString();
   }
}
