// Stand-in for the backend's cart, booking, order, payment, feedback and subscription services.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import static stubs.server.StubServer.Fail;
import static stubs.server.StubServer.ISO;
import static stubs.server.StubServer.Req;
import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.bad;
import static stubs.server.StubServer.child;
import static stubs.server.StubServer.flag;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.money;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.num;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.objects;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.page;
import static stubs.server.StubServer.str;

final class Shop {
    private final StubServer s;
    private final Catalog cat;
    private final Map<String, Cart> carts = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, List<JsonObject>> bills = new HashMap<>();
    private final Map<String, JsonObject> feedback = new HashMap<>();

    private static final class Cart {
        final String id;
        final String createdAt = now();
        final Map<String, List<String>> items = new LinkedHashMap<>();
        final Map<String, List<String>> plans = new LinkedHashMap<>();
        String userId;
        String updatedAt = createdAt;
        JsonObject association;

        Cart(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** Where a test order is served: a city for home collection, or a collection centre. */
    private final class Place {
        final boolean home;
        final String id, city, pincode, title;
        final JsonObject address;

        Place(JsonObject centre) {
            home = false;
            id = str(centre, "id");
            city = str(centre, "city");
            pincode = str(centre, "pincode");
            title = str(centre, "display_name");
            JsonObject a = child(centre, "address");
            address = obj("formattedAddress", str(a, "formattedAddress"), "geometry", child(a, "geometry"), "pincode", pincode);
        }

        Place(String pincode, JsonObject a) {
            if (a == null || str(a, "formattedAddress") == null) throw bad("Please add the collection address");
            try {
                city = cat.cityOfPincode(pincode);
            } catch (Fail f) {
                throw bad(f.getMessage());
            }
            home = true;
            id = city;
            title = null;
            this.pincode = pincode;
            address = obj("formattedAddress", str(a, "formattedAddress"), "geometry", child(a, "geometry"), "pincode", pincode);
        }

        String slotKey() {
            return (home ? "city:" : "centre:") + id;
        }

        void check(List<JsonObject> items) {
            for (JsonObject item : items) {
                if (!Catalog.offered(item, city, home)) throw bad(str(item, "name") + " is not available at the selected location");
            }
        }
    }

    /** The price of one prospective order. */
    private static final class Quote {
        final JsonArray discounts = new JsonArray(), extras = new JsonArray(), available = new JsonArray();
        double itemsTotal, total;
        JsonObject coupon;
    }

    Shop(StubServer s) {
        this.s = s;
        this.cat = s.catalog;
    }

    void routes() {
        String c = "/cart-service/", o = "/catalog-service/";
        s.on("GET", c + "cart/anonymous", r -> ok(cartJson(newCart(null))));
        s.on("GET", c + "cart", r -> ok(cartJson(userCart(str(s.accounts.need(r), "id")))));
        s.on("GET", c + "cart/{id}", r -> ok(cartJson(cart(r))));
        s.on("POST", c + "cart/{id}", this::addItems);
        s.on("PUT", c + "cart/{id}", this::addPlans);
        s.on("DELETE", c + "cart/{id}", r -> {
            Cart cart = cart(r);
            cart.items.clear();
            cart.plans.clear();
            return ok(cartJson(touch(cart)));
        });
        s.on("DELETE", c + "cart/{id}/items", r -> {
            Cart cart = cart(r);
            r.qs("itemId").forEach(cart.items::remove);
            r.qs("subscriptionId").forEach(cart.plans::remove);
            return ok(cartJson(touch(cart)));
        });
        s.on("POST", c + "cart/{id}/association", this::associate);
        s.on("POST", c + "booking/review/{cartId}", this::review);
        s.on("POST", c + "booking/review", this::review);
        s.on("GET", o + "order/token", this::token);
        s.on("GET", o + "order/order-invoice", this::invoice);
        s.on("POST", "/lab/orders/{id}/collector", this::assignCollector);
        s.on("POST", "/lab/orders/{id}/payment", this::takePayment);
        s.on("POST", "/lab/orders/{id}/samples", this::collectSamples);
        s.on("POST", "/lab/orders/{id}/results", this::reportResults);
        s.on("GET", o + "order/test-report", this::report);
        s.on("GET", o + "order", r -> page(orderList(r), r, 10));
        s.on("GET", o + "order/carousel", r -> page(orderList(r), r, 10));
        s.on("POST", o + "order", this::placeOrder);
        s.on("GET", o + "order/{id}", r -> ok(order(r, r.p("id"))));
        s.on("PUT", o + "order/{id}", r -> {
            JsonObject order = order(r, r.p("id"));
            if ("paid".equals(str(child(order, "bill"), "bill_status")) || "cancelled".equals(str(order, "order_status"))) {
                throw bad("This order can no longer be changed");
            }
            return ok(saveOrder(s.accounts.need(r), r.body(), order));
        });
        s.on("POST", o + "order/{id}/cancel", this::cancel);
        s.on("POST", o + "order/{id}/reschedule", this::reschedule);
        s.on("PUT", o + "order/{id}/reached_centre", this::reachedCentre);
        s.on("POST", o + "patient-order-feedback", this::submitFeedback);
        s.on("GET", o + "patient-order-feedback/order/{id}", r -> {
            order(r, r.p("id"));
            if (!feedback.containsKey(r.p("id"))) throw new Fail(404, null, "No feedback for this order");
            return ok(feedback.get(r.p("id")));
        });
        s.on("GET", o + "subscriptions/orders", r -> {
            String userId = str(s.accounts.need(r), "id");
            List<JsonElement> out = new ArrayList<>();
            for (JsonObject sub : subscriptions.values()) if (userId.equals(owners.get(str(sub, "id")))) out.add(0, userSubscriptionJson(sub));
            return ok(arr(out));
        });
        s.on("GET", o + "subscriptions/orders/{id}", r -> {
            JsonObject sub = subscriptions.get(r.p("id"));
            if (sub == null || !str(s.accounts.need(r), "id").equals(owners.get(r.p("id")))) throw new Fail(404, null, "No such subscription");
            return ok(userSubscriptionJson(sub));
        });
        s.on("POST", "/payment-service/payment/initiate", this::initiatePayment);
        s.on("POST", "/payment-service/payment/verify", this::verifyPayment);
    }

    // ---- carts --------------------------------------------------------------------------------

    private Cart newCart(String userId) {
        Cart cart = new Cart("c" + s.next(), userId);
        carts.put(cart.id, cart);
        return cart;
    }

    private Cart userCart(String userId) {
        for (Cart cart : carts.values()) if (userId.equals(cart.userId)) return cart;
        return newCart(userId);
    }

    private static Cart touch(Cart cart) {
        cart.updatedAt = now();
        return cart;
    }

    /** The cart named in the path; a user's cart needs that user's token, a guest cart only its id. */
    private Cart cart(Req r) {
        Cart cart = carts.get(r.p("id") != null ? r.p("id") : r.p("cartId"));
        if (cart == null) throw new Fail(404, null, "No such cart");
        if (cart.userId != null && !cart.userId.equals(str(s.accounts.need(r), "id"))) throw new Fail(403, null, "Not your cart");
        return cart;
    }

    /** Moves a guest cart's contents and location into the user's cart at login. */
    void adoptCart(String guestId, String userId) {
        Cart guest = guestId == null ? null : carts.get(guestId);
        if (guest == null || guest.userId != null) return;
        Cart mine = userCart(userId);
        List<String> self = List.of(userId);
        guest.items.forEach((id, patients) -> mine.items.put(id, patients.isEmpty() ? self : patients));
        if (!guest.plans.isEmpty()) mine.plans.clear();
        guest.plans.forEach((id, patients) -> mine.plans.put(id, patients.isEmpty() ? self : patients));
        if (guest.association != null) mine.association = guest.association;
        carts.remove(guestId);
        touch(mine);
    }

    private JsonObject cartJson(Cart cart) {
        JsonArray items = new JsonArray(), plans = new JsonArray();
        double base = 0, total = 0;
        for (String id : cart.items.keySet()) {
            JsonObject item = cat.itemOrNull(id);
            items.add(cat.cartItem(item));
            base += Catalog.basePrice(item);
            total += Catalog.finalPrice(item);
        }
        for (Map.Entry<String, List<String>> e : cart.plans.entrySet()) {
            JsonObject plan = cat.plan(e.getKey());
            JsonArray patients = new JsonArray();
            for (String id : e.getValue()) {
                JsonObject person = s.accounts.personById(id);
                if (person != null) patients.add(Accounts.patientJson(person));
            }
            JsonObject price = money(num(plan, "price"));
            plans.add(obj("id", e.getKey(), "name", str(plan, "name"), "basePrice", price, "finalPrice", price, "patients", patients,
                    "validity", str(plan, "validity"), "updatedAt", cart.updatedAt));
            base += num(plan, "price");
            total += num(plan, "price");
        }
        return obj("_id", cart.id, "id", cart.id, "userId", cart.userId, "items", items, "subscriptions", plans, "association", cart.association,
                "baseTotal", money(base), "finalTotal", money(total), "totalCashbackAmount", money(0), "couponCode", "",
                "createdAt", cart.createdAt, "updatedAt", cart.updatedAt);
    }

    private static List<String> ids(JsonArray values) {
        List<String> out = new ArrayList<>();
        for (JsonObject v : objects(values)) if (str(v, "id") != null) out.add(str(v, "id"));
        return out;
    }

    private Place place(JsonObject association) {
        if (association == null) return null;
        return "centre".equals(str(association, "type")) ? new Place(cat.centre(str(association, "id")))
                : new Place(str(child(association, "address"), "pincode"), child(association, "address"));
    }

    private JsonObject addItems(Req r) {
        Cart cart = cart(r);
        Place place = place(cart.association);
        for (JsonObject line : objects(list(r.body(), "items"))) {
            JsonObject item = cat.itemOrNull(str(line, "itemId"));
            if (item == null) throw bad("Unknown item " + str(line, "itemId"));
            if (place != null) place.check(List.of(item));
            cart.items.put(str(item, "id"), ids(list(line, "patients")));
        }
        return ok(cartJson(touch(cart)));
    }

    /** Adds a subscription; a cart holds one plan, so a new one replaces the old. */
    private JsonObject addPlans(Req r) {
        Cart cart = cart(r);
        for (JsonObject line : objects(list(r.body(), "subscriptions"))) {
            JsonObject plan = cat.plan(str(line, "id"));
            cart.plans.clear();
            cart.plans.put(str(plan, "id"), ids(list(line, "patients")));
        }
        return ok(cartJson(touch(cart)));
    }

    /** Ties the cart to a city (with an address) or a centre; items not offered there need force=1. */
    private JsonObject associate(Req r) {
        Cart cart = cart(r);
        JsonObject b = r.body(), given = child(b, "address"), association;
        if ("centre".equals(str(b, "type"))) {
            JsonObject centre = cat.centre(str(b, "id")), address = cat.centreJson(centre).getAsJsonObject("address");
            address.add("city", cat.city(str(centre, "city")));
            association = obj("type", "centre", "id", str(centre, "id"), "name", str(centre, "display_name"), "address", address);
        } else if ("city".equals(str(b, "type"))) {
            String name = null;
            JsonObject address;
            if (given != null && str(given, "id") != null) {
                JsonObject saved = s.accounts.address(str(given, "id"));
                address = child(saved, "address").deepCopy();
                address.addProperty("id", str(saved, "id"));
                address.addProperty("pincode", str(saved, "pincode"));
                name = str(saved, "addressType");
            } else {
                address = given == null ? new JsonObject() : given.deepCopy();
            }
            Place place = new Place(str(address, "pincode"), address);
            address.add("city", cat.city(place.city));
            association = obj("type", "city", "id", place.city, "name", name, "address", address);
        } else {
            throw bad("Association type must be city or centre");
        }
        Place place = place(association);
        JsonArray missing = new JsonArray();
        List<String> gone = new ArrayList<>();
        for (String id : cart.items.keySet()) {
            JsonObject item = cat.itemOrNull(id);
            if (!Catalog.offered(item, place.city, place.home)) {
                gone.add(id);
                missing.add(cat.cartItem(item));
            }
        }
        if (!gone.isEmpty() && !"1".equals(r.q("force"))) {
            JsonObject reply = ok(cartJson(cart));
            reply.add("status", obj("code", 2000, "message", "Some items in your cart are not available at this location", "data", missing));
            return reply;
        }
        gone.forEach(cart.items::remove);
        cart.association = association;
        return ok(cartJson(touch(cart)));
    }

    // ---- review and pricing -------------------------------------------------------------------

    private Quote quote(String limsId, List<JsonObject> items, List<JsonObject> plans, String couponCode, Set<String> picked, Boolean home) {
        Quote q = new Quote();
        double tests = 0, planTotal = 0, savings = 0, extras = 0;
        for (JsonObject item : items) tests += Catalog.finalPrice(item);
        for (JsonObject plan : plans) planTotal += num(plan, "price");
        JsonObject active = activeSubscription(limsId);
        JsonObject plan = active != null ? cat.plan(planId(active)) : plans.isEmpty() ? null : plans.get(0);
        if (plan != null && tests > 0 && num(plan, "discountPercent") > 0) {
            savings = Math.round(tests * num(plan, "discountPercent")) / 100.0;
            q.discounts.add(obj("type", "subscription", "code", str(plan, "name"), "savings", money(savings), "meta", cat.planJson(plan)));
        }
        if (couponCode != null) {
            JsonObject coupon = cat.coupon(couponCode);
            double left = tests - savings, save = 0;
            if (coupon != null && left > 0 && left >= num(coupon, "minAmount")) {
                save = coupon.has("percent") ? Math.round(left * num(coupon, "percent")) / 100.0 : num(coupon, "flat");
                save = Math.min(save, coupon.has("max") ? num(coupon, "max") : left);
                q.coupon = coupon;
            }
            savings += save;
            q.discounts.add(obj("type", "coupon", "code", couponCode, "savings", money(save)));
        }
        if (home != null && tests > 0) {
            for (JsonObject service : cat.services()) {
                if (flag(service, "homeOnly", false) && !home) continue;
                JsonObject price = money(num(service, "price"));
                JsonObject row = obj("id", service.get("id"), "code", str(service, "code"), "name", str(service, "name"), "basePrice", price, "finalPrice", price);
                boolean optional = flag(service, "requires_user_selection", false);
                JsonObject offer = row.deepCopy();
                offer.addProperty("requires_user_selection", optional);
                q.available.add(offer);
                if (optional ? picked.contains(str(service, "code")) : !service.has("belowAmount") || tests - savings < num(service, "belowAmount")) {
                    q.extras.add(row);
                    extras += num(service, "price");
                }
            }
        }
        q.itemsTotal = tests + planTotal;
        q.total = Math.max(0, tests - savings) + planTotal + extras;
        return q;
    }

    private static Set<String> codes(JsonArray values) {
        Set<String> out = new HashSet<>();
        for (JsonObject v : objects(values)) if (str(v, "code") != null) out.add(str(v, "code"));
        return out;
    }

    /** Reviews the cart (with a cart id) or, for pay-later, the items and location in the body. */
    private JsonObject review(Req r) {
        JsonObject user = s.accounts.need(r), b = r.body();
        List<JsonObject> items = new ArrayList<>(), plans = new ArrayList<>();
        Place place;
        if (r.p("cartId") != null) {
            Cart cart = cart(r);
            for (String id : cart.items.keySet()) items.add(cat.itemOrNull(id));
            for (String id : cart.plans.keySet()) plans.add(cat.plan(id));
            place = items.isEmpty() ? null : place(cart.association);
        } else {
            JsonObject wanted = child(b, "items"), address = child(child(b, "location"), "address");
            for (JsonObject t : objects(list(wanted, "tests"))) items.add(cat.item(str(t, "id"), "individual-test"));
            for (JsonObject p : objects(list(wanted, "packages"))) items.add(cat.item(str(p, "id"), "health-package"));
            for (JsonObject p : objects(list(wanted, "subscriptions"))) plans.add(cat.plan(str(p, "id")));
            place = items.isEmpty() ? null : "center".equals(str(b, "orderType"))
                    ? new Place(cat.centreAt(str(address, "formattedAddress"), str(child(address, "city"), "id")))
                    : new Place(str(address, "pincode"), address);
        }
        if (items.isEmpty() && plans.isEmpty()) throw bad("Your cart is empty");
        String slot = str(b, "timeSlot");
        if (!items.isEmpty()) {
            if (place == null) throw bad("Please choose where the samples are collected");
            if (slot == null || !slot.contains("/")) throw bad("Please choose a time slot");
            place.check(items);
        }
        JsonObject person = s.accounts.person(user, str(child(b, "patient"), "LIMSId"));
        String coupon = null;
        for (JsonObject d : objects(list(b, "discounts"))) if (str(d, "code") != null) coupon = str(d, "code");
        Quote q = quote(str(person, "LIMSId"), items, plans, coupon, codes(list(b, "services")), place == null ? null : place.home);
        JsonObject status = obj("code", 200, "msg", "OK");
        JsonObject active = activeSubscription(str(person, "LIMSId"));
        if (!plans.isEmpty() && active != null) {
            status = planId(active).equals(str(plans.get(0), "id")) ? obj("code", 1001, "msg", "The patient already has this subscription")
                    : obj("code", 1002, "msg", "Buying this plan replaces the patient's current subscription");
        }
        JsonArray tests = new JsonArray(), packages = new JsonArray(), subs = new JsonArray();
        for (JsonObject item : items) (item.has("includes") ? packages : tests).add(cat.orderItem(item));
        for (JsonObject plan : plans) subs.add(cat.planJson(plan));
        String orderType = place != null ? (place.home ? "home" : "center") : str(b, "orderType") == null ? "home" : str(b, "orderType");
        JsonObject info = obj("items", obj("tests", tests, "packages", packages, "subscriptions", subs), "patient", Accounts.patientJson(person),
                "orderType", orderType, "timeSlot", items.isEmpty() ? null : slot,
                "location", place == null ? null : obj("id", place.id, "type", place.home ? "city" : "centre", "address", place.address),
                "discounts", q.discounts,
                "price", obj("itemsTotal", money(q.itemsTotal), "finalAmount", money(q.total), "totalCashback", money(0), "extraCharges", q.extras));
        return ok(obj("status", status, "available_services", q.available, "order_info", info));
    }

    // ---- orders -------------------------------------------------------------------------------

    /** The caller's order; someone else's order is reported as missing. */
    private JsonObject order(Req r, String id) {
        JsonObject order = id == null ? null : orders.get(id);
        if (order == null || !str(s.accounts.need(r), "id").equals(owners.get(id))) throw new Fail(404, null, "No such order");
        return order;
    }

    private List<JsonObject> orderList(Req r) {
        String userId = str(s.accounts.need(r), "id");
        List<String> kinds = r.q("orderType") == null ? null : Arrays.asList(r.q("orderType").split(","));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject order : orders.values()) {
            String kind = flag(child(order, "pickUpType"), "atHome", true) ? "home_collection" : "centre";
            if (userId.equals(owners.get(str(order, "id"))) && (kinds == null || kinds.contains(kind))) out.add(0, order);
        }
        return out;
    }

