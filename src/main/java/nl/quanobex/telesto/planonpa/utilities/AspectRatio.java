/*
 * Reduces a point's width and height by their greatest common divisor, so 1920 by 1080 (gcd 120)
 * gives 16:9, returned as strings.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.graphics.Point;

public class AspectRatio
{
	private int widthValue;
	private int heightValue;
	
	public AspectRatio(Point point)
	{
		int gcd = gcd(point.x, point.y);
		this.widthValue = point.x / gcd;
		this.heightValue = point.y / gcd;
	}
	
	/**
	 * Euclid's algorithm; needs one nonzero argument, since gcd(0, 0) is 0 and the constructor's
	 * division then throws ArithmeticException.
	 */
	private int gcd(int i, int j)
	{
		if (j == 0)
			return i;
		
		return gcd(j, i % j);
	}
	
	public String getHeight()
	{
		return "" + heightValue;
	}
	
	public String getWidth()
	{
		return "" + widthValue;
	}
}
