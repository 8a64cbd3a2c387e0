package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/** Persons: UserInformation's person methods, EditBoService, TaskTypeGrabber and ScanDataGrab. */
final class PersonServices {

    private static final int MAX_FIELD = 50;
    /** The system names of the fields; the app looks its labels up by the display name, which is the same. */
    private static final List<String> PHONE_FIELDS = Arrays.asList("worknumber", "mobilenumber", "privatephone");
    private static final List<String> MAIL_FIELDS = Arrays.asList("workmail", "privatemail");
    private static final String[] PN_TYPES = {"None", "Asset", "Person", "Task", "Room", "FlexibleWorkspace",
            "Property", "Account", "CleanUp", "Report", "Button", "Theming", "AppIcon"};

    private PersonServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.add("UserInformation", "getPersonWithCode", c -> Wire.person(s, person(s, c.str(0, "search")), c.user()));
        r.add("UserInformation", "getAllThePersons", c -> {
            List<JsonObject> out = new ArrayList<>();
            s.persons.values().forEach(p -> out.add(Wire.person(s, p, c.user())));
            return Wire.list(out);
        });
        r.add("UserInformation", "searchPerson", c -> {
            String q = c.str(0, "searchcode");
            String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
            List<JsonObject> out = new ArrayList<>();
            for (State.Person p : s.persons.values()) {
                String hay = (p.id + " " + p.fullName() + " " + p.email).toLowerCase(Locale.ROOT);
                if (!needle.isEmpty() && hay.contains(needle) && out.size() < 300) {
                    out.add(Wire.person(s, p, c.user()));
                }
            }
            return Wire.list(out);
        });

        r.add("TaskTypeGrabber", "grabPerson", c -> Wire.person(s, person(s, c.idOf(0, "pers")), c.user()));
        r.add("TaskTypeGrabber", "grabSmallRoom", c -> RoomServices.roomJson(s, RoomServices.room(s, c.idOf(0, "room"))));
        r.add("TaskTypeGrabber", "grabAsset", c -> AssetServices.assetOrNull(s, c.idOf(0, "asset")));

        r.add("ScanDataGrab", "getScanResult", c -> scan(s, c));

