/*
 * Robolectric tests of the AppsFlyer wrapper. The test reads back what the wrapper passed to the
 * AppsFlyerLib instance, namely its recorded events list and its currencyCode. Each event is
 * recorded as a name together with a value map or null. initialize sets the currency even when it
 * throws before the game has launched.
 */
package com.norlania.appsflyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * Returns the most recently recorded event as [name, values].
     */
    private static Object[] lastEvent() {
        return AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
    }

    /**
     * Takes alternating keys and values; the count must be even, or pairs[i + 1] runs past the
     * end.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    public void initializeSetsTheCurrencyAndFailsBeforeTheLaunchReport() throws Exception {
        // Resets the private static initialized flag through reflection so that initialize behaves
        // as on a first call.
        Field initialized = AppsFlyer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        try {
            AppsFlyer.initialize("key", "EUR");
            fail("initialize before reportLaunch must throw");
        } catch (RuntimeException expected) {
            assertEquals("EUR", AppsFlyerLib.getInstance().currencyCode);
        }
        Game.launch();
        AppsFlyer.initialize("key", "GBP");
        // An empty currency does not overwrite the currency already set, so "GBP" remains.
        AppsFlyer.initialize("key", "");
        assertEquals("GBP", AppsFlyerLib.getInstance().currencyCode);
    }

    @Test
    public void eventsGoToTheTrackerWithTheirValues() {
        Game.launch();
        AppsFlyer.reportEvent("level_up", "7");
        assertArrayEquals(new Object[] {"level_up", map("value", "7")}, lastEvent());
        AppsFlyer.reportConversionEvent("tutorial", "");
        // An empty value, like events that take no value, is recorded with null instead of a map.
        assertArrayEquals(new Object[] {"tutorial", null}, lastEvent());
        AppsFlyer.reportRetencyEvent("day_2");
        assertArrayEquals(new Object[] {"day_2", null}, lastEvent());
        AppsFlyer.reportPurchaseCancelled();
        assertArrayEquals(new Object[] {"purchase_canceled", null}, lastEvent());
        AppsFlyer.reportPurchaseEvent("gems_100", 4.99f);
        // A purchase is recorded as af_purchase with the product id, the float revenue and the
        // currency "USD".
        assertArrayEquals(new Object[] {"af_purchase", map("af_content_id", "gems_100", "af_revenue", 4.99f, "af_currency", "USD")},
                lastEvent());
    }
}
