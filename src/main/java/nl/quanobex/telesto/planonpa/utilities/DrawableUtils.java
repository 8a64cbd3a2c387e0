/*
 * Colour and drawable helpers for headers: scale a colour's RGB channels by a factor, and build a
 * layered header background from a drop-shadow resource and a vertical gradient.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;

import nl.quanobex.telesto.planonpa.R;

public class DrawableUtils
{
	/**
	 * Multiplies red, green and blue by factor, capping each at 255 and forcing alpha to 255, so
	 * rgb(200,100,50) at 0.8 gives (160,80,40).
	 */
	public static int getDarkerColor(int color, float factor)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		return Color.argb( 255,
		        Math.min( (int)(r * factor), 255 ),
		        Math.min( (int)(g * factor), 255 ),
		        Math.min( (int)(b * factor), 255 ) );
	}
	
	/**
	 * Same arithmetic: at factor 1.5, rgb(200,100,50) gives (255,150,75) after the 300 is capped.
	 */
	public static int getLighterColor(int color, float factor)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		return Color.argb( 255,
		        Math.min( (int)(r * factor), 255 ),
		        Math.min( (int)(g * factor), 255 ),
		        Math.min( (int)(b * factor), 255 ) );
	}
	
	public static Drawable makeHeaderDrawable(Context context, int baseColor, float factor)
	{
		Resources res = context.getResources();
		Drawable shadow = res.getDrawable(R.drawable.header_drop_shadow);
		
		// With BOTTOM_TOP the first colour sits at the bottom, so the gradient runs from the
		// scaled colour at the bottom to baseColor at the top.
		final int[] colors = new int[] { getDarkerColor(baseColor,factor), baseColor};
		Drawable gradient = new GradientDrawable(Orientation.BOTTOM_TOP, colors);
		
		// Layers draw in array order, so the gradient is painted over the shadow.
		Drawable[] layers = new Drawable[] { shadow, gradient };
		
		LayerDrawable drawable = new LayerDrawable(layers);
		
		return drawable;
	}
}
