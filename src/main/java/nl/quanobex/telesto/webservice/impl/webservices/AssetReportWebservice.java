package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.ActionList;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.api.model.ReportList;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for actions on assets
 *
 */
public class AssetReportWebservice
{

  /**
   * Every call in this class goes through Task.getTask with this context and the service name set
   * below.
   */
  private final Context  context;
  private final String   webserviceName;

  public AssetReportWebservice(Context con)
  {
    context = con;
    // Server-side service name; all method names passed to Task.getTask are resolved against it,
    // so renaming breaks every call here.
    webserviceName = "AssetReportInformation";
  }

  /**
   * Do the given action on the given bo
   *
   * @param reportedAsset The asset on which to use an action
   * @param aAction       The action to use
   * @param aComment      The comment to add
   *
   * @return The report details returned by the webservice
   */
  public Task<ReportDetails> doActionOnBo(SmallAsset reportedAsset, ActionDetails aAction, String aComment)
  {
    // Parameter names and values are matched by position; the names array and the values array
    // must stay the same length and order.
    return Task.getTask(context, webserviceName, "doActionOnBo", new String[]{"asset", "action", "usrcomment"}, new Object[]{reportedAsset, aAction, aComment}, ReportDetails.class);

  }

  /**
   * Get the list of actions usable for the given asset.
   *
   * @param aActionable The asset on which to get possible Actions
   *
   * @return The actions of the asset
   */
  public Task<ActionList> getActionsOfBo(SmallAsset aActionable)
  {
    return Task.getTask(context, webserviceName, "getActionsOfBo", new String[]{"actionable"}, new Object[]{aActionable},
            ActionList.class);

  }

  /**
   * Get the list of open (new) ReportedActions on the indicated Asset.
   *
   * @param aActionable The asset of which to get the open actions
   *
   * @return Return a list of ReportedActions that is open/new
   */
  public Task<ReportList> getReportedActions(SmallAsset aActionable)
  {
    // The server parameter here is named "action" even though an asset is passed; the name must
    // match what the service expects, not the Java argument.
    return Task.getTask(context, webserviceName, "getReportedActions", new String[]{"action"}, new Object[]{aActionable},
            ReportList.class);

  }

  /**
   * Check wether there are open reported actions for the asset
   *
   * @param aActionable The asset to check
   *
   * @return true when there are open reported actions otherwise false
   */
  public Task<Boolean> hasReportedActions(SmallAsset aActionable)
  {
    // Shares the "action" parameter name with getReportedActions; the result is deserialized as a
    // Boolean.
    return Task.getTask(context, webserviceName, "hasReportedActions", new String[]{"action"}, new Object[]{aActionable},
            Boolean.class);

  }

  /**
   * Get the list of the completed reported actions for the requested asset.
   *
   * @param aActionable The asset on which to get the completed actions
   *
   * @return The completed reported actions
   */
  public Task<ReportList> getCompletedReportedActions(SmallAsset aActionable)
  {
    // Same "action" parameter name as the other reported-action calls; only the server method name
    // differs.
    return Task.getTask(context, webserviceName, "getCompletedReportedActions", new String[]{"action"},
            new Object[]{aActionable}, ReportList.class);

  }

}
