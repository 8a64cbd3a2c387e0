/*
 * Kinds of reservation, stored in Reservation.resType and serialized by constant name.
 */
package nl.quanobex.telesto.webservice.api.model;

public enum ReservationType {
	MyReservation,
	TransactionPeriod,
	OtherReservation,
	ReserveNowFreeTime,
	OutlookReservation,
	SubReservation,
}
