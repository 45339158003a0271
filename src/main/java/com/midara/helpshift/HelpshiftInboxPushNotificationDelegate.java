/*
 * When a Helpshift campaign inbox push notification is tapped, this brings the app back to the
 * front. It starts the package's own launch activity and adds extras that mark the launch as
 * coming from a Helpshift campaign, along with the tapped message's identifier.
 */
package com.midara.helpshift;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.helpshift.campaigns.delegates.InboxPushNotificationDelegate;

public class HelpshiftInboxPushNotificationDelegate implements InboxPushNotificationDelegate {

    @Override
    public void onInboxMessagePushNotificationClicked(String messageIdentifier) {
        HelpshiftBridge.Log("onInboxMessagePushNotificationClicked");
        // With no bridge context set, the tap is only logged and nothing is launched.
        if(HelpshiftBridge.mContext != null)
        {
            PackageManager pm = HelpshiftBridge.mContext.getPackageManager();
            Intent pmIntent = pm.getLaunchIntentForPackage(HelpshiftBridge.mContext.getPackageName());
            // The support tag extra uses the same constant as both key and value, so a receiver
            // only needs to check that the value is present.
            pmIntent.putExtra(Consts.HS_SUPPORT_TAG,Consts.HS_SUPPORT_TAG);
            Bundle data = new Bundle();
            data.putBoolean(Consts.HS_CAMPAIGN_KEY, true);
            data.putString("messageIdentifier", messageIdentifier);
            // The campaign flag and message identifier travel as a nested Bundle under the
            // notification data key, not as top-level extras.
            pmIntent.putExtra(Consts.NOTIFICATION_JSON_DATA_KEY, data);
            HelpshiftBridge.mContext.startActivity(pmIntent);
        }
    }
}
