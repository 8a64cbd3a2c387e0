/*
 * Wraps a list of category-to-actions groups, sent under the key assetList. The default
 * constructor starts with an empty ArrayList.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.List;

/**
 * Public class that supports a collection of actions grouped per category.
 *
 * 
 */
public class CategorizedActionList 
{
    @Expose
    @SerializedName("assetList")
    @Since(1)
    public final List<CategoryItemMap<ActionDetails>> typedAssets;
    
    public CategorizedActionList()
    {
        typedAssets = new ArrayList<CategoryItemMap<ActionDetails>>();
    }
    
    public CategorizedActionList(final List<CategoryItemMap<ActionDetails>> list)
    {
        // No copy is made, so later changes to the passed list show here.
        typedAssets = list;
    }
}
