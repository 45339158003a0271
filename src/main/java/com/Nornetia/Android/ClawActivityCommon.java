package com.Nornetia.Android;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared between the engine's activity and the bridges: the running activity, the
 * orientation it applies, and the listeners it dispatches its events to.
 */
public class ClawActivityCommon
{
	public enum Orientation
	{
		USER_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

		final int mRequestedOrientation;

		Orientation(int requestedOrientation)
		{
			mRequestedOrientation = requestedOrientation;
		}
	}

	public static Activity mActivity = null;

	static Orientation sOrientation = null;
	static final List<ClawActivityListener> sListeners = new ArrayList<ClawActivityListener>();
	static final List<ClawActivityCycleListener> sCycleListeners = new ArrayList<ClawActivityCycleListener>();

	/**
	 * The orientation is applied when the activity is created, and at once to a running one.
	 */
	public static void SetSimulateUserOrientation(Orientation orientation)
	{
		sOrientation = orientation;
		if (mActivity != null)
		{
			mActivity.setRequestedOrientation(orientation.mRequestedOrientation);
		}
	}

	public static synchronized void AddListener(ClawActivityListener listener)
	{
		sListeners.add(listener);
	}

	public static synchronized void RemoveListener(ClawActivityListener listener)
	{
		sListeners.remove(listener);
	}

	public static synchronized void AddCycleListener(ClawActivityCycleListener listener)
	{
		sCycleListeners.add(listener);
	}

	public static synchronized void RemoveCycleListener(ClawActivityCycleListener listener)
	{
		sCycleListeners.remove(listener);
	}

	/**
	 * Copies, so that a listener may add or remove listeners while an event is dispatched.
	 */
	static synchronized List<ClawActivityListener> listeners()
	{
		return new ArrayList<ClawActivityListener>(sListeners);
	}

	static synchronized List<ClawActivityCycleListener> cycleListeners()
	{
		return new ArrayList<ClawActivityCycleListener>(sCycleListeners);
	}
}
