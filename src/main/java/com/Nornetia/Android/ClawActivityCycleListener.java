package com.Nornetia.Android;

/**
 * Receives the lifecycle events of the engine's activity (see ClawActivity).
 */
public interface ClawActivityCycleListener
{
	void onActivityCreate();
	void onActivityStart();
	void onActivityResume();
	void onActivityPause();
	void onActivityStop();
	void onActivityRestart();
	void onActivityDestroy();
}
