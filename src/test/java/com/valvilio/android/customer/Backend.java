package com.valvilio.android.customer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.lifecycle.MutableLiveData;
import org.robolectric.RuntimeEnvironment;

import com.valvilio.android.customer.profile.service.model.request.RequestOTP;
import com.valvilio.android.customer.profile.service.model.request.SignupRequest;
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPVerifyWrapper;
import com.valvilio.android.customer.profile.service.model.response.signup.SignupResponse;
import com.valvilio.android.customer.profile.service.repository.LoginSignUpRepository;

import stubs.server.StubServer;

/**
 * Test support: the stand-in backend started once per JVM on a free port of this machine, the app pointed at it
 * through the app.base_url setting, the server's output (the OTPs it sends) kept in a log, and a wait that lets
 * the main looper and the network threads run.
 */
public final class Backend {
    static final Path LOG = Paths.get("target", "stub-server.log");

    private Backend() {
    }

    public static synchronized void start() {
        if (System.getProperty("app.base_url") != null) return;
        try {
            Files.createDirectories(LOG.getParent());
            OutputStream log = new FileOutputStream(LOG.toFile(), false);
            PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    log.write(b);
                    if (b == '\n') log.flush();
                }
            }, true));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("app.base_url", StubServer.start(0).baseUrl());
    }

    /**
     * Set-up for jobs that need a user: signs a new user up through the app's own repository (sign-up, then the
     * OTP the server sent), which stores the session as the app does. Returns the phone number.
     */
    public static String signedInUser() {
        start();
        String phone = String.valueOf(9000000000L + (long) (Math.random() * 999999999L));
        LoginSignUpRepository repository = new LoginSignUpRepository(RuntimeEnvironment.getApplication());
        MutableLiveData<SignupResponse> signup = repository.requestSignup(new SignupRequest(
                "u" + phone + "@mail.test", phone, "1990-05-01T00:00:00", "Asha", "Rao", "f", "Passw0rd!"));
        waitFor(() -> signup.getValue() != null);
        RequestOTP verify = new RequestOTP();
        verify.setId(signup.getValue().getResult().getId());
        verify.setOtp(Integer.valueOf(otpFor(phone)));
        MutableLiveData<ResponseOTPVerifyWrapper> verified = repository.verifyOtpSignup(verify);
        waitFor(() -> verified.getValue() != null);
        return phone;
    }

    /** The last OTP the server sent to this phone. */
    public static String otpFor(String phone) {
        try {
            List<String> lines = Files.readAllLines(LOG, StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                if (line.startsWith("OTP for " + phone + ": ")) return line.substring(line.lastIndexOf(' ') + 1);
            }
        } catch (IOException ignored) {
        }
        throw new AssertionError("no OTP sent to " + phone);
    }

    /** Acts as the lab's staff on the stand-in server: posts the JSON body to /lab/orders/{id}/{action}. */
    public static void lab(String orderId, String action, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.base_url") + "/lab/orders/" + orderId + "/" + action).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) throw new AssertionError(action + " refused: " + c.getResponseCode());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the action with the app pointed at a port of this machine where nothing listens, so the requests it starts fail. */
    public static void withServerDown(Runnable action) {
        String url = System.getProperty("app.base_url");
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("app.base_url", "http://localhost:" + closed.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            action.run();
        } finally {
            System.setProperty("app.base_url", url);
        }
    }

    /**
     * Runs the main looper, its clock moving 50 ms a turn, until the condition holds (network calls finish on
     * other threads meanwhile).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
