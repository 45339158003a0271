/*
 * Receives Helpshift campaign inbox callbacks and logs each event name through
 * HelpshiftBridge.Log. Only the message-added event goes further: it notifies
 * HelpshiftBridge.onInboxMessageAdded.
 */
package com.midara.helpshift;

import com.helpshift.campaigns.delegates.InboxMessageDelegate;
import com.helpshift.campaigns.models.InboxMessage;

public class HelpshiftInboxMessageDelegate implements InboxMessageDelegate 
 {
    @Override
    public void inboxMessageAdded(InboxMessage inboxMessage) {
        HelpshiftBridge.Log("inboxMessageAdded");
        // The InboxMessage itself is not forwarded. The bridge only learns that a new message
        // arrived, and must query Helpshift for its contents.
        HelpshiftBridge.onInboxMessageAdded();
    }

    @Override
    public void inboxMessageDeleted(String messageIdentifier) {
        HelpshiftBridge.Log("inboxMessageDeleted");
    }

    @Override
    public void inboxMessageMarkedAsRead(String messageIdentifier) {
        HelpshiftBridge.Log("inboxMessageMarkedAsRead");
    }

    @Override
    public void inboxMessageMarkedAsSeen(String messageIdentifier) {
        HelpshiftBridge.Log("inboxMessageMarkedAsSeen");
    }

    @Override
    public void iconImageDownloaded(String messageIdentifier) {
        HelpshiftBridge.Log("iconImageDownloaded");
    }

    @Override
    public void coverImageDownloaded(String messageIdentifier) {
        HelpshiftBridge.Log("coverImageDownloaded");
    }
 };
