/*
 * Pairs a reservation with its scheduled begin and end, wrapped as a TimeSpan, and leaves a public
 * View field for callers to attach a view. The times are read once, at construction.
 */
package nl.quanobex.telesto.planonpa.models;

import android.view.View;

import java.util.Calendar;

import nl.quanobex.telesto.webservice.api.model.Reservation;

public class ReservationItem {
	public Reservation reservation;
	public TimeSpan timeSpan;
	public View view;
	
	public ReservationItem(Reservation reservation) {
		this.reservation = reservation;
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		
		start.setTime(reservation.scheduledBegin);
		end.setTime(reservation.scheduledEnd);
		
		this.timeSpan = new TimeSpan(start, end);
	}
}
