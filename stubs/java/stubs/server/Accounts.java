// Stand-in for the backend's user, notification and document services: accounts, OTPs, sessions, profile, family,
// saved addresses, device registration, notifications and uploaded files.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static stubs.server.StubServer.Fail;
import static stubs.server.StubServer.Reply;
import static stubs.server.StubServer.Req;
import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.bad;
import static stubs.server.StubServer.child;
import static stubs.server.StubServer.flag;
import static stubs.server.StubServer.list;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.page;
import static stubs.server.StubServer.str;

final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long OTP_LIFETIME_MS = 10 * 60 * 1000;

    private final StubServer s;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> otps = new HashMap<>();
    private final Map<String, JsonObject> signups = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> family = new HashMap<>();
    private final Map<String, List<JsonObject>> addresses = new HashMap<>();
    private final Map<String, List<JsonElement>> notifications = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();

    Accounts(StubServer s) {
        this.s = s;
    }

    void routes() {
        String u = "/user-service/user/";
        s.on("POST", u + "otp/request", this::requestOtp);
        s.on("POST", u + "otp/verify", r -> {
            JsonObject user = byLogin(r.body());
            checkOtp("user:" + str(user, "id"), r.body());
            return login(user, r.body());
        });
        s.on("POST", u + "patient/login", r -> {
            JsonObject user = byLogin(r.body());
            String password = str(r.body(), "password");
            if (password == null || !hash(password).equals(passwords.get(str(user, "id")))) throw bad("Incorrect login or password");
            return login(user, r.body());
        });
        s.on("POST", u + "patient/signup", this::signup);
        s.on("POST", u + "patient/signup/otp/verify", this::verifySignup);
        s.on("POST", u + "forgot-password", r -> {
            JsonObject b = r.body();
            JsonObject user = findLogin(str(b, "phone") != null ? str(b, "phone") : str(b, "email"));
            if (user == null) throw bad("No account found for these details");
            System.out.println("Password reset requested for " + phone(user));
            return ok(obj("success", "A link to reset your password has been sent"));
        });
        s.on("POST", u + "logout", r -> {
            if (r.header("Authorization") != null) sessions.remove(token(r));
            return obj("statusCode", 200, "message", "Logged out");
        });
        s.on("GET", u + "patient/{id}", r -> ok(userJson(mine(r))));
        s.on("PUT", u + "patient/{id}", this::updateProfile);
        s.on("GET", u + "patient/{id}/family", r -> ok(arr(familyJson(mine(r)))));
        s.on("POST", u + "patient/{id}/family", r -> ok(saveMember(mine(r), null, r.body())));
        s.on("PUT", u + "patient/{id}/family/{memberId}", r -> ok(saveMember(mine(r), member(mine(r), r.p("memberId")), r.body())));
        s.on("DELETE", u + "patient/{id}/family/{memberId}", r -> {
            JsonObject user = mine(r);
            family(user).remove(member(user, r.p("memberId")));
            return obj("statusCode", 200, "message", "Family member removed");
        });
        s.on("GET", "/user-service/address", r -> ok(arr(addresses(need(r)))));
        s.on("POST", "/user-service/address", this::addAddress);
        s.on("POST", "/notification-service/devices", r -> {
            JsonObject b = r.body(), user = need(r);
            if (str(b, "deviceToken") == null) throw bad("deviceToken is required");
            devices.put(str(b, "deviceId") + "|" + str(user, "id"), b);
            return obj("statusCode", 200, "message", "Device registered");
        });
        s.on("GET", "/notification-service/notifications", r ->
                page(notifications.getOrDefault(str(need(r), "id"), new ArrayList<>()), r, 20));
        s.on("POST", "/document-service/file-upload", this::upload);
        s.on("GET", "/document-service/files/{id}/{name}", r -> {
            byte[] bytes = files.get(r.p("id"));
            if (bytes == null) throw new Fail(404, null, "No such file");
            return new Reply(200, fileTypes.get(r.p("id")), bytes);
        });
    }

    // ---- sessions -----------------------------------------------------------------------------

    private static String token(Req r) {
        return r.header("Authorization").replaceFirst("^Bearer ", "").trim();
    }

    /** The signed-in user, or null for an anonymous caller or an unknown token. */
    JsonObject current(Req r) {
        String id = r.header("Authorization") == null ? null : sessions.get(token(r));
        return id == null ? null : users.get(id);
    }

    JsonObject need(Req r) {
        JsonObject user = current(r);
        if (user == null) throw new Fail(401, null, "Your session has expired");
        return user;
    }

    /** The signed-in user, who must be the one named by the {id} path segment. */
    private JsonObject mine(Req r) {
        JsonObject user = need(r);
        if (!str(user, "id").equals(r.p("id"))) throw new Fail(403, null, "Not your account");
        return user;
    }

    private JsonObject login(JsonObject user, JsonObject body) {
        String token = new BigInteger(128, RANDOM).toString(16);
        sessions.put(token, str(user, "id"));
        s.shop.adoptCart(str(body, "cartId"), str(user, "id"));
        JsonObject out = userJson(user);
        out.addProperty("authToken", token);
        return ok(out);
    }

    // ---- OTPs, sign-up, login -----------------------------------------------------------------

    /** Whether the phone or the email (any case) of these details is the login. */
    private static boolean isLogin(JsonObject details, String login) {
        return login != null && (login.equals(str(details, "phone")) || login.equalsIgnoreCase(str(details, "email")));
    }

    private JsonObject findLogin(String login) {
        for (JsonObject user : users.values()) if (isLogin(child(user, "user"), login)) return user;
        return null;
    }

    private static String loginOf(JsonObject body) {
        return str(body, "phone") != null ? str(body, "phone") : str(body, "username");
    }

    /** The user named by "phone" or "username"; an unknown one is error 2001, which opens sign-up. */
    private JsonObject byLogin(JsonObject body) {
        JsonObject user = findLogin(loginOf(body));
        if (user == null) throw new Fail(400, 2001, "No account found. Please sign up.");
        return user;
    }

    /** A number or email with no account but a pending sign-up gets a fresh OTP for its newest sign-up. */
    private JsonObject requestOtp(Req r) {
        String login = loginOf(r.body()), signup = null;
        for (Map.Entry<String, JsonObject> e : signups.entrySet()) if (isLogin(e.getValue(), login)) signup = e.getKey();
        if (signup != null && findLogin(login) == null) {
            sendOtp("signup:" + signup, str(signups.get(signup), "phone"));
            return ok(obj("otpSent", true));
        }
        JsonObject user = byLogin(r.body());
        sendOtp("user:" + str(user, "id"), phone(user));
        return ok(obj("otpSent", true));
    }

    /** Issues a 4-digit OTP and writes it to stdout, as a development SMS gateway would. */
    private void sendOtp(String key, String phone) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        otps.put(key, new String[]{code, String.valueOf(System.currentTimeMillis() + OTP_LIFETIME_MS)});
        System.out.println("OTP for " + phone + ": " + code);
        System.out.flush();
    }

    private void checkOtp(String key, JsonObject body) {
        String[] issued = otps.get(key);
        if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()) throw bad("The OTP has expired. Please request a new one.");
        try {
            if (Integer.parseInt(str(body, "otp")) != Integer.parseInt(issued[0])) throw bad("Incorrect OTP");
        } catch (NumberFormatException | NullPointerException e) {
            throw bad("Incorrect OTP");
        }
        otps.remove(key);
    }

    private JsonObject signup(Req r) {
        JsonObject b = r.body();
        String phone = str(b, "phone"), email = str(b, "email"), password = str(b, "password");
        if (phone == null || !phone.matches("\\d{10}")) throw bad("Enter a valid 10-digit mobile number");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Enter a valid email address");
        if (str(b, "firstName") == null || str(b, "firstName").isBlank()) throw bad("First name is required");
        if (password != null && password.length() < 8) throw bad("Password must have at least 8 characters");
        if (findLogin(phone) != null || findLogin(email) != null) throw bad("An account with this mobile number or email already exists");
        String id = "signup" + s.next();
        JsonObject pending = b.deepCopy();
        pending.addProperty("DOB", dob(str(b, "DOB")));
        signups.put(id, pending);
        sendOtp("signup:" + id, phone);
        return ok(obj("id", id, "otpSent", true));
    }

    private JsonObject verifySignup(Req r) {
        String id = str(r.body(), "id");
        JsonObject p = id == null ? null : signups.get(id);
        if (p == null) throw bad("Sign-up request not found. Please sign up again.");
        checkOtp("signup:" + id, r.body());
        if (findLogin(str(p, "phone")) != null || findLogin(str(p, "email")) != null) throw bad("An account with this mobile number or email already exists");
        signups.remove(id);
        String userId = "u" + s.next();
        JsonObject user = obj("id", userId, "LIMSId", String.valueOf(s.next()), "firstName", str(p, "firstName"), "lastName", str(p, "lastName"),
                "DOB", str(p, "DOB"), "gender", str(p, "gender"),
                "user", obj("id", userId, "name", fullName(p), "email", str(p, "email"), "phone", str(p, "phone")));
        users.put(userId, user);
        if (str(p, "password") != null) passwords.put(userId, hash(str(p, "password")));
        return login(user, r.body());
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- people -------------------------------------------------------------------------------

    /** Dates of birth arrive as yyyy-M-d or yyyy-MM-dd and are kept as yyyy-MM-dd'T'HH:mm:ss.SSS'Z', as the app reads them. */
    private static String dob(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return LocalDate.parse(value.trim().split("T")[0], DateTimeFormatter.ofPattern("yyyy-M-d")).atStartOfDay().format(StubServer.ISO) + ".000Z";
        } catch (DateTimeParseException e) {
            throw bad("Date of birth must look like yyyy-MM-dd");
        }
    }

    private static String fullName(JsonObject person) {
        String last = str(person, "lastName");
        return (str(person, "firstName") + (last == null || last.isBlank() ? "" : " " + last)).trim();
    }

    JsonObject user(String id) {
        return users.get(id);
    }

    String phone(JsonObject user) {
        return str(child(user, "user"), "phone");
    }

    List<JsonObject> family(JsonObject user) {
        return family.computeIfAbsent(str(user, "id"), k -> new ArrayList<>());
    }

    private JsonObject member(JsonObject user, String memberId) {
        for (JsonObject m : family(user)) if (str(m, "id").equals(memberId)) return m;
        throw new Fail(404, null, "No such family member");
    }

    /** The account holder or one of their family members, by LIMS id; null means the holder. */
    JsonObject person(JsonObject user, String limsId) {
        if (limsId == null || limsId.equals(str(user, "LIMSId"))) return user;
        for (JsonObject m : family(user)) if (limsId.equals(str(m, "LIMSId"))) return m;
        throw bad("This patient is not on your account");
    }

    /** The account holder or family member with this user id or member id (cart patients use either). */
    JsonObject personById(String id) {
        if (users.containsKey(id)) return users.get(id);
        for (List<JsonObject> members : family.values()) for (JsonObject m : members) if (str(m, "id").equals(id)) return m;
        return null;
    }

    JsonObject personByLims(String limsId) {
        for (JsonObject user : users.values()) {
            if (limsId.equals(str(user, "LIMSId"))) return user;
            for (JsonObject m : family(user)) if (limsId.equals(str(m, "LIMSId"))) return m;
        }
        return null;
    }

    /** Patient as orders and reviews carry it: id and patientId are both the LIMS id. */
    static JsonObject patientJson(JsonObject person) {
        return obj("id", str(person, "LIMSId"), "patientId", str(person, "LIMSId"), "name", fullName(person),
                "DOB", str(person, "DOB"), "gender", str(person, "gender"));
    }

    JsonObject userJson(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.add("familyMembers", arr(familyJson(user)));
        o.add("subscriptionDetails", s.shop.subscriptionDetails(str(user, "LIMSId")));
        return o;
    }

    private List<JsonElement> familyJson(JsonObject user) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject m : family(user)) {
            JsonObject c = m.deepCopy();
            c.add("subscriptionDetails", s.shop.subscriptionDetails(str(m, "LIMSId")));
            out.add(c);
        }
        return out;
    }

    private JsonObject updateProfile(Req r) {
        JsonObject user = mine(r), b = r.body(), details = child(user, "user");
        String email = str(b, "email");
        if (email != null) {
            JsonObject other = findLogin(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Enter a valid email address");
            if (other != null && other != user) throw bad("This email is used by another account");
            details.addProperty("email", email);
        }
        for (String key : new String[]{"firstName", "lastName", "gender"}) if (str(b, key) != null) user.addProperty(key, str(b, key));
        if (str(b, "DOB") != null) user.addProperty("DOB", dob(str(b, "DOB")));
        JsonObject photo = child(b, "photo");
        if (photo != null && str(photo, "mediaUrl") != null) details.add("image", photo);
        else if (photo != null) details.remove("image");
        details.addProperty("name", fullName(user));
        return ok(userJson(user));
    }

    private JsonObject saveMember(JsonObject user, JsonObject existing, JsonObject b) {
        JsonObject m = existing != null ? existing : obj("id", "m" + s.next(), "LIMSId", String.valueOf(s.next()));
        for (String key : new String[]{"firstName", "lastName", "gender", "relation"}) if (str(b, key) != null) m.addProperty(key, str(b, key));
        if (str(b, "DOB") != null) m.addProperty("DOB", dob(str(b, "DOB")));
        if (str(m, "firstName") == null || str(m, "firstName").isBlank()) throw bad("First name is required");
        boolean knownRelation = false;
        for (JsonElement r : list(child(s.catalog.data, "config"), "familyMemberRelationshipList")) knownRelation |= r.getAsString().equals(str(m, "relation"));
        if (!knownRelation) throw bad("Choose a relation from the list");
        m.addProperty("name", fullName(m));
        if (existing == null) family(user).add(m);
        JsonObject out = m.deepCopy();
        out.add("subscriptionDetails", s.shop.subscriptionDetails(str(m, "LIMSId")));
        return out;
    }

    // ---- addresses ----------------------------------------------------------------------------

    List<JsonObject> addresses(JsonObject user) {
        return addresses.computeIfAbsent(str(user, "id"), k -> new ArrayList<>());
    }

    /** A saved address of any user, by id. */
    JsonObject address(String id) {
        for (List<JsonObject> list : addresses.values()) for (JsonObject a : list) if (str(a, "id").equals(id)) return a;
        throw bad("No such saved address");
    }

    private JsonObject addAddress(Req r) {
        JsonObject user = need(r), b = r.body(), address = child(b, "address");
        if (address == null || str(address, "formattedAddress") == null) throw bad("Address is required");
        String pincode = str(b, "pincode");
        String city;
        try {
            city = s.catalog.cityOfPincode(pincode);
        } catch (Fail f) {
            throw bad(f.getMessage());
        }
        boolean isDefault = flag(b, "isDefault", false);
        if (isDefault) for (JsonObject a : addresses(user)) a.addProperty("isDefault", false);
        JsonObject saved = obj("id", "a" + s.next(), "city_id", city, "pincode", pincode, "address", address,
                "addressType", str(b, "addressType") == null ? "Home" : str(b, "addressType"), "isDefault", isDefault);
        addresses(user).add(saved);
        return ok(saved);
    }

    // ---- notifications ------------------------------------------------------------------------

    /** Adds a notification (newest first) for a change to one of the user's orders. */
    void notify(String userId, int type, String title, String body, String refId) {
        String id = "n" + s.next();
        JsonObject n = obj("id", id, "notificationTitle", title, "notificationBody", body, "createdAt", System.currentTimeMillis(), "status", "unread",
                "notificationData", obj("id", refId, "type", String.valueOf(type), "notificationTitle", title, "notificationBody", body));
        notifications.computeIfAbsent(userId, k -> new ArrayList<>()).add(0, n);
    }

    // ---- files --------------------------------------------------------------------------------

    /** Stores each multipart file part and answers its part name with a URL on this server. */
    private JsonObject upload(Req r) {
        need(r);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.header("Content-Type")));
        if (!boundary.find()) throw bad("Expected multipart/form-data");
        byte[] body = r.raw, separator = ("--" + boundary.group(1)).getBytes(ISO_8859_1);
        JsonObject result = new JsonObject();
        int at = indexOf(body, separator, 0);
        while (at >= 0) {
            int start = at + separator.length, next = indexOf(body, separator, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, ISO_8859_1);
            String name = find(head, "[; ]name=\"([^\"]*)\""), file = find(head, "filename=\"([^\"]*)\""), type = find(head, "(?i)content-type:\\s*([^\\s;]+)");
            if (name != null && file != null) {
                String id = "f" + s.next();
                files.put(id, Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
                fileTypes.put(id, type == null || type.contains("*") ? "application/octet-stream" : type);
                String fileName = URLEncoder.encode(file.isEmpty() ? "file" : file, StandardCharsets.UTF_8).replace("+", "%20");
                result.addProperty(name, r.origin() + "/document-service/api/v1/files/" + id + "/" + fileName);
            }
            at = next;
        }
        if (result.size() == 0) throw bad("No file received");
        return ok(result);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
