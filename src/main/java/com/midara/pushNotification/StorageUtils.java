/*
 * Keeps push-related values in one private SharedPreferences file. It holds two string sets of
 * tracking ids (tapped and in-game), one set of reward tokens, and scalar sound, vibration and
 * layout-prefix settings. Set updates copy the stored set into a new TreeSet, change the copy and
 * write it back with commit(). The check methods read extras from an activity's launching intent
 * and store what they find. The list methods return the stored sets as arrays.
 */
package com.midara.pushNotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.IntentUtils;

import java.util.Set;
import java.util.TreeSet;

public class StorageUtils {

	private static final String TAG = "StorageUtils";

	
	/**
	 * Removes one reward token; when the set is absent or lacks the token, nothing is written.
	 */
	public static void removePayload(String payload) {
		Utils.log(TAG, "remove()");
    	SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        Set<String> tokensSet = prefs.getStringSet(Consts.TOKENS_KEY, null);
        if (tokensSet != null && tokensSet.contains(payload)) {
			Utils.log(TAG, "key exists");
        	// Edits a copy because the set returned by getStringSet must not be modified in place.
        	TreeSet<String> modified = new TreeSet<String>(tokensSet);
        	
        	modified.remove(payload);
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		editor.putStringSet(Consts.TOKENS_KEY, modified);
    		// commit() writes synchronously, so the change is persisted when this method returns.
    		editor.commit();
        }
	}
	