    private static String slotKey(JsonObject order) {
        JsonObject pickUp = child(order, "pickUpType");
        return flag(pickUp, "atHome", true) ? "city:" + str(order, "city") : "centre:" + str(pickUp, "cecId");
    }

    /** Orders (not cancelled) holding the slot that starts at "from" for the city or centre key. */
    int booked(String key, String from) {
        int count = 0;
        for (JsonObject order : orders.values()) {
            if (!"cancelled".equals(str(order, "order_status")) && key.equals(slotKey(order)) && from.equals(str(child(order, "timeSlot"), "from"))) count++;
        }
        return count;
    }

    /** A UTC slot time as "yyyy-MM-dd HH:mm" in the slots' time zone. */
    private String local(String utc) {
        return LocalDateTime.parse(utc, ISO).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of(str(child(cat.data, "slots"), "timeZone")))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static void setStatus(JsonObject order, String key) {
        order.addProperty("order_status", key);
        order.add("display_status", obj("display_name", key, "key", key));
        order.addProperty("canBeCancelled", "received".equals(key));
        order.addProperty("canBeRescheduled", "received".equals(key));
    }

    private JsonObject placeOrder(Req r) {
        JsonObject user = s.accounts.need(r), b = r.body(), wanted = child(b, "items");
        if (list(wanted, "tests").size() + list(wanted, "packages").size() > 0) return ok(saveOrder(user, b, null));
        List<JsonObject> plans = new ArrayList<>();
        for (JsonObject p : objects(list(wanted, "subscriptions"))) plans.add(cat.plan(str(p, "id")));
        if (plans.isEmpty()) throw bad("The order has no items");
        JsonObject person = s.accounts.person(user, str(b, "patientId")), active = activeSubscription(str(person, "LIMSId"));
        if (active != null && planId(active).equals(str(plans.get(0), "id"))) throw bad("The patient already has this subscription");
        Quote q = quote(str(person, "LIMSId"), List.of(), plans, null, Set.of(), null);
        checkTotal(b, q);
        JsonObject bill = newBill(q);
        JsonObject sub = newSubscription(user, person, plans.get(0), bill);
        if (q.total <= 0) settle(bill);
        return ok(sub);
    }

