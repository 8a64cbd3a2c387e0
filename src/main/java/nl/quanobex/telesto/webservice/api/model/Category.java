package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Public class that represents a category. To distinguish categories a system
 * name is used next to the display name.
 * 
 **/
public class Category
{
   @Expose
   @SerializedName("sysname")
   @Since(1)
   public final String sysName;

   @Expose
   @SerializedName("dpname")
   @Since(1)
   public final String displayName;

   /**
    * Sets sysName to an empty string when only a display name is known.
    */
   public Category(final String aDisplayName)
   {
      this.displayName = aDisplayName;
      this.sysName = "";
   }

   public Category(final String aSysName, final String aHumanName)
   {
      this.displayName = aHumanName;
      this.sysName = aSysName;
   }

   @SuppressWarnings("unused")
   private Category()
   {
      this.displayName = "";
      this.sysName = "";
   }

}
