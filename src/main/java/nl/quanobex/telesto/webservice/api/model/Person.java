/*
 * Describes a person for JSON exchange through Gson: name parts, contact details, department,
 * room, function, availability and manager, plus two InformationValue sets that the IDisplayable
 * methods hand out and replace. The private no-argument constructor gives Gson an instance whose
 * fields it then fills, so a person read without an availability stays UNDEFINED. equals and
 * hashCode rest on the inherited state plus department, email, first name, room and telephone,
 * with equals also comparing the manager. getFullName joins first name, prefix and last name into
 * one display string.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Hashtable;

/**
 * The basic data required to describe a Person.
 */
public class Person extends BaseAndroidObject implements IDisplayable
{
	
	/**
	 * Both display sets start as empty InformationValue objects, and the setters below turn away
	 * null.
	 */
	@Expose(serialize = true, deserialize = true)
	@SerializedName("ldpv")
	@Since(1.0)
	private InformationValue displayListValue = new InformationValue();
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("dpv")
	@Since(1.0)
	private InformationValue displayValue = new InformationValue();

	@Expose(serialize = true, deserialize = true)
	@SerializedName("fnm")
	@Since(1.0)
	public final String firstName;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("ema")
	@Since(1.0)
	public final String email;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("tel")
	@Since(1.0)
	public final Hashtable<String,String> tel;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("dep")
	@Since(1.0)
	public Department department;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("room")
	@Since(1.0)
	public final String room;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("prefix")
	@Since(1.0)
	public final String prefix;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("func")
	@Since(1.0)
	public final String function;
	
	@Since(1.0)
	public final String registrationID;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("avail")
	@Since(1.0)
	public PersonAvailability availability;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("mgr")
	@Since(1.0)
	public BaseAndroidObject manager;
	
	/**
	 * Access Level: PRIVATE
	 */
	private Person()
	{
		super();
		this.firstName = null;
		this.email = null;
		this.tel = null;
		this.department = null;
		this.room = null;
		this.prefix = null;
		this.function = null;
		this.registrationID = null;
		this.availability = PersonAvailability.UNDEFINED;
		this.manager = null;
	}

	/**
	 * Extended constructor 
	 */
	public Person(String id, String name, String first, String prefix, Hashtable<String, String> tel, String email, Department department, String room, String function, String registration, PersonAvailability av, BaseAndroidObject manager)
	{
		super(id, name);
		this.firstName = first;
		this.email = email;
        this.tel = tel;
        this.department = department;
        this.room = room;
		this.prefix = prefix;
		this.function = function;
		this.registrationID = registration;
		this.availability = av;
		this.manager = manager;
	}
	
	/**
	 * Compares on first name alone, ignoring case. A null first name on either side throws
	 * NullPointerException, unlike the null-tolerant comparators in PersonList.
	 */
	public int compareTo(Person aPerson2)
	{
		return firstName.compareToIgnoreCase(aPerson2.firstName);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(!super.equals(obj))
		{
			return false;
		}
		if(getClass() != obj.getClass())
		{
			return false;
		}
		// Prefix, function, registrationID, availability and the display values are not compared,
		// so persons that differ only there count as equal.
		Person other = (Person) obj;
		if(department != null)
		{
			if(!department.equals(other.department))
			{
				return false;
			}
		}
		else if(other.department != null)
		{
			return false;
		}
		if(email != null)
		{
			if(!email.equals(other.email))
			{
				return false;
			}
		}
		else if(other.email != null)
		{
			return false;
		}
		if(firstName != null)
		{
			if(!firstName.equals(other.firstName))
			{
				return false;
			}
		}
		else if(other.firstName != null)
		{
			return false;
		}
		if(room != null)
		{
			if(!room.equals(other.room))
			{
				return false;
			}
		}
		else if(other.room != null)
		{
			return false;
		}
		if(tel != null)
		{
			if(!tel.equals(other.tel))
			{
				return false;
			}
		}
		else if(other.tel != null)
		{
			return false;
		}
		if(manager != null)
		{
			if(!manager.equals(other.manager))
			{
				return false;
			}
		}
		else if(other.manager != null)
		{
			return false;
		}
		return true;
	}

    /**
     * The parts are joined with single spaces: Anna, de, Vries gives "Anna de Vries". Without a
     * last name it gives "Anna de". Without a first name the result starts with a space, as in "
     * Vries", and with all three null it is empty.
     */
    public String getFullName()
    {
        StringBuilder name;
        if(firstName != null)
        {
            name = new StringBuilder(firstName);
        }
        else
        {
            name = new StringBuilder();
        }
        if(this.name != null )
        {
            name.append(this.prefix != null ? " " + this.prefix + " " : " ");
            name.append(this.name);
        }
        else
        {
            name.append(this.prefix != null ? " " + this.prefix : "");
        }
        return name.toString();
    }

	@Override
	public InformationValue getHeadDisplayValues()
	{
		// Returns the held object itself, so changes a caller makes to it show on this person.
		return (this.displayValue);
	}

	@Override
	public InformationValue getListDisplayValues()
	{
		return (this.displayListValue);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// The manager is left out of the hash although equals checks it, which still keeps equal
		// persons hashing alike. Any field added here must also be compared in equals.
		int result = super.hashCode();
		result = prime * result + ((department == null) ? 0 : department.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((room == null) ? 0 : room.hashCode());
		result = prime * result + ((tel == null) ? 0 : tel.hashCode());
		return result;
	}

	@Override
	public void setHeadDisplayValues(InformationValue aValue)
	{
		if (aValue == null)
		{
			throw new java.lang.NullPointerException("displayValue can not be null");
		}
		this.displayValue = aValue;
	}

	@Override
	public void setListDisplayValues(InformationValue aValue)
	{
		if (aValue == null)
		{
			throw new java.lang.NullPointerException("displayValue can not be null");
		}
		this.displayListValue = aValue;
	}

	@Override
	public String toString()
	{
		// Null fields print as the text null, and the telephone table prints through Hashtable's
		// own toString.
		return super.toString() + " First name [" + firstName + "] Email [" + email + "] Phone [" + tel + "]";
	}
}