        r.add("EditBoService", "getMyPersonDetailsEditable", c -> editable(s, s.personOf(c.user())));
        r.add("EditBoService", "save", c -> save(s, s.personOf(c.user()), c.obj(0, "theEdit")));
    }

    static State.Person person(State s, String code) {
        State.Person p = code == null ? null : s.persons.get(code);
        if (p == null) {
            throw new Rpc.Fault(124, "Person does not exist: " + code);
        }
        return p;
    }

    // ---------------------------------------------------------------- scanning

    static long hash(int type, String code) {
        CRC32 crc = new CRC32();
        crc.update(("Telesto" + type + code).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    static int typeCode(String pnType) {
        for (int i = 0; i < PN_TYPES.length; i++) {
            if (PN_TYPES[i].equals(pnType)) {
                return i;
            }
        }
        return 0;
    }

    private static JsonObject scanResult(int type, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", hash(type, code));
        o.addProperty("type", type);
        o.addProperty("code", code);
        return o;
    }

    /** A scanned code (bytes) → ScanResult: the app's own code format, a custom barcode, or an object id. */
    private static JsonObject scan(State s, Rpc.Call c) {
        JsonElement e = c.arg(0, "data");
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) {
            throw new Rpc.Fault(146, "No scan data");
        }
        JsonArray a = e.getAsJsonArray();
        byte[] bytes = new byte[a.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = a.get(i).getAsByte();
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        JsonObject own = decodeAppCode(text);
        if (own != null) {
            return own;
        }
        for (State.ScanCode sc : s.data.scanCodes) {
            if (sc.code.equals(text)) {
                return scanResult(typeCode(sc.type), sc.id);
            }
        }
        if (s.assets.containsKey(text)) {
            return scanResult(typeCode("Asset"), text);
        }
        if (s.rooms.containsKey(text)) {
            return scanResult(typeCode("Room"), text);
        }
        if (s.persons.containsKey(text)) {
            return scanResult(typeCode("Person"), text);
        }
        throw new Rpc.Fault(145, "No interpreter for barcode " + text);
    }

    /** Hash (8 or 16 hex) + type (4 hex) + code, checked like ScanResult.decode. */
    static JsonObject decodeAppCode(String text) {
        if (text.length() < 12) {
            return null;
        }
        try {
            int hashSize = text.startsWith("00000000") ? 16 : 8;
            long h = Long.parseLong(text.substring(0, hashSize), 16);
            int type = Short.parseShort(text.substring(hashSize, hashSize + 4), 16);
            String code = text.substring(hashSize + 4);
            return h == hash(type, code) ? scanResult(type, code) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------- personal details

    private static JsonObject field(String pnName, String label, String mobileType, String displayType,
                                    String pnType, String value) {
        JsonObject v = new JsonObject();
        v.addProperty("fdt", displayType);
        v.addProperty("fmt", mobileType);
        v.addProperty("ft", pnType);
        v.addProperty("dv", Rpc.GSON.toJson(value == null ? "" : value));
        v.addProperty("ic", false);
        v.addProperty("max", MAX_FIELD);
        v.addProperty("pk", 0);
        JsonObject f = new JsonObject();
        f.addProperty("pnn", pnName);
        f.addProperty("tdn", label);
        f.add("val", v);
        return f;
    }

    static JsonObject editable(State s, State.Person p) {
        List<JsonObject> phones = new ArrayList<>();
        PHONE_FIELDS.forEach(k -> phones.add(field(k, k, "Phone", "String", "Person", p.phones.get(k))));
        List<JsonObject> mails = new ArrayList<>();
        MAIL_FIELDS.forEach(k -> mails.add(field(k, k, "Email", "String", "Person", p.mails.get(k))));
        State.Room place = p.workplace == null ? null : s.rooms.get(p.workplace);
        List<JsonObject> space = new ArrayList<>();
        space.add(field("workplace", "Workplace", "Space", "ScannableObject", "Room", place == null ? "" : place.name));
        JsonArray efl = new JsonArray();
        efl.add(Wire.categoryItemMap("phone", "Phone numbers", phones));
        efl.add(Wire.categoryItemMap("email", "E-mail addresses", mails));
        efl.add(Wire.categoryItemMap("space", "Workplace", space));
        JsonObject o = new JsonObject();
        o.addProperty("pk", new ArrayList<>(s.persons.keySet()).indexOf(p.id) + 1);
        o.addProperty("uc", p.updateCount);
        o.addProperty("bn", "Person");
        o.addProperty("dn", p.fullName());
        o.add("efl", efl);
        return o;
    }

    /** Applies the changed fields (ic=true); a scanned workplace must be a valid Room code (else ID 142). */
    static boolean save(State s, State.Person p, JsonObject edit) {
        int pk = new ArrayList<>(s.persons.keySet()).indexOf(p.id) + 1;
        if (edit.has("pk") && edit.get("pk").getAsInt() != pk) {
            throw new Rpc.Fault(136, "Only your own details can be saved");
        }
        if (edit.has("uc") && edit.get("uc").getAsInt() != p.updateCount) {
            throw new Rpc.Fault(138, "Your details were changed meanwhile; reload them");
        }
        Map<String, String> phones = new LinkedHashMap<>(p.phones);
        Map<String, String> mails = new LinkedHashMap<>(p.mails);
        String workplace = p.workplace;
        JsonArray efl = edit.has("efl") && edit.get("efl").isJsonArray() ? edit.getAsJsonArray("efl") : new JsonArray();
        for (JsonElement catEl : efl) {
            JsonArray items = catEl.getAsJsonObject().has("itemList") ? catEl.getAsJsonObject().getAsJsonArray("itemList") : new JsonArray();
            for (JsonElement fe : items) {
                JsonObject f = fe.getAsJsonObject();
                JsonObject v = f.has("val") && f.get("val").isJsonObject() ? f.getAsJsonObject("val") : null;
                if (v == null || !v.has("ic") || !v.get("ic").getAsBoolean()) {
                    continue;
                }
                String name = f.get("pnn").getAsString();
                if ("workplace".equals(name)) {
                    workplace = scannedRoom(s, v);
                } else if (PHONE_FIELDS.contains(name) || MAIL_FIELDS.contains(name)) {
                    String text = textValue(v);
                    if (text.length() > MAX_FIELD) {
                        throw new Rpc.Fault(139, name + " is longer than " + MAX_FIELD);
                    }
                    Map<String, String> target = PHONE_FIELDS.contains(name) ? phones : mails;
                    if (text.isEmpty()) {
                        target.remove(name);
                    } else {
                        target.put(name, text);
                    }
                } else {
                    throw new Rpc.Fault(143, "Unknown field " + name);
                }
            }
        }
        p.phones = phones;
        p.mails = mails;
        p.workplace = workplace;
        if (mails.containsKey("workmail")) {
            p.email = mails.get("workmail");
        }
        p.updateCount++;
        return true;
    }

    private static String textValue(JsonObject v) {
        if (!v.has("dv") || v.get("dv").isJsonNull()) {
            return "";
        }
        String dv = v.get("dv").getAsString();
        try {
            JsonElement e = JsonParser.parseString(dv);
            return e.isJsonNull() ? "" : e.getAsString().trim();
        } catch (RuntimeException ex) {
            return dv.trim();
        }
    }

    private static String scannedRoom(State s, JsonObject v) {
        JsonObject sv = v.has("sv") && v.get("sv").isJsonObject() ? v.getAsJsonObject("sv") : null;
        if (sv == null) {
            throw new Rpc.Fault(142, "No scanned workplace");
        }
        int type = sv.get("type").getAsInt();
        String code = sv.has("code") && !sv.get("code").isJsonNull() ? sv.get("code").getAsString() : null;
        if (type != typeCode("Room") || code == null || sv.get("hash").getAsLong() != hash(type, code)
                || !s.rooms.containsKey(code)) {
            throw new Rpc.Fault(142, "The scanned code is not a room");
        }
        return code;
    }
}
