package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * FlexibleWorkspaceInformation: flex workspaces and claims. One claim per person: a plain claim is
 * refused with ERROR_PEXI_CLAIM_FOUND while another of the person's claims runs or waits; the
 * cancel-others claim cancels the rest first and answers CLAIM_MADE or CANCELED_CLAIMED, or
 * ERROR_PEXI_CLAIM_FOUND (nothing cancelled) when someone else's claim takes the asked time.
 * Stopping ends a claim now.
 */
final class WorkspaceServices {

    static final String SVC = "FlexibleWorkspaceInformation";

    private WorkspaceServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.add(SVC, "getWorkspaceWithCode", c -> workspaceJson(s, workspace(s, c.str(0, "searchcode")), c.user()));
        r.add(SVC, "getAllWorkspaces", c -> {
            List<JsonObject> out = new ArrayList<>();
            s.workspaces.values().forEach(w -> out.add(workspaceJson(s, w, c.user())));
            return Wire.list(out);
        });
        r.add(SVC, "getReservation", c -> {
            // overloads: (workspace) and (space, start, end); start and end may be null
            boolean one = c.positional != null ? c.count() == 1 : c.hasNamed("workspace");
            State.Workspace w = workspace(s, one ? c.idOf(0, "workspace") : c.idOf(0, "space"));
            long now = s.now();
            Long from = one ? null : c.date(1, "start");
            Long to = one ? null : c.date(2, "end");
            List<JsonObject> out = new ArrayList<>();
            for (State.Reservation x : Agenda.of(s, null, w.id, from == null ? Agenda.startOfDay(now) : from,
                    to == null ? Agenda.endOfDay(now) : to)) {
                out.add(Agenda.reservation(s, x, c.user()));
            }
            return Wire.list(out);
        });
        r.add(SVC, "getReservationWithFreeSpace", c -> {
            State.Workspace w = workspace(s, c.idOf(0, "workspace"));
            long now = s.now();
            Long preferred = c.date(1, "preferredEnd");
            long to = preferred != null && preferred > now ? preferred : Agenda.endOfWorkDay(now);
            return Wire.list(Agenda.withFreeSlots(s, null, w.id, Agenda.startOfDay(now), to, c.user()));
        });
        r.add(SVC, "getAllowedreservationTimes", c -> {
            State.Workspace w = workspace(s, c.idOf(0, "workspace"));
            return Wire.list(Agenda.allowedTimes(s, null, w.id, c.date(1, "preferredEnd")));
        });
        r.add(SVC, "reserveWorkspace", c -> {
            State.Workspace w = workspace(s, c.idOf(0, "space"));
            if (!myClaims(s, c.user()).isEmpty()) {
                throw new Rpc.Fault(133, "ERROR_PEXI_CLAIM_FOUND");
            }
            return claim(s, w, c.date(1, "start"), c.date(2, "end"), c.user());
        });
        r.add(SVC, "reserveWorkspaceCancelOthers", c -> {
            State.Workspace w = workspace(s, c.idOf(0, "space"));
            List<State.Reservation> others = myClaims(s, c.user());
            long now = State.roundToMinute(s.now());
            Long start = c.date(1, "start");
            Long end = c.date(2, "end");
            long from = start == null || start < now ? now : start;
            long to = end == null ? Agenda.endOfWorkDay(now) : end;
            // someone else's claim in the way: nothing is cancelled
            for (State.Reservation x : Agenda.of(s, null, w.id, from, to)) {
                if (!others.contains(x)) {
                    return "ERROR_PEXI_CLAIM_FOUND";
                }
            }
            others.forEach(x -> Agenda.endNow(s, x, c.user()));
            if (!claim(s, w, start, end, c.user())) {
                throw new Rpc.Fault(133, "The workspace cannot be claimed in that time");
            }
            return others.isEmpty() ? "CLAIM_MADE" : "CANCELED_CLAIMED";
        });
        r.add(SVC, "extendReservation", c -> {
            State.Workspace w = workspace(s, c.idOf(0, "aSpace"));
            State.Reservation res = c.arg(1, "reservation") == null ? currentClaim(s, w.id, c.user())
                    : Agenda.find(s, c.idOf(1, "reservation"));
            return Agenda.extend(s, res, c.date(2, "end"), c.user());
        });
        r.add(SVC, "startReservationNow", c -> {
            State.Workspace w = workspace(s, c.idOf(0, "space"));
            if (!myClaims(s, c.user()).isEmpty()) {
                throw new Rpc.Fault(133, "ERROR_PEXI_CLAIM_FOUND");
            }
            return claim(s, w, null, null, c.user());
        });
        r.add(SVC, "stopReservationNow", c -> {
            for (State.Reservation x : myClaims(s, c.user())) {
                if (x.start <= s.now()) {
                    return Agenda.endNow(s, x, c.user());
                }
            }
            return false;
        });
        r.add(SVC, "stopReservation", c -> {
            State.Reservation res = Agenda.find(s, c.idOf(1, "reservation"));
            return res != null && res.workspace != null && Agenda.endNow(s, res, c.user());
        });
        r.add(SVC, "getCurrentReservation", c -> {
            List<JsonObject> out = new ArrayList<>();
            myClaims(s, c.user()).forEach(x -> out.add(Agenda.reservation(s, x, c.user())));
            return Wire.list(out);
        });
    }

    static State.Workspace workspace(State s, String code) {
        State.Workspace w = code == null ? null : s.workspaces.get(code);
        if (w == null) {
            throw new Rpc.Fault(120, "Flexible workspace does not exist: " + code);
        }
        return w;
    }

    /** The user's claims that are running or still to come. */
    static List<State.Reservation> myClaims(State s, String username) {
        String me = s.personOf(username).id;
        List<State.Reservation> out = new ArrayList<>();
        for (State.Reservation x : s.reservations) {
            if (x.workspace != null && me.equals(x.person) && x.end > s.now()) {
                out.add(x);
            }
        }
        return out;
    }

    private static State.Reservation currentClaim(State s, String ws, String username) {
        for (State.Reservation x : myClaims(s, username)) {
            if (ws.equals(x.workspace)) {
                return x;
            }
        }
        return null;
    }

    /** Claims free time only; no start = now, no end = the end of the working day. */
    private static boolean claim(State s, State.Workspace w, Long start, Long end, String username) {
        long now = State.roundToMinute(s.now());
        long from = start == null || start < now ? now : start;
        long to = end == null ? Agenda.endOfWorkDay(now) : end;
        if (!w.reservable || to <= from || Agenda.occupied(s, null, w.id, from, to, null)) {
            return false;
        }
        Agenda.create(s, null, w.id, s.personOf(username).id, from, to);
        return true;
    }

    /** FlexibleWorkspace with status, the end of its free span and the running claim. */
    static JsonObject workspaceJson(State s, State.Workspace w, String viewer) {
        long now = s.now();
        State.Reservation running = Agenda.running(s, null, w.id, now);
        long until = Agenda.freeUntil(s, null, w.id, now);
        return Wire.workspace(s, w, running == null ? "FREE" : "RESERVED", running == null ? until : null,
                running == null ? null : Agenda.reservation(s, running, viewer));
    }
}