    private static void checkTotal(JsonObject b, Quote q) {
        JsonObject total = child(b, "totalAmount");
        if (total != null && Math.abs(num(total, "value") - Math.round(q.total * 100) / 100.0) > 0.01) {
            throw bad("Prices have changed. Please review your order again.");
        }
    }

    /** Creates an order from an OrderRequest, or re-prices an existing one with the request's contents. */
    private JsonObject saveOrder(JsonObject user, JsonObject b, JsonObject existing) {
        JsonObject wanted = child(b, "items"), pickUp = child(b, "pickUpType"), slot = child(b, "timeSlot");
        List<JsonObject> items = new ArrayList<>(), plans = new ArrayList<>();
        for (JsonObject t : objects(list(wanted, "tests"))) items.add(cat.item(str(t, "testId"), "individual-test"));
        for (JsonObject t : objects(list(wanted, "packages"))) items.add(cat.item(str(t, "testId"), "health-package"));
        for (JsonObject p : objects(list(wanted, "subscriptions"))) plans.add(cat.plan(str(p, "id")));
        if (items.isEmpty()) throw bad("The order has no tests");
        JsonObject person = s.accounts.person(user, str(b, "patientId"));
        Place place = flag(pickUp, "atHome", true) ? new Place(str(b, "pincode"), child(b, "location")) : new Place(cat.centre(str(pickUp, "cecId")));
        place.check(items);
        if (slot == null || str(slot, "from") == null || str(slot, "to") == null) throw bad("Please choose a time slot");
        if (existing == null || !str(slot, "from").equals(str(child(existing, "timeSlot"), "from"))) cat.checkSlot(place.slotKey(), str(slot, "from"));
        Quote q = quote(str(person, "LIMSId"), items, plans, str(b, "couponCode"), codes(list(b, "services")), place.home);
        checkTotal(b, q);

        JsonObject order = existing != null ? existing : new JsonObject();
        String id = existing != null ? str(existing, "id") : String.valueOf(s.next());
        JsonObject bill = existing != null ? child(existing, "bill") : newBill(q);
        fillBill(bill, q);
        LocalDateTime to = LocalDateTime.parse(str(slot, "to"), ISO);
        JsonArray tests = new JsonArray(), packages = new JsonArray();
        double tat = 0;
        for (JsonObject item : items) {
            tat = Math.max(tat, cat.tatHours(item));
            String expected = to.plusHours((long) cat.tatHours(item)).format(ISO);
            JsonObject row = obj("id", tests.size() + packages.size() + 1, "name", str(item, "name"), "testType", str(item, "type"),
                    "final_price", money(Catalog.finalPrice(item)), "sample_type", obj("sample_type", cat.sampleName(item)), "report_expected_at", expected);
            if (!item.has("includes")) {
                row.addProperty("test_cd", str(item, "id"));
                row.addProperty("test_name", str(item, "name"));
                row.addProperty("is_in_package", false);
                tests.add(row);
                continue;
            }
            row.addProperty("package_cd", str(item, "id"));
            row.addProperty("package_name", str(item, "name"));
            row.add("tests", cat.testRows(item));
            packages.add(row);
            for (JsonObject t : cat.components(item)) {
                tests.add(obj("id", tests.size() + packages.size() + 1, "name", str(t, "name"), "test_name", str(t, "name"), "test_cd", str(t, "id"),
                        "testType", "individual-test", "is_in_package", true, "final_price", money(Catalog.finalPrice(t)),
                        "sample_type", obj("sample_type", str(t, "sample")), "report_expected_at", expected));
            }
        }
        order.addProperty("id", id);
        order.addProperty("shortId", "ORD" + id);
        order.addProperty("custom_order_id", "ORD" + id);
        if (existing == null) setStatus(order, "received");
        order.addProperty("medium", "app");
        order.add("user", child(user, "user").deepCopy());
        order.add("patient", Accounts.patientJson(person));
        order.addProperty("limsId", Long.parseLong(str(person, "LIMSId")));
        order.add("pickUpType", obj("atHome", place.home, "cecId", place.home ? null : place.id));
        order.addProperty("city", place.city);
        order.addProperty("pincode", place.pincode);
        order.add("location", obj("formattedAddress", str(place.address, "formattedAddress"), "geometry", child(place.address, "geometry")));
        if (place.title != null) order.addProperty("cecTitle", place.title);
        order.add("timeSlot", obj("from", str(slot, "from"), "to", str(slot, "to")));
        order.addProperty("date", local(str(slot, "from")).substring(0, 10));
        order.add("tests", tests);
        order.add("packages", packages);
        order.addProperty("total_report_count", tests.size());
        order.addProperty("reports_pending_count", tests.size());
        order.addProperty("max_report_expected_at", to.plusHours((long) tat).format(ISO));
        order.add("totalAmount", money(q.total));
        order.add("bill", bill);
        if (str(b, "specialInstructions") != null) order.addProperty("specialInstructions", str(b, "specialInstructions"));
        if (!order.has("feedback")) order.add("feedback", obj("booking", obj("submitted", false), "phlebo", obj("submitted", false)));
        if (!plans.isEmpty() && !order.has("subscription_order")) order.add("subscription_order", newSubscription(user, person, plans.get(0), bill));
        if (existing == null) {
            orders.put(id, order);
            owners.put(id, str(user, "id"));
            bills.get(str(bill, "bill_id")).add(order);
            s.accounts.notify(str(user, "id"), place.home ? 1 : 33, "Booking confirmed",
                    "Your booking ORD" + id + " for " + local(str(slot, "from")) + " is confirmed.", id);
        }
        if (q.total <= 0) settle(bill);
        return order;
    }

