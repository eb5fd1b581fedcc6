/*
 * Tests DnsManager's URL lookup against a local dnsmasq process that is started once for the whole
 * class on port 53535. The server's address is handed over through the "dns.server" system
 * property. Before each test, reflection clears the singleton and its static cache, so every test
 * starts fresh. Each lookup goes through find, which returns a Recorder holding the callback
 * results. await polls a condition while draining the Robolectric main looper, so work posted
 * there runs.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs DnsManager under Robolectric against the zone that Debian's dnsmasq serves from src/test/resources/dnsmasq.conf. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final int PORT = 53535;
    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "-C", "src/test/resources/dnsmasq.conf")
                .inheritIO().start();
        // Publishes the local server's address before any test runs.
        System.setProperty("dns.server", "127.0.0.1:" + PORT);
        // Tries a TCP connect every 100 ms until dnsmasq accepts one. After 101 failed attempts,
        // about 10 s, the last IOException is rethrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsmasq() {
        dnsmasq.destroy();
    }

    @Before
    public void resetDnsManager() throws Exception {
        // A null receiver sets a static field. Replacing the cache with an empty map keeps zone
        // values from one test out of the next.
        field("instance").set(null, null);
        field("cache").set(null, new HashMap<>());
    }

    @Test
    public void answersDefaultAtOnceThenZoneValue() throws Exception {
        // This is asserted without awaiting, so the default must reach the recorder during the
        // call itself.
        assertEquals(List.of("https://www.portal.example/gestion/api/v1"), find(DnsManager.SERVER_API_URL).urls);
        awaitZoneValue();
        // Once the cache holds the zone value, a new lookup returns it instead of the default.
        assertEquals(List.of("https://api.zone.example/v2"), find(DnsManager.SERVER_API_URL).urls);
        // the zone omits SERVER_URL: its default stays
        assertEquals(List.of("https://www.portal.example/"), find(DnsManager.SERVER_URL).urls);
    }

    @Test
    public void answersKeyOnlyTheZoneHolds() throws Exception {
        Recorder recorder = find("zoneOnlyUrl");
        // The answer only comes after the zone is read, so the test waits for it.
        await(() -> !recorder.urls.isEmpty());
        assertEquals(List.of("https://zone.example/only"), recorder.urls);
    }

    @Test
    public void missingUrlGivesErrorByNetworkState() throws Exception {
        // the zone's empty value is cached with the rest, and is still no URL
        find(DnsManager.SERVER_API_URL);
        // Waiting until the zone is cached makes the errors below reflect the zone's content, not
        // a pending fetch.
        awaitZoneValue();
        for (String key : new String[] {"absentUrl", "emptyUrl"}) {
            Recorder recorder = find(key);
            // code stays 0 until onError runs, because an int field defaults to 0.
            await(() -> recorder.code != 0);
            assertEquals("No URL for " + key + " in the DNS zone urls.config.example", recorder.message);
            assertEquals(-2, recorder.code);
        }
        // Removing the active network makes the same missing key yield the -1 connection error
        // instead of -2.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder recorder = find("absentUrl");
        await(() -> recorder.code != 0);
        assertEquals("No Internet connection", recorder.message);
        assertEquals(-1, recorder.code);
    }

    private Recorder find(String key) {
        Recorder recorder = new Recorder();
        DnsManager.getInstance().findUrlFromDns(context, key, recorder);
        return recorder;
    }

    private static void awaitZoneValue() throws InterruptedException {
        // Polls the private static cache until it maps SERVER_API_URL to the zone's value.
        await(() -> "https://api.zone.example/v2".equals(((Map<?, ?>) get("cache")).get(DnsManager.SERVER_API_URL)));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s. Each round idles the main looper so that posted
        // callbacks get delivered.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the time limit.
        assertTrue(done.getAsBoolean());
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = DnsManager.class.getDeclaredField(name);
        // Needed because the fields read and written here are private to DnsManager.
        field.setAccessible(true);
        return field;
    }

    private static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked exception, because a BooleanSupplier lambda cannot throw one.
            throw new AssertionError(e);
        }
    }

    /**
     * urls keeps every found URL in call order. message and code keep only the last error, and
     * code 0 means none has arrived.
     */
    private static class Recorder implements GetUrlCallback {
        final List<String> urls = new ArrayList<>();
        String message;
        int code;

        @Override
        public void onUrlFound(String url) {
            urls.add(url);
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
}
