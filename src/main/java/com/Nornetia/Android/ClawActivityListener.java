package com.Nornetia.Android;

import android.content.Intent;

/**
 * Receives the results of activities started for a result by the engine's activity.
 */
public interface ClawActivityListener
{
	void onActivityResult(int requestCode, int responseCode, Intent intent);
}
