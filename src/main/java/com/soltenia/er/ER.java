/*
 * Catches crashes for the host app and hands them to an upload service or a user prompt. Loading
 * the class builds one static handler that registers itself as the process-wide uncaught-exception
 * handler and keeps the previous one so it can pass crashes on. The first init call sets up the
 * native layer with the cache directory and starts a thread that waits for one minidump path. A
 * Java crash or a minidump builds an intent with the crash type, package name, the trace or dump
 * path and the log bytes. The intent goes to Uploader directly, or to ReportRequest when the user
 * is to be asked. sendReport sends the log alone, with no crash.
 */
package com.soltenia.er;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

public class ER
{
	public static final int FLAG_TERMINATE_ON_EXCEPTION = 1;
	/**
	 * Flags are bits and can be ORed together; for example, 3 means terminate and do not ask.
	 */
	public static final int FLAG_DO_NOT_ASK_USER        = 1 << 1;
	
	public static void init(Activity host)
	{
		// Flags 0 means the user is asked, and that path ends the process whatever
		// FLAG_TERMINATE_ON_EXCEPTION says.
		er.init(host, 0);
	}
	
	public static void init(Activity host, int flags)
	{
		er.init(host, flags);
	}
	
	public static void dispose()
	{
		// Only the native side is torn down; the Java handler stays installed and the thread field
		// keeps its value.
		cleanup();
	}
	
    public static void sendReport(Context ctx)
    {
    	byte[] log = Log.getLog();
    	
    	Intent i = new Intent();
        i.setClassName(ctx.getPackageName(), Uploader.class.getName());
        // CRASH_REPORT makes Uploader send only the device, app and log fields.
        i.putExtra(Uploader.EXTRA_CRASH_TYPE, CRASH_REPORT);
        i.putExtra(Uploader.EXTRA_PROJECT_NAME, ctx.getPackageName());
        // The log extra is added only when there are bytes, so Uploader's hasExtra check skips an
        // empty log.
        if(log != null && log.length > 0)
        	i.putExtra(Uploader.EXTRA_LOG, log);
        ctx.startService(i);
    }

    
    
    private static final String TAG = "ER";
	
	/**
	 * Built when the class loads, so the handler is active before init is ever called.
	 */
	private static ERImpl er = new ERImpl();
	
	private static class ERImpl implements Thread.UncaughtExceptionHandler, Runnable
	{
		/**
		 * Held weakly so the handler does not keep a finished activity alive; get() can return
		 * null, and the handlers check for that.
		 */
		WeakReference<Activity> activity;
		
		/**
		 * A non-null thread marks setup as done, so later init calls only replace the activity and
		 * the flags.
		 */
		Thread thread;
		int flags;
		
		Thread.UncaughtExceptionHandler defHandler;
		
