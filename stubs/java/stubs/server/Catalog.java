// Stand-in for the backend's catalogue, logistic and configuration data, read from stub-server-data.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.server.StubServer.Fail;
import static stubs.server.StubServer.Req;
import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.bad;
import static stubs.server.StubServer.child;
import static stubs.server.StubServer.flag;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.money;
import static stubs.server.StubServer.num;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.objects;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.page;
import static stubs.server.StubServer.str;

final class Catalog {
    private static final String[] PRIVATE_KEYS = {"price", "offerPrice", "cities", "homeCollection", "tat", "preventive", "includes", "sample"};

    final JsonObject data;
    private final StubServer s;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, JsonObject> cities = new LinkedHashMap<>();
    private final Map<String, JsonObject> centres = new LinkedHashMap<>();
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();
    private final Map<String, String> pincodes = new HashMap<>();

    Catalog(StubServer s, JsonObject data) {
        this.s = s;
        this.data = data;
        for (JsonObject t : objects(list(data, "tests"))) items.put(str(t, "id"), withType(t, "individual-test"));
        for (JsonObject p : objects(list(data, "packages"))) items.put(str(p, "id"), withType(p, "health-package"));
        for (JsonObject c : objects(list(data, "cities"))) {
            cities.put(str(c, "id"), c);
            for (JsonElement pin : list(c, "pincodes")) pincodes.put(pin.getAsString(), str(c, "id"));
        }
        for (JsonObject c : objects(list(data, "centres"))) centres.put(str(c, "id"), c);
        for (JsonObject p : objects(list(data, "subscriptions"))) plans.put(str(p, "id"), p);
    }

    private static JsonObject withType(JsonObject item, String type) {
        item.addProperty("type", type);
        return item;
    }

    void routes() {
        String c = "/catalog-service/";
        s.on("GET", c + "configurations/userapp/android", r -> ok(data.get("config")));
        s.on("GET", c + "combined-tests", r -> page(listing(r, !"true".equals(r.q("exclude_package")), true), r, 20));
        s.on("GET", c + "health-package", r -> page(listing(r, true, false), r, 20));
        s.on("GET", c + "combined-tests/preventive", r -> ok(arr(preventive(r))));
        s.on("GET", c + "combined-tests/auto-suggest", r -> page(search(r), r, 15));
        s.on("GET", c + "combined-tests/trending", r -> ok(arr(trending(r))));
        s.on("GET", c + "individual-test/{id}", r -> ok(detail(item(r.p("id"), "individual-test"))));
        s.on("GET", c + "health-package/{id}", r -> ok(detail(item(r.p("id"), "health-package"))));
        s.on("GET", c + "subscriptions", r -> ok(arr(plansJson())));
        s.on("GET", c + "subscriptions/{id}", r -> ok(planJson(plan(r.p("id")))));
        s.on("GET", c + "item/subscription/content", r -> ok(child(plan(r.q("item_id")), "howItWorks")));
        s.on("GET", c + "slot/phlebotomist", r -> ok(slots("city:" + cityOfPincode(r.q("pincode")))));
        s.on("GET", c + "slot/cec", r -> ok(slots("centre:" + str(centre(r.q("cecId")), "id"))));
        s.on("GET", c + "patient-order-feedback/tags", r ->
                ok(obj("tags", list(child(data, "feedbackTags"), "true".equals(r.q("patientFeedbacks")) ? "phlebo" : "booking"))));
        s.on("GET", "/logistic-service/cities/list", r -> ok(arr(citiesJson())));
        s.on("GET", "/logistic-service/check-availability", r ->
                ok(obj("isServiceable", true, "city", city(cityOfPincode(r.q("pincode"))))));
        s.on("GET", "/user-service/cec", r -> ok(arr(centresIn(r.q("city_id")))));
        s.on("GET", "/payment-service/payment-mode", r -> ok(paymentModes("true".equals(r.q("subscriptionOrder")))));
    }

    // ---- items --------------------------------------------------------------------------------

    JsonObject item(String id, String type) {
        JsonObject item = items.get(id);
        if (item == null || type != null && !type.equals(str(item, "type"))) throw new Fail(404, null, "No such item " + id);
        return item;
    }

    JsonObject itemOrNull(String id) {
        return items.get(id);
    }

    static double basePrice(JsonObject item) {
        return num(item, "price");
    }

    static double finalPrice(JsonObject item) {
        return item.has("offerPrice") ? num(item, "offerPrice") : num(item, "price");
    }

    /** Whether an item can be ordered in the city (null = any) for home collection or at a centre. */
    static boolean offered(JsonObject item, String city, boolean home) {
        if (home && !flag(item, "homeCollection", true)) return false;
        if (city == null || !item.has("cities")) return true;
        for (JsonElement c : list(item, "cities")) if (c.getAsString().equals(city)) return true;
        return false;
    }

