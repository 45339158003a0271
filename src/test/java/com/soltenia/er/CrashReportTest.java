/*
 * Exercises the crash reporter end to end under Robolectric: each test triggers a Java crash, a
 * native minidump or a user report through ER, then runs the Uploader service and checks the named
 * parts that a local HTTPS CrashLogServer received. Setup routes HTTPS connections to that server
 * through the proxy properties and its socket factory. It also replaces ER's stored previous
 * handler with one that only records what it is given. Teardown restores the properties and the
 * factory so later tests get the defaults. Reflection reaches ER's private static "er" object and
 * its fields, so renaming those fields breaks these tests.
 */
package com.soltenia.er;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.midara.city.R;

import crashlog.CrashLogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import support.Game;

// the JDK's TLS serves the upload; Conscrypt's EC parameters break its start-up
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrashReportTest {
    /**
     * Captured when the instance is built, before start replaces the default, so stop can restore
     * it. JUnit builds a new instance for each test, so each test captures the factory that is in
     * place at that moment.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private CrashLogServer server;
    private Activity activity;
    private Application app;
    /**
     * Each throwable that ER passes on to its previous handler. The tests count these: one after
     * the first crash, and still one after the crash with the terminate flag.
     */
    private final List<Throwable> previousHandler = new ArrayList<Throwable>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the server choose a free port; port() reports that port for the proxy
        // setting.
        server = new CrashLogServer(0);
        // the crash-log URL in Uploader stays; the proxy setting points it at this machine
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Connections use the server's SSL context, so its certificate is accepted during the
        // upload.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        activity = Game.launch().get();
        app = RuntimeEnvironment.getApplication();
        // The recording handler lets the tests count how often ER passes a crash on, without any
        // real handler running.
        erField("defHandler").set(er(), (Thread.UncaughtExceptionHandler) (t, e) -> previousHandler.add(e));
        // Clears kill records from earlier tests, so wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop();
    }

    /**
     * get(null) works because "er" is a static field of ER; erField looks up fields on the object
     * it returns.
     */
    private static Object er() throws Exception {
        Field er = ER.class.getDeclaredField("er");
        er.setAccessible(true);
        return er.get(null);
    }

    /**
     * The lookup uses the runtime class of er(), and getDeclaredField does not search
     * superclasses. A field declared in a parent class therefore throws NoSuchFieldException here.
     */
    private static Field erField(String name) throws Exception {
        Field f = er().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A missing part makes new String throw a NullPointerException, so the keyboard-send check
     * tests for absence with containsKey instead.
     */
    private static String text(Map<String, byte[]> upload, String part) {
        return new String(upload.get(part), StandardCharsets.UTF_8);
    }

    /**
     * Calls the installed default handler directly on the test thread, so the crash is handled
     * synchronously and the thread keeps running.
     */
    private static void crash(String message) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    /** Runs the upload service with what was started, and returns what the server got. */
    private Map<String, byte[]> upload(Intent started) throws Exception {
        assertEquals(Uploader.class.getName(), started.getComponent().getClassName());
        // The new upload is the one at index before. For example, with 2 earlier uploads the wait
        // ends when the count reaches 3, and index 2 is returned.
        int before = server.uploads.size();
        // startCommand(0, 1) passes flags 0 and startId 1, as Android does for a first start.
        Robolectric.buildService(Uploader.class, started).create().startCommand(0, 1);
        // await runs the main looper until the server has recorded the upload, and fails after ten
        // seconds.
        Game.await(() -> server.uploads.size() > before);
        return server.uploads.get(before);
    }

    @Test
    public void aJavaCrashIsUploadedWithoutAskingWhenSoFlagged() throws Exception {
        ER.init(activity, ER.FLAG_DO_NOT_ASK_USER);
        Log.w("Game", "loading level 3");
        crash("boom");
        // With only the do-not-ask flag, the crash is passed on once to the previous handler and
        // the process stays alive.
        assertEquals(1, previousHandler.size());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        Map<String, byte[]> upload = upload(shadowOf(app).getNextStartedService());
        assertEquals("1", text(upload, "crash_type"));
        assertEquals("com.midara.city", text(upload, "project"));
        assertTrue(text(upload, "stacktrace").contains("IllegalStateException: boom"));
        assertTrue(text(upload, "log").contains("W/Game: loading level 3"));
        assertEquals("35", text(upload, "sdk_version"));
        assertEquals(android.os.Build.MODEL, text(upload, "device_model"));
        assertEquals("1.0", text(upload, "app_version"));

        // After re-initialising with the terminate flag, the next crash kills the process and is
        // not passed on, so the count stays at 1.
        ER.init(activity, ER.FLAG_DO_NOT_ASK_USER | ER.FLAG_TERMINATE_ON_EXCEPTION);
        crash("again");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, previousHandler.size());
    }

    @Test
    public void otherwiseTheUserIsAskedAndSendsFeedbackAfterTheBreakpadData() throws Exception {
        // Without flags, ER asks the user: the activity finishes, the process is killed and
        // ReportRequest is started.
        ER.init(activity);
        crash("kaput");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportRequest.class.getName(), request.getComponent().getClassName());

        // The breakpad data is written before the screen is built. The expected desc puts its
        // contents first and then the feedback text, with nothing added between them:
        // "level=3\nscore=120\n" followed by "It froze on the bridge".
        File breakpad = app.getFileStreamPath("breakpad");
        breakpad.mkdirs();
        try (FileWriter w = new FileWriter(new File(breakpad, "data"))) {
            w.write("level=3\nscore=120\n");
        }
        ReportRequest screen = Robolectric.buildActivity(ReportRequest.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.feedback)).setText("It froze on the bridge");
        screen.findViewById(R.id.send).performClick();
        assertTrue(screen.isFinishing());
        Map<String, byte[]> upload = upload(shadowOf(app).getNextStartedService());
        assertEquals("1", text(upload, "crash_type"));
        assertEquals("level=3\nscore=120\nIt froze on the bridge", text(upload, "desc"));
        assertTrue(text(upload, "stacktrace").contains("kaput"));

        // the keyboard's send action sends too
        screen = Robolectric.buildActivity(ReportRequest.class, request).setup().get();
        EditText feedback = screen.findViewById(R.id.feedback);
        // The keyboard's send action also finishes the screen. Because this new screen's feedback
        // field is empty, the upload has no desc part.
        feedback.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(screen.isFinishing());
        assertFalse(upload(shadowOf(app).getNextStartedService()).containsKey("desc"));
    }

    @Test
    public void aNativeMinidumpIsUploadedAndCancelOrBackSendNothing() throws Exception {
        // The dump is written to the cache directory before init, so it is already there when init
        // runs.
        File dump = new File(activity.getCacheDir(), "crash-1.dmp");
        byte[] content = "MDMP stand-in dump".getBytes(StandardCharsets.UTF_8);
        java.nio.file.Files.write(dump.toPath(), content);
        erField("thread").set(er(), null);
        ER.init(activity, ER.FLAG_DO_NOT_ASK_USER);
        // The service is started only after init returns, so the test waits for it instead of
        // reading it at once.
        Game.await(() -> shadowOf(app).peekNextStartedService() != null);

        Map<String, byte[]> upload = upload(shadowOf(app).getNextStartedService());
        // Across the tests, crash_type is "0" for a native dump, "1" for a Java crash and "2" for
        // a user report.
        assertEquals("0", text(upload, "crash_type"));
        assertEquals("MDMP stand-in dump", text(upload, "minidump"));
        // The dump is deleted only after the upload, so the test waits for that too.
        Game.await(() -> !dump.exists());

        // asked, the user cancels: nothing is sent and the dump goes
        java.nio.file.Files.write(dump.toPath(), content);
        erField("thread").set(er(), null);
        ER.init(activity);
        // With asking enabled, ReportRequest is started later, so the test waits for it.
        Game.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent request = shadowOf(activity).getNextStartedActivity();
        ReportRequest screen = Robolectric.buildActivity(ReportRequest.class, request).setup().get();
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel deletes the dump and starts no upload.
        assertFalse(dump.exists());
        assertNull(shadowOf(app).getNextStartedService());

        // A fresh screen built from the same intent shows that the back button also finishes
        // without uploading.
        screen = Robolectric.buildActivity(ReportRequest.class, request).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aUserReportIsUploadedAndAnUnknownCrashTypeFails() throws Exception {
        Log.w("Game", "report from the menu");
        // A report sent from the menu is uploaded as type "2", together with the log written just
        // before it.
        ER.sendReport(activity);
        Map<String, byte[]> upload = upload(shadowOf(app).getNextStartedService());
        assertEquals("2", text(upload, "crash_type"));
        assertTrue(text(upload, "log").contains("report from the menu"));

        // Crash type 5 is outside the three known values.
        Intent unknown = new Intent(app, Uploader.class).putExtra(Uploader.EXTRA_CRASH_TYPE, 5);
        try {
            // onHandleIntent is called directly rather than through startCommand, so its exception
            // is thrown on the test thread where it can be caught.
            Robolectric.buildService(Uploader.class, unknown).create().get().onHandleIntent(unknown);
            fail("an unknown crash type must fail");
        } catch (RuntimeException expected) {
            assertEquals("Invalid crash type", expected.getMessage());
        }
        // The same intent makes ReportRequest fail on send, with a message of its own.
        ReportRequest screen = Robolectric.buildActivity(ReportRequest.class, unknown).setup().get();
        try {
            screen.findViewById(R.id.send).performClick();
            fail("an unknown crash code must fail");
        } catch (RuntimeException expected) {
            assertEquals("Invalid crash code", expected.getMessage());
        }
    }
}