		public ERImpl()
		{
			defHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		
		public void init(Activity host, int flags)
		{
			// Synchronized so that two concurrent init calls cannot both run setup and start a
			// second thread.
			synchronized (this)
			{
				// set before the minidump thread starts, which reads them
				this.activity = new WeakReference<Activity>(host);
				this.flags = flags;
				if (thread == null)
				{
					setup(host.getCacheDir().toString());
					thread = new Thread(this);
					thread.start();
				}
			}
		}
		
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			Activity activity = this.activity.get();
			if (activity != null)
			{
				byte[] log = Log.getLog();
				
				String tr = getStackTrace(e);
				// Passing null deletes every .dmp file, because a Java crash has no dump of its
				// own to keep.
				cleanupMinidumps(null);
				if (FLAG_DO_NOT_ASK_USER == (flags & FLAG_DO_NOT_ASK_USER))
				{
					Intent i = new Intent();
			        i.setClassName(activity.getPackageName(), Uploader.class.getName());
			        i.putExtra(Uploader.EXTRA_CRASH_TYPE, CRASH_JAVA);
			        i.putExtra(Uploader.EXTRA_PROJECT_NAME, activity.getPackageName());
			        i.putExtra(Uploader.EXTRA_STACK_TRACE, tr);
			        if(log != null && log.length > 0)
			        	i.putExtra(Uploader.EXTRA_LOG, log);
			        activity.startService(i);
					// Once the upload service has started, the process is either killed at once or
					// the crash is passed to the previous handler.
					if (FLAG_TERMINATE_ON_EXCEPTION == (flags & FLAG_TERMINATE_ON_EXCEPTION))
					{
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					else
					{
						defHandler.uncaughtException(t, e);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setClassName(activity.getPackageName(), ReportRequest.class.getName());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					i.putExtra(Uploader.EXTRA_CRASH_TYPE, CRASH_JAVA);
					i.putExtra(Uploader.EXTRA_PROJECT_NAME, activity.getPackageName());
					i.putExtra(Uploader.EXTRA_STACK_TRACE, tr);
					if(log != null && log.length > 0)
			        	i.putExtra(Uploader.EXTRA_LOG, log);
					// The prompt runs as a new task kept out of recents, so it can outlive the
					// process killed just below.
					activity.finish();
					activity.startActivity(i);
					// the report request runs in its own task - terminate this process
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			else
			{
				Log.w(TAG, "No host activity - cannot start uploader/request");
				if (FLAG_TERMINATE_ON_EXCEPTION == (flags & FLAG_TERMINATE_ON_EXCEPTION))
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				else
				{
					defHandler.uncaughtException(t, e);
				}
			}
		}

		/**
		 * Runs on the watcher thread; every Throwable is caught so a failed hand-off does not
		 * itself raise an uncaught exception.
		 */
		private void handleNativeCrash(String dump)
		{
			try
			{
				Activity activity = this.activity.get();
				if (activity != null)
				{
					byte[] log = Log.getLog();
					// Keeps the dump being reported; Uploader deletes it after a successful
					// upload, and ReportRequest deletes it on cancel.
					cleanupMinidumps(dump);
					if (FLAG_DO_NOT_ASK_USER == (flags & FLAG_DO_NOT_ASK_USER))
					{
						Intent i = new Intent(activity, Uploader.class);
						i.putExtra(Uploader.EXTRA_CRASH_TYPE, CRASH_NATIVE);
						i.putExtra(Uploader.EXTRA_PROJECT_NAME, activity.getPackageName());
						i.putExtra(Uploader.EXTRA_MINIDUMP_PATH, dump);
						if(log != null && log.length > 0)
				        	i.putExtra(Uploader.EXTRA_LOG, log);
						activity.startService(i);
					}
					else
					{
						Intent i = new Intent(activity, ReportRequest.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						i.putExtra(Uploader.EXTRA_CRASH_TYPE, CRASH_NATIVE);
						i.putExtra(Uploader.EXTRA_PROJECT_NAME, activity.getPackageName());
						i.putExtra(Uploader.EXTRA_MINIDUMP_PATH, dump);
						if(log != null && log.length > 0)
				        	i.putExtra(Uploader.EXTRA_LOG, log);
						activity.startActivity(i);
					}
				}
				else
				{
					Log.w(TAG, "No host activity - cannot start uploader/request");
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		private void cleanupMinidumps(String current)
		{
			try
			{
				File currentFile = null;
				// A null activity or directory throws here, and the catch below ignores it.
				File rootDir = activity.get().getExternalFilesDir(null);
				if (current != null)
				{
					currentFile = new File(current);
				}
				File[] minidumps = rootDir.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return pathname.getName().endsWith(".dmp");
					}
				});
				if (minidumps != null)
				{
					for (File f: minidumps)
					{
						// File.equals(null) is false, so with no current file every match is
						// deleted.
						if (!f.equals(currentFile))
						{
							f.delete();
						}
					}
				}
			}
			catch(Throwable e)
			{
				// swallow
			}
		}

		@Override
		public void run()
		{
			// No loop: the thread handles at most one dump and then ends.
			String dump = getMinidump();
			if (dump != null)
			{
				handleNativeCrash(dump);
				// Tells the native side the dump was handled only after the intent has been
				// started.
				notifyMinidumpProcessed(dump);
			}
		}
	}
	
	private native static void setup(String cache);
	private native static void cleanup();
	private native static String getMinidump();
	private native static void notifyMinidumpProcessed(String path);
	
	static String getStackTrace(Throwable e)
	{
		StringWriter buf = new StringWriter();
		PrintWriter err = new PrintWriter(buf);
		e.printStackTrace(err);
		return buf.getBuffer().toString();
	}

	/**
	 * A TreeMap keeps the keys sorted. If the package lookup fails, the version fields fall back
	 * to "-" and "-1".
	 */
	static Map<String, String> collectInfo(Context ctx)
	{
		TreeMap<String, String> props = new TreeMap<String, String>();

		props.put("sdk_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
		props.put("os_version", System.getProperty("os.version"));
		props.put("build_type", android.os.Build.TYPE);
		props.put("device", android.os.Build.DEVICE);
		props.put("device_model", android.os.Build.MODEL);
		props.put("abi", android.os.Build.CPU_ABI);
		try
		{
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			props.put("app_version", pi.versionName);
			props.put("app_version_code", String.valueOf(pi.versionCode));
		}
		catch(Throwable e)
		{
			props.put("app_version", "-");
			props.put("app_version_code", "-1");
		}
		
		return props;
	}
	
	/**
	 * These codes travel as EXTRA_CRASH_TYPE, and both ReportRequest and Uploader choose their
	 * handling by them.
	 */
	public static final int CRASH_NATIVE = 0;
	public static final int CRASH_JAVA   = 1;
	public static final int CRASH_REPORT = 2;
}
