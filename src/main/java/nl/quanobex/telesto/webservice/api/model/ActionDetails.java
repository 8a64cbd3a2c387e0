/*
 * Holds one action with an icon, a comment type, and two display values, a head value and a list
 * value, on top of the id and name it inherits. Both display values start as empty
 * InformationValue objects, and their setters refuse null. Gson writes the fields under short JSON
 * keys when its @Expose and version 1 settings apply.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Public class that acts as a connector class for all action specific
 * information. Contains the presentation specific information as well as
 * general information about the action.
 * 
 */
public class ActionDetails extends BaseAndroidObject implements IDisplayable
{

   @Expose
   @SerializedName("ico")
   @Since(1)
   public final IconInformation iconInfo;

   @Expose
   @SerializedName("type")
   @Since(1)
   public final ActionCommentType reportType;

   @Expose
   @SerializedName("dpv")
   @Since(1)
   private InformationValue displayValue = new InformationValue();

   @Expose
   @SerializedName("ldpv")
   @Since(1)
   private InformationValue displayListValue = new InformationValue();

   // GSON uses this constructor if it cannot find a better one
   private ActionDetails()
   {
      super();
      iconInfo = null;
      // Field initializers run before this body, so both display values are fresh InformationValue
      // objects even in this form.
      reportType = null;
   }

   public ActionDetails(final String actionCode, final String actionDescription,
         final IconInformation iconInfo, final ActionCommentType reportType)
   {
      // equals and hashCode are inherited and compare only id and name, so icon, type and display
      // values do not affect them.
      super(actionCode, actionDescription);
      this.iconInfo = iconInfo;
      this.reportType = reportType;
   }

   @Override
   public InformationValue getHeadDisplayValues()
   {
      return this.displayValue;
   }

   @Override
   public InformationValue getListDisplayValues()
   {
      return this.displayListValue;
   }

   @Override
   public void setHeadDisplayValues(final InformationValue aValue)
   {
      // Rejecting null keeps getHeadDisplayValues from handing out null after a set.
      if (aValue == null)
      {
         throw new NullPointerException("displayValue can not be null");
      }
      this.displayValue = aValue;

   }

   @Override
   public void setListDisplayValues(final InformationValue aValue)
   {
      if (aValue == null)
      {
         throw new NullPointerException("displayValue can not be null");
      }

      this.displayListValue = aValue;
   }

   @Override
   public String toString()
   {
      // Omits the inherited id and name.
      final StringBuilder builder = new StringBuilder();
      builder.append("ActionDetails [iconInfo=");
      builder.append(this.iconInfo);
      builder.append(", reportType=");
      builder.append(this.reportType);
      builder.append(", displayValue=");
      builder.append(this.displayValue);
      builder.append(", displayListValue=");
      builder.append(this.displayListValue);
      builder.append("]");
      return builder.toString();
   }

}