	/**
	 * Check if Intent that launch this activity contains data for new push reward token.
	 * This method does not interact with any google play services data. Token's are saved locally.
	 */
	public static void checkForPushReward(Activity activity){
		Utils.log(TAG, "checkForPushReward()");
		Intent intent = activity.getIntent();
		// A token found in the intent is added to the token set, then native code is told through
		// the bridge. Seeing the same intent again adds nothing, since sets drop duplicates, but
		// the callback fires again.
		String rewardToken = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_TOKEN_REWARD_KEY);
		if(rewardToken != null){
			storeRewardToken(activity,rewardToken);
			NotificationBridge.sendNotificationRewardTokenReceivedCallback();
		}
	}
	
	/**
	 * Check if Intent that launch this activity contains tracking id.
	 * This method does not interact with any google play services data. Tracking id's are saved locally.
	 */
	public static String checkForTrackingIds(Activity activity){
		Utils.log(TAG, "checkForTrackingIds()");
		Intent intent = activity.getIntent();
		// Stores into the tapped (non-in-game) set. It returns the id, or "" when the extra is
		// absent, and handleIntent() passes that value straight to native code.
		String pushTrackingId = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_TRACKING_ID_KEY);
		if(pushTrackingId != null){
			Utils.log(TAG, "received push trackingId:" + pushTrackingId);
			storeTrackingIds(activity,pushTrackingId,false);
		}
		else {
			pushTrackingId = "";
		}
		return pushTrackingId;
	}

	/**
	 * Listing rewardTokens
	 * 
	 */
	public static String[] listPushes(){
		Utils.log(TAG, "listPushes()");
		SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	Set<String> tokensSet = prefs.getStringSet(Consts.TOKENS_KEY, null);
    	String[] tokens;
    	// A missing set yields an empty array, never null; element order is whatever the stored
    	// set iterates.
    	if(tokensSet != null)
    	{
    		tokens = new String[tokensSet.size()];
    		tokens = tokensSet.toArray(tokens);
    	}
    	else
    	{
    		tokens = new String[0];
    	}
    	return tokens;
	}

	/**
	 * Listing trackingIds
	 * 
	 */
	public static String[] listTrackingIds(boolean isInGame){
		Utils.log(TAG, "listTrackingIds()");
		SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	// isInGame picks the set filled by the silent path (true) or by tapped notifications
    	// through checkForTrackingIds (false).
    	Set<String> trackingIdsSet = prefs.getStringSet(isInGame ? Consts.TRACKINGS_INGAME_KEY : Consts.TRACKINGS_KEY, null);
    	String[] trackingIds;
    	if(trackingIdsSet != null)
    	{
    		trackingIds = new String[trackingIdsSet.size()];
    		trackingIds = trackingIdsSet.toArray(trackingIds);
    	}
    	else
    	{
    		trackingIds = new String[0];
    	}
    	return trackingIds;
	}
	
	
	/**
	 * Remove trackingId from list
	 */
	public static void removeTrackingId(String trackingId) {
		Utils.log(TAG, "remove(): " + trackingId);
    	SharedPreferences prefs = ClawActivityCommon.mActivity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	Set<String> toEditSet = null;
    	String setKey = null; 
        Set<String> trackingIdsSet = prefs.getStringSet(Consts.TRACKINGS_KEY, null);
        Set<String> trackingIdsIngameSet = prefs.getStringSet(Consts.TRACKINGS_INGAME_KEY, null);
        
        // Only the first set holding the id is edited, tapped set first. For example, an id stored
        // in both sets leaves the in-game copy after one call.
        if (trackingIdsSet != null && trackingIdsSet.contains(trackingId)) {
        	toEditSet = trackingIdsSet;
        	setKey = Consts.TRACKINGS_KEY;
        }
        if (toEditSet == null && trackingIdsIngameSet != null && trackingIdsIngameSet.contains(trackingId)) {
        	toEditSet = trackingIdsIngameSet;
        	setKey = Consts.TRACKINGS_INGAME_KEY;
        }
        
        if (toEditSet != null) {
			Utils.log(TAG, "key exists");
        	TreeSet<String> modified = new TreeSet<String>(toEditSet);
        	
        	modified.remove(trackingId);
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		editor.putStringSet(setKey, modified);
    		editor.commit();
			Utils.log(TAG, "key deleted and saved");
        }
	}
	
	public static void storeTrackingIds(Activity activity, String trackingId, boolean isInGame) {
		Utils.log(TAG, "store push trackingId");
    	SharedPreferences prefs = activity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        Set<String> trackingIds = prefs.getStringSet(isInGame ? Consts.TRACKINGS_INGAME_KEY : Consts.TRACKINGS_KEY, null);
        // Builds a new set instead of adding to the returned one. Storing an id that is already
        // present rewrites the same contents.
        TreeSet<String> newTrackingIds = new TreeSet<String>();
		if (trackingIds != null) {
			newTrackingIds.addAll(trackingIds);
		}
		// TreeSet rejects null, so callers here check the id before calling.
		newTrackingIds.add(trackingId);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putStringSet(isInGame ? Consts.TRACKINGS_INGAME_KEY : Consts.TRACKINGS_KEY, newTrackingIds);
    	editor.commit();
		Utils.log(TAG, "stored push trackingId done for id " + trackingId);
	}
	
	public static void storeRewardToken(Activity activity, String rewardToken){
		Utils.log(TAG, "received push rewardToken");
    	SharedPreferences prefs = activity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        Set<String> tokens = prefs.getStringSet(Consts.TOKENS_KEY, null);
        TreeSet<String> newTokens = new TreeSet<String>();
		if (tokens != null) {
			newTokens.addAll(tokens);
		}
		// Same copy-and-replace pattern as storeTrackingIds, on the token set; a duplicate token
		// leaves the set unchanged.
		newTokens.add(rewardToken);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putStringSet(Consts.TOKENS_KEY, newTokens);
    	editor.commit();
		Utils.log(TAG, "stored push rewardToken done");
	}
	
	public static void storeSoundPath(String soundPath, Context ctx) {
    	// Takes a Context rather than using the current activity, so the bridge can pass the
    	// application context.
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(Consts.NOTIFICATION_SOUND_PATH_KEY, soundPath);
    	editor.commit();
		Utils.log(TAG, "stored soundPath: " + soundPath);
	}
	
	public static String getSoundPath(Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        // Null when never stored; only a stored path is logged.
        String soundPath = prefs.getString(Consts.NOTIFICATION_SOUND_PATH_KEY, null);
        if(soundPath != null) {
        	Utils.log(TAG, "getSoundPath: " + soundPath);
        }
        return soundPath;
	}
	
	public static void storeVibrationSettings(boolean isVibrationsEnabled, Context ctx){
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(Consts.NOTIFICATION_VIBRATION_KEY, isVibrationsEnabled);
    	editor.commit();
		Utils.log(TAG, "stored vibration settings: " + isVibrationsEnabled);
	}
	
	public static boolean getVibrationSettings(Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        // Vibration defaults to enabled when nothing was stored.
        boolean isVibrationsEnabled = prefs.getBoolean(Consts.NOTIFICATION_VIBRATION_KEY, true);
        Utils.log(TAG, "getVibrationSettings: " + isVibrationsEnabled);
        return isVibrationsEnabled;
	}
	
	public static void storeLocalLayoutPrefix(String layoutPrefix, Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(Consts.NOTIFICATION_LOCAL_LAYOUT_PREFIX_KEY, layoutPrefix);
    	editor.commit();
		Utils.log(TAG, "stored local layout prefix: " + layoutPrefix);
	}
	
	public static String getLocalLayoutPrefix(Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        // Returns "local" until storeLocalLayoutPrefix() has run.
        String layoutPrefix = prefs.getString(Consts.NOTIFICATION_LOCAL_LAYOUT_PREFIX_KEY, "local");
        Utils.log(TAG, "getLocalLayoutPrefix: " + layoutPrefix);
        return layoutPrefix;
	}
	
	public static void storeDownloadedLayoutPrefix(String layoutPrefix, Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(Consts.NOTIFICATION_DOWNLOADED_LAYOUT_PREFIX_KEY, layoutPrefix);
    	editor.commit();
		Utils.log(TAG, "stored downloaded layout prefix: " + layoutPrefix);
	}
	
	public static String getDownloadedLayoutPrefix(Context ctx) {
    	SharedPreferences prefs = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        // Returns "remote" until storeDownloadedLayoutPrefix() has run.
        String layoutPrefix = prefs.getString(Consts.NOTIFICATION_DOWNLOADED_LAYOUT_PREFIX_KEY, "remote");
        Utils.log(TAG, "getDownloadedLayoutPrefix: " + layoutPrefix);
        return layoutPrefix;
	}
}
