package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * IoTOnboardService: connectors and their sensor types, a LocationModel per location QR code with its
 * measurement points, and the sensors per point. Adding a sensor (by devEUI, customTwo) that stands on
 * another point moves it there (movedSuccessful).
 */
final class IotServices {

    static final String SVC = "IoTOnboardService";

    private IotServices() {
    }

    static void register(Rpc.Registry r, State s) {
        r.add(SVC, "getVersion", c -> s.data.iot.version);
        r.add(SVC, "getConnectorsForInstance", c -> {
            JsonArray list = new JsonArray();
            for (State.Connector con : s.data.iot.connectors) {
                JsonObject o = new JsonObject();
                o.addProperty("code", con.code);
                o.addProperty("loraAppUid", con.loraAppUid);
                o.add("toChooseFrom", definitions(con.definitions));
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("connectorList", list);
            return o;
        });
        r.add(SVC, "getLocationMeasurementPointsByQRCode", c -> {
            String connector = c.arg(0, "aConnectorToUse") == null ? null : PictureServices.str(c.obj(0, "aConnectorToUse"), "code");
            if (connector != null && s.data.iot.connectors.stream().noneMatch(x -> connector.equals(x.code))) {
                throw new Rpc.Fault(143, "Unknown connector " + connector);
            }
            String code = c.str(1, "aCode");
            for (State.Location l : s.data.iot.locations) {
                if (code != null && l.qr.equals(code.trim())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("appEUI", l.appEUI);
                    o.addProperty("appKey", l.appKey);
                    o.addProperty("space", l.space);
                    o.addProperty("reservationUnit", l.reservationUnit);
                    o.addProperty("locationType", l.locationType);
                    o.add("listOfMeasurementPoints", definitions(l.points));
                    return o;
                }
            }
            return null; // the app shows "location does not exist"
        });
        r.add(SVC, "getSensorsByMp", c -> {
            String point = point(s, c);
            JsonArray out = new JsonArray();
            for (State.Sensor x : s.sensors) {
                if (point.equals(x.point)) {
                    out.add(sensor(x));
                }
            }
            return out;
        });
        r.add(SVC, "addSensorToMeasurementPoint", c -> {
            String point = point(s, c);
            JsonObject in = c.obj(1, "aToAdd");
            String devEui = PictureServices.str(in, "customTwo");
            if (devEui == null || devEui.isEmpty()) {
                throw new Rpc.Fault(112, "The sensor has no devEUI");
            }
            State.Sensor existing = null;
            for (State.Sensor x : s.sensors) {
                if (devEui.equalsIgnoreCase(x.customTwo)) {
                    existing = x;
                }
            }
            List<String> notes = new ArrayList<>();
            boolean moved = existing != null && !point.equals(existing.point);
            if (existing == null) {
                existing = new State.Sensor();
                s.sensors.add(existing);
                notes.add("Sensor " + devEui + " added to " + point);
            } else if (moved) {
                notes.add("Sensor " + devEui + " moved from " + existing.point + " to " + point);
            } else {
                notes.add("Sensor " + devEui + " updated on " + point);
            }
            existing.point = point;
            existing.customOne = PictureServices.str(in, "customOne");
            existing.customTwo = devEui;
            existing.customThree = PictureServices.str(in, "customThree");
            existing.customFour = PictureServices.str(in, "customFour");
            existing.customFive = PictureServices.str(in, "customFive");
            JsonObject o = new JsonObject();
            o.addProperty("movedSuccessful", moved);
            o.add("optionList", Rpc.GSON.toJsonTree(notes));
            o.addProperty("wasSuccessful", !moved);
            return o;
        });
    }

    /** The measurement point argument; it must belong to a known location. */
    private static String point(State s, Rpc.Call c) {
        String code = PictureServices.str(c.obj(0, "aPoint"), "code");
        for (State.Location l : s.data.iot.locations) {
            for (State.Definition p : l.points) {
                if (p.code.equals(code)) {
                    return code;
                }
            }
        }
        throw new Rpc.Fault(143, "Unknown measurement point " + code);
    }

    private static JsonArray definitions(List<State.Definition> defs) {
        JsonArray a = new JsonArray();
        for (State.Definition d : defs) {
            JsonObject o = new JsonObject();
            o.addProperty("code", d.code);
            o.addProperty("name", d.name);
            a.add(o);
        }
        return a;
    }

    private static JsonObject sensor(State.Sensor x) {
        JsonObject o = new JsonObject();
        o.addProperty("customOne", x.customOne);
        o.addProperty("customTwo", x.customTwo);
        o.addProperty("customThree", x.customThree);
        o.addProperty("customFour", x.customFour);
        o.addProperty("customFive", x.customFive);
        return o;
    }
}
