/*
 * The replacement backend's calls (part of the stand-in described in StubServer): in-memory state
 * built from seed.json, one handler per ApiInterface method, answers computed from state and request.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Api {
    static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The app reads a schedule day and an incentive day in this form, as the phone's local time. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final String[] STATUS = {"Assigned", "Started", "Successful", "Failed", "Arrived", "Partial",
            "Unassigned", "Accepted", "Declined", "Canceled", "Deleted", "Ignored", "OK"};
    static final Set<Integer> DONE = Set.of(2, 3, 5, 8, 9);
    static final String PLAN_ENDED = "Your company's billing plan has expired. Please contact your manager.";
    /** Calls answered without an agent session. */
    static final Set<String> OPEN = Set.of("fleetLogin", "fleetSignUp", "fleetForgotPassword", "getAllLanguages",
            "getTranslations", "viewSignupFleet", "getJungleMapsSearchReverse", "getJungleMapsDirectionApi",
            "getAddressFromJunglePlaceApi", "getPlaceDetailsFromPlaceID");

    interface Handler {
        JsonObject on(JsonObject p, JsonObject acct);
    }

    /** A refused request: the status and message the app shows. */
    static final class Bad extends RuntimeException {
        final int status;
        final Object data;

        Bad(int status, String message, Object data) {
            super(message);
            this.status = status;
            this.data = data;
        }
    }

    private final JsonObject seed;
    private final StubServer server;
    private final LocalDate today = LocalDate.now();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<LocalDate, int[]> daySlots = new HashMap<>();
    private final Map<DayOfWeek, int[]> weekSlots = new HashMap<>();
    /** Each fleet's own money and path, by fleet_id. */
    private final Map<String, List<JsonObject>> walletTx = new HashMap<>(), pathPoints = new HashMap<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private final Map<String, JsonObject> kycs = new HashMap<>(), payouts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextJobId = 9001;
    private int nextId = 1;

    Api(JsonObject seed, StubServer server) {
        this.seed = seed;
        this.server = server;
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            JsonObject acct = a.getAsJsonObject().deepCopy();
            if (!accounts.isEmpty()) { // a later seed account: the first one's fleet_info under its own values
                JsonObject fi = info(accounts.get(0)).deepCopy();
                info(acct).entrySet().forEach(e -> fi.add(e.getKey(), e.getValue()));
                acct.add("fleet_info", fi);
                fi.getAsJsonObject("stripe_details").addProperty("status", 3); // the seed's Stripe account is the first one's
            }
            JsonObject plan = info(acct).getAsJsonObject("subscription_plan"); // plan dates as days from today, like the tasks'
            for (String k : new String[]{"start", "end"})
                if (plan.has(k + "_day")) plan.addProperty(k + "_date", today.plusDays(plan.remove(k + "_day").getAsInt()).toString());
            accounts.add(acct);
            sessions.put(s(acct, "access_token"), acct);
        }
        JsonObject agent = accounts.get(0);
        seed.getAsJsonArray("tasks").forEach(e -> buildTask(e.getAsJsonObject(), agent));
        for (JsonObject acct : accounts) arr(acct.remove("tasks")).forEach(e -> buildTask(e.getAsJsonObject(), acct)); // an account's own tasks
        tasks.values().forEach(this::link);
        seed.getAsJsonArray("wallet_transactions").forEach(e -> {
            JsonObject tx = e.getAsJsonObject().deepCopy();
            tx.addProperty("creation_datetime", utc(today.plusDays(tx.remove("day").getAsInt()).atTime(10, 0)));
            walletTx.computeIfAbsent(fleetId(agent), k -> new ArrayList<>()).add(tx);
        });
        kycs.put(fleetId(agent), seed.getAsJsonObject("stripe").deepCopy());
        payouts.put(fleetId(agent), seed.getAsJsonObject("payout_account").deepCopy());
        payouts.get(fleetId(agent)).addProperty("creation_datetime", today.minusDays(30).atTime(9, 0).format(DT));
        // the pages this server serves: the side menu's and the background check's documents; a seed URL naming one points at its URL here
        JsonObject pages = seed.getAsJsonObject("pages");
        BiConsumer<JsonObject, String> serve = (o, key) -> {
            JsonElement page = pages.get(s(o, key));
            if (page != null) o.addProperty(key, server.store(s(o, key), page.getAsString().getBytes(StandardCharsets.UTF_8)));
        };
        for (JsonObject acct : accounts) {
            arr(info(acct).get("app_web_view_token")).forEach(m -> serve.accept(m.getAsJsonObject(), "url"));
            for (String document : new String[]{"first", "second", "third"}) serve.accept(info(acct).getAsJsonObject("checkr_document_url"), document);
        }
        registerHandlers();
    }

    // ---------------------------------------------------------------- envelope and small helpers

    static JsonObject ok(String message, Object data) {
        return reply(200, message, data);
    }

    static JsonObject reply(int status, String message, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.add("data", data instanceof JsonElement ? (JsonElement) data : G.toJsonTree(data));
        return r;
    }

    static Bad bad(int status, String message) {
        return new Bad(status, message, null);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k, int def) {
        try {
            return (int) Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double d(JsonObject o, String k) {
        try {
            return Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonArray arr(JsonElement e) {
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static LocalDate date(String s) {
        return LocalDate.parse(s.trim().substring(0, 10));
    }

    static LocalDateTime dateTime(String s) {
        s = s.trim().replace('T', ' ').replace('/', '-');
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd hh:mm aa", "yyyy-MM-dd HH:mm"}) {
            try {
                return LocalDateTime.parse(s.length() > 19 && f.length() == 19 ? s.substring(0, 19) : s,
                        DateTimeFormatter.ofPattern(f, Locale.US));
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        return date(s).atStartOfDay();
    }

    static String utc(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(DT);
    }

    static LocalDateTime fromUtc(String utc) {
        return LocalDateTime.parse(utc, DT).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    static long millis(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static LocalDateTime local(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- dispatch

    JsonObject call(String method, JsonObject p) {
        Handler h = handlers.get(method);
        if (h == null) return reply(404, "Unknown call " + method, null);
        JsonObject acct = sessions.get(s(p, "access_token"));
        if (acct == null && !OPEN.contains(method))
            return reply(101, "Your session has expired. Please log in again.", null);
        if (acct != null && planEnded(acct) && !method.equals("fleetLogout")) // the app's expired-plan dialog offers Logout
            return reply(401, PLAN_ENDED, null);
        try {
            return h.on(p, acct);
        } catch (Bad b) {
            return reply(b.status, b.getMessage(), b.data);
        }
    }

    private void on(String method, Handler h) {
        handlers.put(method, h);
    }

    private JsonObject info(JsonObject acct) {
        return acct.getAsJsonObject("fleet_info");
    }

    private String fleetId(JsonObject acct) {
        return s(info(acct), "fleet_id");
    }

    // ---------------------------------------------------------------- tasks: building and reading

    private JsonObject place(String id) {
        for (JsonElement e : seed.getAsJsonArray("places"))
            if (s(e.getAsJsonObject(), "place_id").equals(id)) return e.getAsJsonObject();
        throw new IllegalStateException("seed: no place " + id);
    }

    private JsonObject template(String name) {
        for (JsonElement e : seed.getAsJsonArray("templates"))
            if (s(e.getAsJsonObject(), "name").equalsIgnoreCase(name)) return e.getAsJsonObject();
        return null;
    }

    private JsonArray fieldsOf(String templateName) {
        JsonObject t = template(templateName);
        JsonArray fields = t == null ? new JsonArray() : t.getAsJsonArray("fields").deepCopy();
        for (JsonElement f : fields) {
            JsonObject cf = f.getAsJsonObject();
            cf.addProperty("template_id", templateName);
            if (!cf.has("data")) cf.addProperty("data", "");
            cf.addProperty("fleet_data", "");
            if (!cf.has("before_start")) cf.addProperty("before_start", "0");
        }
        return fields;
    }

    /** A Task wire object (model/Task.java names) from a compact seed or create-task entry. */
    private JsonObject newTask(long id, int type, boolean taxi, JsonObject place, JsonObject from, String name,
                               String phone, String email, LocalDateTime at, LocalDateTime end, String templateName) {
        JsonObject t = new JsonObject();
        t.addProperty("job_id", id);
        t.addProperty("job_type", type);
        t.addProperty("vertical", taxi ? "1" : "0");
        String pre = type == 0 ? "job_pickup_" : "job_";
        t.addProperty(type == 0 ? "job_pickup_address" : "job_address", s(place, "address"));
        t.addProperty(pre + "latitude", s(place, "lat"));
        t.addProperty(pre + "longitude", s(place, "lng"));
        if (type == 0) {
            t.addProperty("job_pickup_name", name);
            t.addProperty("job_pickup_phone", phone);
            t.addProperty("job_pickup_email", email);
            t.addProperty("job_pickup_datetime", at.format(DT));
            t.addProperty("has_pickup", 1);
        } else {
            t.addProperty("customer_username", name);
            t.addProperty("customer_phone", phone);
            t.addProperty("customer_email", email);
            t.addProperty("job_delivery_datetime", (type == 1 ? at : end).format(DT));
            if (type != 1) t.addProperty("job_pickup_datetime", at.format(DT));
            t.addProperty("has_delivery", 1);
        }
        if (from != null) {
            t.addProperty("job_pickup_address", s(from, "address"));
            t.addProperty("job_pickup_latitude", s(from, "lat"));
            t.addProperty("job_pickup_longitude", s(from, "lng"));
            t.addProperty("job_pickup_name", name);
            t.addProperty("job_pickup_datetime", at.format(DT));
            t.addProperty("has_pickup", 1);
        }
        t.addProperty("job_time", at.format(DT));
        t.addProperty("_end", end.format(DT));
        t.addProperty("job_status", "0");
        t.addProperty("tags", "");
        t.addProperty("job_capacity", 1);
        t.addProperty("created_by", 1);
        t.addProperty("is_otp_generated", 0);
        t.addProperty("_otp", String.format("%04d", id % 10000));
        JsonObject fields = obj("custom_field", fieldsOf(templateName), "ref_images", new JsonArray(),
                "app_optional_fields", seed.getAsJsonArray("app_optional_fields").deepCopy(),
                "extras", obj("invoice_html", JsonNull.INSTANCE),
                "is_rating_comment_enabled", 1, "verify_barcode_at_delivery", 0);
        t.add("fields", fields);
        t.add("task_history", new JsonArray());
        tasks.put(id, t);
        return t;
    }

    private void buildTask(JsonObject e, JsonObject agent) {
        long id = e.get("id").getAsLong();
        LocalDate day = today.plusDays(e.get("day").getAsInt());
        LocalDateTime at = day.atTime(LocalTime.parse(s(e, "time")));
        LocalDateTime end = e.has("end") ? day.atTime(LocalTime.parse(s(e, "end"))) : at.plusMinutes(30);
        JsonObject t = newTask(id, e.get("type").getAsInt(), e.has("taxi"), place(s(e, "place")),
                e.has("from") ? place(s(e, "from")) : null, s(e, "name"), s(e, "phone"), s(e, "email"), at, end, s(e, "template"));
        int status = e.get("status").getAsInt();
        t.addProperty("fleet_id", status == 6 ? "" : fleetId(agent));
        t.addProperty("user_id", agent.has("tasks_user_id") ? s(agent, "tasks_user_id") : s(info(agent), "user_id")); // a merchant's tasks come from the fleet's admin
        t.addProperty("order_id", s(e, "order"));
        t.addProperty("job_description", s(e, "desc"));
        t.addProperty("pickup_delivery_relationship", e.has("rel") ? s(e, "rel") : "R" + id);
        if (e.has("capacity")) t.addProperty("job_capacity", e.get("capacity").getAsInt());
        if (e.has("accept")) optional(t, "accept").addProperty("value", s(e, "accept"));
        if (e.has("offer")) {
            t.addProperty("_offered_at", System.currentTimeMillis());
            t.addProperty("_offer_until", System.currentTimeMillis() + 1000L * e.get("offer").getAsInt());
        }
        if (e.has("values")) for (Map.Entry<String, JsonElement> v : e.getAsJsonObject("values").entrySet()) {
            JsonObject cf = field(t, v.getKey());
            cf.add(s(cf, "app_side").equals("0") || s(cf, "data_type").equals("BarcodeVerification") ? "data" : "fleet_data", v.getValue());
        }
        int[] steps = switch (status) {
            case 1 -> new int[]{1};
            case 7 -> new int[]{7};
            case 2, 3 -> new int[]{1, 4, status};
            default -> new int[0];
        };
        JsonObject where = e.has("from") ? place(s(e, "from")) : obj("lat", s(info(agent), "latitude"), "lng", s(info(agent), "longitude"));
        LocalDateTime clock = steps.length > 0 ? at.plusMinutes(12) : at.minusHours(1);
        for (int step : steps) {
            LocalDateTime when = step == 1 ? at : step == 4 ? at.plusMinutes(12) : at.plusMinutes(25);
            if (DONE.contains(step)) clock = seededNotes(t, e, clock);
            if (step == 1) {
                t.addProperty("_started_at", millis(when));
                t.addProperty("_start_lat", s(where, "lat"));
                t.addProperty("_start_lng", s(where, "lng"));
            }
            t.addProperty("job_status", String.valueOf(step));
            JsonObject h = history(t, "state_changed", STATUS[step] + " at", step == 1 ? where : place(s(e, "place")), when);
            if (step == 3) h.addProperty("reason", s(e, "reason"));
            if (DONE.contains(step)) finish(t, millis(when));
        }
        if (steps.length == 0 || !DONE.contains(steps[steps.length - 1])) seededNotes(t, e, clock);
        if (status == 6) t.addProperty("job_status", "6");
    }

    private LocalDateTime seededNotes(JsonObject t, JsonObject e, LocalDateTime clock) {
        for (JsonElement n : arr(e.get("notes"))) history(t, "text_added", n.getAsString(), place(s(e, "place")), clock = clock.plusMinutes(2));
        for (JsonElement b : arr(e.get("barcodes"))) history(t, "barcode_added", b.getAsString(), place(s(e, "place")), clock = clock.plusMinutes(2));
        return clock;
    }

    /** Links the tasks of one pickup-delivery relationship to each other. */
    private void link(JsonObject t) {
        List<JsonObject> group = related(t);
        t.addProperty("related_job_count", group.size() - 1);
        for (JsonObject o : group) {
            if (o == t) continue;
            if (i(o, "job_type", -1) == 0) {
                t.addProperty("pickup_job_id", o.get("job_id").getAsLong());
                t.addProperty("has_pickup", 1);
                t.addProperty("related_job_type", 1);
            } else {
                t.addProperty("delivery_job_id", o.get("job_id").getAsLong());
                t.addProperty("has_delivery", 1);
                t.addProperty("related_job_type", i(t, "job_type", 0) == 0 ? 2 : 3);
            }
        }
    }

    private List<JsonObject> related(JsonObject t) {
        String rel = s(t, "pickup_delivery_relationship");
        return tasks.values().stream().filter(o -> s(o, "pickup_delivery_relationship").equals(rel)).collect(Collectors.toList());
    }

    private JsonObject optional(JsonObject t, String label) {
        for (JsonElement e : t.getAsJsonObject("fields").getAsJsonArray("app_optional_fields"))
            if (s(e.getAsJsonObject(), "label").equals(label)) return e.getAsJsonObject();
        JsonObject o = obj("label", label, "value", "0", "required", "0");
        t.getAsJsonObject("fields").getAsJsonArray("app_optional_fields").add(o);
        return o;
    }

    private JsonObject history(JsonObject t, String type, String description, JsonObject where, LocalDateTime when) {
        JsonObject h = obj("id", String.valueOf(nextId++), "type", type, "description", description,
                "latitude", s(where, "lat"), "longitude", s(where, "lng"), "creation_datetime", utc(when), "extra_fields", "");
        t.getAsJsonArray("task_history").add(h);
        return h;
    }

    private static JsonObject out(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.keySet().removeIf(k -> k.startsWith("_"));
        return o;
    }

    private static JsonArray outAll(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(t -> a.add(out(t)));
        return a;
    }

    private int status(JsonObject t) {
        return i(t, "job_status", 0);
    }

    private LocalDateTime when(JsonObject t) {
        return dateTime(s(t, "job_time"));
    }

    private boolean mine(JsonObject t, JsonObject acct) {
        return s(t, "fleet_id").equals(fleetId(acct));
    }

    private List<JsonObject> myTasks(JsonObject acct, Predicate<JsonObject> filter) {
        return tasks.values().stream().filter(t -> mine(t, acct)).filter(filter)
                .sorted(Comparator.comparing(this::when)).collect(Collectors.toList());
    }

    private JsonObject myTask(JsonObject p, JsonObject acct) {
        JsonObject t = tasks.get((long) d(p, "job_id"));
        if (t == null || !mine(t, acct)) throw new Bad(404, "This task is no longer available", obj("remove_job", 1));
        return t;
    }

    /** A route's tasks as Home reads them: routed, the route's id, each one's place in it, the last one marked. */
    private static JsonArray routed(List<JsonObject> route, LocalDate day) {
        JsonArray a = new JsonArray();
        for (int k = 0; k < route.size(); k++) {
            JsonObject t = out(route.get(k));
            t.addProperty("is_routed", 1);
            t.addProperty("route_id", day.toString());
            t.add("related_job_indexes", G.toJsonTree(List.of(k)));
            t.addProperty("isLastRouteTask", k == route.size() - 1 ? 1 : 0);
            a.add(t);
        }
        return a;
    }

    /** Where the task is done: its pickup point for a pickup, else its address. */
    private static double[] point(JsonObject t) {
        boolean pick = i(t, "job_type", 0) == 0;
        return new double[]{d(t, pick ? "job_pickup_latitude" : "job_latitude"), d(t, pick ? "job_pickup_longitude" : "job_longitude")};
    }

    /** Groups of linked tasks (same pickup-delivery relationship), in time order of their first task. */
    private static JsonArray groups(List<JsonObject> list) {
        Map<String, JsonArray> g = new LinkedHashMap<>();
        for (JsonObject t : list) g.computeIfAbsent(s(t, "pickup_delivery_relationship"), k -> new JsonArray()).add(out(t));
        JsonArray a = new JsonArray();
        g.values().forEach(a::add);
        return a;
    }

    // ---------------------------------------------------------------- custom fields

    private JsonObject field(JsonObject t, String label) {
        for (JsonElement e : t.getAsJsonObject("fields").getAsJsonArray("custom_field"))
            if (s(e.getAsJsonObject(), "label").equals(label)) return e.getAsJsonObject();
        throw bad(400, "No custom field " + label + " on this task");
    }

    /** Finds a field by label, then down through a conditional field's child item and item label. */
    private JsonObject field(JsonObject t, JsonObject p) {
        JsonObject cf = field(t, s(p, "custom_field_label"));
        JsonElement data = p.get("data");
        while (p.has("child_label") && !s(p, "child_label").isEmpty()) {
            cf = child(cf, s(p, "child_label"), s(p, "item_label"));
            if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("item_label")) break;
            p = data.getAsJsonObject();
            data = p.get("data");
        }
        return cf;
    }

    private static JsonObject child(JsonObject cf, String childLabel, String itemLabel) {
        for (JsonElement c : arr(cf.get("child_items")))
            if (s(c.getAsJsonObject(), "value").equalsIgnoreCase(childLabel))
                for (JsonElement item : arr(c.getAsJsonObject().get("items")))
                    if (s(item.getAsJsonObject(), "label").equals(itemLabel)) return item.getAsJsonObject();
        throw bad(400, "No field " + itemLabel + " under " + s(cf, "label") + " = " + childLabel);
    }

    private static JsonElement leafData(JsonObject p) {
        JsonElement data = p.get("data");
        while (data != null && data.isJsonObject() && data.getAsJsonObject().has("item_label"))
            data = data.getAsJsonObject().get("data");
        return data;
    }

    /** Lists of file URLs (images, documents) kept as a JSON array of strings in fleet_data. */
    private static JsonArray urls(JsonObject cf) {
        JsonElement fd = cf.get("fleet_data");
        if (fd != null && fd.isJsonArray()) return fd.getAsJsonArray();
        JsonElement parsed = StubServer.value(fd == null || fd.isJsonNull() ? G.toJsonTree("") : fd);
        return parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
    }

    private void setCustomField(JsonObject t, JsonObject p) {
        JsonObject cf = field(t, p);
        String type = s(cf, "data_type");
        JsonElement data = leafData(p);
        if (s(cf, "app_side").equals("0") && !type.equals("Signature")) throw bad(201, s(cf, "display_name") + " is read only");
        if (s(p, "status").equals("delete")) {
            String url = data == null || data.isJsonNull() ? "" : data.getAsString();
            if (type.startsWith("Image") || type.startsWith("Document")) {
                JsonArray list = urls(cf);
                if (!list.remove(G.toJsonTree(url))) throw bad(201, "That file is not on " + s(cf, "display_name"));
                cf.addProperty("fleet_data", list.toString());
                arr(cf.get("caption")).asList().removeIf(c -> s(c.getAsJsonObject(), "image_url").equals(url));
            } else {
                cf.addProperty("fleet_data", "");
            }
            return;
        }
        if (p.has("custom_signature")) {
            cf.addProperty("fleet_data", s(p, "custom_signature"));
        } else if (p.has("custom_url")) {
            JsonElement u = p.get("custom_url");
            JsonArray added = u.isJsonArray() ? u.getAsJsonArray() : new JsonArray();
            if (!u.isJsonArray()) added.add(u);
            JsonElement caps = p.has("caption") ? p.get("caption") : p.get("captions");
            JsonArray captions = caps != null && caps.isJsonArray() ? caps.getAsJsonArray() : new JsonArray();
            if (caps != null && !caps.isJsonArray()) captions.add(caps);
            if (type.equals("Audio")) {
                cf.add("fleet_data", added.get(0));
            } else {
                JsonArray list = urls(cf);
                JsonArray capList = arr(cf.get("caption"));
                for (int k = 0; k < added.size(); k++) {
                    if (!list.contains(added.get(k))) list.add(added.get(k));
                    String caption = k < captions.size() && captions.get(k).isJsonPrimitive() ? captions.get(k).getAsString() : "";
                    if (!caption.isEmpty()) capList.add(obj("image_url", added.get(k), "caption_data", caption));
                }
                cf.addProperty("fleet_data", list.toString());
                cf.add("caption", capList);
            }
        } else {
            if (type.equals("Number") && data != null && !data.isJsonNull() && !data.getAsString().isEmpty()
                    && !data.getAsString().matches("-?\\d+(\\.\\d+)?")) throw bad(201, s(cf, "display_name") + " must be a number");
            if (type.equals("Email") && data != null && !data.isJsonNull() && !data.getAsString().isEmpty()
                    && !data.getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad(201, s(cf, "display_name") + " must be an e-mail address");
            cf.add("fleet_data", data == null || data.isJsonNull() ? G.toJsonTree("") : data.isJsonPrimitive() ? data : G.toJsonTree(data.toString()));
        }
        if (p.has("expiry_date")) cf.add("expiry_date", p.get("expiry_date"));
    }

    /** Required, visible, editable fields still empty: what must be filled before a task can succeed. */
    private List<String> missing(JsonObject t) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : t.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject cf = e.getAsJsonObject();
            String fd = s(cf, "fleet_data"), data = s(cf, "data");
            boolean empty = (fd.isEmpty() || fd.equals("[]")) && (data.isEmpty() || data.equals("[]"));
            if (s(cf, "required").equals("1") && !s(cf, "app_side").equals("2") && !s(cf, "app_side").equals("0") && empty)
                names.add(s(cf, "display_name"));
        }
        return names;
    }

    // ---------------------------------------------------------------- status changes and earnings

    private static boolean allowed(int from, int to, boolean taxi) {
        return switch (to) {
            case 7, 12 -> from == 0;
            case 8 -> from == 0 || from == 7;
            case 1 -> from == 0 || from == 7 || (taxi && from == 4);
            case 4 -> from == 1 || (taxi && (from == 0 || from == 7));
            case 2, 3, 5 -> from == 1 || from == 4;
            case 9 -> from == 0 || from == 7 || from == 1 || from == 4;
            default -> false;
        };
    }

    private JsonObject move(JsonObject t, int to, JsonObject p, JsonObject acct) {
        int from = status(t);
        if (DONE.contains(from)) throw bad(201, "This task is already " + STATUS[from].toLowerCase());
        if (!allowed(from, to, s(t, "vertical").equals("1")))
            throw bad(201, "A task that is " + STATUS[from].toLowerCase() + " can't be moved to " + (to < STATUS.length ? STATUS[to] : String.valueOf(to)).toLowerCase());
        if (i(t, "job_type", 0) == 1 && (to == 1 || to == 4 || to == 2))
            for (JsonObject o : related(t))
                if (i(o, "job_type", -1) == 0 && mine(o, acct) && status(o) != 2)
                    throw new Bad(410, "Complete the pickup first", obj("job_id", o.get("job_id").getAsLong()));
        for (JsonElement cf : arr(p.get("custom_fields"))) setCustomField(t, cf.getAsJsonObject());
        if (to == 2 && !missing(t).isEmpty()) throw bad(201, "Please fill in: " + String.join(", ", missing(t)));
        JsonObject where = p.has("lat") && !s(p, "lat").isEmpty() ? obj("lat", s(p, "lat"), "lng", s(p, "lng"))
                : obj("lat", s(info(acct), "latitude"), "lng", s(info(acct), "longitude"));
        LocalDateTime now = LocalDateTime.now();
        if (to == 12) to = 7;
        t.addProperty("job_status", String.valueOf(to));
        JsonObject h = history(t, "state_changed", STATUS[to] + " at", where, now);
        if (!s(p, "reason").isEmpty()) h.addProperty("reason", s(p, "reason"));
        if (to == 1) {
            t.addProperty("_started_at", millis(now));
            t.addProperty("_start_lat", s(where, "lat"));
            t.addProperty("_start_lng", s(where, "lng"));
        }
        if (DONE.contains(to)) finish(t, millis(now));
        return to == 2 ? report(t) : obj("job_id", t.get("job_id").getAsLong(), "job_status", to);
    }

    private void finish(JsonObject t, long at) {
        t.addProperty("_done_at", at);
        if (status(t) != 2) return;
        JsonObject f = seed.getAsJsonObject("earning_formula");
        double[] dm = distanceAndMinutes(t);
        t.addProperty("total_distance_travelled", money(dm[0]));
        t.addProperty("total_time", String.valueOf((long) dm[1] * 60));
        t.addProperty("driver_job_total", money(total(f.getAsJsonObject("agent"), dm)));
        t.addProperty("customer_job_total", money(total(f.getAsJsonObject("customer"), dm)));
        t.addProperty("payment_status", "1");
        t.getAsJsonObject("fields").getAsJsonObject("extras").addProperty("invoice_html", invoice(t));
        t.getAsJsonObject("fields").getAsJsonObject("extras").addProperty("invoice", "1"); // the app's flag: an invoice to show
    }

    private double[] distanceAndMinutes(JsonObject t) {
        double lat = d(t, i(t, "job_type", 0) == 0 ? "job_pickup_latitude" : "job_latitude");
        double lng = d(t, i(t, "job_type", 0) == 0 ? "job_pickup_longitude" : "job_longitude");
        double fromLat = d(t, "_start_lat"), fromLng = d(t, "_start_lng");
        if (i(t, "job_type", 0) != 0 && t.has("job_pickup_latitude")) {
            fromLat = d(t, "job_pickup_latitude");
            fromLng = d(t, "job_pickup_longitude");
        } else if (t.has("pickup_job_id") && tasks.containsKey(t.get("pickup_job_id").getAsLong())) {
            JsonObject pick = tasks.get(t.get("pickup_job_id").getAsLong());
            fromLat = d(pick, "job_pickup_latitude");
            fromLng = d(pick, "job_pickup_longitude");
        }
        double km = fromLat == 0 && fromLng == 0 ? 0 : km(fromLat, fromLng, lat, lng);
        double minutes = Math.max(1, (t.get("_done_at").getAsLong() - (t.has("_started_at") ? t.get("_started_at").getAsLong() : t.get("_done_at").getAsLong())) / 60000);
        return new double[]{km, minutes};
    }

    private static double total(JsonObject rate, double[] dm) {
        return d(rate, "base") + d(rate, "per_km") * dm[0] + d(rate, "per_min") * dm[1];
    }

    private JsonObject report(JsonObject t) {
        if (status(t) != 2) throw bad(201, "Earnings are known once the task is successful");
        JsonObject f = seed.getAsJsonObject("earning_formula");
        double[] dm = distanceAndMinutes(t);
        return obj("formula_fields", formula(f.getAsJsonObject("agent"), dm), "customer_formula_fields", formula(f.getAsJsonObject("customer"), dm),
                "total_fields", s(t, "driver_job_total"), "total_distance", money(dm[0]) + " KM", "total_duration", (long) dm[1] + " min");
    }

    private static JsonArray formula(JsonObject rate, double[] dm) {
        JsonArray a = new JsonArray();
        a.add(obj("display_name", "Base fare", "sum", money(d(rate, "base"))));
        a.add(obj("display_name", "Distance (" + money(dm[0]) + " km)", "sum", money(d(rate, "per_km") * dm[0])));
        a.add(obj("display_name", "Time (" + (long) dm[1] + " min)", "sum", money(d(rate, "per_min") * dm[1])));
        a.add(obj("display_name", "Total", "sum", money(total(rate, dm))));
        return a;
    }

    private String invoice(JsonObject t) {
        StringBuilder rows = new StringBuilder();
        double[] dm = distanceAndMinutes(t);
        for (JsonElement e : formula(seed.getAsJsonObject("earning_formula").getAsJsonObject("customer"), dm))
            rows.append("<tr><td>").append(s(e.getAsJsonObject(), "display_name")).append("</td><td>")
                    .append(s(e.getAsJsonObject(), "sum")).append("</td></tr>");
        return "<html><body><h3>Invoice " + s(t, "order_id") + "</h3><p>" + s(t, "job_description")
                + "</p><table>" + rows + "</table><p>Currency: " + s(seed.getAsJsonObject("earning_formula"), "currency") + "</p></body></html>";
    }

    // ---------------------------------------------------------------- new tasks and the open pool

    private boolean offered(JsonObject t, JsonObject acct) {
        return status(t) == 6 && t.has("_offer_until") && t.get("_offer_until").getAsLong() > System.currentTimeMillis()
                && !arr(t.get("_declined_by")).contains(G.toJsonTree(fleetId(acct)));
    }

    private boolean pooled(JsonObject t, JsonObject acct) {
        return status(t) == 6 && !t.has("_offer_until") && !arr(t.get("_declined_by")).contains(G.toJsonTree(fleetId(acct)));
    }

    /** NewTask objects: the task plus the offer's timer, its group and the accept button kind. */
    private JsonArray newTaskGroups(List<JsonObject> list) {
        Map<String, JsonArray> g = new LinkedHashMap<>();
        for (JsonObject t : list) {
            List<JsonObject> group = related(t);
            JsonObject n = out(t);
            long left = t.has("_offer_until") ? (t.get("_offer_until").getAsLong() - System.currentTimeMillis()) / 1000 : 0;
            n.addProperty("parentJobID", group.get(0).get("job_id").getAsLong());
            n.addProperty("job_count", group.size());
            n.addProperty("time_left_in_seconds", Math.max(0, left));
            n.addProperty("just_now", System.currentTimeMillis() - (long) d(t, "_offered_at") < 60000 ? 1 : 0);
            n.addProperty("accept_button", i(optional(t, "accept"), "value", 0));
            g.computeIfAbsent(s(t, "pickup_delivery_relationship"), k -> new JsonArray()).add(n);
        }
        JsonArray a = new JsonArray();
        g.values().forEach(a::add);
        return a;
    }

    private JsonArray freelancerGroups(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonElement group : newTaskGroups(list)) {
            JsonArray pickups = new JsonArray(), deliveries = new JsonArray();
            group.getAsJsonArray().forEach(n -> (i(n.getAsJsonObject(), "job_type", 1) == 0 ? pickups : deliveries).add(n));
            a.add(obj("pickups", pickups, "deliveries", deliveries, "is_pick_up_only", deliveries.isEmpty() ? 1 : 0,
                    "is_delivery_only", pickups.isEmpty() ? 1 : 0));
        }
        return a;
    }

    /** Accepting (7) or declining (8) an offered or pooled group. */
    private JsonObject takeOrLeave(JsonObject t, int to, JsonObject acct) {
        List<JsonObject> group = related(t);
        if (to == 7) {
            for (JsonObject o : group) {
                o.addProperty("fleet_id", fleetId(acct));
                o.addProperty("job_status", "7");
                o.remove("_offer_until");
                history(o, "state_changed", "Accepted at", obj("lat", s(info(acct), "latitude"), "lng", s(info(acct), "longitude")), LocalDateTime.now());
            }
            return ok("The task is yours now", obj("job_id", t.get("job_id").getAsLong(), "job_status", 7));
        }
        if (to != 8 && to != 11) throw bad(201, "Accept the task first");
        for (JsonObject o : group) {
            JsonArray by = arr(o.get("_declined_by"));
            by.add(fleetId(acct));
            o.add("_declined_by", by);
        }
        return ok("Task declined", obj("job_id", t.get("job_id").getAsLong(), "job_status", to));
    }

    // ---------------------------------------------------------------- login data

    private JsonObject fleetInfoOut(JsonObject acct) {
        JsonObject fi = info(acct).deepCopy();
        fi.addProperty("access_token", s(acct, "access_token"));
        fi.add("taxi_rides", outAll(myTasks(acct, t -> s(t, "vertical").equals("1")
                && when(t).toLocalDate().equals(LocalDate.now()) && Set.of(1, 4, 7).contains(status(t)))));
        return fi;
    }

    private boolean planEnded(JsonObject acct) {
        JsonObject plan = info(acct).getAsJsonObject("subscription_plan");
        return plan != null && !s(plan, "end_date").isEmpty() && date(s(plan, "end_date")).isBefore(LocalDate.now());
    }

    private JsonObject loginData(JsonObject acct, JsonObject p) {
        JsonArray list = new JsonArray();
        list.add(fleetInfoOut(acct));
        return obj("fleet_info", list, "popup", popup(i(p, "app_version", Integer.MAX_VALUE)));
    }

    /** The update popup for the app version the phone sends: none when it is the latest, a forced one below the minimum. */
    private JsonObject popup(int appVersion) {
        JsonObject rule = seed.getAsJsonObject("app_update");
        if (appVersion >= i(rule, "latest_version", 0)) return obj("title", null, "text", null, "app_url", "", "is_force", "0");
        boolean force = appVersion < i(rule, "minimum_version", 0);
        return obj("title", s(rule, "title"), "text", s(rule, force ? "force_text" : "text"), "app_url", s(rule, "app_url"), "is_force", force ? "1" : "0");
    }

    private JsonObject account(String email) {
        for (JsonObject a : accounts) if (s(a, "email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private String session(JsonObject acct) {
        if (s(acct, "access_token").isEmpty()) {
            acct.addProperty("access_token", "tok-" + UUID.randomUUID());
            sessions.put(s(acct, "access_token"), acct);
        }
        return s(acct, "access_token");
    }

    /** A new code for the phone, kept; the text message that carries it is a line of the server's log. */
    private void sendCode(JsonObject acct) {
        acct.addProperty("otp", String.format("%04d", random.nextInt(10000)));
        server.log("Text message to " + s(info(acct), "phone") + ": Your verification code is " + s(acct, "otp"));
    }

    private void device(JsonObject acct, JsonObject p) {
        JsonObject fi = info(acct);
        for (String[] k : new String[][]{{"device_type", "device_type"}, {"device_token", "device_token"},
                {"app_version", "app_versioncode"}, {"latitude", "latitude"}, {"longitude", "longitude"}})
            if (!s(p, k[0]).isEmpty()) fi.addProperty(k[1], s(p, k[0]));
        fi.addProperty("last_login_datetime", utc(LocalDateTime.now()));
    }

    // ---------------------------------------------------------------- availability

    private int[] slotsFor(LocalDate day) {
        int[] base = daySlots.get(day);
        if (base == null) base = weekSlots.get(day.getDayOfWeek());
        if (base == null) {
            JsonObject av = seed.getAsJsonObject("availability");
            base = new int[96];
            boolean blocked = arr(av.get("blocked_days")).contains(G.toJsonTree(day.getDayOfWeek().getValue()));
            int from = LocalTime.parse(s(av, "from")).toSecondOfDay() / 900, to = LocalTime.parse(s(av, "to")).toSecondOfDay() / 900;
            for (int k = 0; k < 96; k++) base[k] = blocked || k < from || k >= to ? 1 : 0;
        }
        return base.clone();
    }

    private JsonObject dayOut(LocalDate day, JsonObject acct) {
        int[] st = slotsFor(day);
        for (JsonObject t : myTasks(acct, t -> when(t).toLocalDate().equals(day) && !DONE.contains(status(t)))) {
            int a = when(t).toLocalTime().toSecondOfDay() / 900, b = Math.max(a + 1, dateTime(s(t, "_end")).toLocalTime().toSecondOfDay() / 900);
            for (int k = a; k < Math.min(96, b); k++) st[k] = 2;
        }
        JsonArray slots = new JsonArray();
        boolean blocked = true;
        for (int k = 0; k < 96; k++) {
            slots.add(obj("slotTimming", LocalTime.ofSecondOfDay(k * 900L).toString(), "availableStatus", st[k]));
            blocked &= st[k] == 1;
        }
        return obj("dateTime", day.atStartOfDay().format(ISO), "slots", slots, "isDayBlocked", blocked ? 1 : 0,
                "edit", i(info(acct), "fleet_calendar__edit_status", 0) == 1, "view", i(info(acct), "fleet_calendar__view_status", 0) == 1);
    }

    // ---------------------------------------------------------------- money

    private List<JsonObject> earnedTasks(JsonObject acct, LocalDate from, LocalDate to) {
        return myTasks(acct, t -> status(t) == 2 && !local(t.get("_done_at").getAsLong()).toLocalDate().isBefore(from)
                && !local(t.get("_done_at").getAsLong()).toLocalDate().isAfter(to));
    }

    private List<JsonObject> transactions(JsonObject acct) {
        List<JsonObject> all = new ArrayList<>();
        all.addAll(walletTx.getOrDefault(fleetId(acct), List.of()));
        for (JsonObject t : earnedTasks(acct, LocalDate.MIN, LocalDate.MAX))
            all.add(obj("amount", d(t, "driver_job_total"), "wallet_type", 1, "transaction_type", 2, "reference_id", "JOB-" + s(t, "job_id"),
                    "description", "Earnings for " + s(t, "order_id"), "remarks", "", "creation_datetime", utc(local(t.get("_done_at").getAsLong()))));
        all.sort(Comparator.comparing((JsonObject o) -> s(o, "creation_datetime")).reversed());
        return all;
    }

    private JsonObject stripeOut(JsonObject kyc) {
        List<String> needed = new ArrayList<>();
        for (JsonElement r : kyc.getAsJsonArray("required")) {
            JsonElement e = kyc;
            for (String part : r.getAsString().split("\\.")) e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(part) : null;
            if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) needed.add(r.getAsString());
        }
        // the app reads the account's status inside legal_entity.verification
        kyc.getAsJsonObject("legal_entity").getAsJsonObject("verification").addProperty("status", needed.isEmpty() ? 1 : 2);
        return obj("account_id", s(kyc, "account_id"), "legal_entity", kyc.get("legal_entity"), "bank_details", kyc.get("bank_details"),
                "fields_needed", needed, "status", needed.isEmpty() ? 1 : 2);
    }

    private static void merge(JsonObject into, JsonElement from) {
        if (from == null || !from.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : from.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonObject() && into.get(e.getKey()) != null && into.get(e.getKey()).isJsonObject())
                merge(into.getAsJsonObject(e.getKey()), e.getValue());
            else into.add(e.getKey(), e.getValue());
        }
    }

    // ---------------------------------------------------------------- map API

    private List<JsonObject> places() {
        List<JsonObject> l = new ArrayList<>();
        seed.getAsJsonArray("places").forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private static JsonObject prediction(JsonObject pl) {
        return obj("placeID", s(pl, "place_id"), "name", s(pl, "name"), "address", s(pl, "address"),
                "location", obj("latitude", d(pl, "lat"), "longitude", d(pl, "lng")));
    }

    /** Kilometres from the caller's position to the place, "0" when the caller sent none. */
    private static String away(double lat, double lng, JsonObject pl) {
        return lat == 0 && lng == 0 ? "0" : money(km(lat, lng, d(pl, "lat"), d(pl, "lng")));
    }

    /** Google's encoded polyline of the points. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] pt : points) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            for (long v : new long[]{lat - pLat, lng - pLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- the calls

    private void registerHandlers() {
        // session, login, signup
        on("fleetLogin", (p, a) -> {
            JsonObject acct = account(s(p, "email"));
            if (acct == null) throw bad(201, "No agent is registered with this e-mail");
            if (!s(acct, "password").equals(s(p, "password"))) throw bad(201, "Incorrect password");
            if (planEnded(acct)) throw bad(401, PLAN_ENDED);
            session(acct);
            device(acct, p);
            return ok("Logged in", loginData(acct, p));
        });
        on("fleetAccessTokenLogin", (p, a) -> {
            device(a, p);
            return ok("Logged in", loginData(a, p));
        });
        on("fleetLogout", (p, a) -> {
            sessions.remove(s(a, "access_token"));
            a.addProperty("access_token", "");
            return ok("Logged out", null);
        });
        on("fleetSignUp", (p, a) -> {
            if (s(p, "email").isEmpty() || account(s(p, "email")) != null) throw bad(201, "This e-mail is already registered");
            if (s(p, "password").length() < 6) throw bad(201, "The password needs at least 6 characters");
            JsonObject fi = info(accounts.get(0)).deepCopy();
            for (String k : new String[]{"name", "email", "phone"}) fi.addProperty(k, s(p, k));
            fi.addProperty("fleet_id", String.valueOf(1001 + accounts.size()));
            fi.addProperty("registration_status", 2);
            fi.add("teams", new JsonArray());
            fi.addProperty("is_available", "0");
            fi.add("signup_template_data", seed.getAsJsonObject("signup_template").getAsJsonArray("items").deepCopy());
            fi.addProperty("signup_template_name", s(seed.getAsJsonObject("signup_template"), "name"));
            fi.addProperty("checkr_authorization", 0);
            fi.getAsJsonObject("stripe_details").addProperty("status", 3); // no Stripe account yet, as after deleteStripeAccount
            JsonObject acct = obj("email", s(p, "email"), "password", s(p, "password"), "access_token", "", "fleet_info", fi);
            accounts.add(acct);
            sendCode(acct);
            session(acct);
            device(acct, p);
            return ok("Signed up. Enter the code sent to " + s(p, "phone"), obj("access_token", s(acct, "access_token"),
                    "fleet_info", fleetInfoOut(acct), "registration_status", 2));
        });
        on("fleetForgotPassword", (p, a) -> {
            if (account(s(p, "email")) == null) throw bad(201, "No agent is registered with this e-mail");
            // No e-mail is sent here: the reset request is only added to the in-memory request
            // list, though the reply says a link was sent. A real password-reset service mails
            // that link.
            requests.add(obj("kind", "password_reset", "email", s(p, "email"), "at", utc(LocalDateTime.now())));
            return ok("A link to reset your password was sent to " + s(p, "email"), null);
        });
        on("verifyOTP", (p, a) -> {
            if (s(a, "otp").isEmpty() || !s(a, "otp").equals(s(p, "otp"))) throw bad(201, "The code is not correct");
            if (i(info(a), "registration_status", 0) == 2) info(a).addProperty("registration_status", 3);
            return ok("Phone number verified", obj("registration_status", i(info(a), "registration_status", 0), "fleet_info", fleetInfoOut(a)));
        });
        on("resendOTP", (p, a) -> {
            sendCode(a);
            return ok("A new code was sent to " + s(info(a), "phone"), null);
        });
        on("acknowledgeSignupVerification", (p, a) -> {
            if (i(info(a), "registration_status", 0) == 7) info(a).addProperty("registration_status", 1);
            return ok("Welcome aboard", loginData(a, p));
        });
        on("submitSignUpTemplate", (p, a) -> {
            JsonArray items = seed.getAsJsonObject("signup_template").getAsJsonArray("items").deepCopy();
            List<String> missing = new ArrayList<>();
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                for (JsonElement f : arr(p.get("fields")))
                    if (s(f.getAsJsonObject(), "label").equals(s(item, "label"))) {
                        item.add("data", f.getAsJsonObject().get("data"));
                        if (f.getAsJsonObject().has("expiry_date")) item.add("expiry_date", f.getAsJsonObject().get("expiry_date"));
                    }
                if (s(item, "required").equals("1") && s(item, "data").isEmpty()) missing.add(s(item, "display_name"));
            }
            info(a).add("signup_template_data", items);
            info(a).addProperty("signup_template_name", s(p, "template_name"));
            if (!s(p, "team").isEmpty()) info(a).add("teams", G.toJsonTree(List.of(obj("team_id", 11, "team_name", s(p, "team")))));
            int status = missing.isEmpty() ? 7 : 6;
            info(a).addProperty("registration_status", status);
            info(a).addProperty("admin_action_message", missing.isEmpty() ? "Your documents were approved" : "Missing: " + String.join(", ", missing));
            return ok(missing.isEmpty() ? "Your details were approved" : "Please complete: " + String.join(", ", missing), obj("registration_status", status));
        });
        on("getTeamTagsOnSignup", (p, a) -> {
            JsonArray teams = new JsonArray();
            for (JsonObject acct : accounts) arr(info(acct).get("teams")).forEach(t -> {
                if (!teams.contains(t.getAsJsonObject().get("team_name"))) teams.add(t.getAsJsonObject().get("team_name"));
            });
            return ok("", obj("teams", teams, "tags", seed.get("tags")));
        });
        on("viewSignupFleet", (p, a) -> {
            JsonObject acct = sessions.get(s(p, "fleet_access_token"));
            if (acct == null || !fleetId(acct).equals(s(p, "fleet_id"))) return reply(101, "Your session has expired. Please log in again.", null);
            if (planEnded(acct)) throw bad(401, PLAN_ENDED);
            JsonObject tpl = seed.getAsJsonObject("signup_template");
            JsonElement items = info(acct).has("signup_template_data") ? info(acct).get("signup_template_data") : tpl.get("items");
            return ok("", obj("signup_template_items", items, "signup_template_name", s(tpl, "name"),
                    "is_team_enabled", tpl.get("is_team_enabled"), "is_editable", tpl.get("is_editable")));
        });
        on("updateFleetConsent", (p, a) -> {
            info(a).addProperty("terms_and_conditions", i(p, "terms_and_conditions", 0));
            return ok("Thank you for accepting the terms", null);
        });
        on("insertCheckerFleet", (p, a) -> {
            if (!s(p, "signed_name").trim().equalsIgnoreCase(s(info(a), "name"))) throw bad(201, "The signature must be your full name");
            if (!s(p, "ssn_number").matches("\\d{4,9}")) throw bad(201, "Enter a valid social security number");
            info(a).addProperty("checkr_authorization", 1);
            return ok("Background check authorized", null);
        });

        // home: lists and calendar
        on("viewTaskForDate", (p, a) -> {
            LocalDate day = date(s(p, "date"));
            List<JsonObject> list = myTasks(a, t -> when(t).toLocalDate().equals(day) && (i(p, "show_history", 0) != 1 || DONE.contains(status(t))));
            // a fleet with routes: the day's open tasks, in time order, are its route when there are two at least
            List<JsonObject> route = i(info(a), "has_routing", 0) == 1 && i(p, "show_history", 0) != 1
                    ? list.stream().filter(t -> !DONE.contains(status(t))).collect(Collectors.toList()) : List.of();
            if (route.size() < 2) route = List.of();
            list.removeAll(route);
            JsonArray all = groups(list);
            int offset = i(p, "offset", 0), limit = i(p, "limit", 0) > 0 ? i(p, "limit", 0) : i(info(a), "pagination_default_limit", 50);
            JsonArray page = new JsonArray();
            for (int k = offset; k < Math.min(all.size(), offset + limit); k++) page.add(all.get(k));
            JsonArray offers = newTaskGroups(tasks.values().stream().filter(t -> offered(t, a)).collect(Collectors.toList()));
            boolean first = offset == 0 && !route.isEmpty();
            return ok(page.isEmpty() && route.isEmpty() ? "No tasks for " + day : page.size() + " task groups" + (route.isEmpty() ? "" : " and a route"),
                    obj("data", page, "routed_tasks", first ? List.of(routed(route, day)) : new JsonArray(), "newTasks", offers, "newTaskCount", offers.size(),
                            "polylines", first ? List.of(polyline(route.stream().map(Api::point).collect(Collectors.toList()))) : new JsonArray()));
        });
        on("getNewTasks", (p, a) -> {
            JsonArray offers = newTaskGroups(tasks.values().stream().filter(t -> offered(t, a)
                    && (s(p, "date").isEmpty() || when(t).toLocalDate().equals(date(s(p, "date"))))).collect(Collectors.toList()));
            return ok(offers.isEmpty() ? "No new tasks" : offers.size() + " new tasks", obj("newTasks", offers));
        });
        on("viewTasksForMonth", (p, a) -> {
            LocalDate first = LocalDate.of(i(p, "year", today.getYear()), i(p, "month", today.getMonthValue()), 1);
            JsonArray days = new JsonArray();
            for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
                LocalDate dd = day;
                List<JsonObject> list = myTasks(a, t -> when(t).toLocalDate().equals(dd));
                days.add(obj("date", dd.toString(), "total_tasks", String.valueOf(list.size()),
                        "incomplete_tasks", String.valueOf(list.stream().filter(t -> !DONE.contains(status(t))).count())));
            }
            return ok("", days);
        });
        on("getTemplates", (p, a) -> {
            int layout = i(p, "layout_type", 0);
            JsonArray names = new JsonArray();
            seed.getAsJsonArray("templates").forEach(t -> {
                if (i(t.getAsJsonObject(), "layout_type", 0) == layout) names.add(s(t.getAsJsonObject(), "name"));
            });
            return ok("", names);
        });
        on("getPathForDate", (p, a) -> {
            LocalDate day = date(s(p, "date"));
            List<double[]> pts = new ArrayList<>();
            List<Long> times = new ArrayList<>();
            for (JsonObject pt : pathPoints.getOrDefault(fleetId(a), List.of())) {
                long at = s(pt, "tm_stmp").matches("\\d+(\\.\\d+)?") ? (long) d(pt, "tm_stmp") : millis(dateTime(s(pt, "tm_stmp")));
                if (local(at).toLocalDate().equals(day)) {
                    pts.add(new double[]{d(pt, "lat"), d(pt, "lng")});
                    times.add(at);
                }
            }
            List<JsonObject> done = myTasks(a, t -> t.has("_done_at") && status(t) == 2 && local(t.get("_done_at").getAsLong()).toLocalDate().equals(day));
            if (pts.isEmpty()) for (JsonObject t : done) {
                boolean pick = i(t, "job_type", 0) == 0;
                pts.add(new double[]{d(t, pick ? "job_pickup_latitude" : "job_latitude"), d(t, pick ? "job_pickup_longitude" : "job_longitude")});
                times.add(t.get("_done_at").getAsLong());
            }
            double dist = 0;
            JsonArray path = new JsonArray();
            for (int k = 0; k < pts.size(); k++) {
                if (k > 0) dist += km(pts.get(k - 1)[0], pts.get(k - 1)[1], pts.get(k)[0], pts.get(k)[1]);
                path.add(obj("lat", pts.get(k)[0], "lng", pts.get(k)[1]));
            }
            double hours = times.size() < 2 ? 0 : (times.get(times.size() - 1) - times.get(0)) / 3600000.0;
            return ok("", obj("distance", Double.parseDouble(money(dist)), "distance_in", s(info(a), "distance_in"),
                    "timeInHour", Double.parseDouble(money(hours)), "completedTasks", done.size(), "pathHistory", path));
        });
        on("changeFleetStatus", (p, a) -> {
            int on = i(p, "is_available", 0);
            if (on == 0 && !myTasks(a, t -> Set.of(1, 4).contains(status(t))).isEmpty())
                throw bad(201, "Finish the task in progress before going off duty");
            info(a).addProperty("is_available", String.valueOf(on));
            if (!s(p, "latitude").isEmpty()) device(a, p);
            long pending = myTasks(a, t -> when(t).toLocalDate().equals(LocalDate.now()) && Set.of(0, 7).contains(status(t))).size();
            return ok(on == 1 ? "You are on duty" : "You are off duty", obj("pop_up_message",
                    obj("is_active", on == 1 && pending > 0 ? 1 : 0, "message", on == 1 && pending > 0 ? "You have " + pending + " tasks waiting today" : "")));
        });
        on("scanTasks", (p, a) -> {
            String code = s(p, "barcode").trim();
            for (JsonObject t : tasks.values()) {
                boolean match = s(t, "order_id").equalsIgnoreCase(code) || s(t, "barcode").equalsIgnoreCase(code)
                        || arr(t.get("task_history")).asList().stream().anyMatch(h -> s(h.getAsJsonObject(), "type").equals("barcode_added")
                        && s(h.getAsJsonObject(), "description").equalsIgnoreCase(code));
                if (!match) continue;
                if (mine(t, a)) return ok("Task " + s(t, "order_id") + " is already yours", out(t));
                if (status(t) != 6) throw bad(201, "Task " + s(t, "order_id") + " belongs to another agent");
                t.addProperty("fleet_id", fleetId(a));
                t.addProperty("job_status", "0");
                t.remove("_offer_until");
                return ok("Task " + s(t, "order_id") + " was assigned to you", out(t));
            }
            throw bad(201, "No task found for barcode " + code);
        });
        on("getSupportEmail", (p, a) -> ok("", obj("email", seed.get("support_email"))));
        on("compareFaceImage", (p, a) -> {
            byte[] profile = server.file(s(info(a), "fleet_image")), face = server.file(s(p, "source_url"));
            if (profile == null) throw bad(203, "No profile photo to compare with; face check turned off");
            double similarity = face == null ? 0 : Faces.similarity(face, profile);
            if (similarity < seed.get("face_threshold").getAsInt()) throw bad(202, "Your face did not match. Please contact support.");
            return ok("Face matched", null);
        });
        on("addFaceCompareAttempts", (p, a) -> {
            requests.add(obj("kind", "face", "is_match", i(p, "is_match", 0), "confidence", d(p, "confidence"), "at", utc(LocalDateTime.now())));
            boolean match = i(p, "is_match", 0) == 1 && d(p, "confidence") >= i(p, "threshold", seed.get("face_threshold").getAsInt());
            return ok(match ? "Attempt recorded: matched" : "Attempt recorded: not matched", obj("attempts", requests.stream().filter(r -> s(r, "kind").equals("face")).count()));
        });
        on("getJobsLatLngForHeatMap", (p, a) -> {
            LocalDate from = date(s(p, "start_date")), to = date(s(p, "end_date"));
            JsonArray pts = new JsonArray();
            tasks.values().stream().filter(t -> !when(t).toLocalDate().isBefore(from) && !when(t).toLocalDate().isAfter(to)
                    && (i(p, "heatMap_type", 0) == 0 || status(t) == 6)).forEach(t -> {
                boolean pick = i(t, "job_type", 0) == 0;
                pts.add(obj("job_latitude", s(t, pick ? "job_pickup_latitude" : "job_latitude"), "job_longitude", s(t, pick ? "job_pickup_longitude" : "job_longitude")));
            });
            return ok("", pts);
        });

        // task detail and status
        Handler change = (p, a) -> {
            JsonObject t = tasks.get((long) d(p, "job_id"));
            int to = i(p, "job_status", -1);
            if (t == null) return reply(501, "This task was deleted", obj("remove_job", 1));
            if (!mine(t, a)) {
                if (offered(t, a) || (pooled(t, a) && (i(p, "freelancer_task", 0) == 1 || to != 7))) return takeOrLeave(t, to, a);
                return reply(501, "This task is no longer assigned to you", obj("remove_job", 1));
            }
            return ok("Task " + (to == 2 ? "completed" : "status changed"), move(t, to, p, a));
        };
        on("changeJobStatus", change);
        on("agentChangeJobStatus", change);
        on("viewTaskViaId", (p, a) -> ok("", List.of(out(myTask(p, a)))));
        on("getRelatedTask", (p, a) -> {
            JsonObject t = myTask(p, a);
            return ok("", outAll(related(t).stream().filter(o -> mine(o, a)).sorted(Comparator.comparing(this::when)).collect(Collectors.toList())));
        });
        on("verifyTaskOtp", (p, a) -> {
            JsonObject t = myTask(p, a);
            if (!s(t, "_otp").equals(s(p, "otp").trim())) throw bad(201, "The code does not match");
            t.addProperty("is_otp_generated", 0);
            return ok("Code verified", null);
        });
        on("getExtras", (p, a) -> ok("", myTask(p, a).getAsJsonObject("fields").getAsJsonObject("extras")));
        on("exportJobPdf", (p, a) -> {
            JsonObject t = myTask(p, a);
            List<String> lines = new ArrayList<>(List.of("Task " + s(t, "job_id") + " - " + s(t, "order_id"), s(t, "job_description"),
                    "Status: " + STATUS[status(t)], "Time: " + s(t, "job_time")));
            arr(t.get("task_history")).forEach(h -> lines.add(s(h.getAsJsonObject(), "creation_datetime") + " " + s(h.getAsJsonObject(), "type")
                    + ": " + s(h.getAsJsonObject(), "description")));
            return ok("Your PDF is ready", server.store("exports/" + s(t, "job_id") + ".pdf", pdf(lines)));
        });
        on("makeMaskCall", (p, a) -> {
            JsonObject t = myTask(p, a);
            if (i(optional(t, "masking"), "value", 0) != 1) throw bad(201, "Masked calls are not enabled for this task");
            // No call is placed here: the masked call is only recorded in the request list. A real
            // masked-calling service connects the agent and the customer through a proxy number.
            requests.add(obj("kind", "masked_call", "job_id", t.get("job_id").getAsLong(), "fleet_id", fleetId(a), "at", utc(LocalDateTime.now())));
            return ok("Calling " + (i(t, "job_type", 0) == 0 ? s(t, "job_pickup_name") : s(t, "customer_username")) + " through a masked number", null);
        });
        on("editTask", (p, a) -> {
            JsonObject t = myTask(p, a);
            if (DONE.contains(status(t))) throw bad(201, "A completed task can't be edited");
            String[][] keys = {{"job_description", "job_description"}, {"barcode", "barcode"}, {"order_id", "order_id"}, {"tags", "tags"},
                    {"job_pickup_latitude", "job_pickup_latitude"}, {"job_pickup_longitude", "job_pickup_longitude"}, {"job_pickup_address", "job_pickup_address"},
                    {"job_pickup_phone", "job_pickup_phone"}, {"job_pickup_email", "job_pickup_email"}, {"job_pickup_name", "job_pickup_name"},
                    {"job_pickup_datetime", "job_pickup_datetime"}, {"latitude", "job_latitude"}, {"longitude", "job_longitude"},
                    {"customer_address", "job_address"}, {"customer_phone", "customer_phone"}, {"customer_email", "customer_email"},
                    {"customer_username", "customer_username"}, {"job_delivery_datetime", "job_delivery_datetime"}};
            for (String[] k : keys) if (p.has(k[0]) && !p.get(k[0]).isJsonNull()) t.add(k[1], p.get(k[0]));
            String timeKey = i(t, "job_type", 0) == 0 ? "job_pickup_datetime" : i(t, "job_type", 0) == 1 ? "job_delivery_datetime" : "job_pickup_datetime";
            if (p.has(timeKey) && !s(p, timeKey).isEmpty()) t.addProperty("job_time", dateTime(s(p, timeKey)).format(DT));
            JsonElement meta = p.get("meta_data");
            if (meta != null && meta.isJsonObject())
                for (JsonElement item : arr(meta.getAsJsonObject().get("items"))) {
                    JsonObject in = item.getAsJsonObject();
                    JsonObject cf = field(t, s(in, "label"));
                    for (String k : new String[]{"data", "fleet_data", "child_items"}) if (in.has(k)) cf.add(k, in.get(k));
                }
            JsonElement table = p.get("fleet_data");
            if (table != null && table.isJsonArray())
                for (JsonElement e : table.getAsJsonArray()) if (e.isJsonObject() && e.getAsJsonObject().has("label"))
                    field(t, s(e.getAsJsonObject(), "label")).add("fleet_data", e.getAsJsonObject().get("fleet_data"));
            history(t, "task_updated", "Edited by the agent", obj("lat", "", "lng", ""), LocalDateTime.now());
            return ok("Task updated", out(t));
        });
        on("createTask", (p, a) -> {
            String rel = "R" + nextJobId;
            List<Long> ids = new ArrayList<>();
            int layout = i(p, "layout_type", 0);
            for (String key : new String[]{"pickups", "deliveries", "appointments"})
                for (JsonElement e : arr(p.get(key))) {
                    JsonObject in = e.getAsJsonObject();
                    if (s(in, "address").isEmpty()) throw bad(201, "Every " + key.substring(0, key.length() - 1) + " needs an address");
                    int type = key.equals("pickups") ? 0 : key.equals("deliveries") ? 1 : layout == 2 ? 2 : 3;
                    LocalDateTime at = dateTime(s(in, type >= 2 ? "start_time" : "time"));
                    LocalDateTime end = type >= 2 && !s(in, "end_time").isEmpty() ? dateTime(s(in, "end_time")) : at.plusMinutes(30);
                    if (end.isBefore(at)) throw bad(201, "The end time is before the start time");
                    JsonObject pl = obj("address", s(in, "address"), "lat", s(in, "latitude"), "lng", s(in, "longitude"));
                    // a dashboard's ride: vertical 1, with its accept setting, as the seed's rides have them
                    JsonObject t = newTask(nextJobId++, type, s(in, "vertical").equals("1"), pl, null, s(in, "name"), s(in, "phone"), s(in, "email"), at, end, s(in, "template_name"));
                    if (in.has("accept")) optional(t, "accept").addProperty("value", s(in, "accept"));
                    t.addProperty("fleet_id", fleetId(a));
                    t.addProperty("user_id", s(info(a), "user_id"));
                    t.addProperty("order_id", "ORD-" + s(t, "job_id"));
                    t.addProperty("job_description", s(in, "description"));
                    t.addProperty("pickup_delivery_relationship", rel);
                    t.addProperty("created_by", 2);
                    ids.add(t.get("job_id").getAsLong());
                }
            if (ids.isEmpty()) throw bad(201, "Add at least one task");
            ids.forEach(id -> link(tasks.get(id)));
            return ok(ids.size() + " task(s) created", obj("job_ids", ids));
        });
        on("uploadUserRating", (p, a) -> {
            JsonObject t = myTask(p, a);
            if (status(t) != 2) throw bad(201, "Only a successful task can be rated");
            double r = d(p, "rating");
            if (r < 1 || r > 5) throw bad(201, "The rating goes from 1 to 5");
            t.addProperty("customer_rating", r);
            history(t, "rating_added", money(r) + (s(p, "comment").isEmpty() ? "" : " - " + s(p, "comment")), obj("lat", "", "lng", ""), LocalDateTime.now());
            return ok("Thanks for your rating", null);
        });
        on("fetchJobReport", (p, a) -> ok("", report(myTask(p, a))));

        // task history items: notes, barcodes, images, signatures
        on("addTaskDetails", (p, a) -> {
            JsonObject t = myTask(p, a);
            String type = s(p, "type");
            String value = type.startsWith("image") || type.startsWith("signature") ? s(p, "image") : s(p, "text");
            if (!Set.of("text_added", "barcode_added", "image_added", "signature_image_added").contains(type)) throw bad(400, "Unknown type " + type);
            if (value.isEmpty()) throw bad(201, type.startsWith("text") ? "The note is empty" : type.startsWith("barcode") ? "The barcode is empty" : "No image was sent");
            JsonObject h = history(t, type, value, obj("lat", s(p, "lat"), "lng", s(p, "lng")), LocalDateTime.now());
            h.addProperty("extra_fields", s(p, "extra_fields"));
            JsonObject r = ok("Saved", obj("insertedID", s(h, "id"), "id", s(h, "id")));
            if (p.has("app_id")) r.add("app_id", G.toJsonTree(List.of(s(p, "app_id"))));
            return r;
        });
        on("updateTaskDetail", (p, a) -> {
            JsonObject t = myTask(p, a);
            for (JsonElement e : t.getAsJsonArray("task_history")) {
                JsonObject h = e.getAsJsonObject();
                if (!s(h, "id").equals(s(p, "id"))) continue;
                h.addProperty("type", s(p, "type"));
                h.addProperty("description", s(p, "image").isEmpty() ? s(p, "text") : s(p, "image"));
                h.addProperty("creation_datetime", utc(LocalDateTime.now()));
                return ok("Updated", obj("insertedID", s(h, "id"), "id", s(h, "id")));
            }
            throw bad(201, "That entry is not on this task");
        });
        on("deleteTaskDetail", (p, a) -> {
            JsonObject t = myTask(p, a);
            String kind = s(p, "type").replace("_deleted", "");
            if (!t.getAsJsonArray("task_history").asList().removeIf(h -> s(h.getAsJsonObject(), "id").equals(s(p, "id"))
                    && s(h.getAsJsonObject(), "type").startsWith(kind))) throw bad(201, "That entry is not on this task");
            return ok("Deleted", null);
        });

        // custom fields
        Handler custom = (p, a) -> {
            JsonObject t = myTask(p, a);
            if (DONE.contains(status(t))) throw bad(201, "A completed task can't be changed");
            if (p.has("custom_image")) {
                p.add("custom_url", p.get("custom_image"));
                p.remove("data");
            }
            setCustomField(t, p);
            JsonObject r = ok("Saved", field(t, p));
            JsonElement ids = p.get("app_id");
            if (ids != null) r.add("app_id", ids.isJsonArray() ? ids : G.toJsonTree(List.of(ids.getAsString())));
            return r;
        };
        on("updateCustomFields", custom);
        on("updateCustomFieldForFile", custom);
        on("updateTableFields", (p, a) -> {
            JsonObject t = myTask(p, a);
            JsonObject cf = field(t, s(p, "custom_field_label"));
            JsonObject table = urlsOrTable(cf);
            if (i(p, "flag", 0) == 1) {
                JsonElement body = p.get("data");
                if (body == null || !body.isJsonArray()) throw bad(400, "The table rows are missing");
                table.add("body", body);
            } else {
                JsonArray rows = table.getAsJsonArray("body");
                int row = i(p, "row", -1), col = i(p, "col", -1);
                if (row < 0 || row >= rows.size() || col < 0 || col >= rows.get(row).getAsJsonArray().size())
                    throw bad(400, "No cell " + row + "," + col + " in " + s(cf, "display_name"));
                rows.get(row).getAsJsonArray().get(col).getAsJsonObject().add("val", p.get("data"));
            }
            cf.addProperty("fleet_data", table.toString());
            return ok("Saved", table);
        });
        on("updateOfflineData", (p, a) -> {
            JsonObject t = myTask(p, a);
            JsonObject data = p.get("data") != null && p.get("data").isJsonObject() ? p.getAsJsonObject("data") : new JsonObject();
            for (JsonElement e : arr(data.get("custom_field"))) setCustomField(t, e.getAsJsonObject());
            for (JsonElement e : arr(data.get("tb_custom_field"))) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.add("access_token", p.get("access_token"));
                c.add("job_id", p.get("job_id"));
                JsonObject r = handlers.get("updateTableFields").on(c, a);
                if (i(r, "status", 200) != 200) throw bad(i(r, "status", 400), s(r, "message"));
            }
            for (String kind : new String[]{"notes", "barcode"})
                for (JsonElement e : arr(data.get(kind))) {
                    JsonObject n = e.getAsJsonObject();
                    String type = s(n, "type");
                    JsonObject where = obj("lat", s(n, "latitude"), "lng", s(n, "longitude"));
                    if (type.endsWith("_added")) history(t, type, s(n, "data"), where, LocalDateTime.now());
                    else t.getAsJsonArray("task_history").forEach(h -> {
                        if (s(h.getAsJsonObject(), "id").equals(s(n, "id"))) {
                            h.getAsJsonObject().addProperty("type", type);
                            h.getAsJsonObject().addProperty("description", s(n, "data"));
                        }
                    });
                    if (type.endsWith("_deleted")) t.getAsJsonArray("task_history").asList().removeIf(h -> s(h.getAsJsonObject(), "id").equals(s(n, "id")));
                }
            for (JsonElement e : arr(data.get("statuses"))) {
                JsonObject st = e.getAsJsonObject();
                move(t, i(st, "job_status", -1), obj("lat", s(st, "latitude"), "lng", s(st, "longitude"), "reason", s(st, "reason")), a);
            }
            return ok("Offline changes synced", obj("job_id", t.get("job_id").getAsLong()));
        });

        // availability
        on("getWeekAvailability", (p, a) -> {
            if (i(info(a), "fleet_calendar__view_status", 0) != 1)
                return reply(210, "Your manager turned off the schedule", obj("fleet_calendar__view_status", 0, "fleet_calendar__edit_status", 0));
            LocalDate from = s(p, "local_date_time").isEmpty() ? LocalDate.now() : date(s(p, "local_date_time"));
            JsonArray days = new JsonArray();
            for (int k = 0; k < i(info(a), "availability_days_limit", 7); k++) days.add(dayOut(from.plusDays(k), a));
            return ok("", obj("days", days, "edit_status", i(info(a), "fleet_calendar__edit_status", 0)));
        });
        on("setDayAvailability", (p, a) -> {
            if (i(info(a), "fleet_calendar__edit_status", 0) != 1)
                return reply(210, "Your manager does not allow schedule changes", obj("fleet_calendar__edit_status", 0,
                        "fleet_calendar__view_status", i(info(a), "fleet_calendar__view_status", 0)));
            LocalDate day = date(s(p, "local_date_time"));
            int[] st = slotsFor(day);
            for (JsonElement e : arr(p.get("calendar_information_json"))) {
                JsonObject slot = e.getAsJsonObject();
                int k = LocalTime.parse(s(slot, "slot_timming")).toSecondOfDay() / 900, v = i(slot, "available_status", 0);
                if (v != 0 && v != 1) throw bad(400, "Slot status is 0 (available) or 1 (unavailable)");
                st[k] = v;
            }
            daySlots.put(day, st);
            for (JsonElement e : arr(p.get("copy_to_date_json"))) daySlots.put(date(s(e.getAsJsonObject(), "local_date_time")), st.clone());
            if (i(p, "every_week_status", 0) == 1) {
                weekSlots.put(day.getDayOfWeek(), st.clone());
                daySlots.keySet().removeIf(dd -> dd.isAfter(day) && dd.getDayOfWeek() == day.getDayOfWeek());
            }
            return ok("Availability saved", dayOut(day, a));
        });

        // earnings, wallet, incentives, capacity, freelancing, payouts
        on("getWeeklyJobReport", (p, a) -> {
            LocalDate start = date(s(p, "start_date"));
            int n = i(p, "num_of_days", 7);
            JsonArray report = new JsonArray(), weekTasks = new JsonArray();
            double week = 0, weekHourly = 0, rate = i(info(a), "agent_hourly_earnings", 0) == 1 ? d(seed.getAsJsonObject("earning_formula"), "hourly_rate") : 0;
            long minutes = 0;
            for (int k = 0; k < n; k++) {
                LocalDate day = start.plusDays(k);
                double total = 0;
                long dayMinutes = 0;
                JsonArray list = new JsonArray();
                for (JsonObject t : myTasks(a, t -> t.has("_done_at") && local(t.get("_done_at").getAsLong()).toLocalDate().equals(day))) {
                    double[] dm = status(t) == 2 ? distanceAndMinutes(t) : new double[]{0, 0};
                    total += d(t, "driver_job_total");
                    dayMinutes += (long) dm[1];
                    list.add(obj("job_id", t.get("job_id").getAsLong(), "job_type", i(t, "job_type", 0), "order_id", s(t, "order_id"),
                            "date", day.toString(), "time", local(t.get("_done_at").getAsLong()).toLocalTime().withNano(0).toString(),
                            "total", money(d(t, "driver_job_total")), "distance", money(dm[0]), "duration", (long) dm[1] + " min", "job_status", status(t)));
                }
                week += total;
                minutes += dayMinutes;
                // the hourly add-on pays its rate for the time worked on the tasks finished that day
                double hourly = Double.parseDouble(money(rate * dayMinutes / 60));
                weekHourly += hourly;
                weekTasks.add(list);
                report.add(obj("day", day.getDayOfWeek().getDisplayName(TextStyle.NARROW, Locale.US), "date", String.valueOf(day.getDayOfMonth()), "total", money(total),
                        "hourly_earnings_data", obj("onDutyTime", dayMinutes / 60 + "h " + dayMinutes % 60 + "m", "earnings", hourly)));
            }
            return ok("", obj("week_total", money(week), "offset", -1, "week_report", report, "week_tasks", weekTasks,
                    "week_hourly_earnings", obj("earnings", Double.parseDouble(money(weekHourly)), "onDutyTime", minutes / 60 + "h " + minutes % 60 + "m")));
        });
        on("getAgentWalletData", (p, a) -> {
            List<JsonObject> all = transactions(a);
            JsonArray balances = new JsonArray();
            for (JsonElement w : seed.getAsJsonArray("wallets")) {
                JsonObject wallet = w.getAsJsonObject();
                double bal = fleetId(a).equals(fleetId(accounts.get(0))) ? d(wallet, "opening") : 0; // the seed's opening balances are the seed agent's
                for (JsonObject tx : all)
                    if (i(tx, "wallet_type", 0) == i(wallet, "wallet_type", -1)) bal += (i(tx, "transaction_type", 0) == 2 ? 1 : -1) * d(tx, "amount");
                balances.add(obj("wallet_type", wallet.get("wallet_type"), "wallet_name", wallet.get("wallet_name"), "wallet_balance", Double.parseDouble(money(bal))));
            }
            LocalDate from = s(p, "starting_date").isEmpty() ? LocalDate.MIN : date(s(p, "starting_date"));
            LocalDate to = s(p, "ending_date").isEmpty() ? LocalDate.MAX : date(s(p, "ending_date"));
            JsonArray shown = new JsonArray();
            all.stream().filter(tx -> !fromUtc(s(tx, "creation_datetime")).toLocalDate().isBefore(from) && !fromUtc(s(tx, "creation_datetime")).toLocalDate().isAfter(to))
                    .filter(tx -> s(p, "wallet_type").isEmpty() || i(tx, "wallet_type", 0) == i(p, "wallet_type", 0))
                    .filter(tx -> s(p, "transaction_type").isEmpty() || i(tx, "transaction_type", 0) == i(p, "transaction_type", 0))
                    .filter(tx -> s(tx, "reference_id").toLowerCase().contains(s(p, "reference_id").toLowerCase()))
                    .limit(i(p, "limit", Integer.MAX_VALUE)).forEach(shown::add);
            return ok("", obj("transaction_history", shown, "wallet_balance", balances));
        });
        on("getIncentiveFleetReport", (p, a) -> {
            JsonObject plan = seed.getAsJsonObject("incentive_plan"), per = plan.getAsJsonObject("pertask_target");
            LocalDate from = date(s(p, "start_date")), to = date(s(p, "end_date"));
            List<JsonObject> done = earnedTasks(a, from, to);
            done.sort(Comparator.comparing(t -> t.get("_done_at").getAsLong()));
            int bulk = 0, perTask = 0;
            for (JsonElement b : plan.getAsJsonArray("bulk_task_target"))
                if (done.size() >= i(b.getAsJsonObject(), "target_task", Integer.MAX_VALUE)) bulk = Math.max(bulk, i(b.getAsJsonObject(), "incentive", 0));
            JsonArray weekly = new JsonArray();
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                int count = 0, inc = 0;
                for (int k = 0; k < done.size(); k++)
                    if (local(done.get(k).get("_done_at").getAsLong()).toLocalDate().equals(day)) {
                        count++;
                        if (k + 1 >= i(per, "start_from_task", 1) && k + 1 <= i(per, "end_on_task", 0)) inc += i(per, "incentive", 0);
                    }
                perTask += inc;
                weekly.add(obj("incentives", inc, "creation_datetime", day.atStartOfDay().format(ISO), "task_completed_today", count));
            }
            JsonObject info = plan.deepCopy();
            info.remove("currency");
            return ok("", List.of(obj("amount", bulk, "perTaskAmount", perTask, "total_tasks", done.size(),
                    "currency", plan.get("currency"), "plan_info", info, "weekly_report", weekly)));
        });
        on("getFleetCapacity", (p, a) -> {
            int total = seed.get("capacity").getAsInt();
            int used = myTasks(a, t -> when(t).toLocalDate().equals(LocalDate.now()) && !DONE.contains(status(t)))
                    .stream().mapToInt(t -> i(t, "job_capacity", 1)).sum();
            return ok("", List.of(obj("total_capacity", total, "available_capacity", Math.max(0, total - used))));
        });
        on("getFreelancerJobForDate", (p, a) -> {
            LocalDate day = date(s(p, "job_date"));
            return ok("", freelancerGroups(tasks.values().stream().filter(t -> pooled(t, a) && when(t).toLocalDate().equals(day)).collect(Collectors.toList())));
        });
        on("declineFreelancerJob", (p, a) -> {
            JsonObject t = tasks.get((long) d(p, "job_id"));
            if (t == null || !pooled(t, a)) throw new Bad(404, "This task is no longer open", obj("remove_job", 1));
            return takeOrLeave(t, 8, a);
        });
        on("getPaytmDetails", (p, a) -> {
            JsonObject payout = payouts.get(fleetId(a));
            if (payout == null) throw bad(201, "No payout method added yet");
            return ok("", payout);
        });
        on("registerPaytmAccount", (p, a) -> {
            int mode = i(p, "transferMode", 0);
            String phone = s(p, "beneficiaryPhoneNo");
            boolean valid = switch (mode) {
                case 1 -> !phone.isEmpty() && s(p, "beneficiaryVPA").matches("[^@\\s]+@[^@\\s]+");
                case 2 -> !phone.isEmpty() && !s(p, "beneficiaryAccount").isEmpty() && s(p, "beneficiaryIFSC").matches("[A-Za-z]{4}0[A-Za-z0-9]{6}");
                case 3 -> (!s(p, "beneficiaryName").isEmpty() && !phone.isEmpty()) || s(p, "beneficiaryEmail").contains("@");
                default -> false;
            };
            if (!valid) throw bad(201, "Please check the payout details");
            JsonObject payout = payouts.get(fleetId(a));
            payout = obj("id", payout == null ? 32 : i(payout, "id", 31) + 1, "entity_id", i(info(a), "fleet_id", 0), "entity_type", 1, "transferMode", mode,
                    "creation_datetime", LocalDateTime.now().format(DT), "updation_datetime", LocalDateTime.now().format(DT));
            for (String k : new String[]{"beneficiaryName", "beneficiaryPhoneNo", "beneficiaryVPA", "beneficiaryEmail", "beneficiaryAccount", "beneficiaryIFSC"})
                payout.addProperty(k, s(p, k));
            payouts.put(fleetId(a), payout);
            return ok("Payout method saved", payout);
        });
        on("deletePayoutAccount", (p, a) -> {
            if (payouts.remove(fleetId(a)) == null) throw bad(201, "No payout method to delete");
            return ok("Payout method deleted", null);
        });
        on("getPaytmTransactions", (p, a) -> {
            LocalDateTime from = s(p, "starting_datetime").isEmpty() ? LocalDateTime.MIN : dateTime(s(p, "starting_datetime"));
            LocalDateTime to = s(p, "ending_datetime").isEmpty() ? LocalDateTime.MAX : dateTime(s(p, "ending_datetime"));
            double rate = d(seed, "payout_commission");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : earnedTasks(a, LocalDate.MIN, LocalDate.MAX)) {
                LocalDateTime at = local(t.get("_done_at").getAsLong());
                if (at.isBefore(from) || at.isAfter(to)) continue;
                // No money moves here: an earning finished before today is reported as paid, with
                // an order id built from the job id, and later ones as pending. With real Paytm
                // payouts, the payment provider issues those ids and statuses.
                boolean paid = at.toLocalDate().isBefore(LocalDate.now());
                list.add(obj("id", t.get("job_id").getAsLong(), "job_id", t.get("job_id").getAsLong(), "orderId", "PO-" + s(t, "job_id"), "paytmOrderId", paid ? "PTM" + s(t, "job_id") : "",
                        "amount", d(t, "driver_job_total"), "commissionAmount", Double.parseDouble(money(d(t, "driver_job_total") * rate)), "tax", 0,
                        "status", paid ? 1 : 0, "statusMessage", paid ? "Paid" : "Pending", "date", utc(at), "creation_datetime", utc(at),
                        "updation_datetime", utc(at), "user_id", i(info(a), "user_id", 0), "entity_id", i(info(a), "fleet_id", 0), "entity_type", 1, "itemType", 0));
            }
            list.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).reversed());
            int offset = i(p, "offset", 0), limit = i(p, "limit", 20);
            return ok("", obj("transaction_history", list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit)), "total_count", list.size()));
        });

        // stripe
        on("getStripeDetailsFleet", (p, a) -> {
            JsonObject kyc = kycs.get(fleetId(a));
            if (kyc == null) throw bad(202, "No Stripe account is registered");
            return ok("", stripeOut(kyc));
        });
        on("registerStripeAccount", (p, a) -> {
            if (kycs.containsKey(fleetId(a))) throw bad(201, "A Stripe account is already registered");
            JsonObject country = null;
            for (JsonElement c : seed.getAsJsonArray("stripe_countries"))
                if (s(c.getAsJsonObject(), "code").equalsIgnoreCase(s(p, "bank_account_country"))) country = c.getAsJsonObject();
            if (country == null) throw bad(201, "Stripe is not available in " + s(p, "bank_account_country"));
            if (!arr(country.get("currencies")).contains(G.toJsonTree(s(p, "bank_account_currency").toLowerCase())))
                throw bad(201, "Currency " + s(p, "bank_account_currency") + " is not used in " + s(country, "name"));
            if (s(p, "bank_account_number").length() < 6) throw bad(201, "Enter a valid account number");
            boolean company = s(p, "bank_account_type").equals("company");
            if (company && s(p, "business_name").isEmpty()) throw bad(201, "A company account needs the business name");
            try {
                LocalDate.of(i(p, "dob_year", 0), i(p, "dob_month", 0), i(p, "dob_day", 0));
            } catch (RuntimeException e) {
                throw bad(201, "Enter a valid date of birth");
            }
            JsonObject addr = obj("city", "", "line1", "", "line2", "", "postal_code", "", "state", "");
            JsonObject kyc = seed.getAsJsonObject("stripe").deepCopy();
            kycs.put(fleetId(a), kyc);
            // The account id is built here from the fleet id and a counter. With real Stripe,
            // account ids are issued by Stripe when the account is created.
            kyc.addProperty("account_id", "acct_" + fleetId(a) + "_" + nextId++);
            kyc.add("legal_entity", obj("type", s(p, "bank_account_type"), "first_name", s(p, "first_name"), "last_name", s(p, "last_name"),
                    "business_name", s(p, "business_name"), "business_tax_id", s(p, "business_tax_id"), "ssn_last_4", "", "personal_id_number", "",
                    "email", s(info(a), "email"), "phone", s(info(a), "phone"), "company_phone", "",
                    "dob", obj("day", i(p, "dob_day", 0), "month", i(p, "dob_month", 0), "year", i(p, "dob_year", 0)),
                    "address", addr, "personal_address", addr.deepCopy(), "verification", obj("document", "", "additional_document", "")));
            kyc.add("bank_details", obj("account_number", s(p, "bank_account_number"), "country", s(country, "code"),
                    "currency", s(p, "bank_account_currency").toLowerCase(), "routing_number", s(p, "routing_number")));
            info(a).getAsJsonObject("stripe_details").addProperty("status", i(stripeOut(kyc), "status", 2));
            return ok("Your Stripe account was created", stripeOut(kyc));
        });
        Handler stripeUpdate = (p, a) -> {
            JsonObject kyc = kycs.get(fleetId(a));
            if (kyc == null) throw bad(202, "No Stripe account is registered");
            merge(kyc.getAsJsonObject("legal_entity"), p.get("legal_entity"));
            merge(kyc.getAsJsonObject("bank_details"), p.get("bank_details"));
            if (p.has("stripe_doc") || p.has("stripe_additional_doc")) {
                boolean extra = s(p, "stripe_purpose").equals("additional_verification");
                kyc.getAsJsonObject("legal_entity").getAsJsonObject("verification")
                        .addProperty(extra ? "additional_document" : "document", s(p, extra ? "stripe_additional_doc" : "stripe_doc"));
            }
            int status = i(stripeOut(kyc), "status", 2);
            info(a).getAsJsonObject("stripe_details").addProperty("status", status);
            return ok(status == 1 ? "Your details are complete" : "Saved; still needed: " + String.join(", ",
                    stripeOut(kyc).getAsJsonArray("fields_needed").asList().stream().map(JsonElement::getAsString).collect(Collectors.toList())), obj("status", status));
        };
        on("updateStripeDetailsFleet", stripeUpdate);
        on("updateStripeDocsFleet", stripeUpdate);
        on("deleteStripeAccount", (p, a) -> {
            JsonObject kyc = kycs.get(fleetId(a));
            if (kyc == null || !s(kyc, "account_id").equals(s(p, "account_id"))) throw bad(201, "No such Stripe account");
            kycs.remove(fleetId(a));
            info(a).getAsJsonObject("stripe_details").addProperty("status", 3);
            return ok("Your Stripe account was removed", null);
        });
        on("readTransferHistoryFleet", (p, a) -> {
            List<JsonObject> list = new ArrayList<>();
            JsonObject kyc = kycs.get(fleetId(a));
            if (kyc != null) for (JsonObject t : earnedTasks(a, LocalDate.MIN, LocalDate.MAX)) {
                // No transfer is made here: an earning finished before today is reported as
                // transferred and paid, and a later one as pending. Real Stripe transfers report
                // Stripe's own outcome.
                boolean sent = local(t.get("_done_at").getAsLong()).toLocalDate().isBefore(LocalDate.now());
                list.add(obj("amount", d(t, "driver_job_total"), "creation_datetime", utc(local(t.get("_done_at").getAsLong())),
                        "currency", s(kyc.getAsJsonObject("bank_details"), "currency"), "is_transfered", sent ? 1 : 0,
                        "job_id", s(t, "job_id"), "stripe_response", sent ? "paid" : "pending"));
            }
            list.sort(Comparator.comparing((JsonObject o) -> s(o, "creation_datetime")).reversed());
            int offset = i(p, "offset", 0), limit = i(p, "limit", 20);
            return ok("", obj("transfer_history", list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit)), "total_count", list.size()));
        });

        // profile, settings, location
        on("editProfile", (p, a) -> {
            JsonObject fi = info(a);
            if (p.has("transport_type") && !s(p, "transport_type").matches("[0-9]")) throw bad(201, "Unknown vehicle type");
            if (p.has("new_password")) {
                if (!s(p, "old_password").equals(s(a, "password"))) throw bad(201, "The current password is not correct");
                if (s(p, "new_password").length() < 6) throw bad(201, "The new password needs at least 6 characters");
                a.addProperty("password", s(p, "new_password"));
            }
            if (p.has("first_name") || p.has("last_name")) fi.addProperty("name", (s(p, "first_name") + " " + s(p, "last_name")).trim());
            if (p.has("team") && !s(p, "team").isEmpty()) fi.add("teams", G.toJsonTree(List.of(obj("team_id", 11, "team_name", s(p, "team")))));
            for (String k : new String[]{"phone", "transport_type", "transport_desc", "license", "color", "timezone", "device_type", "device_token"})
                if (p.has(k)) fi.addProperty(k, s(p, k));
            return ok("Profile updated", fleetInfoOut(a));
        });
        on("uploadProfilePic", (p, a) -> {
            if (!server.stored(s(p, "fleet_image"))) throw bad(201, "No image was sent");
            info(a).addProperty("fleet_image", s(p, "fleet_image"));
            info(a).addProperty("fleet_thumb_image", s(p, "fleet_image"));
            info(a).addProperty("is_face_profile_image", 1);
            return ok("Profile photo updated", obj("fleetImage", s(p, "fleet_image")));
        });
        on("submitFleetRight", (p, a) -> {
            for (JsonElement r : arr(info(a).get("fleet_rights")))
                if (i(r.getAsJsonObject(), "right_type", -1) == i(p, "right_type", -2)) {
                    requests.add(obj("kind", "right", "right_type", i(p, "right_type", 0), "comments", s(p, "comments"), "at", utc(LocalDateTime.now())));
                    return ok("Your request \"" + s(r.getAsJsonObject(), "right_text") + "\" was sent", null);
                }
            throw bad(201, "Unknown request type");
        });
        on("getAllLanguages", (p, a) -> ok("", obj("languages", seed.get("languages"))));
        on("getTranslations", (p, a) -> {
            JsonObject all = seed.getAsJsonObject("translations");
            String lang = all.has(s(p, "lang")) ? s(p, "lang") : "en";
            return ok("Strings in " + lang, all.get(lang));
        });
        on("updateFleetLocation", (p, a) -> {
            JsonArray points = arr(p.get("location"));
            if (points.isEmpty()) throw bad(400, "No locations sent");
            for (JsonElement e : points) pathPoints.computeIfAbsent(fleetId(a), k -> new ArrayList<>()).add(e.getAsJsonObject());
            JsonObject last = points.get(points.size() - 1).getAsJsonObject();
            info(a).addProperty("latitude", s(last, "lat"));
            info(a).addProperty("longitude", s(last, "lng"));
            info(a).addProperty("location_update_datetime", utc(LocalDateTime.now()));
            return ok(points.size() + " locations saved", null);
        });

        // map API
        on("getJungleMapsSearchReverse", (p, a) -> {
            double lat = d(p, "lat"), lng = d(p, "lng");
            // Reverse geocoding here only snaps to the nearest seed place, and beyond 0.2 km it
            // answers with the coordinates as text. A real reverse geocoder returns an address for
            // any point.
            JsonObject near = places().stream().min(Comparator.comparing(pl -> km(lat, lng, d(pl, "lat"), d(pl, "lng")))).orElseThrow();
            JsonObject pred = prediction(near);
            if (km(lat, lng, d(near, "lat"), d(near, "lng")) > 0.2)
                pred = obj("placeID", "", "name", "", "address", String.format(Locale.US, "%.5f, %.5f (near %s)", lat, lng, s(near, "address")),
                        "location", obj("latitude", lat, "longitude", lng));
            return ok("", pred);
        });
        on("getJungleMapsDirectionApi", (p, a) -> {
            JsonArray pts = arr(p.get("points"));
            if (pts.size() < 2) throw bad(400, "Directions need at least two points");
            // Directions here are straight segments between the sent points, each split into ten
            // equal steps, with the distance as the sum of great-circle lengths. A real directions
            // service routes along roads.
            List<double[]> line = new ArrayList<>();
            double meters = 0;
            for (int k = 0; k < pts.size(); k++) {
                double[] pt = {d(pts.get(k).getAsJsonObject(), "lat"), d(pts.get(k).getAsJsonObject(), "lng")};
                if (k > 0) {
                    double[] prev = line.get(line.size() - 1);
                    meters += 1000 * km(prev[0], prev[1], pt[0], pt[1]);
                    for (int step = 1; step < 10; step++)
                        line.add(new double[]{prev[0] + (pt[0] - prev[0]) * step / 10, prev[1] + (pt[1] - prev[1]) * step / 10});
                }
                line.add(pt);
            }
            return ok("", obj("paths", List.of(obj("points", polyline(line), "distance", Math.round(meters), "time", Math.round(meters / 8.33 * 1000)))));
        });
        on("getAddressFromJunglePlaceApi", (p, a) -> {
            String text = s(p, "text").toLowerCase();
            double lat = d(p, "currentlatitude"), lng = d(p, "currentlongitude");
            // Place search here looks only at the seed places, matching the typed text as a
            // substring of name plus address and sorting nearest first. A real place-search
            // service searches its whole map data.
            List<JsonObject> found = places().stream().filter(pl -> (s(pl, "name") + " " + s(pl, "address")).toLowerCase().contains(text))
                    .sorted(Comparator.comparing(pl -> km(lat, lng, d(pl, "lat"), d(pl, "lng")))).collect(Collectors.toList());
            JsonArray preds = new JsonArray();
            found.forEach(pl -> preds.add(prediction(pl)));
            return obj("first", found.isEmpty() ? "0" : away(lat, lng, found.get(0)), "second", preds);
        });
        on("getPlaceDetailsFromPlaceID", (p, a) -> {
            double lat = d(p, "currentlatitude"), lng = d(p, "currentlongitude");
            for (JsonObject pl : places())
                if (s(pl, "place_id").equals(s(p, "placeId")))
                    return obj("status", "OK", "twoDecimal", away(lat, lng, pl), "results", List.of(obj("place_id", s(pl, "place_id"),
                            "name", s(pl, "name"), "formatted_address", s(pl, "address"), "geometry", obj("location", obj("lat", d(pl, "lat"), "lng", d(pl, "lng"))))));
            return obj("status", "ZERO_RESULTS", "twoDecimal", "0", "results", new JsonArray());
        });
    }

    /** The table of a Table field: the agent's copy (fleet_data) or else the template's (data). */
    private static JsonObject urlsOrTable(JsonObject cf) {
        for (String k : new String[]{"fleet_data", "data"}) {
            JsonElement e = StubServer.value(cf.get(k) == null || cf.get(k).isJsonNull() ? G.toJsonTree("") : cf.get(k));
            if (e.isJsonObject() && e.getAsJsonObject().has("body")) return e.getAsJsonObject().deepCopy();
        }
        throw bad(400, s(cf, "display_name") + " is not a table");
    }

    /** A one-page PDF with the lines as text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[()\\\\]", " ").replaceAll("[^\\x20-\\x7e]", "?")).append(") '");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int k = 0; k < objs.length; k++) {
            offsets.add(pdf.length());
            pdf.append(k + 1).append(" 0 obj\n").append(objs[k]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(o -> pdf.append(String.format("%010d 00000 n \n", o)));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
