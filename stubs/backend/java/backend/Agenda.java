package backend;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Time rules shared by rooms and flex workspaces. A place is a room id or a workspace id (the other
 * is null). A reservation takes only free time; free slots and allowed times come from the free span
 * between now and the next reservation or the end of the working day (18:00, or midnight after that).
 */
final class Agenda {

    static final long MINUTE = 60_000L;
    static final int WORKDAY_END_HOUR = 18;
    private static final int[] DURATIONS = {15, 30, 60, 90, 120, 180, 240};

    private Agenda() {
    }

    static boolean on(State.Reservation r, String room, String ws) {
        return room != null && room.equals(r.room) || ws != null && ws.equals(r.workspace);
    }

    static List<State.Reservation> of(State s, String room, String ws, long from, long to) {
        List<State.Reservation> out = new ArrayList<>();
        for (State.Reservation r : s.reservations) {
            if (on(r, room, ws) && r.start < to && from < r.end) {
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong(r -> r.start));
        return out;
    }

    static State.Reservation running(State s, String room, String ws, long t) {
        for (State.Reservation r : s.reservations) {
            if (on(r, room, ws) && r.start <= t && t < r.end) {
                return r;
            }
        }
        return null;
    }

    static boolean occupied(State s, String room, String ws, long start, long end, State.Reservation except) {
        for (State.Reservation r : s.reservations) {
            if (r != except && on(r, room, ws) && r.start < end && start < r.end) {
                return true;
            }
        }
        return false;
    }

    static long nextStart(State s, String room, String ws, long t) {
        long next = Long.MAX_VALUE;
        for (State.Reservation r : s.reservations) {
            if (on(r, room, ws) && r.start >= t) {
                next = Math.min(next, r.start);
            }
        }
        return next;
    }

    static long endOfWorkDay(long t) {
        ZonedDateTime z = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault());
        ZonedDateTime end = z.toLocalDate().atTime(LocalTime.of(WORKDAY_END_HOUR, 0)).atZone(ZoneId.systemDefault());
        if (!z.isBefore(end)) {
            end = z.toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault());
        }
        return end.toInstant().toEpochMilli();
    }

    static long startOfDay(long t) {
        return Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static long endOfDay(long t) {
        return startOfDay(t) + 24 * 60 * MINUTE;
    }

    /** End of the free span that starts at t, or t itself when the place is in use at t. */
    static long freeUntil(State s, String room, String ws, long t) {
        if (running(s, room, ws, t) != null) {
            return t;
        }
        return Math.min(nextStart(s, room, ws, t), endOfWorkDay(t));
    }

    /** Allowed TimeFrames from now: fixed durations that fit the free span, plus the span's end itself. */
    static List<JsonObject> allowedTimes(State s, String room, String ws, Long preferredEnd) {
        long now = State.roundToMinute(s.now());
        long until = freeUntil(s, room, ws, now);
        List<JsonObject> out = new ArrayList<>();
        if (until <= now) {
            return out;
        }
        for (int d : DURATIONS) {
            long end = now + d * MINUTE;
            if (end < until) {
                out.add(Wire.timeFrame(now, end, false));
            }
        }
        if (preferredEnd != null && preferredEnd > now && preferredEnd < until) {
            out.add(Wire.timeFrame(now, preferredEnd, false));
        }
        out.add(Wire.timeFrame(now, until, until == endOfWorkDay(now)));
        out.sort(Comparator.comparing(o -> o.get("length").getAsInt()));
        return out;
    }

    /** Reservations in the window plus "ReserveNowFreeTime" slots for the free gaps from now on. */
    static List<JsonObject> withFreeSlots(State s, String room, String ws, long from, long to, String viewer) {
        List<JsonObject> out = new ArrayList<>();
        List<State.Reservation> list = of(s, room, ws, from, to);
        long cursor = Math.max(from, State.roundToMinute(s.now()));
        for (State.Reservation r : list) {
            if (r.start - cursor >= 5 * MINUTE) {
                out.add(freeSlot(s, room, ws, cursor, r.start));
            }
            cursor = Math.max(cursor, r.end);
        }
        if (to - cursor >= 5 * MINUTE) {
            out.add(freeSlot(s, room, ws, cursor, to));
        }
        for (State.Reservation r : list) {
            out.add(reservation(s, r, viewer));
        }
        out.sort(Comparator.comparing(o -> o.get("beg").getAsString()));
        return out;
    }

    private static JsonObject freeSlot(State s, String room, String ws, long start, long end) {
        JsonObject o = Wire.bao("FREE-" + (room != null ? room : ws) + "-" + start, "Free");
        o.add("ldpv", Wire.iv("Free", null, null, null, null, null));
        o.add("dpv", Wire.iv("Free", null, null, null, null, null));
        o.addProperty("beg", Rpc.date(start));
        o.addProperty("end", Rpc.date(end));
        addPlace(s, o, room, ws);
        flags(o, false, false, false, false, false, false);
        o.addProperty("resType", "ReserveNowFreeTime");
        o.addProperty("showStat", "UNKNOWN");
        return o;
    }

    private static void addPlace(State s, JsonObject o, String room, String ws) {
        if (room != null && s.rooms.containsKey(room)) {
            o.add("locCode", Wire.room(s, s.rooms.get(room), "FREE"));
        }
        if (ws != null && s.workspaces.containsKey(ws)) {
            o.add("wsCode", Wire.workspace(s, s.workspaces.get(ws), "FREE", null, null));
        }
    }

    private static void flags(JsonObject o, boolean mine, boolean canExt, boolean fExt, boolean fEnd,
                              boolean cEnd, boolean canShow) {
        o.addProperty("myRes", mine);
        o.addProperty("canExt", canExt);
        o.addProperty("fExt", fExt);
        o.addProperty("fEnd", fEnd);
        o.addProperty("cEnd", cEnd);
        o.addProperty("canShow", canShow);
    }

    static boolean mine(State s, State.Reservation r, String viewer) {
        State.User u = viewer == null ? null : s.user(viewer);
        return u != null && u.person != null && u.person.equals(r.person);
    }

    /** Reservation JSON; the flags say what the viewer may do with it now. */
    static JsonObject reservation(State s, State.Reservation r, String viewer) {
        long now = s.now();
        boolean mine = mine(s, r, viewer);
        boolean running = r.start <= now && now < r.end;
        boolean future = r.start > now;
        long extUntil = r.end > now ? freeUntil(s, r.room, r.workspace, r.end) : r.end;
        boolean canExtend = mine && r.end > now && extUntil - r.end >= 15 * MINUTE;
        boolean canShow = mine && "UNKNOWN".equals(r.showStatus) && r.end > now && r.start - now <= 15 * MINUTE;
        State.Person p = r.person == null ? null : s.persons.get(r.person);
        String who = p == null ? "Reserved" : p.fullName();
        String where = Wire.objectName(s, r.room != null ? "Room" : "FlexibleWorkspace", r.room != null ? r.room : r.workspace);
        JsonObject o = Wire.bao(r.id, who);
        JsonObject image = p == null ? null : Wire.icon(p.id, who, "Person", "NO");
        o.add("ldpv", Wire.iv(who, where, null, null, image, null));
        o.add("dpv", Wire.iv(who, where, null, null, image, null));
        o.addProperty("beg", Rpc.date(r.start));
        o.addProperty("end", Rpc.date(r.end));
        addPlace(s, o, r.room, r.workspace);
        if (p != null) {
            o.add("pers", Wire.person(s, p, viewer));
        }
        flags(o, mine, canExtend, canExtend, mine && running, mine && future, canShow);
        o.addProperty("resType", mine ? "MyReservation" : "OtherReservation");
        if (canExtend) {
            o.addProperty("maxExtTime", Rpc.date(extUntil));
        }
        o.addProperty("showStat", r.showStatus);
        return o;
    }

    static State.Reservation find(State s, String id) {
        for (State.Reservation r : s.reservations) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    static State.Reservation create(State s, String room, String ws, String person, long start, long end) {
        State.Reservation r = new State.Reservation();
        r.id = s.nextId("RES");
        r.room = room;
        r.workspace = ws;
        r.person = person;
        r.start = start;
        r.end = end;
        s.reservations.add(r);
        return r;
    }

    /** Extends to a later end when the time after the current end is free. */
    static boolean extend(State s, State.Reservation r, Long end, String viewer) {
        if (r == null || end == null || !mine(s, r, viewer) || r.end <= s.now() || end <= r.end) {
            return false;
        }
        if (occupied(s, r.room, r.workspace, r.end, end, r)) {
            return false;
        }
        r.end = end;
        return true;
    }

    /** Ends a running reservation now, or cancels one that has not started. */
    static boolean endNow(State s, State.Reservation r, String viewer) {
        if (r == null || !mine(s, r, viewer) || r.end <= s.now()) {
            return false;
        }
        if (r.start > s.now() || s.now() - r.start < MINUTE) {
            s.reservations.remove(r); // not started (or just now): cancelled
        } else {
            r.end = Math.max(r.start, s.now());
        }
        return true;
    }
}