    private JsonObject cancel(Req r) {
        JsonObject order = order(r, r.p("id"));
        if (!flag(order, "canBeCancelled", false)) throw bad("This order can no longer be cancelled");
        setStatus(order, "cancelled");
        order.addProperty("cancellationReason", str(r.body(), "reason"));
        s.accounts.notify(owners.get(str(order, "id")), 1, "Booking cancelled", "Your booking " + str(order, "shortId") + " has been cancelled.", str(order, "id"));
        return ok(order);
    }

    private JsonObject reschedule(Req r) {
        JsonObject order = order(r, r.p("id")), slot = child(r.body(), "newTime");
        if (!flag(order, "canBeRescheduled", false)) throw bad("This order can no longer be rescheduled");
        if (slot == null || str(slot, "from") == null || str(slot, "to") == null) throw bad("Please choose a new time slot");
        cat.checkSlot(slotKey(order), str(slot, "from"));
        order.add("timeSlot", obj("from", str(slot, "from"), "to", str(slot, "to")));
        s.accounts.notify(owners.get(str(order, "id")), 1, "Booking rescheduled",
                "Your booking " + str(order, "shortId") + " now starts at " + local(str(slot, "from")) + ".", str(order, "id"));
        return ok(arr(List.of(order)));
    }

    private JsonObject reachedCentre(Req r) {
        JsonObject order = order(r, r.p("id"));
        if (flag(child(order, "pickUpType"), "atHome", true) || !"received".equals(str(order, "order_status"))) {
            throw bad("Only upcoming centre bookings can be checked in");
        }
        if (!r.body().has("distance") || num(r.body(), "distance") > num(cat.data, "reachRadiusMeters")) throw bad("You do not seem to be at the centre yet");
        setStatus(order, "reached centre");
        return ok(arr(List.of(order)));
    }

