package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** RoomInformation, ReservationService and FloorInformation: rooms, their agenda, floors and properties. */
final class RoomServices {

    private RoomServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.add("RoomInformation", "getRoomWithCode", c -> roomJson(s, room(s, c.str(0, "searchcode"))));
        r.add("RoomInformation", "getRoomWithSpaceCode", c -> {
            String code = c.str(0, "searchcode");
            for (State.Room room : s.rooms.values()) {
                if (code != null && code.equals(room.reservationUnit)) {
                    return roomJson(s, room);
                }
            }
            return roomJson(s, room(s, code));
        });
        r.add("RoomInformation", "getAllRooms", c -> {
            List<JsonObject> out = new ArrayList<>();
            s.rooms.values().forEach(room -> out.add(roomJson(s, room)));
            return Wire.list(out);
        });
        r.add("RoomInformation", "getReservation", c -> {
            // overloads: (originalRoom) and (oRoom, start, end)
            boolean one = c.positional != null ? c.count() == 1 : c.hasNamed("originalRoom");
            State.Room room = room(s, one ? c.idOf(0, "originalRoom") : c.idOf(0, "oRoom"));
            long now = s.now();
            Long from = one ? null : c.date(1, "start");
            Long to = one ? null : c.date(2, "end");
            return Wire.list(Agenda.withFreeSlots(s, room.id, null,
                    from == null ? Agenda.startOfDay(now) : from, to == null ? Agenda.endOfDay(now) : to, c.user()));
        });
        r.add("RoomInformation", "reserveRoom", c -> {
            State.Room room = room(s, c.idOf(0, "oRoom"));
            Long start = c.date(1, "start");
            Long end = c.date(2, "end");
            long now = State.roundToMinute(s.now());
            if (start == null || start < now) {
                start = now; // meet now: the reservation starts at the current minute
            }
            if (end == null || end <= start) {
                throw new Rpc.Fault(132, "The reservation ends before it begins");
            }
            if (!room.reservable || Agenda.occupied(s, room.id, null, start, end, null)) {
                return false;
            }
            Agenda.create(s, room.id, null, s.personOf(c.user()).id, start, end);
            return true;
        });
        r.add("RoomInformation", "extendReservation", c ->
                Agenda.extend(s, Agenda.find(s, c.idOf(1, "reservation")), c.date(2, "end"), c.user()));
        r.add("RoomInformation", "endReservation", c -> {
            State.Reservation res = Agenda.find(s, c.idOf(1, "reservation"));
            if (res == null) {
                throw new Rpc.Fault(129, "No reservation found");
            }
            if (!Agenda.endNow(s, res, c.user())) {
                throw new Rpc.Fault(117, "The reservation cannot be ended");
            }
            return null;
        });
        r.add("RoomInformation", "getAllowedreservationTimes", c -> {
            State.Room room = room(s, c.idOf(0, "oRoom"));
            return Wire.list(Agenda.allowedTimes(s, room.id, null, null));
        });

        r.add("ReservationService", "reportShow", c -> {
            State.Reservation res = Agenda.find(s, c.idOf(0, "res"));
            long now = s.now();
            if (res == null || !Agenda.mine(s, res, c.user()) || !"UNKNOWN".equals(res.showStatus)
                    || res.end <= now || res.start - now > 15 * Agenda.MINUTE) {
                return false;
            }
            res.showStatus = "SHOWN_UP";
            return true;
        });

        r.add("FloorInformation", "getPropertyList", c -> {
            List<JsonObject> out = new ArrayList<>();
            s.properties.values().forEach(p -> out.add(Wire.property(p)));
            return Wire.list(out);
        });
        r.add("FloorInformation", "getMyFloors", c -> floors(s, myProperty(s, c.user()), "any", c.user()));
        r.add("FloorInformation", "getMyFlexibleWorkspaceFloors", c -> floors(s, myProperty(s, c.user()), "flex", c.user()));
        r.add("FloorInformation", "getMyReservableRoomFloors", c -> floors(s, myProperty(s, c.user()), "rooms", c.user()));
        r.add("FloorInformation", "getFloorsOfProperty", c -> floors(s, property(s, c, "theProperty"), "any", c.user()));
        r.add("FloorInformation", "getFloorsOfPropertyWithFlexSpaces", c -> floors(s, property(s, c, "theProperty"), "flex", c.user()));
        r.add("FloorInformation", "getFloorsOfPropertyWithReservableRooms", c -> floors(s, property(s, c, "theProperty"), "rooms", c.user()));
        r.add("FloorInformation", "getFreeRooms", c -> {
            String prop = property(s, c, "theProperty");
            List<JsonObject> out = new ArrayList<>();
            for (State.Room room : s.rooms.values()) {
                if (room.reservable && inProperty(s, room.floor, prop) && isFreeNow(s, room)) {
                    out.add(roomJson(s, room));
                }
            }
            return Wire.list(out);
        });
        r.add("FloorInformation", "getFreeFlexSpaces", c -> {
            String prop = property(s, c, "theProperty");
            List<JsonObject> out = new ArrayList<>();
            for (State.Workspace w : s.workspaces.values()) {
                if (w.reservable && inProperty(s, w.floor, prop) && Agenda.running(s, null, w.id, s.now()) == null) {
                    out.add(WorkspaceServices.workspaceJson(s, w, c.user()));
                }
            }
            return Wire.list(out);
        });