    List<JsonObject> components(JsonObject item) {
        List<JsonObject> out = new ArrayList<>();
        if (!item.has("includes")) out.add(item);
        else for (JsonElement id : list(item, "includes")) out.add(items.get(id.getAsString()));
        return out;
    }

    String sampleName(JsonObject item) {
        List<String> samples = new ArrayList<>();
        for (JsonObject t : components(item)) if (!samples.contains(str(t, "sample"))) samples.add(str(t, "sample"));
        return String.join(", ", samples);
    }

    double tatHours(JsonObject item) {
        double tat = 0;
        for (JsonObject t : components(item)) tat = Math.max(tat, num(t, "tat"));
        return tat;
    }

    /** IndividualTestDetail rows for an item: the test itself, or a package's tests. */
    JsonArray testRows(JsonObject item) {
        JsonArray rows = new JsonArray();
        for (JsonObject t : components(item)) {
            rows.add(obj("id", str(t, "id"), "test_cd", str(t, "id"), "name", str(t, "name"), "test_name", str(t, "name"),
                    "description", str(t, "description"), "basePrice", money(basePrice(t)), "finalPrice", money(finalPrice(t))));
        }
        return rows;
    }

    /** TestDetail as the app reads it. */
    JsonObject detail(JsonObject item) {
        JsonObject o = item.deepCopy();
        for (String key : PRIVATE_KEYS) o.remove(key);
        o.add("sampleType", obj("sample_type", sampleName(item)));
        o.add("finalPrice", money(finalPrice(item)));
        o.add("tests", testRows(item));
        JsonArray discounts = new JsonArray();
        if (item.has("offerPrice")) {
            discounts.add(obj("item_discount_id", 1, "stage", 1, "discount_type", "special_price",
                    "value", finalPrice(item), "discount_value", basePrice(item) - finalPrice(item)));
        }
        o.add("discounts", discounts);
        return o;
    }

    JsonObject cartItem(JsonObject item) {
        return obj("itemId", str(item, "id"), "itemType", str(item, "type"), "itemName", str(item, "name"), "sampleName", sampleName(item),
                "expectedTat", tatHours(item) * 60, "finalPrice", money(finalPrice(item)), "tests", testRows(item));
    }

    JsonObject orderItem(JsonObject item) {
        return obj("id", str(item, "id"), "name", str(item, "name"), "sampleName", sampleName(item), "expectedTat", tatHours(item) * 60,
                "basePrice", money(basePrice(item)), "finalPrice", money(finalPrice(item)), "testType", str(item, "type"), "tests", testRows(item));
    }

