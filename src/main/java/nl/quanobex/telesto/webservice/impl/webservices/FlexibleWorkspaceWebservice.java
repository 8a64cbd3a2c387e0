package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import java.util.Date;

import nl.quanobex.telesto.webservice.api.model.AllowedReservationTimeList;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspaceList;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.api.model.ReservationList;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for actions on flexible workspaces
 *
 */
public class FlexibleWorkspaceWebservice {

	private final Context context;
	private final String webserviceName;

	public FlexibleWorkspaceWebservice(Context con) {
		context = con;
		// Server-side service name for all flexible workspace calls below.
		webserviceName = "FlexibleWorkspaceInformation";
	}

	/**
	 * Looks up a workspace by code through the server parameter "searchcode".
	 */
	public Task<FlexibleWorkspace> getWorkspaceWithCode(String code) {
		return Task.getTask(context, webserviceName, "getWorkspaceWithCode", new String[] { "searchcode" },
				new Object[] { code }, FlexibleWorkspace.class);
	}

	/**
	 * Get a list with all the flexible workspaces that are accessible by the current
	 * authenticated user.
	 *
	 * @return The list of accessible flexible workspaces
	 */
	public Task<FlexibleWorkspaceList> getAllWorkspaces() {
		return Task.getTask(context, webserviceName, "getAllWorkspaces", null, null, FlexibleWorkspaceList.class);
	}

	/**
	 * Get a list of the reservations for the given flex space
	 *
	 * @param workspace The workspace to get reservations for
	 * @return The reservations in a <code>ReservationList</code>
	 */
	public Task<ReservationList> getReservation(FlexibleWorkspace workspace) {
		// This overload sends the workspace as "workspace", while the dated overload sends it as
		// "space".
		return Task.getTask(context, webserviceName, "getReservation", new String[] { "workspace" },
				new Object[] { workspace }, ReservationList.class);
	}

	/**
	 * Get a list of the reservations for the given flex space that will occur
	 * between the provided start and end date. If both dates are left out, all the
	 * reservations for the given space are given.
	 *
	 * @param workspace The workspace to get reservations for
	 * @param start     included (optional) The start date can be omitted
	 * @param end       included (optional) The end date can be omitted The search
	 *                  interval is inclusive, meaning that reservations that start
	 *                  exactly at the end, or reservations that end at the start
	 *                  date, are included.
	 *
	 * @return The reservations in a <code>ReservationList</code>
	 */
	public Task<ReservationList> getReservation(FlexibleWorkspace workspace, Date start, Date end) {
		// Start and end may be null; with both null, all reservations for the space are returned,
		// and the bounds are inclusive.
		return Task.getTask(context, webserviceName, "getReservation", new String[] { "space", "start", "end" },
				new Object[] { workspace, start, end }, ReservationList.class);
	}

	/**
	 * Reserve the given workspace from <code>start</code> until <code>end</code>.
	 * The user will be informed by e-mail that he has received a reservation. If
	 * the reservation cannot be done for some reason, this will be mentioned in the
	 * results. When there is another reservation at the same time, it <b>will not</b>
	 * be replaced
	 *
	 * @param workspace The space to reserve
	 * @param start     The start date to reserve
	 * @param end       The end date to reserve
	 *
	 * @return Wether the weservation succeeded. When this returns false, something
	 *         failed with one of the reservations
	 */
	public Task<Boolean> reserveWorkspace(FlexibleWorkspace workspace, Date start, Date end) {
		// Does not replace an overlapping reservation; a false result means the reservation
		// failed.
		return Task.getTask(context, webserviceName, "reserveWorkspace", new String[] { "space", "start", "end" },
				new Object[] { workspace, start, end }, Boolean.class);
	}

	/**
	 * Reserve the given workspace from <code>start</code> until <code>end</code>.
	 * The user will be informed by e-mail that he has received a reservation. If
	 * the reservation cannot be done for some reason, this will be mentioned in the
	 * results. <b> When there is another reservation at the same time, the
	 * reservation will override the old reservation.</b>
	 *
	 * @param workspace The space to reserve
	 * @param start     The start date to reserve
	 * @param end       The end date to reserve
	 *
	 * @return The result of the reservation as returned by the webservice
	 */
	public Task<String> reserveWorkspaceCancelOthers(FlexibleWorkspace workspace, Date start, Date end) {
		// Unlike reserveWorkspace, this overrides an overlapping reservation and returns the
		// server's result as a String, not a Boolean.
		return Task.getTask(context, webserviceName, "reserveWorkspaceCancelOthers",
				new String[] { "space", "start", "end" }, new Object[] { workspace, start, end }, String.class);
	}

	/**
	 * Extend the given reservation or reserve until the given end date.
	 *
	 * <ul>
	 * <li>If there are other reservations coming up directly after the selected
	 * reservation, and there is a time gap between them, the reservation will be
	 * adjusted to end at the start of the other
	 * <li>A reservation cannot be extended to after the midnight
	 * <li>A reservation can be extended to now, regardless of whether it was
	 * earlier than the current time, or already was in the future. (as long as it
	 * doesn't overlap with extra reservations
	 * <li>If there are no other reservations, the workspace will be reserved until
	 * the current time.
	 * <li>When the current reservation is not yet started, a new (sequential)
	 * reservation will be made, except when this reservation will start directly
	 * </ul>
	 *
	 * @param aSpace The flexible workspace of the reservation
	 * @param res  The current reservation that should be extended in its entirety,
	 *             or 'null' in order to reserve the workspace for now with a length
	 *             such that it will end for the given aEnd
	 * @param aEnd The time to reserve the workspace to (the reservation will end at
	 *             this)
	 * @return if the requested time was successfully reserved
	 */
	public Task<Boolean> extendReservation(FlexibleWorkspace aSpace, Reservation res, Date aEnd) {
		// The reservation may be null, which reserves the space from now until the given end
		// instead of extending an existing one.
		return Task.getTask(context, webserviceName, "extendReservation", new String[] { "aSpace", "reservation", "end" },
				new Object[] { aSpace, res, aEnd }, Boolean.class);
	}

