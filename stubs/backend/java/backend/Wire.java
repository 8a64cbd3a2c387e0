package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the JSON shapes of the app's model classes (webservice/api/model), with their wire keys.
 * Null values are left out (the value Gson drops them), so client-side defaults survive.
 */
final class Wire {

    private Wire() {
    }

    static JsonObject bao(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    /** IconInformation: which picture or icon to fetch through ImageGrabber. */
    static JsonObject icon(String id, String name, String pnType, String upload) {
        JsonObject o = bao(id, name);
        o.addProperty("type", pnType);
        o.addProperty("upload", upload);
        return o;
    }

    /** InformationValue: how an object is shown (title, subtitle, description, extra data, image, icon). */
    static JsonObject iv(String title, String subtitle, String desc, Map<String, String> extra,
                         JsonObject image, JsonObject icon) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("subtitle", subtitle);
        o.addProperty("desc", desc);
        JsonObject ex = new JsonObject();
        if (extra != null) {
            extra.forEach((k, v) -> {
                if (v != null) {
                    ex.addProperty(k, v);
                }
            });
        }
        o.add("extradata", ex);
        if (image != null) {
            o.add("image", image);
        }
        if (icon != null) {
            o.add("icon", icon);
        }
        return o;
    }

    /** SendableList shape: {"list":[...]}. */
    static JsonObject list(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("list", a);
        return o;
    }

    static JsonObject categoryItemMap(String sysname, String dpname, Collection<? extends JsonElement> items) {
        JsonObject cat = new JsonObject();
        cat.addProperty("sysname", sysname);
        cat.addProperty("dpname", dpname);
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("catItem", cat);
        o.add("itemList", a);
        return o;
    }

