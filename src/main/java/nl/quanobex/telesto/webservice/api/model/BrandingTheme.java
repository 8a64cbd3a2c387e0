/*
 * Groups four string-keyed maps of a theme, for texts, images, colors and home buttons, sent under
 * the keys textmap, imagemap, colormap and hmbtnmap.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.HashMap;

/**
 * Holds the text, image, color and home button maps of a branding theme.
 *
 */
public class BrandingTheme
{
   @Expose
   @SerializedName("textmap")
   @Since(1)
   public final HashMap<String, String> textMap;

   @Expose
   @SerializedName("imagemap")
   @Since(1)
   public final HashMap<String, IconInformation> imageMap;

   @Expose
   @SerializedName("colormap")
   @Since(1)
   public final HashMap<String, String> colorMap;

   @Expose
   @SerializedName("hmbtnmap")
   @Since(1)
   public final HashMap<String, HomeButtonTheme> homeButtonMap;

   public BrandingTheme()
   {
      // All four maps are null after this constructor, so readers must check them before use.
      this(null, null, null, null);
   }

   public BrandingTheme(final HashMap<String, String> aTextMap, final HashMap<String, IconInformation> imageMap,
         final HashMap<String, String> colorMap, final HashMap<String, HomeButtonTheme> aHomeButtonTheme)
   {
      // Keeps the maps by reference without copying, so the fields are final but the maps stay
      // mutable.
      textMap = aTextMap;
      this.imageMap = imageMap;
      this.colorMap = colorMap;
      homeButtonMap = aHomeButtonTheme;
   }

}