    /** Gives a checked-in, paid centre booking its queue token, collection OTP and room. */
    private JsonObject token(Req r) {
        JsonObject order = order(r, r.q("order_id"));
        if (order.has("token")) return ok(order.get("token"));
        if (!"reached centre".equals(str(order, "order_status"))) throw bad("Check in at the centre first");
        if (!"paid".equals(str(child(order, "bill"), "bill_status"))) throw bad("Please pay for the booking first");
        int number = 1;
        for (JsonObject other : orders.values()) if (other.has("token") && slotKey(other).equals(slotKey(order))) number++;
        int otp = 1000 + ThreadLocalRandom.current().nextInt(9000);
        JsonArray rooms = list(cat.data, "rooms");
        JsonObject token = obj("token", number, "otp", otp, "room", obj("name", rooms.get(number % rooms.size()).getAsString()));
        order.add("token", token);
        order.addProperty("otp", String.valueOf(otp));
        setStatus(order, "room assigned");
        return ok(token);
    }

    // ---- the lab's side ------------------------------------------------------------------------
    // Stand-in for the lab's own staff (collectors, centre desk, lab bench). These routes are not the app's:
    // they move an order on as those people would, so the app's later screens can be reached.

    private JsonObject labOrder(Req r) {
        JsonObject order = orders.get(r.p("id"));
        if (order == null) throw new Fail(404, null, "No such order");
        if ("cancelled".equals(str(order, "order_status"))) throw bad("The order is cancelled");
        return order;
    }

