package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assets, actions and tasks: AssetInformation, AssetReportInformation, RoomReportInformation,
 * MyActionsWebservice, TaskService and UserInformation's asset lists. A report made through
 * doActionOnBo / doActionOnMe is stored as an open task of the reporter and is listed among the
 * object's reported incidents.
 */
final class AssetServices {

    private AssetServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.add("AssetInformation", "getAssetWithCode", c -> assetOrNull(s, c.str(0, "searchcode")));
        r.add("AssetInformation", "getAllAssets", c -> {
            List<JsonObject> out = new ArrayList<>();
            s.assets.values().forEach(a -> out.add(Wire.asset(s, a)));
            return Wire.list(out);
        });
        r.add("UserInformation", "getMyPersonalAssets", c -> {
            List<JsonObject> out = new ArrayList<>();
            myAssets(s, c.user()).forEach(a -> out.add(Wire.asset(s, a)));
            return Wire.list(out);
        });
        r.add("UserInformation", "getMyCategorizedAssets", c -> {
            Map<String, List<JsonObject>> byCat = new LinkedHashMap<>();
            for (State.Asset a : myAssets(s, c.user())) {
                byCat.computeIfAbsent(a.category == null ? "" : a.category, k -> new ArrayList<>()).add(Wire.asset(s, a));
            }
            List<JsonObject> maps = new ArrayList<>();
            byCat.forEach((cat, items) -> maps.add(Wire.categoryItemMap(cat, categoryName(s, cat), items)));
            JsonObject o = new JsonObject();
            o.add("assetList", Rpc.GSON.toJsonTree(maps));
            return o;
        });

        reportService(r, s, "AssetReportInformation", "Asset");
        reportService(r, s, "RoomReportInformation", "Room");

        r.add("MyActionsWebservice", "getActionsOfMe", c -> actionList(s, "Person", null));
        r.add("MyActionsWebservice", "getCategorizedActionsOfMe", c -> {
            Map<String, List<JsonObject>> byCat = new LinkedHashMap<>();
            for (State.Action a : s.actions.values()) {
                if ("Person".equals(a.appliesTo)) {
                    byCat.computeIfAbsent(a.category == null ? "" : a.category, k -> new ArrayList<>()).add(Wire.action(a));
                }
            }
            List<JsonObject> maps = new ArrayList<>();
            byCat.forEach((cat, items) -> maps.add(Wire.categoryItemMap(cat, categoryName(s, cat), items)));
            JsonObject o = new JsonObject();
            o.add("assetList", Rpc.GSON.toJsonTree(maps));
            return o;
        });
        r.add("MyActionsWebservice", "doActionOnMe", c -> {
            State.Person me = s.personOf(c.user());
            return report(s, c, c.idOf(0, "action"), c.str(1, "usrcomment"), "Person", me.id);
        });

