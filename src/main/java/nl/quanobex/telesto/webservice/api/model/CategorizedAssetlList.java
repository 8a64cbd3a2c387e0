/*
 * Wraps a list of category-to-assets groups, sent under the JSON key assetList.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.List;

/**
 * Public class that supports a collection of assets grouped per category.
 *
 */
public class CategorizedAssetlList
{
	@Expose
	@SerializedName("assetList")
	@Since(1)
	public final List<CategoryItemMap<SmallAsset>> typedAssets;
	
	public CategorizedAssetlList()
	{
		// Starts empty, while the other constructor stores the given list by reference, null
		// included.
		typedAssets = new ArrayList<CategoryItemMap<SmallAsset>>();
	}
	
	public CategorizedAssetlList(List<CategoryItemMap<SmallAsset>> list)
	{
		typedAssets = list;
	}

}