    static JsonObject gto(String id, String pnType) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", pnType);
        return o;
    }

    static JsonObject timeFrame(long start, long end, boolean endWorkDay) {
        JsonObject o = new JsonObject();
        o.addProperty("start", Rpc.date(start));
        o.addProperty("end", Rpc.date(end));
        o.addProperty("length", (int) ((end - start) / 1000));
        o.addProperty("endWorkDay", endWorkDay);
        return o;
    }

    // ---------------------------------------------------------------- persons

    static JsonObject person(State s, State.Person p, String viewer) {
        boolean me = viewer != null && p == personOrNull(s, viewer);
        State.Named dep = p.department == null ? null : s.departments.get(p.department);
        State.Person mgr = p.manager == null ? null : s.persons.get(p.manager);
        State.Room place = p.workplace == null ? null : s.rooms.get(p.workplace);
        JsonObject image = icon(p.id, p.fullName(), "Person", me ? "HONORMAIN" : "NO");
        Map<String, String> extra = new java.util.LinkedHashMap<>();
        extra.put("ADDITIONAL_INFO", p.info);
        extra.put("address", p.address);
        extra.putAll(p.phones);
        extra.putAll(p.mails);
        String sub = p.function;
        String desc = dep == null ? null : dep.name;
        JsonObject o = bao(p.id, p.lastName); // the name is the last name: the app adds first name and prefix
        o.add("ldpv", iv(p.fullName(), sub, desc, null, image, null));
        o.add("dpv", iv(p.fullName(), sub, desc, extra, image, icon(p.id, p.fullName(), "Person", "NO")));
        o.addProperty("fnm", p.firstName);
        o.addProperty("ema", p.email);
        JsonObject tel = new JsonObject();
        p.phones.forEach(tel::addProperty);
        o.add("tel", tel);
        if (dep != null) {
            o.add("dep", bao(dep.id, dep.name));
        }
        o.addProperty("room", place == null ? null : place.name);
        o.addProperty("prefix", p.prefix);
        o.addProperty("func", p.function);
        o.addProperty("avail", p.availability);
        if (mgr != null) {
            o.add("mgr", bao(mgr.id, mgr.fullName()));
        }
        return o;
    }

    private static State.Person personOrNull(State s, String username) {
        State.User u = s.user(username);
        return u == null ? null : s.persons.get(u.person);
    }

    // ---------------------------------------------------------------- places

    static JsonObject property(State.Property p) {
        JsonObject o = bao(p.id, p.name);
        JsonObject loc = new JsonObject();
        loc.addProperty("city", p.city);
        loc.addProperty("adr", p.address);
        loc.addProperty("nat", p.country);
        loc.addProperty("pc", p.postcode);
        o.add("loc", loc);
        o.addProperty("bdType", p.type);
        return o;
    }

    static JsonObject floor(State s, State.Floor f) {
        JsonObject o = bao(f.id, f.name);
        State.Property p = s.properties.get(f.property);
        if (p != null) {
            o.add("prop", property(p));
        }
        return o;
    }

    static String floorText(State s, String floorId) {
        State.Floor f = s.floors.get(floorId);
        if (f == null) {
            return null;
        }
        State.Property p = s.properties.get(f.property);
        return p == null ? f.name : p.name + ", " + f.name;
    }

    static JsonArray facilities(java.util.List<String> names) {
        JsonArray a = new JsonArray();
        names.forEach(a::add);
        return a;
    }

    /** SmallRoom; status is FREE, or RESERVED when a reservation follows later today. */
    static JsonObject room(State s, State.Room r, String status) {
        JsonObject image = icon(r.id, r.name, "Room", "HONORMAIN");
        String sub = floorText(s, r.floor);
        JsonObject o = bao(r.id, r.name);
        o.add("ldpv", iv(r.name, sub, null, null, image, null));
        o.add("dpv", iv(r.name, sub, r.description, null, image, icon(r.id, r.name, "Room", "NO")));
        o.addProperty("people", r.people);
        o.addProperty("res", r.reservationUnit == null ? r.id : r.reservationUnit);
        o.addProperty("isRes", r.reservable);
        o.add("fac", facilities(r.facilities));
        o.addProperty("oms", r.changeover);
        o.addProperty("status", status);
        return o;
    }

    static JsonObject workspace(State s, State.Workspace w, String status, Long reservableUntil, JsonObject active) {
        JsonObject image = icon(w.id, w.name, "FlexibleWorkspace", "HONORMAIN");
        String sub = floorText(s, w.floor);
        JsonObject o = bao(w.id, w.name);
        o.add("ldpv", iv(w.name, sub, null, null, image, null));
        o.add("dpv", iv(w.name, sub, w.description, null, image, icon(w.id, w.name, "FlexibleWorkspace", "NO")));
        o.addProperty("peoplecount", w.people);
        o.add("facilities", facilities(w.facilities));
        o.addProperty("reservable", w.reservable);
        if (reservableUntil != null) {
            o.addProperty("resUntill", Rpc.date(reservableUntil));
        }
        if (active != null) {
            o.add("actRes", active);
        }
        o.addProperty("trans", w.transaction);
        o.addProperty("status", status);
        return o;
    }

    // ---------------------------------------------------------------- assets, actions, reports, tasks

    static JsonObject asset(State s, State.Asset a) {
        JsonObject image = icon(a.id, a.name, "Asset", "HONORMAIN");
        State.Person owner = a.owner == null ? null : s.persons.get(a.owner);
        State.Named dep = a.department == null ? null : s.departments.get(a.department);
        JsonObject o = bao(a.id, a.name);
        o.add("ldpv", iv(a.name, a.type, a.description, null, image, null));
        o.add("dpv", iv(a.name, a.type, a.description, null, image, icon(a.id, a.name, "Asset", "NO")));
        o.addProperty("desc", a.description);
        if (owner != null) {
            o.add("owner", person(s, owner, null));
        }
        if (dep != null) {
            o.add("dept", bao(dep.id, dep.name));
        }
        o.addProperty("type", a.type);
        return o;
    }

    static JsonObject action(State.Action a) {
        JsonObject ico = icon(a.id, a.name, "Report", "NO");
        JsonObject o = bao(a.id, a.name);
        o.add("ico", ico);
        o.addProperty("type", a.comment);
        o.add("dpv", iv(a.name, a.description, null, null, null, ico));
        o.add("ldpv", iv(a.name, a.description, null, null, null, ico));
        return o;
    }

    static String statusName(String status) {
        switch (status) {
            case "progress": return "In progress";
            case "completed": return "Completed";
            default: return "Open";
        }
    }

    static String objectName(State s, String type, String id) {
        if (type == null || id == null) {
            return null;
        }
        switch (type) {
            case "Asset": return s.assets.containsKey(id) ? s.assets.get(id).name : id;
            case "Room": return s.rooms.containsKey(id) ? s.rooms.get(id).name : id;
            case "Person": return s.persons.containsKey(id) ? s.persons.get(id).fullName() : id;
            case "FlexibleWorkspace": return s.workspaces.containsKey(id) ? s.workspaces.get(id).name : id;
            default: return id;
        }
    }

    static JsonObject report(State s, State.Task t) {
        String sub = objectName(s, t.objectType, t.objectId);
        String desc = t.comment != null && !t.comment.isEmpty() ? t.comment : t.description;
        JsonObject image = icon(t.id, t.name, "Report", "HONORMAIN");
        JsonObject o = bao(t.id, t.name);
        o.add("ldpv", iv(t.name, sub, desc, null, image, null));
        o.add("dpv", iv(t.name, sub, desc, null, image, null));
        o.addProperty("state", t.status);
        o.addProperty("st", statusName(t.status));
        o.addProperty("date", Rpc.date(t.begin));
        return o;
    }

    static JsonObject task(State s, State.Task t) {
        String sub = objectName(s, t.objectType, t.objectId);
        String desc = t.comment != null && !t.comment.isEmpty() ? t.comment : t.description;
        JsonObject o = bao(t.id, t.name);
        o.add("ldpv", iv(t.name, sub, desc, null, null, null));
        o.add("dpv", iv(t.name, sub, desc, null, null, null));
        if (t.end != null) {
            o.addProperty("end", Rpc.date(t.end));
        }
        o.addProperty("beg", Rpc.date(t.begin));
        o.add("sta", icon("status-" + t.status, statusName(t.status), "Task", "NO"));
        o.addProperty("inf", desc);
        State.Person rep = t.reporter == null ? null : s.persons.get(t.reporter);
        if (rep != null) {
            o.add("super", person(s, rep, null));
        }
        o.add("icn", icon(t.id, t.name, "Task", "NO"));
        o.addProperty("stat", statusName(t.status));
        o.add("type", gto(t.objectId == null ? t.id : t.objectId, t.objectType == null ? "Task" : t.objectType));
        return o;
    }
}
