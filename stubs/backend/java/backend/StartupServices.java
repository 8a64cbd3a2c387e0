package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the app calls while starting up and signing in or out: VersionCheck, MobileSettings,
 * DTAPInformation, ThemingInfo, DeviceRegistration and UserInformation's own-account methods.
 */
final class StartupServices {

    private static final java.util.List<String> AVAILABILITY =
            Arrays.asList("FREE", "AT_WORK", "AT_HOME", "TRAVEL", "PRIVATE");

    private StartupServices() {
    }

    static void register(Rpc.Registry r, BackendServer server, State s) {
        r.add("VersionCheck", "getVersionDetails", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("version", s.data.server.interfaceVersion);
            o.addProperty("serverversion", s.data.server.productVersion);
            return o;
        });
        r.add("MobileSettings", "getServerTime", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("sTime", Rpc.date(s.now()));
            return o;
        });
        r.add("MobileSettings", "getSettings", c -> settings(s));
        r.add("DTAPInformation", "getDTAPDescription", c -> s.data.server.dtap);
        r.add("ThemingInfo", "getThemingAndroid", c -> theme(s));
        r.add("DeviceRegistration", "registerDevice", c -> registerDevice(s, c));
        r.add("DeviceRegistration", "unregisterDevice", c -> unregisterDevice(s, c));

        r.add("UserInformation", "getLanguage", c -> s.data.server.language);
        r.add("UserInformation", "getMe", c -> Wire.person(s, s.personOf(c.user()), c.user()));
        r.add("UserInformation", "logout", c -> {
            server.endSession(c.session);
            return null;
        });
        r.add("UserInformation", "logoutTwoWay", c -> {
            String ticket = c.str(0, "ticket");
            if (ticket == null || !c.user().equals(s.twoWayDevices.get(ticket))) {
                throw new Rpc.Fault(125, "Unknown two-way ticket");
            }
            s.twoWayDevices.remove(ticket);
            s.devices.removeIf(d -> ticket.equals(d.twoWayToken));
            server.endDeviceSessions(ticket);
            server.endSession(c.session);
            return null;
        });
        r.add("UserInformation", "setCurrentLocation", c -> {
            String avail = c.str(0, "avail");
            if (avail == null || !AVAILABILITY.contains(avail)) {
                return false;
            }
            s.personOf(c.user()).availability = avail;
            return true;
        });
    }

    /** MobileSettings: a button per Home tile key of the data file, and the disabled use cases. */
    static JsonObject settings(State s) {
        JsonArray buttons = new JsonArray();
        for (State.Button b : s.data.settings.buttons) {
            String title = b.title == null ? b.key : b.title;
            Map<String, String> extra = new LinkedHashMap<>();
            extra.put("url", b.url);
            extra.put("color", b.color);
            JsonObject icon = Wire.icon(b.key, title, "Button", "NO");
            JsonObject o = Wire.bao(b.key, title);
            o.add("dpv", Wire.iv(title, b.subtitle == null ? title : b.subtitle, null, extra, null, icon));
            o.addProperty("key", b.key);
            o.addProperty("ipu", false);
            o.add("ldpv", Wire.iv(title, b.subtitle, null, extra, null, icon));
            buttons.add(o);
        }
        JsonArray disabled = new JsonArray();
        s.data.settings.disabledUsecases.forEach(disabled::add);
        JsonObject o = new JsonObject();
        o.addProperty("autoSearchCount", s.data.settings.autoSearchCount);
        o.add("buttonDetails", buttons);
        o.add("listOfDisabledUsecases", disabled);
        return o;
    }

    /** BrandingTheme: texts, colours, theme images (as ImageGrabber icons) and home-button colours. */
    static JsonObject theme(State s) {
        State.Theme t = s.data.theme;
        JsonObject text = new JsonObject();
        t.textmap.forEach(text::addProperty);
        JsonObject colors = new JsonObject();
        t.colormap.forEach(colors::addProperty);
        JsonObject images = new JsonObject();
        for (String key : t.images) {
            images.add(key, Wire.icon(key, key, "Theming", "NO"));
        }
        JsonObject buttons = new JsonObject();
        t.buttonColors.forEach((brandId, color) -> {
            JsonObject b = Wire.bao(brandId, brandId);
            b.add("icon", Wire.icon(brandId, brandId, "Button", "NO"));
            b.addProperty("color", color);
            buttons.add(brandId, b);
        });
        JsonObject o = new JsonObject();
        o.add("textmap", text);
        o.add("imagemap", images);
        o.add("colormap", colors);
        o.add("hmbtnmap", buttons);
        return o;
    }

    private static Object registerDevice(State s, Rpc.Call c) {
        String token = c.str(0, "twoWayToken");
        String devId = c.str(3, "devId");
        if (devId == null || devId.isEmpty()) {
            throw new Rpc.Fault(114, "No device id to register");
        }
        if (token != null && !token.isEmpty() && !c.user().equals(s.twoWayDevices.get(token))) {
            throw new Rpc.Fault(113, "Unknown two-way token");
        }
        s.devices.removeIf(d -> devId.equals(d.devId));
        State.DeviceRegistration d = new State.DeviceRegistration();
        d.username = c.user();
        d.twoWayToken = token;
        d.devType = c.str(1, "devType");
        d.devVersion = c.str(2, "devVersion");
        d.devId = devId;
        s.devices.add(d);
        return null;
    }

    private static Object unregisterDevice(State s, Rpc.Call c) {
        String token = c.str(0, "twoWayToken");
        String devId = c.str(3, "devId");
        s.devices.removeIf(d -> d.username.equals(c.user())
                && (devId != null && devId.equals(d.devId)
                || token != null && !token.isEmpty() && token.equals(d.twoWayToken)));
        return null;
    }
}
