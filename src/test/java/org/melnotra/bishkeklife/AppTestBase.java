package org.melnotra.bishkeklife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a test under Robolectric against the stand-in web service, fresh from its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubWebService service;

    @Before
    public void startService() throws Exception {
        service = StubWebService.start();
    }

    /** Starts the app as its launcher does. */
    protected static MainActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.melnotra.bishkeklife");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // FFmpegAndroid 0.3.2, making its instance, keeps only the debuggable bit of the app's
        // ApplicationInfo flags. Robolectric's package manager shares that object and would then
        // hold the app as not installed, so the flags are put back.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        int flags = info.flags;
        MainActivity activity = open(MainActivity.class, launch);
        info.flags = flags;
        return activity;
    }

    protected static VideoFragment fragment(MainActivity activity) {
        return (VideoFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Waits until the service has had a request to path, and the app its answer. */
    protected void waitForRequest(String path) throws InterruptedException {
        waitFor(() -> service.requests.stream().anyMatch(r -> r.startsWith(path)));
        settle();
    }

    /** Runs the main looper for a while, so that answers still on their way arrive. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, while the requests answer in the background. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
