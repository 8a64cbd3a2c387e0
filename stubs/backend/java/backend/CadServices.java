package backend;

import java.util.ArrayList;
import java.util.List;

/**
 * CadViewer: floor drawings as plain generated PNGs of the requested size (4-byte version first).
 * Each room or workspace of the floor is a block: green when free now, red when in use, grey when not
 * reservable, blue for the place asked about (a person's workplace).
 */
final class CadServices {

    private static final int BACKGROUND = 0xF4F4F4;
    private static final int WALL = 0x455A64;
    private static final int FREE = 0x43A047;
    private static final int BUSY = 0xE53935;
    private static final int OTHER = 0xB0BEC5;
    private static final int MARK = 0x1E88E5;

    private CadServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.addBytes("CadViewer", "getFloorDrawing", c ->
                draw(s, floor(s, c.idOf(0, "floor")), false, null, c.integer(1, "width", 800), c.integer(2, "height", 600)));
        r.addBytes("CadViewer", "getFloorFlexplaceDrawing", c ->
                draw(s, floor(s, c.idOf(0, "floor")), true, null, c.integer(1, "width", 800), c.integer(2, "height", 600)));
        r.addBytes("CadViewer", "getMyFloorPlan", c -> userPlan(s, s.personOf(c.user()), c.user(),
                c.integer(0, "width", 800), c.integer(1, "height", 600), false));
        r.addBytes("CadViewer", "getFreeFlexibleWorkspaces", c -> userPlan(s, s.personOf(c.user()), c.user(),
                c.integer(0, "width", 800), c.integer(1, "height", 600), true));
        r.addBytes("CadViewer", "getUserFloorPlan", c -> {
            // overloads: (pers, w, h) and (asset, w, h); a Person has fnm/avail, a SmallAsset owner/dept
            com.google.gson.JsonObject o = c.obj(0, c.hasNamed("asset") ? "asset" : "pers");
            boolean isAsset = c.hasNamed("asset") || !o.has("fnm") && !o.has("avail") && (o.has("owner") || o.has("dept"));
            State.Person p;
            if (isAsset) {
                State.Asset a = AssetServices.asset(s, PictureServices.str(o, "id"));
                p = a.owner == null ? null : s.persons.get(a.owner);
            } else {
                p = PersonServices.person(s, PictureServices.str(o, "id"));
            }
            return p == null ? Png.none() : userPlan(s, p, c.user(), c.integer(1, "width", 800), c.integer(2, "height", 300), false);
        });
    }

    private static State.Floor floor(State s, String id) {
        State.Floor f = id == null ? null : s.floors.get(id);
        if (f == null) {
            throw new Rpc.Fault(119, "Floor does not exist: " + id);
        }
        return f;
    }

    private static byte[] userPlan(State s, State.Person p, String viewer, int w, int h, boolean flex) {
        boolean me = p == s.personOf(viewer);
        State.Room place = p.workplace == null ? null : s.rooms.get(p.workplace);
        if (place == null || !me && "PRIVATE".equals(p.availability)) {
            return Png.none();
        }
        return draw(s, s.floors.get(place.floor), flex, place.id, w, h);
    }

    static byte[] draw(State s, State.Floor f, boolean flex, String mark, int width, int height) {
        if (f == null) {
            return Png.none();
        }
        Png png = new Png(width, height, BACKGROUND);
        int w = png.width;
        int h = png.height;
        int wall = Math.max(1, Math.min(w, h) / 100);
        png.fill(0, 0, w, wall, WALL).fill(0, h - wall, w, wall, WALL).fill(0, 0, wall, h, WALL).fill(w - wall, 0, wall, h, WALL);
        List<int[]> blocks = new ArrayList<>(); // colour per place
        long now = s.now();
        for (State.Room r : s.rooms.values()) {
            if (f.id.equals(r.floor)) {
                int color = r.id.equals(mark) ? MARK : flex || !r.reservable ? OTHER
                        : Agenda.running(s, r.id, null, now) == null ? FREE : BUSY;
                blocks.add(new int[]{color});
            }
        }
        if (flex) {
            for (State.Workspace ws : s.workspaces.values()) {
                if (f.id.equals(ws.floor)) {
                    blocks.add(new int[]{Agenda.running(s, null, ws.id, now) == null ? FREE : BUSY});
                }
            }
        }
        int n = Math.max(1, blocks.size());
        int cols = (int) Math.ceil(Math.sqrt(n * (double) w / Math.max(1, h)));
        cols = Math.max(1, Math.min(cols, n));
        int rows = (n + cols - 1) / cols;
        int cw = (w - 2 * wall) / cols;
        int ch = (h - 2 * wall) / rows;
        int gap = Math.max(1, Math.min(cw, ch) / 10);
        for (int i = 0; i < blocks.size(); i++) {
            int x = wall + (i % cols) * cw + gap;
            int y = wall + (i / cols) * ch + gap;
            png.fill(x, y, cw - 2 * gap, ch - 2 * gap, blocks.get(i)[0]);
        }
        return Png.withVersion(1, png.encode());
    }
}
