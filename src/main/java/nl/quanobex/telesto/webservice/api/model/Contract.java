/*
 * Contract record sent as JSON, with begin and end dates, frequency, amount and cost cycle as
 * strings, and two icons, one named status, on top of the inherited id and name. Equality comes
 * from BaseAndroidObject, so two contracts with the same id and name are equal whatever their
 * dates.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;

/**
 * Public class that represents a contract. 
 *
 */
public class Contract extends BaseAndroidObject
{

   @Expose
   @SerializedName("edate")
   @Since(1)
   public final Date endDate;

   @Expose
   @SerializedName("freq")
   @Since(1)
   public final String frequency;

   @Expose
   @SerializedName("bdate")
   @Since(1)
   public final Date beginDate;

   @Expose
   @SerializedName("amount")
   @Since(1)
   public final String amount;

   @Expose
   @SerializedName("cycle")
   @Since(1)
   public final String costCycle;

   @Expose
   @SerializedName("ico")
   @Since(1)
   public final IconInformation icon;

   @Expose
   @SerializedName("stat")
   @Since(1)
   public final IconInformation status;

   /**
    * Takes the end date before the begin date, unlike the field order, and stores the Date objects
    * as given without copying.
    */
   public Contract(final String aId, final String aName, final Date aEnd,
         final Date begin, final String aFrequency, final String amount,
         final String costCycle, final IconInformation ico,
         final IconInformation status)
   {
      super(aId, aName);
      this.endDate = aEnd;
      this.frequency = aFrequency;
      this.beginDate = begin;
      this.amount = amount;
      this.costCycle = costCycle;
      this.icon = ico;
      this.status = status;
   }

   private Contract()
   {
      // Every field is null here, and id and name are empty strings from the base constructor.
      super();
      this.endDate = null;
      this.frequency = null;
      this.beginDate = null;
      this.amount = null;
      this.costCycle = null;
      this.icon = null;
      this.status = null;
   }

   @Override
   public String toString()
   {
      // Leaves out icon and status and appends the base id and name text at the end.
      final StringBuilder builder = new StringBuilder();
      builder.append("Contract [endDate=");
      builder.append(this.endDate);
      builder.append(", frequency=");
      builder.append(this.frequency);
      builder.append(", beginDate=");
      builder.append(this.beginDate);
      builder.append(", costCycle=");
      builder.append(this.costCycle);
      builder.append(", amount=");
      builder.append(this.amount);
      builder.append(", toString()=");
      builder.append(super.toString());
      builder.append("]");
      return builder.toString();
   }
}
