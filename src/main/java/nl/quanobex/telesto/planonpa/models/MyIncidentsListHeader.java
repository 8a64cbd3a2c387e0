/*
 * Holds a title, incident count and caller-chosen colour for a list header, and builds a
 * background of the drop shadow under a gradient derived from that colour.
 */
package nl.quanobex.telesto.planonpa.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;

public class MyIncidentsListHeader {
	/**
	 * Factor passed to DrawableUtils.getDarkerColor to make the bottom colour of the gradient.
	 */
	private static final float COLOR_LIGHTEN_MOD = 0.85f;
	
	private final Context context;
	public String title;
	public int backgroundColor; 
	public int incidentCount;
	
	public MyIncidentsListHeader (Context context, int backgroundColor, String title, int incidentCount) {
		this.context = context;
		this.backgroundColor = backgroundColor;
		this.title = title;
		this.incidentCount = incidentCount;
	}
	
	public Drawable getBackgroundDrawable() {
		Resources res = context.getResources();
		Drawable shadow = res.getDrawable(R.drawable.header_drop_shadow);
				
		// With BOTTOM_TOP the first colour sits at the bottom, so the derived shade is at the
		// bottom and backgroundColor is at the top.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
				DrawableUtils.getDarkerColor(backgroundColor, COLOR_LIGHTEN_MOD), backgroundColor });
		
		return new LayerDrawable(new Drawable[]{ shadow, gradient });
	}
}