        r.add("UserInformation", "getFloorOfPerson", c -> {
            State.Person p = PersonServices.person(s, c.idOf(0, "person"));
            boolean me = p == s.personOf(c.user());
            if (!me && "PRIVATE".equals(p.availability)) {
                throw new Rpc.Fault(137, "This person's location is private");
            }
            State.Room place = p.workplace == null ? null : s.rooms.get(p.workplace);
            State.Floor f = place == null ? null : s.floors.get(place.floor);
            if (f == null) {
                throw new Rpc.Fault(126, "No workplace linked to " + p.fullName());
            }
            return Wire.floor(s, f);
        });
        r.add("UserInformation", "getMyReservations", c -> {
            String me = s.personOf(c.user()).id;
            List<JsonObject> out = new ArrayList<>();
            s.reservations.stream().filter(x -> me.equals(x.person) && x.end > s.now())
                    .sorted(java.util.Comparator.comparingLong(x -> x.start))
                    .forEach(x -> out.add(Agenda.reservation(s, x, c.user())));
            return Wire.list(out);
        });
    }

    static State.Room room(State s, String code) {
        State.Room room = code == null ? null : s.rooms.get(code);
        if (room == null) {
            throw new Rpc.Fault(119, "Room does not exist: " + code);
        }
        return room;
    }

    static boolean isFreeNow(State s, State.Room room) {
        return Agenda.running(s, room.id, null, s.now()) == null;
    }

    /** FREE when nothing is booked for the rest of the day, RESERVED when in use now or later today. */
    static JsonObject roomJson(State s, State.Room room) {
        long now = s.now();
        boolean later = !Agenda.of(s, room.id, null, now, Agenda.endOfDay(now)).isEmpty();
        return Wire.room(s, room, later ? "RESERVED" : "FREE");
    }

    private static String property(State s, Rpc.Call c, String name) {
        String id = c.idOf(0, name);
        if (id == null || !s.properties.containsKey(id)) {
            throw new Rpc.Fault(152, "Property not found: " + id);
        }
        return id;
    }

    /** The property of the user's workplace, else the first property. */
    static String myProperty(State s, String username) {
        State.Person p = s.personOf(username);
        State.Room place = p.workplace == null ? null : s.rooms.get(p.workplace);
        State.Floor f = place == null ? null : s.floors.get(place.floor);
        if (f != null) {
            return f.property;
        }
        if (s.properties.isEmpty()) {
            throw new Rpc.Fault(135, "No property attached to the account");
        }
        return s.properties.keySet().iterator().next();
    }

    static boolean inProperty(State s, String floorId, String prop) {
        State.Floor f = s.floors.get(floorId);
        return f != null && f.property.equals(prop);
    }

    /** SmallFloorList of a property; kind "rooms" / "flex" keeps floors with reservable rooms / workspaces. */
    private static JsonObject floors(State s, String prop, String kind, String username) {
        List<JsonObject> out = new ArrayList<>();
        int findex = -1;
        State.Person me = s.personOf(username);
        State.Room place = me.workplace == null ? null : s.rooms.get(me.workplace);
        for (State.Floor f : s.floors.values()) {
            if (!f.property.equals(prop)) {
                continue;
            }
            boolean keep = "any".equals(kind)
                    || "rooms".equals(kind) && s.rooms.values().stream().anyMatch(x -> x.reservable && f.id.equals(x.floor))
                    || "flex".equals(kind) && s.workspaces.values().stream().anyMatch(x -> f.id.equals(x.floor));
            if (keep) {
                if (place != null && f.id.equals(place.floor)) {
                    findex = out.size();
                }
                out.add(Wire.floor(s, f));
            }
        }
        JsonObject o = Wire.list(out);
        o.addProperty("findex", findex);
        return o;
    }
}
