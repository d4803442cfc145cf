package com.veltavex.beatz;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.veltavex.beatz.ui.activity.MainPlaybackActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (README): the stand-in server, then the launcher under Robolectric until the
 * main screen shows the home feed; prints the activity, the fragment and the visible texts, and
 * saves a PNG of the screen to target/start-screen.png. A tall screen shows the whole feed. Not part
 * of the test run (its name matches none of surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.url());
        final MainPlaybackActivity main = startApp().get();
        waitFor("the home feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenTexts(main).size() > 20;
            }
        });
        // The rows' own lists lay out on the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.frame_layout_base);
        System.out.println("activity: " + main.getClass().getSimpleName());
        System.out.println("fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        for (String text : screenTexts(main)) {
            System.out.println("  " + text);
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
