/*
 * Describes a button with a key, a boolean URL flag, and head and list display values, on top of
 * the inherited id and name. Equality comes from BaseAndroidObject, so only id and name are
 * compared and the key is ignored. Unlike ActionDetails, the display value setters here make no
 * null check.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class ButtonDetails extends BaseAndroidObject implements IDisplayable
{
   public static final String MY_WEBPAGES = "MY_WEBPAGE";
   public static final String BURN_NFC = "BURN_NFC";
   public static final String BURN_SENSOR = "BURN_SENSOR";
   public static final String MY_PEOPLE_SEARCH = "MY_PEOPLE_SEARCH";
   public static final String MY_MEETING = "MY_MEETING";
   public static final String MY_ACTIONS = "MY_ACTIONS";
   public static final String MY_ASSETS = "MY_ASSETS";
   public static final String MY_INCIDENTS = "MY_INCIDENTS";
   public static final String MY_CAD_MEETING = "MY_CAD_MEETING";
   public static final String MY_CAD_FLEXSPACE = "MY_CAD_FLEXSPACE";

   @Expose
   @SerializedName("dpv")
   @Since(1)
   private InformationValue displayValue = new InformationValue();

   @Expose
   @SerializedName("key")
   @Since(1)
   public final String key;

   @Expose
   @SerializedName("ipu")
   @Since(1)
   public final boolean isPlanonUrl;

   @Expose
   @SerializedName("ldpv")
   @Since(1)
   private InformationValue displayListValue = new InformationValue();

   // GSON uses this constructor if it cannot find a better one
   private ButtonDetails()
   {

      super();
      key = "";
      // Every constructor shown sets this flag to false.
      isPlanonUrl = false;
   }

   public ButtonDetails(final String aKey)
   {
      // Id and name become empty strings here, so buttons made this way compare equal whatever
      // their keys.
      super();
      key = aKey;
      isPlanonUrl = false;
   }

   public ButtonDetails(final String aId, final String aName)
   {
      super(aId, aName);
      key = aName;
      isPlanonUrl = false;
   }

   @Override
   public InformationValue getHeadDisplayValues()
   {
      return displayValue;
   }

   @Override
   public InformationValue getListDisplayValues()
   {
      return displayListValue;
   }

   @Override
   public void setHeadDisplayValues(final InformationValue aValue)
   {
      // Stores null as given, since no check is made here.
      displayValue = aValue;

   }

   @Override
   public void setListDisplayValues(final InformationValue aValue)
   {
      displayListValue = aValue;
   }

}
