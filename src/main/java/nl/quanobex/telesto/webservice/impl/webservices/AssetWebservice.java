/*
 * Wraps the AssetInformation service: each method hands Task.getTask the context, service name,
 * remote method name, matching arrays of parameter names and values, and the class to parse the
 * reply into, then returns that Task.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.api.model.SmallAssetList;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for asset information
 */
public class AssetWebservice
{
  private final Context  context;
  private final String   webserviceName;

  public AssetWebservice(Context con)
  {
    context = con;
    webserviceName = "AssetInformation";
  }

  public Task<SmallAsset> getAssetWithCode(String code)
  {
    // The name "searchcode" pairs with code by array position.
    return Task.getTask(context, webserviceName, "getAssetWithCode", new String[]
    { "searchcode" },
            new Object[]
            { code }, SmallAsset.class);
  }

  /**
   * Get a list with all the assets.
   *
   * @return The list of assets
   */
  public Task<SmallAssetList> getAllAssets()
  {
    // No parameters, so both arrays are null.
    return Task.getTask(context, webserviceName, "getAllAssets", null, null, SmallAssetList.class);
  }

}