        r.add("TaskService", "getMyTaskItems", c -> {
            String me = s.personOf(c.user()).id;
            List<JsonObject> open = new ArrayList<>();
            List<JsonObject> progress = new ArrayList<>();
            List<JsonObject> done = new ArrayList<>();
            for (State.Task t : s.tasks) {
                if (me.equals(t.reporter)) {
                    ("completed".equals(t.status) ? done : "progress".equals(t.status) ? progress : open).add(Wire.task(s, t));
                }
            }
            JsonObject o = new JsonObject();
            o.add("cTasks", Wire.list(done));
            o.add("pTasks", Wire.list(open));
            o.add("iTasks", Wire.list(progress));
            return o;
        });
        r.add("TaskService", "getAllTasks", c -> myTasks(s, c.user(), false));
        r.add("TaskService", "getFinishedTasks", c -> myTasks(s, c.user(), true));
        r.add("TaskService", "getTasksWithID", c -> {
            String id = c.str(0, "searchcode");
            List<JsonObject> out = new ArrayList<>();
            s.tasks.stream().filter(t -> t.id.equals(id)).forEach(t -> out.add(Wire.task(s, t)));
            return Wire.list(out);
        });
    }

    /** The five report methods, the same for assets and rooms. */
    private static void reportService(Rpc.Registry r, State s, String svc, String type) {
        r.add(svc, "getActionsOfBo", c -> {
            String id = objectId(s, c, "actionable", type);
            return actionList(s, type, "Asset".equals(type) ? s.assets.get(id).category : null);
        });
        r.add(svc, "getReportedActions", c -> reports(s, type, objectId(s, c, "action", type), false));
        r.add(svc, "getCompletedReportedActions", c -> reports(s, type, objectId(s, c, "action", type), true));
        r.add(svc, "hasReportedActions", c ->
                reports(s, type, objectId(s, c, "action", type), false).getAsJsonArray("list").size() > 0);
        r.add(svc, "doActionOnBo", c ->
                report(s, c, c.idOf(1, "action"), c.str(2, "usrcomment"), type, objectId(s, c, "asset", type)));
    }

    private static String objectId(State s, Rpc.Call c, String name, String type) {
        String id = c.idOf(0, name);
        if ("Asset".equals(type)) {
            return asset(s, id).id;
        }
        return RoomServices.room(s, id).id;
    }

    static State.Asset asset(State s, String code) {
        State.Asset a = code == null ? null : s.assets.get(code);
        if (a == null) {
            throw new Rpc.Fault(123, "Asset does not exist: " + code);
        }
        return a;
    }

    /** The asset's JSON, or null (no asset) when no asset has the code, as the app's asset screen expects. */
    static JsonObject assetOrNull(State s, String code) {
        State.Asset a = code == null ? null : s.assets.get(code);
        return a == null ? null : Wire.asset(s, a);
    }

    private static List<State.Asset> myAssets(State s, String username) {
        String me = s.personOf(username).id;
        List<State.Asset> out = new ArrayList<>();
        s.assets.values().stream().filter(a -> me.equals(a.owner)).forEach(out::add);
        return out;
    }

    private static String categoryName(State s, String sysname) {
        for (State.Category cat : s.data.categories) {
            if (cat.sysname.equals(sysname)) {
                return cat.dpname;
            }
        }
        return sysname.isEmpty() ? "Other" : sysname;
    }

    /** Actions for a kind of object; asset actions with a category apply only to assets of that category. */
    private static JsonObject actionList(State s, String type, String assetCategory) {
        List<JsonObject> out = new ArrayList<>();
        for (State.Action a : s.actions.values()) {
            if (type.equals(a.appliesTo) && (a.category == null || !"Asset".equals(type) || a.category.equals(assetCategory))) {
                out.add(Wire.action(a));
            }
        }
        return Wire.list(out);
    }

    private static JsonObject reports(State s, String type, String id, boolean completed) {
        List<JsonObject> out = new ArrayList<>();
        for (State.Task t : s.tasks) {
            if (type.equals(t.objectType) && id.equals(t.objectId) && completed == "completed".equals(t.status)) {
                out.add(Wire.report(s, t));
            }
        }
        out.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        return Wire.list(out);
    }

    /** Stores a report as an open task of the reporter and answers its ReportDetails. */
    private static JsonObject report(State s, Rpc.Call c, String actionId, String comment, String type, String objectId) {
        State.Action a = actionId == null ? null : s.actions.get(actionId);
        if (a == null || !type.equals(a.appliesTo)) {
            throw new Rpc.Fault(150, "Action not found: " + actionId);
        }
        if ("FORCED".equals(a.comment) && (comment == null || comment.trim().isEmpty())) {
            throw new Rpc.Fault(128, "This action needs a comment");
        }
        State.Task t = new State.Task();
        t.id = s.nextId("INC");
        t.name = a.name;
        t.description = a.description;
        t.comment = comment == null ? null : comment.trim();
        t.reporter = s.personOf(c.user()).id;
        t.objectType = type;
        t.objectId = objectId;
        t.action = a.id;
        t.status = "open";
        t.begin = s.now();
        s.tasks.add(t);
        return Wire.report(s, t);
    }

    private static JsonObject myTasks(State s, String username, boolean completed) {
        String me = s.personOf(username).id;
        List<JsonObject> out = new ArrayList<>();
        for (State.Task t : s.tasks) {
            if (me.equals(t.reporter) && completed == "completed".equals(t.status)) {
                out.add(Wire.task(s, t));
            }
        }
        return Wire.list(out);
    }
}
