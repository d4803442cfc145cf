/*
 * Run by hand to look at the app's screens. Each test starts from the AppTestBase setup, launches
 * one entry point and waits until the screen has content. It then prints the activity, the
 * fragment in frame_layout_base and the visible texts, and draws the decor view into a PNG under
 * target. The NATIVE graphics mode makes Canvas drawing produce real pixels.
 */
package com.veltavex.beatz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.activity.SignInActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start commands (README). start: the stand-in server, then the launcher under Robolectric until
 * the main screen shows the home feed; prints the activity, the fragment and the visible texts, and
 * saves a PNG of the screen to target/start-screen.png. signIn: the app's second launcher entry. A
 * tall screen shows the whole feed. Not part of the test run (its name matches none of surefire's
 * test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Printed first, so the server's address is in the output even if the launch then fails.
        System.out.println("stand-in server: " + server.url());
        final MainPlaybackActivity main = startApp().get();
        waitFor("the home feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The feed arrives from the server asynchronously; more than 20 visible texts is
                // taken as the sign that it has been bound into the views.
                return screenTexts(main).size() > 20;
            }
        });
        // The rows' own lists lay out on the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        printScreen(main, screenTexts(main), "target/start-screen.png");
    }

    /**
     * The second launcher entry (README): the launcher's entries as the package manager lists them,
     * then SignInActivity opened from its own entry; prints the activity, the fragment, the visible
     * texts (a field's hint while it is empty) and saves target/signin-screen.png.
     */
    @Test
    public void signIn() throws Exception {
        System.out.println("stand-in server: " + server.url());
        // Every entry is printed before launcherIntent looks for SignInActivity, so a missing
        // entry can be seen in the output before the AssertionError.
        for (ResolveInfo entry : launcherEntries(app)) {
            System.out.println("launcher entry: " + entry.loadLabel(app.getPackageManager()) + " -> " + entry.activityInfo.name);
        }
        Intent launch = launcherIntent(app, SignInActivity.class);
        // Built from the launcher intent, so the activity sees the same action, category and flags
        // as a real launch.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
        // Runs the work the activity posted during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        printScreen(signIn, visibleTexts(signIn.getWindow().getDecorView(), true), "target/signin-screen.png");
    }

    /** Prints the activity, its fragment and the given texts, and saves the screen as a PNG. */
    private static void printScreen(Activity activity, List<String> texts, String path) throws Exception {
        // Null when nothing sits in that container; it is then printed as none.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frame_layout_base);
        System.out.println("activity: " + activity.getClass().getSimpleName());
        System.out.println("fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        for (String text : texts) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        // Takes the decor view's laid-out size; a view that has not been laid out has 0 width, and
        // createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole decor tree, so the PNG shows the full window, not only the content view.
        root.draw(new Canvas(bitmap));
        File png = new File(path);
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
