/*
 * Makes the running activity the shared ClawActivityCommon.mActivity and applies any orientation
 * set through ClawActivityCommon before creation. Each lifecycle callback calls super first and
 * then forwards the event to every registered cycle listener. Activity results go to the separate
 * ClawActivityListener list. Both lists are read as fresh copies at each event, so a listener
 * added during a dispatch is first called on the next event.
 */
package com.Nornetia.Android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The engine's activity: it becomes ClawActivityCommon.mActivity, applies the requested
 * orientation, and passes its lifecycle events and activity results on to the registered
 * listeners.
 */
public class ClawActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This is assigned before super.onCreate, so any SetSimulateUserOrientation call from here
		// on reaches this activity at once.
		ClawActivityCommon.mActivity = this;
		// A null sOrientation leaves the activity's own orientation setting in place.
		if (ClawActivityCommon.sOrientation != null)
		{
			setRequestedOrientation(ClawActivityCommon.sOrientation.mRequestedOrientation);
		}
		super.onCreate(savedInstanceState);
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityCreate();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityStart();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityRestart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityPause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityStop();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		for (ClawActivityCycleListener l : ClawActivityCommon.cycleListeners())
		{
			l.onActivityDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every registered ClawActivityListener sees every result, so each one has to check
		// requestCode itself.
		super.onActivityResult(requestCode, resultCode, data);
		for (ClawActivityListener l : ClawActivityCommon.listeners())
		{
			l.onActivityResult(requestCode, resultCode, data);
		}
	}
}
