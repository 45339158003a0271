package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.midara.city.BootActivity;
import com.midara.city.R;

import nativegame.NativeGame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helpers: the app started as the launcher starts it, and waits for work on other threads. */
public final class Game {
    private Game() {
    }

    /**
     * BootActivity through create, start and resume, with the native callbacks cleared first. The
     * package manager is given the app's icon, as Android's has it from the manifest.
     */
    public static ActivityController<BootActivity> launch() {
        NativeGame.CALLS.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.icon));
        return Robolectric.buildActivity(BootActivity.class).setup();
    }

    /** Starts the service as Android would start it with that intent. */
    public static <T extends Service> T run(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Counts the local broadcasts of that action from now on. */
    public static AtomicInteger countLocalBroadcasts(String action) {
        final AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The arguments of the latest native callback of that name. */
    public static Object[] awaitCallNow(String name) {
        List<Object[]> calls = NativeGame.calls(name);
        if (calls.isEmpty()) {
            throw new AssertionError("no native call " + name + " in " + NativeGame.CALLS);
        }
        return calls.get(calls.size() - 1);
    }

    /** Waits for the next native callback of that name and returns its arguments. */
    public static Object[] awaitCall(final String name) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !NativeGame.calls(name).isEmpty();
            }
        });
        List<Object[]> calls = NativeGame.calls(name);
        return calls.get(calls.size() - 1);
    }
}
