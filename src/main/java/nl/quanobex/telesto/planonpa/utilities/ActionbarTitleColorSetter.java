/*
 * Sets action bar titles and menu item titles as styled text, using the "titleBarText" entry of
 * the app's branding theme when branding, theme and entry all exist. The int overloads look up a
 * string resource and pass it to the String overloads. setTitle wraps the title in an HTML font
 * tag with that colour, while setMenuItemTitle puts a foreground colour span over the whole menu
 * title. Without the entry the plain text is set unchanged.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import nl.quanobex.telesto.planonpa.App;

public class ActionbarTitleColorSetter
{
	public static void setMenuItemTitle(Activity act, MenuItem menuItem, int resId)
	{
		ActionbarTitleColorSetter.setMenuItemTitle(act, menuItem, act.getString(resId));
	}

	public static void setMenuItemTitle(Activity act, MenuItem menuItem, String title)
	{
        App app = (App) act.getApplication();

        SpannableString s = new SpannableString(title);

        if (app.branding != null && app.branding.getTheme() != null) {
            String colorf = app.branding.getTheme().colorMap.get("titleBarText");
            if (colorf != null){
                if(colorf.startsWith("#")) {
                    colorf = colorf.substring(1);
                }
                s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
                XLog.debug("AAAAAAAAAAAAAAAAA SET FONT COLORZ TO " + colorf);
            }
        }
        menuItem.setTitle(s);
	}

	public static void setTitle(Activity act, int resId)
	{
		ActionbarTitleColorSetter.setTitle(act, act.getString(resId));
	}
	
	public static void setTitle(Activity act, String title)
	{
        // Activities without an action bar are left alone, so nothing below runs and no colour
        // lookup happens.
        if (act.getActionBar() == null) {
            return;
        }

		App app = (App) act.getApplication();

        Spanned s = new SpannedString(title);

        if (app.branding != null && app.branding.getTheme() != null) {
            String colorf = app.branding.getTheme().colorMap.get("titleBarText");
            if (colorf != null){
                // The leading '#' is dropped because the font tag adds its own, so "#FF0000" and
                // "FF0000" both end up as color="#FF0000".
                if(colorf.startsWith("#")) {
                    colorf = colorf.substring(1);
                }
                // The title text is HTML-encoded before it is put into the HTML, so markup
                // characters in it are shown as text.
                s = Html.fromHtml("<font color=\"#" + colorf + "\">" + TextUtils.htmlEncode(title) + "</font>");
            }
        }
        act.getActionBar().setTitle(s);
	}
}
