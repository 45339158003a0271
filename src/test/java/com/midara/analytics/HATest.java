/*
 * Exercises the analytics bridge HA against a local JDK HttpServer: device info, HTTP requests
 * with query, headers and body, cancelling a request in flight, and the connection type. The
 * before-method starts the server on a free loopback port with three handlers and points the JVM's
 * HTTP proxy properties at it, so requests to a host name without a port reach this server. The
 * after-method clears those properties, releases any held handler and stops the server. The two
 * latches let the cancel test wait until its request is inside the handler, and keep that handler
 * blocked until it is released.
 */
package com.midara.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import support.Game;
import support.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class HATest {
    /**
     * Passed for requests without query parameters or headers.
     */
    private static final String[] NONE = new String[0];
    private Activity activity;
    private HttpServer server;
    /**
     * This name is never looked up by the test: the proxy properties send each request for it to
     * the local server, which routes by path.
     */
    private final String endpoint = "api.game.example";
    /**
     * Counted down only in teardown, so the /hang handler stays blocked for as long as the test
     * runs.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Counted down by the /hang handler once a request is inside it.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        activity = Game.launch().get();
        // HA reads device, settings and network state through this activity.
        HA.SetActivity(activity);
        // Port 0 lets the system choose a free port, read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a blocked /hang handler does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Replies with the method, raw query, first X-Game header and body, separated by spaces,
        // so one string shows how HA built the request; an absent query or header prints as
        // "null".
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        // 127 ASCII bytes, then a two-byte character across the 128-byte read
        server.createContext("/wide", exchange -> reply(exchange, 201, "a".repeat(127) + "é"));
        // Signals arrival, then blocks; once released it still answers "late", which the cancel
        // test expects its caller never to return.
        server.createContext("/hang", exchange -> {
            arrived.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // ends the exchange
            }
            reply(exchange, 200, "late");
        });
        server.start();
        // the game names a host without a port: the JVM's proxy setting points it at this machine
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releases the /hang handler before stopping, so its thread is not left waiting.
        hold.countDown();
        // Delay 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Reads the request body to its end; a GET gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * Sends the status and exact length before the body; closing the stream in the try block ends
     * the exchange.
     */
    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        PlayServices.install();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "feed01");
        String[] info = HA.fillDeviceInfo();
        // The fifteen fields are positional; the asserted ones fix where HA puts the version,
        // release, maker, model, language, advertising id, ANDROID_ID and screen width, and leave
        // the others unchecked.
        assertEquals(15, info.length);
        assertEquals("1.0", info[0]);
        assertEquals(Build.VERSION.RELEASE, info[1]);
        assertEquals(Build.MANUFACTURER, info[2]);
        assertEquals(Build.MODEL, info[3]);
        assertEquals(Locale.getDefault().getLanguage(), info[6]);
        // PlayServices.install above makes an advertising id available; the expected value is read
        // through the same client.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), info[7]);
        assertEquals("feed01", info[8]);
        // 36 characters is the dashed UUID form.
        assertEquals(36, info[9].length());
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), info[10]);
        // Which class comes out depends on the emulated screen, so either is accepted.
        assertTrue(info[12].equals("phone") || info[12].equals("tablet"));
        assertEquals("com.midara.city", info[13]);
    }

    @Test
    public void requestsReturnCodeAndBodyAndFailuresGive404() {
        // Trace: parameters come as name/value pairs and values are percent-encoded, "x y" giving
        // "x%20y"; headers are pairs too; a null body gives a GET, so the echoed body is empty.
        assertArrayEquals(new String[] {"200", "GET a=1&b=x%20y v2 "},
                HA.doHttpsRequest(endpoint, "echo", "http", new String[] {"a", "1", "b", "x y"}, new String[] {"X-Game", "v2"}, null));
        // A body turns the request into a POST; with no parameters and no headers, the query and
        // the X-Game header both echo as null.
        assertArrayEquals(new String[] {"200", "POST null null {\"score\":3}"},
                HA.doHttpsRequest(endpoint, "echo", "http", NONE, NONE, "{\"score\":3}".getBytes(StandardCharsets.UTF_8)));
        // "é" straddles the 128th byte, so this passes only if the body is decoded as a whole;
        // code 201 shows the status is returned as it came.
        assertArrayEquals(new String[] {"201", "a".repeat(127) + "é"}, HA.doHttpsRequest(endpoint, "wide", "http", NONE, NONE, null));

        // An odd-length parameter array fails, and the failure is reported like any other: "404"
        // with an empty body.
        assertArrayEquals(new String[] {"404", ""}, HA.doHttpsRequest(endpoint, "echo", "http", new String[] {"odd"}, NONE, null));
        // With the server gone the connection fails, and HA returns the same pair instead of
        // throwing.
        server.stop(0);
        assertArrayEquals(new String[] {"404", ""}, HA.doHttpsRequest(endpoint, "echo", "http", NONE, NONE, null));
    }

    @Test
    public void terminateAllEndsTheRequestsInFlight() throws Exception {
        final String[][] result = new String[1][];
        // Runs the blocking request off the test thread and stores its result in the one-element
        // array.
        Thread request = new Thread(() -> result[0] = HA.doHttpsRequest(endpoint, "hang", "http", NONE, NONE, null));
        request.start();
        // Waits until the handler holds the request, so terminateAll acts on a connection that is
        // open.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        HA.terminateAll();
        // Bounded join: if terminateAll did not end the request, the result is still null and the
        // assertion fails instead of the test hanging.
        request.join(5000);
        assertArrayEquals(new String[] {"404", ""}, result[0]);
    }

    @Test
    public void connectionStatusPrefersWifiOverMobile() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and disconnected infos for both network types, swapped in one step at a time.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Both connected: Wi-Fi wins, reported as 1.
        assertEquals(1, HA.connectionStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        // Wi-Fi down and mobile up: 2.
        assertEquals(2, HA.connectionStatus());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
        // Neither connected: 0.
        assertEquals(0, HA.connectionStatus());
    }
}
