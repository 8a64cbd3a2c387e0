/*
 * Immutable address value with city, street address, country and postal code, sent as JSON under
 * short keys. Equality and hashing use all four fields and treat two null fields as equal, so two
 * addresses match only when every part matches.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Model class that represents an address. This class will be send as a
 * serialized Json object. 
 *
 */
public class AddressInformation
{

   @Expose
   @SerializedName("city")
   @Since(1)
   public final String city;

   @Expose
   @SerializedName("adr")
   @Since(1)
   public final String address;

   @Expose
   @SerializedName("nat")
   @Since(1)
   public final String country;

   @Expose
   @SerializedName("pc")
   @Since(1)
   public final String postalCode;

   public AddressInformation(final String aCity, final String aAddress,
         final String aCountry, final String aPostalCode)
   {
      city = aCity;
      address = aAddress;
      country = aCountry;
      postalCode = aPostalCode;
   }

   protected AddressInformation()
   {
      // Empty strings rather than null, so this form equals another built the same way but not an
      // address with null parts.
      city = "";
      address = "";
      country = "";
      postalCode = "";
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
      // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
      // AddressInformation.
      if (getClass() != obj.getClass())
      {
         return false;
      }
      final AddressInformation other = (AddressInformation) obj;
      // This and the next three blocks make the same null-safe check, where both null counts as
      // equal and one null does not.
      if (this.address == null)
      {
         if (other.address != null)
         {
            return false;
         }
      }
      else if (!this.address.equals(other.address))
      {
         return false;
      }
      if (this.city == null)
      {
         if (other.city != null)
         {
            return false;
         }
      }
      else if (!this.city.equals(other.city))
      {
         return false;
      }
      if (this.country == null)
      {
         if (other.country != null)
         {
            return false;
         }
      }
      else if (!this.country.equals(other.country))
      {
         return false;
      }
      if (this.postalCode == null)
      {
         if (other.postalCode != null)
         {
            return false;
         }
      }
      else if (!this.postalCode.equals(other.postalCode))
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
      // Folds the fields in the order address, city, country, postal code, with null adding 0;
      // with all four null the result is 31^4 = 923521.
      result = (prime * result)
            + ((this.address == null) ? 0 : this.address.hashCode());
      result = (prime * result)
            + ((this.city == null) ? 0 : this.city.hashCode());
      result = (prime * result)
            + ((this.country == null) ? 0 : this.country.hashCode());
      result = (prime * result)
            + ((this.postalCode == null) ? 0 : this.postalCode.hashCode());
      return result;
   }

   @Override
   public String toString()
   {
      final StringBuilder builder = new StringBuilder();
      // Prints country first, then city, address and postal code, with null parts shown as null.
      builder.append("Country [");
      builder.append(this.country);
      builder.append("] City [");
      builder.append(this.city);
      builder.append("] Address [");
      builder.append(this.address);
      builder.append("] Postal-Code [");
      builder.append(this.postalCode);
      builder.append("]");
      return builder.toString();
   }
}
