package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in backend's state: what the data file holds (loaded once per server) plus what the app
 * changes while the server runs (availability, device registrations, reservations, claims, reports,
 * pictures, personal details, IoT sensors). Nothing is written back to the file. Public so that tests
 * can read it; all access goes through the server's lock.
 */
public final class State {

    // ---------------------------------------------------------------- shapes of the data file

    public static final class Server {
        public String interfaceVersion = "2.0.0.0";
        public String productVersion = "stand-in";
        public String dtap = "";
        public String language = "en_US";
    }

    public static final class Button {
        public String key, title, subtitle, url, color;
    }

    public static final class Settings {
        public int autoSearchCount = 3;
        public List<Button> buttons = new ArrayList<>();
        public List<String> disabledUsecases = new ArrayList<>();
    }

    public static final class Theme {
        public Map<String, String> textmap = new LinkedHashMap<>();
        public Map<String, String> colormap = new LinkedHashMap<>();
        public List<String> images = new ArrayList<>();
        public Map<String, String> buttonColors = new LinkedHashMap<>();
    }

    public static final class User {
        public String username, password, person;
        public List<String> oneTimeCodes = new ArrayList<>();
    }

    public static final class Named {
        public String id, name;
    }

    public static final class Person {
        public String id, firstName, lastName, prefix, email, department, manager, function, workplace, info, address;
        public String availability = "AT_WORK";
        public Map<String, String> phones = new LinkedHashMap<>();
        public Map<String, String> mails = new LinkedHashMap<>();
        public int updateCount;

        public String fullName() {
            String p = prefix == null || prefix.isEmpty() ? "" : prefix + " ";
            return (firstName == null ? "" : firstName + " ") + p + (lastName == null ? "" : lastName);
        }
    }

    public static final class Property {
        public String id, name, city, address, country, postcode, type;
    }

    public static final class Floor {
        public String id, name, property;
    }

    public static final class Room {
        public String id, name, floor, description, reservationUnit;
        public int people, changeover;
        public boolean reservable;
        public List<String> facilities = new ArrayList<>();
    }

    public static final class Workspace {
        public String id, name, floor, description;
        public int people = 1, transaction;
        public boolean reservable = true;
        public List<String> facilities = new ArrayList<>();
    }

    public static final class Category {
        public String sysname, dpname;
    }

    public static final class Asset {
        public String id, name, category, owner, department, type, description;
    }

    public static final class Action {
        public String id, name, description, category;
        /** PnType name of the objects it applies to: Asset, Room or Person. */
        public String appliesTo;
        /** ActionCommentType: FORCED, OPTIONAL or NOTAVAILABLE. */
        public String comment = "OPTIONAL";
    }

    /** A task or incident report; reports made through the app are added at run time. */
    public static final class Task {
        public String id, name, description, comment, reporter, objectType, objectId, action;
        /** open, progress or completed. */
        public String status = "open";
        public Integer beginMinutes, endMinutes; // data file: minutes relative to server start
        public long begin;
        public Long end;
    }

    public static final class SeedReservation {
        public String room, workspace, person;
        public int startMinutes, durationMinutes = 60;
    }

    public static final class Picture {
        public String type, id, color = "808080";
        public int version = 1;
        public transient byte[] bytes; // set when the app pushes a picture
    }

    public static final class ScanCode {
        public String code, type, id;
    }

    public static final class Definition {
        public String code, name;
    }

    public static final class Connector {
        public String code, loraAppUid;
        public List<Definition> definitions = new ArrayList<>();
    }

    public static final class Location {
        public String qr, space, reservationUnit, appEUI, appKey;
        public int locationType;
        public List<Definition> points = new ArrayList<>();
    }

    public static final class Sensor {
        public String point, customOne, customTwo, customThree, customFour, customFive;
    }

    public static final class Iot {
        public String version = "1.0";
        public List<Connector> connectors = new ArrayList<>();
        public List<Location> locations = new ArrayList<>();
        public List<Sensor> sensors = new ArrayList<>();
    }

    /** The data file as a whole. */
    static final class DataFile {
        Server server = new Server();
        Settings settings = new Settings();
        Theme theme = new Theme();
        List<User> users = new ArrayList<>();
        List<Named> departments = new ArrayList<>();
        List<Person> persons = new ArrayList<>();
        List<Property> properties = new ArrayList<>();
        List<Floor> floors = new ArrayList<>();
        List<Room> rooms = new ArrayList<>();
        List<Workspace> workspaces = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Asset> assets = new ArrayList<>();
        List<Action> actions = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        List<SeedReservation> reservations = new ArrayList<>();
        List<Picture> pictures = new ArrayList<>();
        List<ScanCode> scanCodes = new ArrayList<>();
        Iot iot = new Iot();
    }

