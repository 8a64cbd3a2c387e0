package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Public class that represents one editfield within an EditForm. An EditField 
 * consists of a PnName (The Key that is used to relate a EditField to an aspect
 * within P-One) an Editvalue which specifies the Type of the EditField and
 * is used to restrict user Input, a value and DisplayName. 
 *
 */
public class EditField
{

   @Expose
   @SerializedName("pnn")
   @Since(1)
   private String PnName;

   @Expose
   @SerializedName("tdn")
   @Since(1)
   private String translatedDisplayName;

   @Expose
   @SerializedName("val")
   @Since(1)
   private EditValue value;

   public EditField(final String aPnName, final String aTranslatedDisplayName,
         final EditValue aTheValue)
   {
      // Name and display name must be non-empty; the value may still be null here, although
      // setValue refuses null.
      if ((aPnName == null) || (aPnName.length() == 0))
      {
         throw new IllegalArgumentException("PnName can not be null or empty");
      }
      if ((aTranslatedDisplayName == null)
            || (aTranslatedDisplayName.length() == 0))
      {
         throw new IllegalArgumentException(
               "aTranslatedDisplayName can not be null or empty");
      }
      this.PnName = aPnName;
      this.translatedDisplayName = aTranslatedDisplayName;
      this.value = aTheValue;
   }

   @SuppressWarnings("unused")
   private EditField()
   {
      super();
   }

   /**
    * This creates a shallow copy of the object; the EditValue itself is not
    * cloned.
    */
   @Override
   public EditField clone()
   {
      // Goes through the checking constructor, so cloning an object whose name is null or empty
      // throws.
      final EditField clonedObj = new EditField(this.PnName,
            this.translatedDisplayName, this.value);
      return clonedObj;
   }

   public String getDisplayName()
   {
      return this.translatedDisplayName;
   }

   public String getPnName()
   {
      return this.PnName;
   }

   public EditValue getValue()
   {
      return this.value;
   }

   public boolean isScannable()
   {
      boolean retVal = false;
      // Throws a NullPointerException when the value is null.
      final PnType mobileType = this.getValue().getMobileType();
      if (mobileType != null)
      {
         switch (mobileType)
         {
            // Only these four types count as scannable; any other type, or a null type, gives
            // false.
            case Asset:
            case Person:
            case Report:
            case Room:
               retVal = true;
               break;
            default:
               retVal = false;
               break;
         }
      }
      return retVal;
   }

   /**
    * Use this method to provide the user with a name that is displayed next to
    * the EditValue. This name is used e.g instead of "Surface M2" "Oppervlakte M2"
    * 
    * @param aFieldMobileName
    */
   public void setDisplayName(final String aFieldMobileName)
   {
      // Unlike the constructor, this accepts null or empty.
      this.translatedDisplayName = aFieldMobileName;
   }

   public void setValue(final EditValue value)
   {
      if (value == null)
      {
         throw new NullPointerException("EditValue can not be null");
      }
      this.value = value;
   }

   @Override
   public String toString()
   {
      final StringBuilder builder = new StringBuilder();
      builder.append("EditField [PnName=");
      builder.append(this.PnName);
      builder.append(", value=[");
      builder.append(this.value);
      builder.append("], translatedDisplayName=");
      builder.append(this.translatedDisplayName);
      builder.append("]");
      return builder.toString();
   }

}
