/*
 * Sets up a BillingStore with four products so that the game's bind to Google Play's billing
 * service reaches the store, and answers the purchase screens the game opens. install must run
 * before the game binds. answerPurchaseScreen waits for a new IntentSender request on
 * ClawActivityCommon.mActivity, asks the store for the outcome and delivers it through
 * onActivityResult.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.Nornetia.Android.ClawActivityCommon;
import com.android.vending.billing.BillingStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The billing stand-in, installed as Android finds Google Play's billing service. */
public final class PlayStore {
    private PlayStore() {
    }

    public static BillingStore install() {
        Application app = RuntimeEnvironment.getApplication();
        BillingStore store = new BillingStore(app);
        store.addProduct("gems", "inapp", "Gems", "A bag of gems", "$0.99");
        store.addProduct("remove_ads", "inapp", "No ads", "Removes the ads", "$2.99");
        store.addProduct("starter_pack", "inapp", "Starter pack", "Tools to begin with", "$1.99");
        store.addProduct("vip", "subs", "VIP", "Monthly VIP", "$4.99");
        // The resolve entry and the bind mapping both use this same intent, so querying or binding
        // with it finds the store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);
        return store;
    }

    /**
     * The request already answered. Being static, it is kept across calls and across tests, so the
     * wait below needs a different request object from last time.
     */
    private static ShadowActivity.IntentSenderRequest sAnswered;

    /** The next purchase screen closes with the store's answer, which reaches the game's activity. */
    public static void answerPurchaseScreen(BillingStore store) throws Exception {
        Activity activity = ClawActivityCommon.mActivity;
        // Requests are compared by identity, because a screen opened again gives a new request
        // object even when the request code is the same.
        Game.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null
                && shadowOf(activity).getLastIntentSenderRequest() != sAnswered);
        sAnswered = shadowOf(activity).getLastIntentSenderRequest();
        int requestCode = sAnswered.requestCode;
        Intent data = new Intent();
        // The store returns Activity.RESULT_OK only if pay(sku) was called for the item on screen;
        // otherwise it returns RESULT_CANCELED.
        int resultCode = store.answerPurchaseScreen(data);
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
    }
}