	/**
	 * Start a reservation for the given space for the current time. Use
	 * {@link #extendReservation(FlexibleWorkspace, Reservation, Date)} in order to set the end of the
	 * reservation correctly. The new reservation will start at the current time
	 * (the same as the start of the old reservation), when there is no other
	 * reservation for the current user, and when there is an opened QR code
	 * reservation
	 *
	 * @param aSpace  The flex space to start reservation for
	 * @return If the reservation was successfully created for the user, or that the
	 *         requested space was successfully assigned
	 */
	public Task<Boolean> startReservationNow(FlexibleWorkspace aSpace) {
		// Only the space is sent; the start time is decided by the server as the current time.
		return Task.getTask(context, webserviceName, "startReservationNow", new String[] { "space" },
				new Object[] { aSpace }, Boolean.class);
	}

	/**
	 * Stop the reservation of the current user, when the user has a QR code
	 * reservation.
	 * 
	 * When the current reservation was started just before calling, it will be
	 * completely deleted.
	 * 
	 * @return If the reservation was stopped or deleted
	 */
	public Task<Boolean> stopReservationNow() {
		// Takes no parameters and acts on the current user's reservation.
		return Task.getTask(context, webserviceName, "stopReservationNow", null, null, Boolean.class);
	}

	/**
	 * Reserve a specific space with an end date. If the given system parameter is
	 * set to 'Yes', and we are accessing the application from outside of the
	 * campus, a reservation will be made with a start date of the current time. If
	 * the system parameter is set to "No", a reservation will be made with the
	 * given start time. If the parameter is set to a decimal number n, a
	 * reservation will be made with a start date of n hours in advance.
	 *
	 * @param workspace    The flexible workspace to reserve
	 * @param preferredEnd The preferred end of the reservation
	 * @return The resulting reservations
	 */
	public Task<ReservationList> getReservationWithFreeSpace(FlexibleWorkspace workspace, Date preferredEnd) {
		// Whether the start is now, the given time or n hours ahead depends on a server-side
		// system parameter, not on this call.
		return Task.getTask(context, webserviceName, "getReservationWithFreeSpace",
				new String[] { "workspace", "preferredEnd" }, new Object[] { workspace, preferredEnd },
				ReservationList.class);
	}

	/**
	 * Free the given reservation or cancel it.
	 *
	 * At this point, the freeing of a reservation can only be made if the
	 * reservation has not yet started.
	 *
	 * @param aflex  The flexible workspace to stop the reservation for
	 * @param res The reservation to stop or cancel
	 *
	 * @return if the reservation was successfully stopped or cancelled
	 */
	public Task<Boolean> stopReservation(FlexibleWorkspace aflex, Reservation res) {
		// Freeing only works for reservations that have not started yet; the workspace is sent as
		// "aSpace".
		return Task.getTask(context, webserviceName, "stopReservation", new String[] { "aSpace", "reservation" },
				new Object[] { aflex, res }, Boolean.class);
	}

	/**
	 * Get a list of times to which the current reservation of this flexible
	 * workspace can be extended to.
	 * <ul>
	 * <li>A reservation cannot be extended to after the midnight
	 * <li>When the current reservation is not yet started, no times can be
	 * reserved, setting reservations will be prohibited.
	 * <li>If there are other reservations coming up directly after the selected
	 * reservation, and there is a time gap between them, the end time can only be
	 * the end of the original reservation, or the start of the next reservation
	 * <li>When there are no other reservations or there is a space available until
	 * midnight, reservations can be given in half hour steps from the end of the
	 * original reservation.
	 * <li>If there are no other reservations, and the original reservation has
	 * already ended, just like in the previous point reservations can be given in
	 * half hour steps. Given dates are inclusive, meaning that if the next
	 * reservation starts at 10:00:00, you can reserve until 10:00:00
	 * <li>If the current reservation has not yet started, the start of the
	 * reservation must be set in the future.
	 * </ul>
	 *
	 * @param workspace    The flexible workspace to reserve a (new) time frame for
	 * @param preferredEnd (optional) The end time to use as the upper boundary, may
	 *                     be <code>null</code>. The list will contain times up to
	 *                     this date. An additional time will be added inclusive to
	 *                     this date
	 *
	 * @return The available start and end times of the reservation
	 */
	public Task<AllowedReservationTimeList> getAllowedreservationTimes(FlexibleWorkspace workspace, Date preferredEnd) {
		// preferredEnd may be null; the server lowercases "reservation" in this method name, so it
		// must be kept exactly.
		return Task.getTask(context, webserviceName, "getAllowedreservationTimes",
				new String[] { "workspace", "preferredEnd" }, new Object[] { workspace, preferredEnd },
				AllowedReservationTimeList.class);

	}

	/**
	 * Get the current reservation of the current user
	 *
	 * @return the current reservation of the current user
	 */
	public Task<ReservationList> getCurrentReservation() {
		// Returns a list even though it asks for the single current reservation.
		return Task.getTask(context, webserviceName, "getCurrentReservation", null, null, ReservationList.class);

	}

}
