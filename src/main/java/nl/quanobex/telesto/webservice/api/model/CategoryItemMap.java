package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.List;

/**
 * Public generic class that represents the mapping between a category and a 
 * collection of items of the same type.
 */
public class CategoryItemMap<E>
{
	@Expose
	@SerializedName("catItem")
	@Since(1)
	public final Category catItem;
	
	@Expose
	@SerializedName("itemList")
	@Since(1)
	public final List<E> itemList;
	
	/**
	 * The default uses a category with an empty display name and an empty list.
	 */
	public CategoryItemMap()
	{
		catItem = new Category("");
		itemList = new ArrayList<E>();
	}
	
	public CategoryItemMap(final Category aName)
	{
		catItem = aName;
		itemList = new ArrayList<E>();
	}

    public CategoryItemMap(final Category aName, final List<E> aList)
    {
        catItem = aName;
        // The list is stored as given and may be null.
        itemList = aList;
    }
}
