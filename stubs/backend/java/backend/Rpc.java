package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON-RPC plumbing of the stand-in backend: the request ({"params","method","args","id"}, every
 * argument itself JSON text), the method registry, the {"id","error","result"} answer whose result
 * is the JSON text of the return value, application errors and the app's date format.
 */
final class Rpc {

    /** Gson for values: drops null members, so lists and defaults are never overwritten with null. */
    static final Gson GSON = new GsonBuilder().create();
    /** Gson for the wrapper only, which must carry "error":null / "result":null. */
    private static final Gson WRAPPER = new GsonBuilder().serializeNulls().create();

    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateTimeFormatter IN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]");

    private Rpc() {
    }

    /** The app's date format, e.g. 2024-01-02T10:00:00+0100, in the server's time zone. */
    static String date(long millis) {
        return OUT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** Reads a date as the app writes it (offset with or without colon, or none = server zone). */
    static Long parseDate(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        String s = e.getAsString();
        TemporalAccessor t = IN.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
        if (t instanceof OffsetDateTime) {
            return ((OffsetDateTime) t).toInstant().toEpochMilli();
        }
        return ((LocalDateTime) t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** An application error, sent as {"message","exMessage","ID"} inside an HTTP 200 answer. */
    static final class Fault extends RuntimeException {
        final int id;

        Fault(int id, String message) {
            super(message);
            this.id = id;
        }
    }

    /** One call: the method, its arguments (already parsed a second time) and the caller's session. */
    static final class Call {
        final String service;
        final String method;
        final Object id;
        final List<JsonElement> positional; // null when the named form was used
        final Map<String, JsonElement> named;
        final BackendServer.Session session;

        Call(String service, String method, Object id, List<JsonElement> positional,
             Map<String, JsonElement> named, BackendServer.Session session) {
            this.service = service;
            this.method = method;
            this.id = id;
            this.positional = positional;
            this.named = named;
            this.session = session;
        }

        int count() {
            return positional != null ? positional.size() : named.size();
        }

        /** Argument by position, or (named form) by its wire name; JSON null and missing give null. */
        JsonElement arg(int index, String name) {
            JsonElement e;
            if (positional != null) {
                e = index < positional.size() ? positional.get(index) : null;
            } else {
                e = named.get(name);
            }
            return e == null || e.isJsonNull() ? null : e;
        }

        boolean hasNamed(String name) {
            return positional == null && named.containsKey(name);
        }

        JsonObject obj(int index, String name) {
            JsonElement e = arg(index, name);
            if (e == null || !e.isJsonObject()) {
                throw new Fault(125, "Argument '" + name + "' missing or not an object");
            }
            return e.getAsJsonObject();
        }

        String str(int index, String name) {
            JsonElement e = arg(index, name);
            return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        int integer(int index, String name, int dflt) {
            JsonElement e = arg(index, name);
            return e == null ? dflt : e.getAsInt();
        }

        Long date(int index, String name) {
            return parseDate(arg(index, name));
        }

        /** id ("id" key, the BaseAndroidObject code) of an object argument. */
        String idOf(int index, String name) {
            JsonElement e = obj(index, name).get("id");
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        String user() {
            return session.username;
        }
    }

    /** A JSON method: returns the value to send (any object Gson can write, a JsonElement, or null). */
    interface Method {
        Object invoke(Call call);
    }

    /** A raw-bytes method (ImageGrabber, CadViewer): returns the body, 4-byte version first. */
    interface BytesMethod {
        byte[] invoke(Call call);
    }

    /** Method registry: service name → method name → handler. */
    static final class Registry {
        final Map<String, Map<String, Method>> json = new HashMap<>();
        final Map<String, Map<String, BytesMethod>> bytes = new HashMap<>();

        void add(String service, String method, Method m) {
            json.computeIfAbsent(service, k -> new HashMap<>()).put(method, m);
        }

        void addBytes(String service, String method, BytesMethod m) {
            bytes.computeIfAbsent(service, k -> new HashMap<>()).put(method, m);
        }

        boolean isBytesService(String service) {
            return "ImageGrabber".equals(service) || "CadViewer".equals(service);
        }
    }

    /** Parses the request body; every element of "args" / value of "params" is JSON text, parsed again. */
    static Call parse(String service, String body, BackendServer.Session session) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String method = req.has("method") && !req.get("method").isJsonNull() ? req.get("method").getAsString() : "";
        Object id = req.has("id") && !req.get("id").isJsonNull() ? req.get("id") : 0;
        JsonElement args = req.get("args");
        if (args != null && args.isJsonArray()) {
            List<JsonElement> list = new java.util.ArrayList<>();
            for (JsonElement a : (JsonArray) args) {
                list.add(again(a));
            }
            return new Call(service, method, id, list, null, session);
        }
        Map<String, JsonElement> named = new HashMap<>();
        JsonElement params = req.get("params");
        if (params != null && params.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : params.getAsJsonObject().entrySet()) {
                named.put(en.getKey(), again(en.getValue()));
            }
        }
        return new Call(service, method, id, null, named, session);
    }

    private static JsonElement again(JsonElement a) {
        if (a == null || a.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isString()) {
            return JsonParser.parseString(a.getAsString());
        }
        return a; // tolerate an element that was sent as plain JSON
    }

    /** The PnResponse wrapper; result is the JSON text of the value (null for Void). */
    static String answer(Object id, Object value) {
        JsonObject o = new JsonObject();
        o.add("id", GSON.toJsonTree(id));
        o.add("error", JsonNull.INSTANCE);
        if (value == null) {
            o.add("result", JsonNull.INSTANCE);
        } else {
            JsonElement tree = value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
            o.addProperty("result", GSON.toJson(tree));
        }
        return WRAPPER.toJson(o);
    }

    /** The wrapper with an error object; message and exMessage carry the same text. */
    static String error(Object id, int errorId, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        err.addProperty("exMessage", message);
        err.addProperty("ID", errorId);
        JsonObject o = new JsonObject();
        o.add("id", GSON.toJsonTree(id));
        o.add("error", err);
        o.add("result", JsonNull.INSTANCE);
        return WRAPPER.toJson(o);
    }
}
