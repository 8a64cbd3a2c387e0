package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * Pictures: ImageGrabber and CadViewer answer raw bytes (a 4-byte version, then a PNG); PicturePusher
 * stores pictures the app sends, each push raising the picture's version.
 */
final class PictureServices {

    private PictureServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.addBytes("ImageGrabber", "getPictureOrIcon", c -> {
            JsonObject req = c.obj(0, "request");
            JsonObject ico = req.has("ico") && req.get("ico").isJsonObject() ? req.getAsJsonObject("ico") : null;
            if (ico == null) {
                return Png.none();
            }
            return picture(s, str(ico, "type"), str(ico, "id"), intOf(req, "wdt", 250), intOf(req, "hth", 250),
                    intOf(req, "ver", -1));
        });
        picture(r, s, "getPictureOfAsset", "asset", "Asset");
        picture(r, s, "getPictureOfRoom", "room", "Room");
        picture(r, s, "getPictureOfPerson", "pers", "Person");
        picture(r, s, "getPictureOfFlexibleWorkspace", "wspace", "FlexibleWorkspace");
        picture(r, s, "getPictureOfTask", "task", "Task");
        r.addBytes("ImageGrabber", "getIcon", c -> {
            JsonObject ico = c.obj(0, "icon");
            return picture(s, str(ico, "type"), str(ico, "id"), 64, 64, -1);
        });
        r.addBytes("ImageGrabber", "getIconOfAction", c -> {
            JsonObject action = c.obj(0, "icon");
            JsonObject ico = action.has("ico") && action.get("ico").isJsonObject() ? action.getAsJsonObject("ico") : action;
            return picture(s, ico.has("type") ? str(ico, "type") : "Report", str(ico, "id"), 64, 64,
                    c.integer(1, "version", -1));
        });
        r.addBytes("ImageGrabber", "getIconForTaskbar", c -> picture(s, c.str(0, "type"), c.idOf(1, "uniqueID"), 48, 48, -1));

        pusher(r, s, "pushPictureForPerson", "persImg", "Person");
        pusher(r, s, "pushPictureForAsset", "assetImg", "Asset");
        pusher(r, s, "pushPictureForRoom", "roomImg", "Room");
        pusher(r, s, "pushPictureForFlexWorkSpace", "flexImg", "FlexibleWorkspace");
        pusher(r, s, "pushPictureForReport", "flexImg", "Report");
        r.add("PicturePusher", "pushPicture", c -> {
            JsonObject req = c.obj(0, "img");
            JsonObject pic = req.has("pic") && req.get("pic").isJsonObject() ? req.getAsJsonObject("pic") : null;
            if (pic == null) {
                throw new Rpc.Fault(112, "No picture");
            }
            return store(s, c, str(req, "type"), pic);
        });

        CadServices.register(r, s);
    }

    private static void picture(Rpc.Registry r, State s, String method, String param, String type) {
        r.addBytes("ImageGrabber", method, c -> picture(s, type, c.idOf(0, param), c.integer(1, "width", 250),
                c.integer(2, "height", 250), c.integer(3, "version", -1)));
    }

    private static void pusher(Rpc.Registry r, State s, String method, String param, String type) {
        r.add("PicturePusher", method, c -> store(s, c, type, c.obj(0, param)));
    }

    /** The body for (type, id): none, "your copy is current" (version only), or version + image. */
    static byte[] picture(State s, String type, String id, int width, int height, int cachedVersion) {
        State.Picture p = type == null || id == null ? null : s.picture(type, id);
        if (p == null) {
            return Png.none();
        }
        if (cachedVersion == p.version) {
            return Png.withVersion(p.version, new byte[0]);
        }
        byte[] image = p.bytes != null ? p.bytes
                : new Png(width, height, Png.color(p.color, 0x808080)).encode();
        return Png.withVersion(p.version, image);
    }

    /** Stores a pushed picture (PictureDetails: Base64 "data", or the old [len, bytes…] array). */
    private static boolean store(State s, Rpc.Call c, String type, JsonObject details) {
        if (s.data.settings.disabledUsecases.contains("UPLOAD_PICTURES")) {
            throw new Rpc.Fault(108, "Picture upload is disabled");
        }
        JsonObject target = details.has("toSend") && details.get("toSend").isJsonObject()
                ? details.getAsJsonObject("toSend") : null;
        String id = target == null ? null : str(target, "id");
        if (id == null) {
            throw new Rpc.Fault(112, "No object for the picture");
        }
        checkTarget(s, c, type, id);
        JsonElement data = details.get("data");
        byte[] bytes = data(data);
        boolean oldForm = data != null && data.isJsonArray(); // compressed by the client: not checked
        if (bytes.length == 0 || !oldForm && !isImage(bytes)) {
            throw new Rpc.Fault(110, "The picture is not a JPEG or PNG image");
        }
        State.Picture p = s.picture(type, id);
        if (p == null) {
            p = new State.Picture();
            p.type = type;
            p.id = id;
            p.version = 0;
            s.pictures.put(type + "/" + id, p);
        }
        p.bytes = bytes;
        p.version++;
        return true;
    }

    private static void checkTarget(State s, Rpc.Call c, String type, String id) {
        boolean ok;
        switch (type == null ? "" : type) {
            case "Person": ok = id.equals(s.personOf(c.user()).id); break;
            case "Asset": ok = s.assets.containsKey(id); break;
            case "Room": ok = s.rooms.containsKey(id); break;
            case "FlexibleWorkspace": ok = s.workspaces.containsKey(id); break;
            case "Report":
                String me = s.personOf(c.user()).id;
                ok = s.tasks.stream().anyMatch(t -> t.id.equals(id) && me.equals(t.reporter));
                break;
            default: ok = false;
        }
        if (!ok) {
            throw new Rpc.Fault(137, "No picture can be stored for " + type + " " + id);
        }
    }

    private static byte[] data(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new byte[0];
        }
        if (e.isJsonPrimitive()) {
            try {
                return Base64.getDecoder().decode(e.getAsString());
            } catch (IllegalArgumentException ex) {
                return new byte[0];
            }
        }
        JsonArray a = e.getAsJsonArray(); // old form: [len, b0, b1, …]; the client's compression is unknown
        byte[] out = new byte[Math.max(0, a.size() - 1)];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i + 1).getAsByte();
        }
        return out;
    }

    static boolean isImage(byte[] b) {
        boolean jpeg = b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
        boolean png = b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return jpeg || png;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOf(JsonObject o, String key, int dflt) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? dflt : e.getAsInt();
    }
}
