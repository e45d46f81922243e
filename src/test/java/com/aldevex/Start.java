/*
 * Runs the app as a launch would, outside a test suite. main starts the stub server and runs Host
 * through JUnitCore, so the code executes inside Robolectric's sandbox, and stops the server even
 * when the run throws. Host resolves the manifest's launcher activity and sets it up, then
 * advances the main looper while real background threads run for about five seconds. It then lays
 * the window out at a fixed phone size, prints every visible text and saves a rendered PNG. The
 * process exits with 1 if the run reported any failure, else 0.
 */
package com.aldevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.stubserver.StubServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part and no more. Starts the stub server, launches the manifest's
 * launcher activity under Robolectric (which creates the application from the manifest), lets the
 * main looper run (and starts the services that the app asks for, as Android would), and writes what the screen shows: its visible text, and target/start-screen.png.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // Set before JUnitCore starts, so the Robolectric runner reads it when it creates the
        // sandbox.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        int code = 0;
        try {
            // JUnitCore does not throw on a failing test; failures come back in the Result, and
            // each is printed and sets the exit code to 1.
            Result result = new JUnitCore().run(Host.class);
            for (Failure failure : result.getFailures()) {
                System.out.println("The start failed: " + failure.getTrace());
                code = 1;
            }
        } finally {
            // Runs even if the run throws, so the server's port is freed before exit.
            server.stop();
        }
        System.exit(code);
    }

    /** Runs inside Robolectric's sandbox (JUnit is only the way into it). */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void launch() throws Exception {
            // The package manager's launch intent for this package; its component names the
            // activity class to build.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            String name = launch.getComponent().getClassName();
            Class<? extends Activity> launcher;
            try {
                // asSubclass throws ClassCastException for a class that is not an Activity; only a
                // missing class ends the launch quietly.
                launcher = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("The application started; its launcher " + name + " is not in the build yet.");
                return;
            }
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            AppTestSupport.runStartedServices(activity.getApplication());
            // background work (server calls) posts its results to the main looper: let both run
            for (int i = 0; i < 50; i++) {
                // Fifty rounds of 100 ms, about five seconds: idleFor advances the main looper's
                // clock and runs due tasks, while the sleep gives real threads time to post their
                // results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            // Nothing lays out the window under Robolectric, so it is measured and laid out at
            // exactly 1080 by 1920 before any text is read or drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Screen of " + launcher.getSimpleName() + ":");
            printText(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Drawing yields pixels because Host runs in native graphics mode; the bitmap matches
            // the layout size.
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        }

        private static void printText(View view) {
            // An invisible or gone view skips its whole subtree, so hidden texts are not printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Empty texts are skipped, and each printed text is indented by two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printText(group.getChildAt(i));
                }
            }
        }
    }
}
