/*
 * Holds a title and asset count for a list header and builds its background: a drop-shadow
 * drawable under a vertical gradient that runs from a darker shade at the bottom to a fixed light
 * grey at the top.
 */
package nl.quanobex.telesto.planonpa.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;

public class MyAssetsListHeader {

	private final Context context;
	public String title;
	public int assetCount;
	
	public MyAssetsListHeader (Context context, String title, int assetCount) {
		this.context = context;
		this.title = title;
		this.assetCount = assetCount;
	}
	
	public Drawable getBackgroundDrawable() {
		Resources res = context.getResources();
		Drawable shadow = res.getDrawable(R.drawable.header_drop_shadow);
		
		// Fixed opaque light grey. The bottom stop of the gradient is this colour passed through
		// DrawableUtils.getDarkerColor with factor 0.8.
		int backgroundColor = 0xFFDDDDDD;
				
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
				DrawableUtils.getDarkerColor(backgroundColor, 0.8f), backgroundColor });
		
		// LayerDrawable draws its layers in array order, so the gradient is painted over the
		// shadow.
		return new LayerDrawable(new Drawable[]{ shadow, gradient });
	}
}
