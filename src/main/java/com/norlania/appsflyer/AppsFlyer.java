/*
 * Forwards analytics events to the AppsFlyer SDK. Tracking must start from Java through
 * reportLaunch(), which sets the initialized flag; initialize() only sets an optional currency
 * code and throws if that flag is not set. Every report method ends in a trackEvent call made with
 * the shared activity's application context, sending an optional "value" entry or, for purchases,
 * a content id, revenue and currency.
 */
package com.norlania.appsflyer;

import android.app.Application;

import com.Nornetia.Android.ClawActivityCommon;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer {
    private static final boolean DEBUG = false;
    private static final String TAG = "AppsFlyer";
    /**
     * Set only by reportLaunch and never cleared; initialize() checks it.
     */
    private static boolean initialized = false;
    
    public static void initialize(String appIdDevKeyString, String isoCurrencyCode) {
        // An empty currency code leaves the SDK's currency unchanged. A null code also passes this
        // test and goes to setCurrencyCode. The code is applied before the initialized check, so
        // it takes effect even when initialize() then throws.
        if (!"".equals(isoCurrencyCode)) {
            AppsFlyerLib.getInstance().setCurrencyCode(isoCurrencyCode);
        }
        if (!initialized) {
            // Tracking must already have been started from Java via reportLaunch().
            throw new RuntimeException("Appsflyer has to be initialized on the java side, call reportLaunch() from your boot / startup activity.");
        }
    }
    
    public static void reportLaunch(Application application, String developerKey) {
        initialized = true;
        AppsFlyerLib.getInstance().startTracking(application, developerKey);
    }
    
    public static void reportInstall() {
        // On Android, we don't maintain any "install & first landing" state.
    }
    
    public static void reportConversionEvent(String event, String value) {
        reportEvent(event, value);
    }
    
    public static void reportRetencyEvent(String event) {
        // Retention events carry no value, so they are sent without parameters.
        reportEvent(event, null);
    }
    
    public static void reportEvent(String event, String value) {
        // A null or empty value sends the event with no parameters; otherwise the value goes in a
        // one-entry map, so ("level_up", "5") sends {"value": "5"}.
        if (value != null && !value.equals("")) {
            Map<String, Object> valueDictionary = new HashMap<String, Object>();
            valueDictionary.put("value", value);
            AppsFlyerLib.getInstance().trackEvent(ClawActivityCommon.mActivity.getApplicationContext(), event, valueDictionary);
        } else {
            AppsFlyerLib.getInstance().trackEvent(ClawActivityCommon.mActivity.getApplicationContext(), event, null);
        }
    }
    
    public static void reportPurchaseCancelled() {
        reportEvent("purchase_canceled", null);
    }
    
    // Reports a purchase with its revenue in USD as an "af_purchase" event.
    public static void reportPurchaseEvent(String id, float value) {
        Map<String, Object> valueDictionary = new HashMap<String, Object>();
        valueDictionary.put(AFInAppEventParameterName.CONTENT_ID, id);
        // The float revenue is boxed to a Float in the parameter map.
        valueDictionary.put(AFInAppEventParameterName.REVENUE, value);
        valueDictionary.put(AFInAppEventParameterName.CURRENCY, "USD");
        AppsFlyerLib.getInstance().trackEvent(ClawActivityCommon.mActivity.getApplicationContext(), "af_purchase", valueDictionary);
    }
}
