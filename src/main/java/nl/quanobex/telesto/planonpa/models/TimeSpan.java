/*
 * Pairs a start and end Calendar and offers static helpers for containment and for differences in
 * hours, minutes and seconds. The instance methods pass the object's own fields to those helpers.
 * The Date constructor copies the dates into new default-time-zone calendars.
 */
package nl.quanobex.telesto.planonpa.models;

import java.util.Calendar;
import java.util.Date;

public class TimeSpan {
	public Calendar startTime;
	public Calendar endTime;
	
	public static boolean inTimeSpan (Calendar timeSpanBegin, Calendar timeSpanEnd, Calendar timeToCheck) {
		// Both bounds are inclusive. Comparing epoch milliseconds means the calendars' time zones
		// do not affect the result.
		return ((timeToCheck.getTimeInMillis() >= timeSpanBegin.getTimeInMillis()) && (timeToCheck.getTimeInMillis() <= timeSpanEnd.getTimeInMillis()));
	}
	
	public static int getHourDifference (Calendar startTime, Calendar endTime) {
		long milliSecondDiff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
		// Rounds to the nearest hour, so 90 minutes (5,400,000 ms) gives 1.5, which rounds to 2.
		// The result is negative when end comes before start.
		int hourDiff = (int)Math.round((double)milliSecondDiff/3600000);
		
		return hourDiff;
	}
	
	public static double getMinuteDifference (Calendar startTime, Calendar endTime)
	{
		long milliSecondDiff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
		// Rounds partial minutes up, so 61 seconds gives ceil(1.0167) = 2.0.
		double minutes = Math.ceil(milliSecondDiff / (1000.0 * 60.0));
		
		return minutes;
	}
	
	public static long getSecondDifference (Calendar startTime, Calendar endTime)
	{
		long milliSecondDiff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
		// Rounds up towards positive infinity, so 1500 ms gives 2 and -1500 ms gives -1.
		return (long)Math.ceil(milliSecondDiff / (1000.0));
	}
	
	public TimeSpan(Calendar startTime, Calendar endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public TimeSpan(Date startTime, Date endTime) {
		Calendar start = Calendar.getInstance();
		start.setTime(startTime);

		Calendar end = Calendar.getInstance();
		end.setTime(endTime);

		this.startTime = start;
		this.endTime = end;
	}
	
	public int getHourDifference () {
		return this.getHourDifference(this.startTime, this.endTime);
	}
	
	public double getMinuteDifference () {
		return this.getMinuteDifference(this.startTime, this.endTime);
	}
	
	public long getSecondDifference () {
		return this.getSecondDifference(this.startTime, this.endTime);
	}
	
	public boolean inTimeSpan (Calendar timeToCheck) {
		return inTimeSpan(this.startTime, this.endTime, timeToCheck);
	}
}