    /** A collector takes a new home booking: {name, phone}. The patient gets the collection OTP. */
    private JsonObject assignCollector(Req r) {
        JsonObject order = labOrder(r), b = r.body();
        if (!flag(child(order, "pickUpType"), "atHome", true) || !"received".equals(str(order, "order_status"))) {
            throw bad("Only a new home booking gets a collector");
        }
        if (str(b, "name") == null || str(b, "phone") == null) throw bad("The collector's name and phone are required");
        order.add("firstPickup", obj("assignee", obj("id", "C" + s.next(), "image", "", "name", str(b, "name"), "phone", str(b, "phone"), "type", 1)));
        order.addProperty("otp", String.valueOf(1000 + ThreadLocalRandom.current().nextInt(9000)));
        setStatus(order, "phlebotomist assigned");
        return ok(order);
    }

    /** The centre desk or the collector takes the bill: {mode: cash or card}. */
    private JsonObject takePayment(Req r) {
        JsonObject order = labOrder(r), bill = child(order, "bill");
        String mode = str(r.body(), "mode");
        if (!"cash".equals(mode) && !"card".equals(mode)) throw bad("The desk takes cash or card");
        if ("paid".equals(str(bill, "bill_status"))) throw bad("This bill is already paid");
        settle(bill);
        for (JsonObject record : bills.get(str(bill, "bill_id"))) record.addProperty("paymentMode", mode);
        s.accounts.notify(owners.get(str(order, "id")), 15, "Payment received",
                "INR " + num(child(bill, "amount"), "value") + " was paid for " + str(order, "shortId") + ".", str(order, "id"));
        return ok(order);
    }

    /** The samples are taken, by the collector at home or in the centre's room, once the bill is paid. */
    private JsonObject collectSamples(Req r) {
        JsonObject order = labOrder(r);
        boolean home = flag(child(order, "pickUpType"), "atHome", true);
        if (home ? !"phlebotomist assigned".equals(str(order, "order_status")) : !"room assigned".equals(str(order, "order_status"))) {
            throw bad(home ? "No collector is assigned" : "The patient has no room yet");
        }
        if (!"paid".equals(str(child(order, "bill"), "bill_status"))) throw bad("Take the payment first");
        order.addProperty("sample_collected_at", now());
        setStatus(order, "samples collected");
        return ok(order);
    }

    /** The lab reports results, {test_cd: result}; the order is signed off once every test has one. */
    private JsonObject reportResults(Req r) {
        JsonObject order = labOrder(r), b = r.body();
        if (!order.has("sample_collected_at")) throw bad("No samples have been collected");
        List<JsonObject> rows = objects(list(order, "tests"));
        for (JsonObject p : objects(list(order, "packages"))) rows.addAll(objects(list(p, "tests")));
        int pending = 0;
        for (JsonObject row : rows) {
            if (b.has(str(row, "test_cd")) && !row.has("report_sent_at")) {
                row.addProperty("result", str(b, str(row, "test_cd")));
                row.addProperty("report_sent_at", now());
            }
        }
        for (JsonObject row : objects(list(order, "tests"))) if (!row.has("report_sent_at")) pending++;
        if (pending == num(order, "reports_pending_count")) throw bad("No test of this order was reported");
        order.addProperty("reports_pending_count", pending);
        if (pending == 0) order.addProperty("max_report_sent_at", now());
        setStatus(order, pending == 0 ? "signed off" : "report ready");
        s.accounts.notify(owners.get(str(order, "id")), pending == 0 ? 10 : 31, "Report ready",
                (pending == 0 ? "All reports" : "Some reports") + " of " + str(order, "shortId") + " are ready.", str(order, "id"));
        return ok(order);
    }

    // ---- bills and payments -------------------------------------------------------------------

    private JsonObject newBill(Quote q) {
        String id = "B" + s.next();
        bills.put(id, new ArrayList<>());
        JsonObject bill = obj("bill_id", id, "custom_bill_id", "BILL-" + id.substring(1), "bill_status", "unpaid");
        fillBill(bill, q);
        return bill;
    }

