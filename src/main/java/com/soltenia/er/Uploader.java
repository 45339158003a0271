/*
 * Uploads one crash report for each intent it receives, as multipart form data. IntentService runs
 * each intent on its worker thread, one at a time. A new CrashUploader is made for each intent,
 * then filled with device and app details, the crash type, project, optional description and log.
 * A part chosen by crash type follows: the minidump file for native crashes, the trace text for
 * Java crashes, and nothing for plain reports. After a successful finish the minidump file is
 * deleted. An IOException is logged, and the dump is kept.
 */
package com.soltenia.er;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Service for error reports uploading
 * 
 * How to configure:
 * 1. Add INTERNET permission to your manifest:
 * 	<uses-permission android:name="android.permission.INTERNET" />
 * 2. Add to your AndroidManifest.xml inside <application>:
 * 	<service android:name="com.soltenia.er.Uploader"/>
 * 
 * How to use:
 * In your Activity call ER.init(...) 
 *
 */
public class Uploader extends IntentService
{
    /**
     * Keys shared with ER and ReportRequest, which put the extras under these names.
     */
    public static final String EXTRA_PROJECT_NAME = "project_name";
    public static final String EXTRA_DESCRIPTION = "problem_description";
    public static final String EXTRA_MINIDUMP_PATH = "minidump_path";
    public static final String EXTRA_STACK_TRACE = "stack_trace";
    public static final String EXTRA_CRASH_TYPE = "crash_type";
    public static final String EXTRA_LOG = "log";
    private static final String TAG = "ER::Uploader";
    
    /**
     * Uploader for multipart data *
     */
    private static CrashUploader mCrashUploader = null;
    private static final String SERVICE_URL = "https://crashlog.example/upload/";
    
    public Uploader()
    {
        // The name is used for the service's worker thread.
        super("er.uploader");
    }
    
    @Override
	protected void onHandleIntent(Intent intent)
	{
	    android.util.Log.d(TAG, "Processing error report upload");
	    try
	    {
	        // Must be assigned before collectInfo, which writes into this static field.
	        mCrashUploader = new CrashUploader(SERVICE_URL, "utf-8");
	        collectInfo();
	        mCrashUploader.addFormField(EXTRA_CRASH_TYPE,
	                String.valueOf(intent.getIntExtra(EXTRA_CRASH_TYPE, -1)));
	        mCrashUploader.addFormField("project", intent.getStringExtra(EXTRA_PROJECT_NAME));
	        if(intent.hasExtra(EXTRA_DESCRIPTION))
	            mCrashUploader.addFormField("desc", intent.getStringExtra(EXTRA_DESCRIPTION));
	        if(intent.hasExtra(EXTRA_LOG))
	        	mCrashUploader.addByteArrayPart("log", intent.getByteArrayExtra(EXTRA_LOG));

	        int crashType = intent.getIntExtra(EXTRA_CRASH_TYPE, -1); 
	        switch(crashType)
	        {
	        case ER.CRASH_NATIVE:
	            mCrashUploader.addFilePart("minidump",
	                    new java.io.File(intent.getStringExtra(EXTRA_MINIDUMP_PATH)));
	            break;
	        case ER.CRASH_JAVA:
	            mCrashUploader.addFormField("stacktrace", intent.getStringExtra(EXTRA_STACK_TRACE));
	            break;
	        // A plain report adds no extra part and is still sent.
	        case ER.CRASH_REPORT: // use default empty crash report
	            break;
	        default:
	            // invalid crash code
	            throw new RuntimeException("Invalid crash type");
	        }

	        // finalizes the request
	        mCrashUploader.finish();
	        
	        android.util.Log.d(TAG, "ER uploaded: " + mCrashUploader.getResponseCode());
	        
	        if (intent.getIntExtra(EXTRA_CRASH_TYPE, -1) == ER.CRASH_NATIVE)
	        {
	            // Reached only when finish and getResponseCode threw no IOException, so a failed
	            // upload leaves the dump on disk.
	            new File(intent.getStringExtra(EXTRA_MINIDUMP_PATH)).delete();
	        }

        } catch (IOException ex)
        {
            android.util.Log.e(TAG, "Unable to upload minidump", ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds the same fields as ER.collectInfo, plus fingerprint and serial, straight to the upload.
     * If the package is not found, app_version becomes "-" and app_version_code becomes "-1".
     */
    private void collectInfo()
    {
        mCrashUploader.addFormField("sdk_version",String.valueOf(android.os.Build.VERSION.SDK_INT));
        mCrashUploader.addFormField("os_version", System.getProperty("os.version"));
        mCrashUploader.addFormField("build_type", android.os.Build.TYPE);
        mCrashUploader.addFormField("device", android.os.Build.DEVICE);
        mCrashUploader.addFormField("device_model", android.os.Build.MODEL);
        mCrashUploader.addFormField("abi", android.os.Build.CPU_ABI);
        mCrashUploader.addFormField("fingerprint", android.os.Build.FINGERPRINT);
        mCrashUploader.addFormField("serial", android.os.Build.SERIAL);
        try
        {
            mCrashUploader.addFormField("app_version",getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName);
            mCrashUploader.addFormField("app_version_code", String.valueOf(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e)
        {
            mCrashUploader.addFormField("app_version", "-");
            mCrashUploader.addFormField("app_version_code", "-1");
        }
    }

}