    /** Items a list request may see: those offered in its city (or centre's city), and home-collectable if it asks for that. */
    private List<JsonObject> visible(Req r, boolean packages, boolean tests) {
        String centre = r.q("centre_id"), city = centre != null ? str(centre(centre), "city") : r.q("city_id") != null ? r.q("city_id") : r.q("city");
        boolean home = centre == null && ("home_collection".equals(r.q("collection_type")) || "true".equals(r.q("homeCollection")));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items.values()) {
            boolean isPackage = item.has("includes");
            if ((isPackage ? packages : tests) && offered(item, city, home)) out.add(item);
        }
        return out;
    }

    private List<JsonElement> listing(Req r, boolean packages, boolean tests) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject item : visible(r, packages, tests)) out.add(detail(item));
        return out;
    }

    private List<JsonElement> preventive(Req r) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject item : visible(r, true, false)) if (flag(item, "preventive", false)) out.add(detail(item));
        return out;
    }

    private List<JsonElement> search(Req r) {
        String text = r.q("search") == null ? "" : r.q("search").toLowerCase(Locale.ROOT).trim();
        List<JsonElement> first = new ArrayList<>(), rest = new ArrayList<>();
        for (JsonObject item : visible(r, true, true)) {
            String name = str(item, "name").toLowerCase(Locale.ROOT);
            String words = (name + " " + str(item, "searchAKA") + " " + list(item, "keywords")).toLowerCase(Locale.ROOT);
            if (name.startsWith(text)) first.add(detail(item));
            else if (words.contains(text)) rest.add(detail(item));
        }
        first.addAll(rest);
        return first;
    }

    private List<JsonElement> trending(Req r) {
        List<JsonObject> visible = visible(r, true, true);
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement id : list(data, "trending")) {
            JsonObject item = items.get(id.getAsString());
            if (visible.contains(item)) out.add(detail(item));
        }
        return out;
    }

    // ---- places -------------------------------------------------------------------------------

    JsonObject city(String id) {
        JsonObject c = cities.get(id);
        if (c == null) throw bad("Unknown city " + id);
        return obj("id", str(c, "id"), "name", str(c, "name"), "state", str(c, "state"), "country", str(c, "country"));
    }

    private List<JsonElement> citiesJson() {
        List<JsonElement> out = new ArrayList<>();
        for (String id : cities.keySet()) out.add(city(id));
        return out;
    }

    /** The city serving a pincode; an unserved pincode is a 404, which the app reads as "not serviceable". */
    String cityOfPincode(String pincode) {
        String city = pincode == null ? null : pincodes.get(pincode.trim());
        if (city == null) throw new Fail(404, null, "We do not serve pincode " + pincode + " yet");
        return city;
    }

    JsonObject centre(String id) {
        JsonObject c = id == null ? null : centres.get(id);
        if (c == null) throw bad("Unknown collection centre " + id);
        return c;
    }

    /** CECModel as the app reads it. */
    JsonObject centreJson(JsonObject c) {
        JsonObject address = child(c, "address").deepCopy();
        address.addProperty("pincode", str(c, "pincode"));
        return obj("id", str(c, "id"), "display_name", str(c, "display_name"), "city", city(str(c, "city")), "address", address);
    }

    private List<JsonElement> centresIn(String city) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject c : centres.values()) if (city == null || city.equals(str(c, "city"))) out.add(centreJson(c));
        return out;
    }

    /** A centre whose address text matches, else the first one in the city (used by pay-later reviews). */
    JsonObject centreAt(String formattedAddress, String city) {
        for (JsonObject c : centres.values()) if (str(child(c, "address"), "formattedAddress").equals(formattedAddress)) return c;
        for (JsonObject c : centres.values()) if (str(c, "city").equals(city)) return c;
        throw bad("No collection centre found for this order");
    }

    // ---- slots --------------------------------------------------------------------------------

    /** Days of bookable slots for "city:<id>" or "centre:<id>", less what orders already hold. */
    JsonArray slots(String key) {
        JsonObject cfg = child(data, "slots");
        ZoneId zone = ZoneId.of(str(cfg, "timeZone"));
        int minutes = (int) num(cfg, "minutes"), capacity = (int) num(cfg, "capacity");
        ZonedDateTime now = ZonedDateTime.now(zone), earliest = now.plusMinutes((long) num(cfg, "leadMinutes"));
        String currentTime = now.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        JsonArray days = new JsonArray();
        for (int d = 0; d < num(cfg, "days"); d++) {
            LocalDate date = now.toLocalDate().plusDays(d);
            JsonArray slots = new JsonArray();
            boolean anyOpen = false;
            for (JsonElement t : list(cfg, "times")) {
                LocalTime start = LocalTime.parse(t.getAsString());
                ZonedDateTime from = date.atTime(start).atZone(zone), to = from.plusMinutes(minutes);
                String fromUtc = utc(from);
                int left = capacity - s.shop.booked(key, fromUtc);
                boolean disabled = from.isBefore(earliest) || left <= 0;
                anyOpen |= !disabled;
                slots.add(obj("startTime", utcClock(from), "endTime", utcClock(to), "from", fromUtc, "to", utc(to),
                        "isDisabled", disabled, "availability", Math.max(0, left) * 100 / capacity));
            }
            days.add(obj("date", date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), "isDayDisabled", !anyOpen, "currentTime", currentTime, "slots", slots));
        }
        return days;
    }

    private static String utc(ZonedDateTime time) {
        return time.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().format(StubServer.ISO);
    }

    /** The slot's start or end as a UTC clock time, "kk:mm", which the app shows in the phone's zone. */
    private static String utcClock(ZonedDateTime time) {
        return time.withZoneSameInstant(ZoneOffset.UTC).toLocalTime().toString();
    }

    /** Throws unless "from" starts an open slot for the key. */
    void checkSlot(String key, String from) {
        for (JsonElement day : slots(key)) {
            for (JsonObject slot : objects(list(day.getAsJsonObject(), "slots"))) {
                if (str(slot, "from").equals(from) && !flag(slot, "isDisabled", true)) return;
            }
        }
        throw bad("The selected slot is no longer available. Please pick another one.");
    }

    // ---- subscriptions, coupons, services, payment modes ----------------------------------------

    JsonObject plan(String id) {
        JsonObject p = id == null ? null : plans.get(id);
        if (p == null) throw new Fail(404, null, "No such subscription " + id);
        return p;
    }

    /** Subscription as the app reads it. */
    JsonObject planJson(JsonObject plan) {
        JsonObject o = plan.deepCopy();
        o.remove("discountPercent");
        o.remove("howItWorks");
        o.remove("itemsGroup");
        return o;
    }

    private List<JsonElement> plansJson() {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject p : plans.values()) out.add(planJson(p));
        return out;
    }

    JsonObject coupon(String code) {
        for (JsonObject c : objects(list(data, "coupons"))) if (str(c, "code").equalsIgnoreCase(code)) return c;
        return null;
    }

    List<JsonObject> services() {
        return objects(list(data, "services"));
    }

    private JsonObject paymentModes(boolean subscriptionOrder) {
        JsonObject modes = child(data, "paymentModes").deepCopy();
        JsonArray details = new JsonArray();
        for (JsonObject d : objects(list(modes, "pg_details"))) if (!(subscriptionOrder && "cod".equals(str(d, "name")))) details.add(d);
        modes.add("pg_details", details);
        return modes;
    }
}
