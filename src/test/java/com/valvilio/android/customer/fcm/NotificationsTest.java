/*
 * Covers notifications end to end. Bookings made over raw HTTP to the server at app.base_url each
 * add a notification, and the list screen pages through them. Pushes handed to FCMMessagingService
 * post tray notifications whose tap intents open the matching booking sheet, and a tray tap
 * through the splash opens its booking only once. The FCM token is synced only for a signed-in
 * user, and search still works while analytics events are logged.
 */
package com.valvilio.android.customer.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvilio.android.customer.Backend;
import com.valvilio.android.customer.R;
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.home.view.ui.SplashActivity;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.utils.AppPrefs;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Notifications: the list with paging, push messages and the tray, token sync, analytics. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        Backend.start();
        // Companion values are static and outlive a single test, so the running flag and any
        // notification payload left by an earlier test are cleared here.
        BaseFragmentActivity.Companion.setAppAlreadyRunning(false);
        BaseFragmentActivity.Companion.setNotificationPayload(null);
        // Marks onboarding as seen so that launches go to MainActivity instead of onboarding.
        AppPrefs.setPrefs("onBoardingVisibility", true);
    }

    /** Books centre tests for the signed-in user at the stand-in server; each booking adds a notification. */
    private static List<String> book(int count) {
        // Books one CBC test per request, walking centres 101 then 102, their days and slots in
        // server order, at most three per enabled slot, and returns as soon as count ids are
        // collected. For example, count 21 over seven usable slots takes three bookings from each;
        // running out of slots first fails the test.
        List<String> ids = new ArrayList<>();
        for (String centre : new String[] {"101", "102"}) {
            JsonElement days = call("GET", "/catalog-service/api/v1/slot/cec?cecId=" + centre, null).get("result");
            for (JsonElement day : days.getAsJsonArray()) {
                for (JsonElement e : day.getAsJsonObject().getAsJsonArray("slots")) {
                    JsonObject slot = e.getAsJsonObject();
                    for (int i = 0; i < 3 && ids.size() < count && !slot.get("isDisabled").getAsBoolean(); i++) {
                        JsonObject order = call("POST", "/catalog-service/api/v1/order", "{\"items\":{\"tests\":[{\"testId\":\"CBC\"}]},"
                                + "\"pickUpType\":{\"atHome\":false,\"cecId\":\"" + centre + "\"},\"timeSlot\":{\"from\":\""
                                + slot.get("from").getAsString() + "\",\"to\":\"" + slot.get("to").getAsString() + "\"}}");
                        // A non-200 reply gives null and is not counted, so a refused booking just
                        // moves on to the next try.
                        if (order != null) ids.add(order.getAsJsonObject("result").get("id").getAsString());
                    }
                    // This is checked after each slot so the walk stops as soon as the inner loop
                    // reaches count.
                    if (ids.size() == count) return ids;
                }
            }
        }
        throw new AssertionError("could not book " + count);
    }

    /**
     * Sends one request with the stored token as the raw Authorization value. It returns the
     * parsed JSON object for a 200 reply and null for any other status, and I/O errors fail the
     * test as an AssertionError.
     */
    private static JsonObject call(String method, String path, String body) {
        try {
            // app.base_url is read from system properties on every call, so it must be set before
            // the first booking.
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("app.base_url") + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", Prefs.getPrefsString("prefs_auth_token"));
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (http.getResponseCode() != 200) return null;
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the condition stores it in a
     * one-slot array, because a lambda cannot assign a local, and that same intent is returned
     * after the wait.
     */
    private static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        Backend.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the order sheet (tag 40008) and returns the booking id it shows. */
    private static String bookingSheet(FragmentActivity activity) {
        TextView[] id = new TextView[1];
        Backend.waitFor(() -> {
            DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("40008");
            // The sheet can exist before its view, and the view before its id text is filled, so
            // each stage is checked.
            id[0] = sheet == null || sheet.getView() == null ? null : sheet.getView().findViewById(R.id.tvOrderID);
            return id[0] != null && id[0].getText().length() > 0;
        });
        return id[0].getText().toString();
    }

    /**
     * Builds a data-only message with type "1", the order id, and title and body keys, and no
     * notification part.
     */
    private static RemoteMessage push(String orderId, String title) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("id", orderId).addData("type", "1")
                .addData("notificationTitle", title).addData("notificationBody", "Your booking ORD" + orderId).build();
    }

    private static List<Notification> posted() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void notificationListPagesAndOpensABooking() {
        Backend.signedInUser();
        // 21 bookings give 21 notifications, one more than the 20 rows the first page shows.
        List<String> orders = book(21);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivNotification).performClick();
        Intent list = next(main);
        assertEquals(ProfileActivity.class.getName(), list.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, list).setup().get();
        RecyclerView rows = profile.findViewById(R.id.rvNotification);
        Backend.waitFor(() -> rows.getAdapter().getItemCount() == 20);
        // A large scroll reaches the end of the list, which must load the second page holding the
        // remaining row.
        rows.scrollBy(0, 100000);
        Backend.waitFor(() -> rows.getAdapter().getItemCount() == 21);

        rows.scrollToPosition(0);
        // After scrolling back, the first row's holder exists only once layout has run, so it is
        // awaited.
        Backend.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder newest = rows.findViewHolderForAdapterPosition(0);
        assertEquals("Booking confirmed", ((TextView) newest.itemView.findViewById(R.id.tvNotificationHeader)).getText().toString());
        newest.itemView.findViewById(R.id.llNotificationItem).performClick();
        // The newest notification comes first and belongs to the last booking, index 20; the sheet
        // shows its id as ID:ORD followed by the id.
        assertEquals("ID:ORD" + orders.get(20), bookingSheet(profile));
    }

    @Test
    public void withNoNotificationsTheListShowsItsEmptyState() {
        Backend.signedInUser();
        // Request code 40002 opens the notification list directly; nothing has been booked, so the
        // list must be empty.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("reqReqFragment", 40002);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, list).setup().get();
        Backend.waitFor(() -> profile.findViewById(R.id.llEmptyState).isShown());
        assertEquals(0, ((RecyclerView) profile.findViewById(R.id.rvNotification)).getAdapter().getItemCount());
    }

    @Test
    public void pushMessagePostsANotificationWhoseTapOpensTheBooking() {
        Backend.signedInUser();
        String order = book(1).get(0);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(push(order, "Booking confirmed"));
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Booking confirmed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap intent is read from the PendingIntent's shadow and launched by hand, since
        // Robolectric does not send it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("ID:ORD" + order, bookingSheet(main));
    }

    @Test
    public void eachPushNotificationOpensItsOwnBooking() {
        Backend.signedInUser();
        List<String> orders = book(2);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(push(orders.get(0), "Booking confirmed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.onMessageReceived(push(orders.get(1), "Booking rescheduled"));
        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            // Titles tell the two notifications apart and map each back to the order it was pushed
            // for.
            String order = orders.get(title.equals("Booking confirmed") ? 0 : 1);
            String payload = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("argInAppNotification");
            // The payload extra is JSON text, and each notification must carry its own order id,
            // not the other push's.
            assertTrue(title + " opens " + payload, payload.contains("\"id\":\"" + order + "\""));
        }
    }

    @Test
    public void trayTapThroughTheSplashOpensTheBookingOnlyOnce() {
        Backend.signedInUser();
        String order = book(1).get(0);
        // These are the extras of a tray tap: triggerAction "1" plus the order id, title and body,
        // sent to the splash.
        Intent tray = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("triggerAction", "1")
                .putExtra("id", order).putExtra("notificationTitle", "Booking confirmed").putExtra("notificationBody", "Booked");
        Intent home = next(Robolectric.buildActivity(SplashActivity.class, tray).setup().get());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals("ID:ORD" + order, bookingSheet(main.get()));
        main.pause().destroy();

        Intent later = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // A plain relaunch must carry no notification payload, so the booking is not opened a
        // second time.
        assertFalse(later.hasExtra("argInAppNotification"));
    }

    @Test
    public void tokenIsRegisteredAfterLoginAndAgainForANewToken() {
        Backend.signedInUser();
        // Signing in alone must lead to the token being synced.
        Backend.waitFor(() -> Prefs.getPrefsBoolean("isFCMTokenSynced"));
        Robolectric.buildActivity(MainActivity.class).setup();
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onNewToken("token-2");
        // The flag is already false when onNewToken returns, and it turns true again only once
        // token-2 is registered.
        assertFalse(Prefs.getPrefsBoolean("isFCMTokenSynced"));
        Backend.waitFor(() -> Prefs.getPrefsBoolean("isFCMTokenSynced"));
        assertEquals("token-2", Prefs.getPrefsString("FCMToken"));
    }

    @Test
    public void loggedOutTheTokenIsKeptButNotRegistered() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without a signed-in user, main still obtains and stores a token.
        Backend.waitFor(() -> !Prefs.getPrefsString("FCMToken").isEmpty());
        // The condition is always true, so this call checks nothing; the flag below must still be
        // false.
        Backend.waitFor(() -> true);
        assertFalse(Prefs.getPrefsBoolean("isFCMTokenSynced"));
    }

    @Test
    public void analyticsEventsDoNotBreakSearching() {
        // Clears logs from earlier tests so that only this search's events are matched.
        ShadowLog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivSearch).performClick();
        // Search opens as a sheet tagged 30009 whose view is created later, so both are awaited.
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("30009") != null
                && main.getSupportFragmentManager().findFragmentByTag("30009").getView() != null);
        DialogFragment search = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("30009");
        ((EditText) search.getView().findViewById(R.id.etSearch)).setText("CBC");
        Backend.waitFor(() -> {
            // The analytics event for the typed query is logged under the tag Answers in exactly
            // this form.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) if (item.msg.equals("SearchEvent{query=CBC}")) return true;
            return false;
        });
        RecyclerView results = search.getView().findViewById(R.id.rvSearchResults);
        Backend.waitFor(() -> results.getAdapter().getItemCount() > 0);
    }
}