    private static void fillBill(JsonObject bill, Quote q) {
        bill.add("amount", money(q.total));
        bill.remove("coupon_code");
        if (q.coupon != null) bill.add("coupon_code", obj("coupon_cd", str(q.coupon, "code"), "id", q.coupon.get("id")));
        JsonArray charges = new JsonArray();
        for (JsonObject extra : objects(q.extras)) {
            charges.add(obj("extra_charge", obj("name", str(extra, "name"), "code", str(extra, "code")), "amount", num(child(extra, "finalPrice"), "value")));
        }
        bill.add("extra_charges", charges);
    }

    /** Marks a bill paid and activates the subscriptions it pays for; a coupon plan gets its coupon code. */
    private void settle(JsonObject bill) {
        bill.addProperty("bill_status", "paid");
        for (JsonObject record : bills.get(str(bill, "bill_id"))) {
            if (record.has("pickUpType")) continue;
            String patient = str(record, "patient");
            for (JsonObject other : subscriptions.values()) if (patient.equals(str(other, "patient"))) other.addProperty("is_active", false);
            JsonObject plan = cat.plan(planId(record));
            LocalDateTime from = LocalDateTime.now(ZoneOffset.UTC), till = from.plusDays((int) num(plan, "validity"));
            record.addProperty("payment_status", "paid");
            record.addProperty("is_active", true);
            record.addProperty("valid_till", till.format(ISO));
            if ("coupon".equals(str(plan, "type"))) {
                DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                int uses = (int) num(plan, "couponUses");
                record.add("coupons", arr(List.of(obj("coupon_cd", "TEAM" + str(record, "id"), "allowed_count", uses, "remaining_count", uses,
                        "patients", new JsonArray(), "valid_from", from.format(stamp), "valid_till", till.format(stamp)))));
            }
        }
    }

    /** The caller's bill by id, with the orders or subscriptions it pays for. */
    private List<JsonObject> billRecords(Req r, JsonObject txn) {
        List<JsonObject> records = bills.get(str(txn, "id"));
        if (records == null || records.isEmpty() || !str(s.accounts.need(r), "id").equals(owners.get(str(records.get(0), "id")))) {
            throw new Fail(404, null, "No such bill");
        }
        return records;
    }

    private JsonObject initiatePayment(Req r) {
        JsonObject user = s.accounts.need(r), b = r.body(), txn = child(b, "txn");
        List<JsonObject> records = billRecords(r, txn);
        JsonObject bill = child(records.get(0), "bill");
        if ("paid".equals(str(bill, "bill_status"))) throw bad("This bill is already paid");
        String mode = str(b, "paymentMode");
        JsonObject result = obj("paymentMode", mode, "txn", obj("id", str(bill, "bill_id"), "type", "bill", "shortId", str(bill, "custom_bill_id")),
                "pgAmount", child(bill, "amount"), "email", str(child(user, "user"), "email"), "phone", s.accounts.phone(user));
        if ("cod".equals(mode)) {
            if (!records.get(0).has("pickUpType")) throw bad("Pay on collection is not available for subscriptions");
            for (JsonObject record : records) record.addProperty("paymentMode", "cod");
            result.addProperty("pgType", "cod");
        } else if ("card".equals(mode) || "netbanking".equals(mode)) {
            result.addProperty("pgType", "razorpay");
            result.addProperty("pgOrderId", "pg_" + s.next());
        } else {
            throw bad("Unknown payment mode " + mode);
        }
        return ok(result);
    }

    /**
     * Confirms a payment only for a bill that is paid. Online payments go through the gateway
     * stand-in, which reports every payment as unpaid, so their verification always fails.
     */
    private JsonObject verifyPayment(Req r) {
        JsonObject b = r.body(), txn = child(b, "txn");
        List<JsonObject> records = billRecords(r, txn);
        JsonObject bill = child(records.get(0), "bill");
        if ("paid".equals(str(bill, "bill_status"))) return ok(obj("paymentMode", str(b, "paymentMode"), "totalAmount", child(bill, "amount"), "txn", txn));
        String id = str(records.get(0), "id");
        s.accounts.notify(owners.get(id), 11, "Payment not received", "The payment for bill " + str(bill, "custom_bill_id") + " was not completed.", id);
        throw bad("The payment was not completed");
    }

    // ---- feedback -----------------------------------------------------------------------------

    private JsonObject submitFeedback(Req r) {
        JsonObject b = r.body(), order = order(r, str(b, "order"));
        String id = str(order, "id");
        boolean booking = b.has("rating"), phlebo = b.has("phleborating");
        if (!booking && !phlebo) throw bad("A rating is required");
        for (String key : new String[]{"rating", "phleborating"}) {
            if (b.has(key) && (num(b, key) < 1 || num(b, key) > 5)) throw bad("Ratings run from 1 to 5");
        }
        long nowMs = System.currentTimeMillis();
        JsonObject saved = feedback.computeIfAbsent(id, k -> obj("id", "fb" + s.next(), "order", Long.parseLong(id), "user", owners.get(id), "createdAt", nowMs));
        saved.addProperty("_id", str(saved, "id"));
        for (String key : new String[]{"rating", "tags", "comment", "phleborating", "phlebotags", "phlebocomment"}) if (b.has(key)) saved.add(key, b.get(key));
        saved.addProperty("updatedAt", nowMs);
        if (booking) child(child(order, "feedback"), "booking").addProperty("submitted", true);
        if (phlebo) child(child(order, "feedback"), "phlebo").addProperty("submitted", true);
        return ok(saved);
    }

    // ---- subscriptions ------------------------------------------------------------------------

    private static String planId(JsonObject subscription) {
        return str(child(child(subscription, "plan"), "subscription"), "id");
    }

