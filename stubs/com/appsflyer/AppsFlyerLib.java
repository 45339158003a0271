/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (an attribution service; no served version has
 * startTracking/trackEvent): it prints and records what the app sends it.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    /** The developer key that tracking started with, or null. */
    public volatile String devKey;
    public volatile String currencyCode;
    /** Each tracked event: its name, then its values (or null). */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
        System.out.println("AppsFlyer: tracking started for " + application.getPackageName() + " with key " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Object[] {eventName, eventValues});
        System.out.println("AppsFlyer: event " + eventName + " " + eventValues);
    }
}
