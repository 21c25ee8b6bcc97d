/*
 * Runs the splash activity, then builds the activity it launches from the captured intent, so any
 * extras the splash set reach it. It then walks the visible view tree depth-first and prints the
 * texts. Finally it draws the decor view into an ARGB_8888 bitmap the size of the laid-out window
 * and writes it to target/start-screen.png.
 */
package com.valvilio.android.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvilio.android.customer.home.view.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start (README): the stand-in server on this machine, the app launched from its launcher activity in
 * Robolectric, the splash run to the screen it leads to, whose visible texts are printed and whose picture is
 * saved as a PNG. Run on its own: mvn -B -q test -Dtest=AppStart -Dsurefire.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        Backend.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent; the wait ends when the splash has
        // started its next activity.
        Backend.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Building with the captured intent keeps its extras, as a real start would.
        Activity screen = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup().get();
        Backend.waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        File png = new File("target", "start-screen.png");
        // Uses the decor view's size after setup() has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // For PNG, which is lossless, the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Resolves the target class from the intent's component name, so only explicit intents
            // can be followed.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * isShown is false when this view or any of its ancestors is not visible, so hidden subtrees
     * are skipped whole; empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