    // ---------------------------------------------------------------- run-time records

    /** A room reservation or a flex-workspace claim. */
    public static final class Reservation {
        public String id, room, workspace, person;
        public long start, end;
        public String showStatus = "UNKNOWN";
    }

    public static final class DeviceRegistration {
        public String username, twoWayToken, devType, devVersion, devId;
    }

    // ---------------------------------------------------------------- the state

    final DataFile data;
    Clock clock = Clock.systemDefaultZone();
    private final AtomicInteger seq = new AtomicInteger(1000);

    final Map<String, Person> persons = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Workspace> workspaces = new LinkedHashMap<>();
    final Map<String, Floor> floors = new LinkedHashMap<>();
    final Map<String, Property> properties = new LinkedHashMap<>();
    final Map<String, Asset> assets = new LinkedHashMap<>();
    final Map<String, Named> departments = new LinkedHashMap<>();
    final Map<String, Action> actions = new LinkedHashMap<>();
    final List<Task> tasks = new ArrayList<>();
    final List<Reservation> reservations = new ArrayList<>();
    final List<DeviceRegistration> devices = new ArrayList<>();
    final Map<String, Picture> pictures = new HashMap<>();
    final List<Sensor> sensors = new ArrayList<>();
    /** Two-way login: device id → user name, and the one-time codes already used. */
    final Map<String, String> twoWayDevices = new HashMap<>();
    final Set<String> usedCodes = new HashSet<>();

    State(DataFile data) {
        this.data = data;
        long start = clock.millis();
        data.persons.forEach(p -> persons.put(p.id, p));
        data.rooms.forEach(r -> rooms.put(r.id, r));
        data.workspaces.forEach(w -> workspaces.put(w.id, w));
        data.floors.forEach(f -> floors.put(f.id, f));
        data.properties.forEach(p -> properties.put(p.id, p));
        data.assets.forEach(a -> assets.put(a.id, a));
        data.departments.forEach(d -> departments.put(d.id, d));
        data.actions.forEach(a -> actions.put(a.id, a));
        for (Task t : data.tasks) {
            t.begin = start + 60_000L * (t.beginMinutes == null ? 0 : t.beginMinutes);
            t.end = t.endMinutes == null ? null : start + 60_000L * t.endMinutes;
            tasks.add(t);
        }
        for (SeedReservation s : data.reservations) {
            Reservation r = new Reservation();
            r.id = nextId("RES");
            r.room = s.room;
            r.workspace = s.workspace;
            r.person = s.person;
            r.start = roundToMinute(start + 60_000L * s.startMinutes);
            r.end = r.start + 60_000L * s.durationMinutes;
            reservations.add(r);
        }
        data.pictures.forEach(p -> pictures.put(p.type + "/" + p.id, p));
        sensors.addAll(data.iot.sensors);
    }

    static State load(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new State(new Gson().fromJson(r, DataFile.class));
        }
    }

    long now() {
        return clock.millis();
    }

    String nextId(String prefix) {
        return prefix + seq.incrementAndGet();
    }

    static long roundToMinute(long millis) {
        return millis - millis % 60_000L;
    }

    User user(String username) {
        for (User u : data.users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    Person personOf(String username) {
        User u = user(username);
        Person p = u == null ? null : persons.get(u.person);
        if (p == null) {
            throw new Rpc.Fault(107, "No person attached to account " + username);
        }
        return p;
    }

    Picture picture(String type, String id) {
        return pictures.get(type + "/" + id);
    }

    // ---------------------------------------------------------------- read access for tests

    public List<Reservation> reservations() {
        return new ArrayList<>(reservations);
    }

    public List<Task> tasks() {
        return new ArrayList<>(tasks);
    }

    public List<DeviceRegistration> deviceRegistrations() {
        return new ArrayList<>(devices);
    }

    public Person person(String id) {
        return persons.get(id);
    }

    public List<Sensor> sensors() {
        return new ArrayList<>(sensors);
    }

    public int pictureVersion(String type, String id) {
        Picture p = picture(type, id);
        return p == null ? -1 : p.version;
    }

    public Settings settings() {
        return data.settings;
    }

    public Server serverInfo() {
        return data.server;
    }
}
