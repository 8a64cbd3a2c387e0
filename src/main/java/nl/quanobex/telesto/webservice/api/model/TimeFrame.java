/*
 * Gson-serialized time span with a length in seconds computed once, plus a flag marking the end of
 * a working day.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;

public class TimeFrame {

	@Expose
	@SerializedName("start")
	@Since(1.0)
	public final Date start;

	@Expose
	@SerializedName("end")
	@Since(1.0)
	public final Date end;

	@Expose
	@SerializedName("length")
	@Since(1.0)
	public final int lengthInSeconds;

	@Expose
	@SerializedName("endWorkDay")
	@Since(1.0)
	public final boolean isEndWorkingDay;

	public TimeFrame(Date start, Date end) {
		this(start, end, false);
	}

	/**
	 * Length is the millisecond difference divided by 1000 and truncated, so 90,500 ms gives 90.
	 * An end before the start gives a negative length, and a null date throws.
	 */
	public TimeFrame(Date start, Date end, boolean isEndWorkingDay) {
		this.start = start;
		this.end = end;
		this.lengthInSeconds = (int) ((this.end.getTime() - this.start.getTime()) / 1000);
		this.isEndWorkingDay = isEndWorkingDay;
	}

}
