/*
 * Robolectric tests of Google Play in-app billing against the fake BillingStore that PlayStore
 * installs. startBilling launches the game, optionally adds the store, and starts billing with a
 * key, then clears recorded calls. Purchases open a purchase screen that the test answers, and the
 * result depends on whether the store has been paid for the item. Consumables such as "gems" end
 * up no longer owned, while "remove_ads" stays owned. Outcomes and their order are read from
 * NativeGame's recorded calls, and release runs after each test.
 */
package com.norlania.inapp.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.midara.city.BootActivity;

import nativegame.NativeGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import support.Game;
import support.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest {
    private ActivityController<BootActivity> activity;
    private BillingStore store;

    @After
    public void release() {
        InAppStore.release();
    }

    /** The game starts billing with its key, as it does at start-up. */
    private void startBilling(boolean withStore) throws Exception {
        activity = Game.launch();
        if (withStore) {
            store = PlayStore.install();
        }
        InAppStore.initBilling();
        InAppStore.CheckBillingSupport("base64-public-key");
        // Billing support reported to native, and IsAvailable, are true only when the store was
        // installed.
        assertEquals(withStore, Game.awaitCall("nativeOnPurchaseSupport")[0]);
        assertEquals(withStore, InAppStore.IsAvailable());
        // Clearing here leaves each test with only the calls made after start-up.
        NativeGame.CALLS.clear();
    }

    /**
     * Prefix of purchase tokens for an item, e.g. "token.gems."; the tests only check that tokens
     * start with it.
     */
    private static String token(String sku) {
        return "token." + sku + ".";
    }

    /**
     * Lists recorded calls as "name firstArg", skipping nativeIsNonConsumable queries, so order
     * checks see only outcomes. It iterates over a copy of the call list.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (NativeGame.Call call : new ArrayList<NativeGame.Call>(NativeGame.CALLS)) {
            if (!call.name.equals("nativeIsNonConsumable")) {
                names.add(call.name + (call.args.length > 0 ? " " + call.args[0] : ""));
            }
        }
        return names;
    }

    @Test
    public void billingIsSupportedOnlyWithTheStoreAndUpdatesAreHeardWhileResumed() throws Exception {
        startBilling(false);
        InAppStore.release();

        startBilling(true);
        store.own("gems");
        // While the activity is resumed, a purchases-updated broadcast reports the owned item as
        // pending.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("gems", Game.awaitCall("nativeOnPurchasePending")[0]);

        activity.pause();
        NativeGame.CALLS.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Idling, sleeping and idling again let any delayed work run, so the empty check below
        // would see a late report.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeGame.calls("nativeOnPurchasePending").isEmpty());
    }

    @Test
    public void purchasesAreConsumedOrKeptAndCancelledOrFailedOnesReported() throws Exception {
        startBilling(true);
        InAppStore.PurchaseProduct("gems", 1);
        // Answering the screen without paying counts as a cancel, reported with the item and
        // quantity 1.
        PlayStore.answerPurchaseScreen(store);
        assertArrayEquals(new Object[] {"gems", 1}, Game.awaitCall("nativeOnPurchaseCancel"));

        store.pay("gems");
        InAppStore.PurchaseProduct("gems", 1);
        PlayStore.answerPurchaseScreen(store);
        Object[] complete = Game.awaitCall("nativeOnPurchaseComplete");
        assertEquals("gems", complete[0]);
        assertTrue(((String) complete[2]).startsWith(token("gems")));
        // A paid consumable is completed with its token and consumed, so the store no longer owns
        // it.
        assertFalse(store.owns("gems"));

        store.pay("remove_ads");
        InAppStore.PurchaseProduct("remove_ads", 1);
        PlayStore.answerPurchaseScreen(store);
        Game.await(() -> NativeGame.calls("nativeOnPurchaseComplete").size() == 2);
        // The non-consumable stays owned after completion.
        assertTrue(store.owns("remove_ads"));

        // already owned: a non-consumable is restored, a consumable consumed and completed
        InAppStore.PurchaseProduct("remove_ads", 1);
        assertEquals("remove_ads", Game.awaitCall("nativeOnPurchaseRestore")[0]);
        store.own("gems");
        InAppStore.PurchaseProduct("gems", 1);
        Game.await(() -> NativeGame.calls("nativeOnPurchaseComplete").size() == 3);
        assertFalse(store.owns("gems"));

        // an item the store does not sell fails, and each purchase queued behind it runs for its own item
        NativeGame.CALLS.clear();
        InAppStore.PurchaseProduct("unknown", 1);
        InAppStore.PurchaseProduct("gems", 1);
        InAppStore.PurchaseProduct("starter_pack", 1);
        PlayStore.answerPurchaseScreen(store);
        PlayStore.answerPurchaseScreen(store);
        // "unknown" fails at once and opens no screen, so the two answered screens belong to gems
        // and starter_pack, which are both cancelled in that order.
        Game.await(() -> NativeGame.calls("nativeOnPurchaseCancel").size() == 2);
        assertEquals(List.of("nativeOnPurchaseFail unknown", "nativeOnPurchaseCancel gems",
                "nativeOnPurchaseCancel starter_pack"), names());
    }

    @Test
    public void subscriptionsAreCheckedBoughtAndAlreadyOwned() throws Exception {
        startBilling(true);
        InAppStore.CheckSubscription("vip");
        // An unowned subscription reports false and a null token.
        assertArrayEquals(new Object[] {"vip", false, null}, Game.awaitCall("nativeOnSubscriptionStatus"));

        InAppStore.PurchaseSubscription("vip");
        PlayStore.answerPurchaseScreen(store);
        assertEquals("vip", Game.awaitCall("nativeOnSubscriptionCancel")[0]);

        store.pay("vip");
        InAppStore.PurchaseSubscription("vip");
        PlayStore.answerPurchaseScreen(store);
        Object[] bought = Game.awaitCall("nativeOnSubscriptionBought");
        assertTrue(((String) bought[1]).startsWith(token("vip")));

        NativeGame.CALLS.clear();
        InAppStore.CheckSubscription("vip");
        // Once bought, the status check returns true with the token from the purchase, and buying
        // again reports already owned with that same token.
        assertArrayEquals(new Object[] {"vip", true, bought[1]}, Game.awaitCall("nativeOnSubscriptionStatus"));
        InAppStore.PurchaseSubscription("vip");
        assertArrayEquals(new Object[] {"vip", bought[1]}, Game.awaitCall("nativeOnSubscriptionAlreadyOwned"));

        InAppStore.PurchaseSubscription("gold");
        // A subscription the store does not sell fails.
        assertEquals("gold", Game.awaitCall("nativeOnSubscriptionFail")[0]);
    }

    @Test
    public void restorePendingConsumeAndQueryRunInTurn() throws Exception {
        startBilling(true);
        store.own("remove_ads");
        store.own("starter_pack");
        // Restore, query and pending check are issued back to back but run in turn, so the call
        // order is restore, then the query block, then the pending check. No item here is reported
        // as pending. "nope" is unknown and gets no entry.
        InAppStore.RestorePurchases();
        InAppStore.QueryProducts(new String[] {"gems", "remove_ads", "nope"});
        InAppStore.CheckPendingTransactions();
        Game.awaitCall("nativeOnQueriedProductsEnd");
        assertEquals(List.of("nativeOnPurchaseRestore remove_ads", "nativeOnPurchaseRestore starter_pack",
                "nativeOnQueriedProductsBegin", "nativeOnQueriedProductsEntry gems",
                "nativeOnQueriedProductsEntry remove_ads", "nativeOnQueriedProductsEnd"), names());
        // Entry arguments are id, title, description and price.
        assertArrayEquals(new Object[] {"gems", "Gems", "A bag of gems", "$0.99"}, NativeGame.calls("nativeOnQueriedProductsEntry").get(0));

        NativeGame.CALLS.clear();
        store.own("gems");
        InAppStore.CheckPendingTransactions();
        // The third argument of the pending call is the receipt that ConsumeProduct later takes.
        String receipt = (String) Game.awaitCall("nativeOnPurchasePending")[2];
        InAppStore.ConsumeProduct("gems", receipt);
        assertArrayEquals(new Object[] {"gems", 1, receipt}, Game.awaitCall("nativeOnPurchaseComplete"));
        InAppStore.ConsumeProduct("gems", receipt);
        // Consuming the same receipt a second time fails.
        assertEquals("gems", Game.awaitCall("nativeOnPurchaseFail")[0]);

        store.own("gems");
        InAppStore.RestorePurchases();
        // Three restores since the clear mean that owned gems are restored again along with the
        // others, and then consumed, while remove_ads stays owned.
        Game.await(() -> NativeGame.calls("nativeOnPurchaseRestore").size() == 3);
        assertEquals(3, NativeGame.calls("nativeOnPurchaseRestore").size());
        assertFalse(store.owns("gems"));
        assertTrue(store.owns("remove_ads"));
    }
}
