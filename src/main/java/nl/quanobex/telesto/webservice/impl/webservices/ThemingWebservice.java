/*
 * Fetches a BrandingTheme from the ThemingInfo remote service for a given device type and
 * horizontal and vertical aspect values.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.async.Task;

public class ThemingWebservice
{

    private final Context context;
    private final String webserviceName;

    public ThemingWebservice(Context con)
    {
        context = con;
        webserviceName = "ThemingInfo";
    }

    /**
     * The three strings map by position to "dev", "arh" and "arv". Swapping aspectHorizontal and
     * aspectVertical in the values array would send each under the other's name.
     */
    public Task<BrandingTheme> getThemingAndroid(String deviceType, String aspectHorizontal, String aspectVertical)
    {
        return Task.getTask(context, this.webserviceName, "getThemingAndroid", new String[]
                {
                        "dev", "arh", "arv"
                }, new Object[]
                {
                        deviceType, aspectHorizontal, aspectVertical
                }, BrandingTheme.class);
    }

}
