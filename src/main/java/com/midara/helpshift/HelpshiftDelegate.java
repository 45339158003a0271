package com.midara.helpshift;

import com.helpshift.support.Support;

import java.io.File;

/**
 * Forwards SDK session events to native code. sIsOpen is read by HelpshiftBridge.handlePush so
 * pushes are not counted while support is on screen.
 */
public class HelpshiftDelegate implements Support.Delegate {
	public static  boolean sIsOpen = false;
	@Override
	public void sessionBegan() {
		HelpshiftBridge.Log("sessionBegan");
		HelpshiftBridge.notifyOpened();
		sIsOpen = true;
		// reset the manual count once support is opened
		HelpshiftBridge.sSupportManualMsgCount = 0;

	}

	@Override
	public void sessionEnded() {
		HelpshiftBridge.Log("sessionEnded");
		HelpshiftBridge.notifyClosed();
		sIsOpen = false;
	}

	@Override
	public void newConversationStarted(String newConversationMessage) {
		HelpshiftBridge.Log("newConversationStarted");
		HelpshiftBridge.notifyNewConversationStarted();
	}

	@Override
	public void conversationEnded() {
		HelpshiftBridge.Log("conversationEnded");
		HelpshiftBridge.notifyConversationEnded();
	}

	@Override
	public void userRepliedToConversation(String newMessage) {
		HelpshiftBridge.Log("userRepliedToConversation");
		// Accept and reject are recognised only by these exact texts. Any other text is reported
		// as an ordinary reply.
		if (newMessage.equals("User accepted the solution")) {
			HelpshiftBridge.notifyConversationRepliedAccept();
		} else {
			if (newMessage.equals("User rejected the solution")) {
				HelpshiftBridge.notifyConversationRepliedRejected();
			} else {
				HelpshiftBridge.notifyConversationReplied();
			}
		}
	}

	@Override
	public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {
		HelpshiftBridge.Log("userCompletedCustomerSatisfactionSurvey");
	}

	@Override
	public void displayAttachmentFile(File attachmentFile) {
		HelpshiftBridge.Log("displayAttachmentFile");
	}

	@Override
	public void didReceiveNotification(int newMessagesCount) {
		HelpshiftBridge.Log("didReceiveNotification " + newMessagesCount);
		// A zero count is not forwarded.
		if (newMessagesCount > 0) {
			HelpshiftBridge.notifyReceiveNotification(newMessagesCount);
		}
	}

}