    /** Subscription order in the shape order replies carry (OrderSubscriptionDetail). */
    private JsonObject newSubscription(JsonObject user, JsonObject person, JsonObject plan, JsonObject bill) {
        long id = s.next();
        JsonArray groups = new JsonArray();
        for (JsonObject g : objects(list(plan, "itemsGroup"))) {
            JsonObject group = g.deepCopy();
            group.addProperty("usage", 0);
            group.add("used_on", new JsonArray());
            groups.add(group);
        }
        String price = String.valueOf(num(plan, "price"));
        JsonObject planJson = obj("items_group", groups, "price", price, "type", str(plan, "type"), "active", true,
                "subscription", obj("id", Integer.parseInt(str(plan, "id")), "name", str(plan, "name"), "subscription_type", str(plan, "type"), "assets", list(plan, "assets")));
        JsonObject sub = obj("id", id, "created_at", now(), "updated_at", now(), "discount", 0, "is_active", false, "is_corporate", flag(plan, "is_corporate", false),
                "patient", Long.parseLong(str(person, "LIMSId")), "payment_status", "pending", "plan", planJson, "price", price, "bill", bill);
        subscriptions.put(String.valueOf(id), sub);
        owners.put(String.valueOf(id), str(user, "id"));
        bills.get(str(bill, "bill_id")).add(sub);
        return sub;
    }

    private JsonObject activeSubscription(String limsId) {
        String nowText = now();
        JsonObject found = null;
        for (JsonObject sub : subscriptions.values()) {
            if (String.valueOf(limsId).equals(str(sub, "patient")) && flag(sub, "is_active", false) && str(sub, "valid_till").compareTo(nowText) > 0) found = sub;
        }
        return found;
    }

    /** User.subscriptionDetails for a patient: the active plan, if any. */
    JsonArray subscriptionDetails(String limsId) {
        JsonArray out = new JsonArray();
        JsonObject active = activeSubscription(limsId);
        if (active != null) out.add(obj("plan", child(active, "plan"), "subscription", child(child(active, "plan"), "subscription")));
        return out;
    }

    /** Subscription order in the shape the user's subscription screens read (UserSubscriptionDetail). */
    private JsonObject userSubscriptionJson(JsonObject sub) {
        JsonObject o = sub.deepCopy(), person = s.accounts.personByLims(str(sub, "patient"));
        JsonObject patient = Accounts.patientJson(person);
        o.remove("bill");
        o.addProperty("id", str(sub, "id"));
        o.add("patient", obj("patient_id", sub.get("patient"), "name", str(patient, "name"), "date_of_birth", str(patient, "DOB"),
                "gender", str(patient, "gender"), "phone", s.accounts.phone(s.accounts.user(owners.get(str(sub, "id"))))));
        if (!o.has("coupons")) o.add("coupons", new JsonArray());
        return o;
    }

    // ---- documents ----------------------------------------------------------------------------

    private Object invoice(Req r) {
        List<String> lines = new ArrayList<>();
        JsonObject bill;
        if (r.q("subscription_order_id") != null) {
            JsonObject sub = subscriptions.get(r.q("subscription_order_id"));
            if (sub == null || !str(s.accounts.need(r), "id").equals(owners.get(str(sub, "id")))) throw new Fail(404, null, "No such subscription");
            bill = child(sub, "bill");
            lines.add("Invoice " + str(bill, "custom_bill_id"));
            lines.add("Subscription: " + str(child(child(sub, "plan"), "subscription"), "name"));
            lines.add("Patient: " + str(Accounts.patientJson(s.accounts.personByLims(str(sub, "patient"))), "name"));
            lines.add("Price: INR " + str(sub, "price"));
        } else {
            JsonObject order = order(r, r.q("order_id"));
            bill = child(order, "bill");
            lines.add("Invoice " + str(bill, "custom_bill_id") + " for booking " + str(order, "shortId"));
            lines.add("Patient: " + str(child(order, "patient"), "name"));
            lines.add("Slot: " + local(str(child(order, "timeSlot"), "from")));
            lines.add("");
            for (JsonObject row : objects(list(order, "packages"))) lines.add(str(row, "name") + "  INR " + num(child(row, "final_price"), "value"));
            for (JsonObject row : objects(list(order, "tests"))) {
                if (!flag(row, "is_in_package", false)) lines.add(str(row, "name") + "  INR " + num(child(row, "final_price"), "value"));
            }
            for (JsonObject charge : objects(list(bill, "extra_charges"))) lines.add(str(child(charge, "extra_charge"), "name") + "  INR " + num(charge, "amount"));
            if (child(bill, "coupon_code") != null) lines.add("Coupon: " + str(child(bill, "coupon_code"), "coupon_cd"));
        }
        lines.add("");
        lines.add("Total: INR " + num(child(bill, "amount"), "value"));
        lines.add("Payment status: " + str(bill, "bill_status"));
        return StubServer.pdf(lines);
    }

    /** A report PDF listing each test with its result, once the lab has reported it. */
    private Object report(Req r) {
        JsonObject order = order(r, r.q("order_id"));
        String only = r.q("test_cd");
        List<String> lines = new ArrayList<>();
        lines.add("Test report for booking " + str(order, "shortId"));
        lines.add("Patient: " + str(child(order, "patient"), "name"));
        lines.add("Status: " + str(order, "order_status"));
        lines.add("");
        for (JsonObject row : objects(list(order, "tests"))) {
            if (only == null || only.equals(str(row, "test_cd"))) {
                lines.add(str(row, "test_name") + " (" + str(row, "test_cd") + "): " + (row.has("result") ? str(row, "result") : "result not yet available"));
            }
        }
        if (lines.size() == 4) throw new Fail(404, null, "No such test in this order");
        return StubServer.pdf(lines);
    }
}
