/*
 * Base class for the app's Robolectric tests. Before each test it starts a StubServer, writes the
 * server's address into the app's endpoint preferences, and gives every MediaPlayer source a fixed
 * length. After each test it stops the server and clears the app's singletons through reflection.
 * Subclasses drive the app with bindMusicService and startApp. They then poll with waitFor or
 * idle, which advance the main looper between checks so that work posted back from background
 * threads gets to run. The remaining helpers read launcher entries and the visible texts of a view
 * tree.
 */
package com.veltavex.beatz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veltavex.beatz.download.DownloadController;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.player.PlayQueue;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.ui.activity.MainPlaybackActivity;
import com.veltavex.beatz.ui.activity.SplashScreenActivity;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for the app's tests: the stand-in server in-process on loopback, the app's
 * server_url and header_enrichment_url settings pointing at it, media info for Robolectric's
 * MediaPlayer, and a wait that runs the main looper while the network threads answer.
 */
public abstract class AppTestBase {

    protected StubServer server;
    protected Application app;
    /**
     * Set only by startApp; tests that call bindMusicService themselves leave it null.
     */
    protected MusicService musicService;

    @Before
    public void startServer() throws Exception {
        // The preferences below read server.url(), so the server is started first.
        server = new StubServer(StubServer.DEFAULT_CATALOGUE).start();
        app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Both preferences must be written before startApp launches any activity or service that
        // reads them.
        AppPreferences.setStringPref(app, "server_url", server.url());
        AppPreferences.setStringPref(app, "header_enrichment_url", server.url() + "header");
        // Every data source, whatever its URI, reports a 180000 ms track with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        endProcess();
    }

    /**
     * Each test is a new run of the app: its singletons live as long as its process, so they are
     * dropped here (the download database closed first) and the next test's application makes new ones.
     */
    public static void endProcess() throws Exception {
        // Reflection reaches the private static flag; passing null as the target works only
        // because the field is static.
        Field initialized = DownloadController.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        if (initialized.getBoolean(null)) {
            // Checked first, so the database is closed only for a controller that this test
            // actually initialised.
            DownloadController.getInstance().getDatabase().close();
            initialized.setBoolean(null, false);
        }
        // Each listed class must declare a static field named exactly instance, or
        // getDeclaredField throws NoSuchFieldException and teardown fails. A singleton that is not
        // listed here keeps its state into the next test.
        for (Class<?> type : new Class<?>[]{DownloadController.class, SongDownloadManager.class, OfflineAnalyticsStore.class,
                LibraryManager.class, PlaybackManager.class, PlayQueue.class, MusicProvider.class, ArtworkLoader.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // set(null, null) clears the static field, so later code in the same JVM finds null
            // there.
            instance.set(null, null);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, failing after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is measured in wall-clock time, because idleFor moves the looper's own
        // clock independently of real time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 20 ms and runs whatever became due, so delayed
            // posts fire along with results posted from network threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Boolean.TRUE.equals treats a null answer as not yet true.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // A short real sleep gives background threads time to work between looper passes.
                Thread.sleep(5);
            } catch (Exception e) {
                // An exception from the condition, or an interrupt during the sleep, fails the
                // test at once with what as the message instead of waiting out the 20 s.
                throw new AssertionError(what, e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper while the network threads answer, for the given time. */
    protected static void idle(long millis) throws InterruptedException {
        // Always spends the whole time, with no early exit; each pass adds 20 ms of looper time,
        // however much real time it takes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** As the system does on a bind: MusicService is created and its binder handed to the app's MediaBrowser. */
    protected MusicService bindMusicService() {
        // create() runs onCreate, so the service's session exists before onBind is asked for the
        // browser binder.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        IBinder binder = service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE));
        // From here on, any bindService to MusicService is connected by the shadow to this
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
        return service;
    }

    /** The launcher runs from config to registration and hands on to the main screen. */
    protected ActivityController<MainPlaybackActivity> startApp() {
        // Bound before the splash screen starts, so a browser connection made during launch
        // reaches this service.
        musicService = bindMusicService();
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // splash screen's startup work begins here.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        final List<Intent> started = new ArrayList<>();
        waitFor("the splash screen to open the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is collected once.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    started.add(next);
                }
                return !started.isEmpty();
            }
        });
        // The first activity the splash screen started is treated as the main screen. Its intent,
        // extras included, launches MainPlaybackActivity whatever component it names; only a
        // non-null component is asserted.
        Intent main = started.get(0);
        assertNotNull(main.getComponent());
        return Robolectric.buildActivity(MainPlaybackActivity.class, main).setup();
    }

    /** The app's entries that a launcher lists (MAIN / LAUNCHER), as the package manager resolves them. */
    public static List<ResolveInfo> launcherEntries(Application app) {
        // setPackage limits the query to this app, so only its own MAIN/LAUNCHER activities are
        // returned.
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(query, 0);
    }

    /** The intent a launcher sends for the app's entry that opens the given activity. */
    public static Intent launcherIntent(Application app, Class<? extends Activity> activity) {
        for (ResolveInfo entry : launcherEntries(app)) {
            // activityInfo.name holds the fully qualified class name, so it is compared with
            // getName.
            if (entry.activityInfo.name.equals(activity.getName())) {
                // Builds the same action, category and flags that a home screen sends, with the
                // entry's package and class set explicitly.
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new AssertionError("no launcher entry opens " + activity.getSimpleName());
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        return visibleTexts(view, false);
    }

    /** The same, and with hints set, an empty field's hint in brackets. */
    public static List<String> visibleTexts(View view, boolean hints) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, hints, texts);
        return texts;
    }

    private static void collectTexts(View view, boolean hints, List<String> texts) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        // EditText is a TextView, so this branch must come first. A field that has text falls
        // through to the TextView branch; an empty field with the hint Phone gives "[Phone]".
        // Without hints, an empty field adds nothing.
        if (hints && view instanceof EditText && ((EditText) view).getText().length() == 0) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth-first in index order, and that is the order the texts come
        // out in.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), hints, texts);
            }
        }
    }

    public static List<String> screenTexts(Activity activity) {
        // Starts from the decor view, so texts outside the content view, such as a title bar, are
        // included; hints are not shown.
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
