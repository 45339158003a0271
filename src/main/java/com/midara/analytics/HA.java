/*
 * Gathers device and app details for analytics and runs HTTP(S) requests on worker threads with a
 * bounded wait. SetActivity must be called before fillDeviceInfo or connectionStatus, since both
 * read mActivity. fillDeviceInfo stores each value in a public static field and returns them in a
 * fixed 15-slot array. doHttpsRequest starts a Downloader thread and registers it in the shared
 * downloaders list so terminateAll can close it. It then waits on a latch, unregisters the thread
 * and returns the status code and body as strings.
 */
package com.midara.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HA {

	public static boolean DEBUG = false;
	
	public final static String TAG = "MidaraAnalytics";
	
	public static Activity mActivity = null;
	public static String appVersion ="";
	public static String osVersion ="";
	public static String manufacturer ="";
	public static String model ="";
	public static String carrier ="";
	public static String location ="";
	public static String language ="";
	public static String gaid ="";
	public static String androidId ="";
	public static String uuid = "";
	public static String bundleId;
	public static String deviceType;
	public static int screenWidth;
	public static int screenHeight;
	public static int freeSpace;
	static private AtomicReference<String> gaidHolder;
	
	public static void SetActivity(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * doHttpsRequest and terminateAll lock on the list itself while reading or changing it.
	 */
	public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();
	
	/*
	 * Do an https request (GET, or POST when a payload is given).
	 * returns code and payload
	 */
	public static String[] doHttpsRequest(String endpoint, String location, String protocol, String[] params, String[] headers, byte[] postPayload)
	{
		log("doHttps " + endpoint + " " + location);
		CountDownLatch latch = new CountDownLatch(1);
		// Wait budget in seconds is 60 plus 10 per whole KiB of payload; for example, a 5000-byte
		// payload gives 60 + 4*10 = 100.
		long postTime = 60;
		if (postPayload != null) {
			postTime += (postPayload.length / 1024) * 10;//add time for the upload
		}
		Downloader d = new Downloader(latch,endpoint,location,protocol,params, headers, postPayload);
		synchronized (downloaders) {
			log("doHttps pendings " + downloaders.size());
			downloaders.add(d);
		}
		d.start();

		try {
			latch.await(postTime,TimeUnit.SECONDS);
			// Reached on both completion and timeout, so the connection is closed from this thread
			// whether the worker finished or is still running.
			d.terminate();
		} catch (InterruptedException e) { 
		}
		log("doHttps finished waiting");
		synchronized (downloaders) {
			downloaders.remove(d);
			log("doHttps remaining pendings " + downloaders.size());
		}
		// The code stays at its initial 404 and data stays null when the request threw or had not
		// finished in time, because the worker sets them only after reading the whole body.
		int code = d.errorCode.get();
		String data = d.response.get();
		if (data == null) {
			data = "";
		}
		log("doHttps " + code + " " + data);
		String[] result = new String[2];
		result[0] = Integer.toString(code);
		result[1] = data;
		return result;

	}
	
	/*
	 * Fill out the client info for reporting.
	 */

	public static String[] fillDeviceInfo() {
		log("fillDeviceInfo");

		// app version
		PackageInfo pInfo;
		try {
			// A NameNotFoundException here leaves appVersion and bundleId at their previous
			// values.
			pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			appVersion = pInfo.versionName;
			bundleId = pInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {

		}

		// os version
		osVersion = android.os.Build.VERSION.RELEASE;

		// manufacturer
		manufacturer = Build.MANUFACTURER;

		// model
		model = Build.MODEL;

		// carrier
		TelephonyManager telephonyManager = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));

		carrier = telephonyManager.getNetworkOperatorName(); 

		//location
		location = "";

		//locale
		language = Locale.getDefault().getLanguage();

		// Devices reporting the manufacturer "Amazon" skip the advertising-ID lookup and keep the
		// previous gaid, which starts as an empty string.
		if (!"Amazon".equals(manufacturer)) {
			gaid = getGaid();
		}
		
		//android id
		androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ((androidId == null) || (androidId.length() == 0)) {
			// Fallback used when the secure setting gives nothing; an empty result is kept, and
			// only null becomes an empty string.
			androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				androidId = "";
			}
		}
				
		getDisplayMetrics();	

		getFreeSpace();

		uuid = UUID.randomUUID().toString();
		
		// Callers rely on this slot order. Screen sizes and free space go out as decimal strings,
		// and deviceType is "tablet" or "phone".
		String[] rv = new String[15];
		rv[0] = appVersion;
		rv[1] = osVersion;
		rv[2] = manufacturer;
		rv[3] = model;
		rv[4] = carrier;
		rv[5] = location;
		rv[6] = language;
		rv[7] = gaid;
		rv[8] = androidId;
		rv[9] = uuid;
		rv[10] = "" + screenWidth;
		rv[11] = "" + screenHeight;
		rv[12] = deviceType;
		rv[13] = bundleId;
		rv[14] = "" + freeSpace; //MB of storage available

		// Swaps in an empty list, so terminateAll afterwards sees only requests registered after
		// this point.
		downloaders = new ArrayList<Downloader>();
		log("fillDeviceInfo done!");
		return rv;
	}

	public static void terminateAll() 
	{
		log("terminate all");
		if (downloaders != null) {
			synchronized (downloaders) {
				for (Downloader d : downloaders) {
					d.terminate();
				}
			}
		}
		log("terminate all done!");
	}

	private static String getGaid() {
		// The lookup runs on its own thread and the caller waits at most one second. A failed
		// lookup never counts the latch down, so the wait then lasts the full second and the
		// result is an empty string.
		final CountDownLatch latch = new CountDownLatch(1);
		final long gaidTime = 1;
		gaidHolder = new AtomicReference<String>();

		Thread gaidThread = new Thread(new Runnable() {
			public void run() {
				try	 {
					// Reflection lets this run without the Google Play services library linked; a
					// missing class lands in the ClassNotFoundException branch.
					Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Method getAdvertisingInfo = AdvertisingIdClient.getMethod("getAdvertisingIdInfo", new Class[]{ Context.class });
					Object advertisingInfo = getAdvertisingInfo.invoke(null, mActivity);

					Method getId =  advertisingInfo.getClass().getMethod("getId");

					String gaid = (String)getId.invoke(advertisingInfo);
					log("got gaid " + gaid);
					gaidHolder.set(gaid);
					latch.countDown();
				} catch(java.lang.ClassNotFoundException e) {
					log("gaid ClassNotFound " );
				} catch	(InvocationTargetException e) {
					log("gaid invokeException");
				} catch	(Exception e) {
					log("exception");
				}
			}
		});

		try	{
			gaidThread.start();
			latch.await(gaidTime,TimeUnit.SECONDS);
		} catch (InterruptedException e) { 
		}
		String data = gaidHolder.get(); 
		if (data == null) {
			data = "";
		}
		gaidHolder = null;
		return data;
	}

	private static void getDisplayMetrics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Physical size in inches is pixels over dots per inch. For example, 1080 x 1920 at 440
		// dpi gives about 2.45 by 4.36 inches, a 5.0 inch diagonal, so the device counts as a
		// "phone".
		float yInches= metrics.heightPixels/metrics.ydpi;
		float xInches= metrics.widthPixels/metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
		if (diagonalInches>=6.5){
			// 6.5inch device or bigger
			deviceType = "tablet";
		}else{
			// smaller device
			deviceType = "phone";
		}
	}

	private static void getFreeSpace()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long availableBlocks;
		// Below API 18 only the int-returning StatFs methods exist; the long variants start at
		// JELLY_BEAN_MR2.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
		else {
			availableBlocks = stat.getAvailableBlocksLong();
			blockSize = stat.getBlockSizeLong();
		}
		
		//convert to MB
		freeSpace = (int)(availableBlocks*blockSize/1024/1024);
	}

	/**
	 * Returns 1 when Wi-Fi is connected or connecting, otherwise 2 for mobile data, otherwise 0,
	 * including when the connectivity service is absent. Wi-Fi is checked first, so 1 wins when
	 * both are up.
	 */
	public static int connectionStatus() 
	{
		ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr!= null) {
			NetworkInfo wifi = null;
			try {
				wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			catch (SecurityException e) {}
			NetworkInfo mobile = null;
			try {
				mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			}
			catch (SecurityException e) {}

			if (wifi != null && wifi.isConnectedOrConnecting()) {
				return 1;
			}
			else if (mobile != null && mobile.isConnectedOrConnecting()) {
				return 2;
			}
		}
		return 0;
	}


	/**
	 * Worker thread for one request. It counts the latch down when done, and the waiting caller
	 * reads errorCode and response through the atomic fields.
	 */
	private static class Downloader extends Thread
	{
		public AtomicInteger errorCode = new AtomicInteger(404);
		public AtomicReference<String> response = new AtomicReference<String>();
		public InputStream in;
		public HttpURLConnection con = null;
		public OutputStream os; 

		public CountDownLatch latch;
		public String endpoint;
		public String location;
		public String protocol;
		public String[] params;
		public String[] headers;
		public byte[] postPayload;

		public Downloader(CountDownLatch l, String e, String loc, String p, String[] pa, String[] h, byte[] data) 
		{
			latch = l;
			endpoint = e;
			location = loc;
			protocol = p;
			params = pa;
			headers = h;
			postPayload = data;
		}

		public void run()
		{
			try
			{
				log("httpsGet " + endpoint + " " + location);				
				URL url = makeUrl();	    		
				log("url is " + url.toString());	    		
				con = (HttpURLConnection) url.openConnection();	    		
				// Connecting may take up to 60 s, but each read must see data within 10 s.
				con.setConnectTimeout(60000);
				con.setReadTimeout(10000);	    		

				if (postPayload != null)
				{	    			
					con.setRequestMethod("POST");
					// Without it a connection that is not Android's own refuses the body.
					con.setDoOutput(true);
				}
				else
				{
					con.setRequestMethod("GET");
				}
				fillHeaders(con);

				if (postPayload != null)
				{
					log("post payload size is " + postPayload.length);	    			
					// Writing the body before connect() lets getOutputStream open the connection
					// itself; the stream is nulled so terminate does not close it again.
					os = con.getOutputStream();	 
					os.write(postPayload);
					os.close();
					os = null;
				}
				else
				{
					log("no payload");
				}	    		

				con.connect();
				// HttpURLConnection.getInputStream throws for an error status, which goes to the
				// catch and leaves errorCode at 404 even though newCode was read.
				int newCode = con.getResponseCode();
				in = con.getInputStream();
				response.set(read(in));
				errorCode.set(newCode);

				log("err code " + errorCode);
				log("payload " + response);
				log("done");
			}
			catch (Exception ex) {
				log("ERROR " + ex.getMessage());
				ex.printStackTrace();
			}  
			finally {
				// Closes the connection and streams after both success and failure; the latch
				// countdown follows so the caller stops waiting.
				terminate();
			}
			latch.countDown();
		}

		/* 
		 * Ensure the connection is closed, this can be called from another thread.
		 */
		public void terminate()
		{

			log("terminating ");
			// Each resource is null-checked first, so repeated calls, as made by run and
			// doHttpsRequest, do no harm.
			if (con != null) {
				con.disconnect();
				con = null;
			}
			if (os != null) {
				try {os.close();} catch (Exception k) {}
			}
			if (in != null) {
				try {in.close();} catch (Exception k) {}
			}

		}

		private URL makeUrl() throws Exception {    		
			Uri.Builder uri = new Uri.Builder();
			// appendEncodedPath passes location through as already encoded, while query names and
			// values are encoded by the builder.
			uri.scheme(protocol).authority(endpoint).appendEncodedPath(location);
			// params holds name, value pairs and must have even length; for example,
			// {"a","1","b","x y"} gives ?a=1&b=x%20y. headers below uses the same layout.
			for (int i=0; i < params.length;i+=2) {
				uri.appendQueryParameter(params[i], params[i+1]);
			}
			URL url = new URL(uri.build().toString());
			return url;
		}

		private void fillHeaders(HttpURLConnection c)
		{
			for (int i=0; i < headers.length; i+= 2)
			{
				c.setRequestProperty(headers[i], headers[i+1]);
			}
		}

		private String read(InputStream is) throws Exception {
			byte[] data = new byte[128];
			int read;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((read = is.read(data))> -1) {
				bytes.write(data, 0, read);
			}
			// Decoded once, with the default charset, so a character that crosses chunks stays whole.
			return bytes.toString();
		}



	}

	private static void log(String message) {
		// DEBUG here is public and not final, so callers can switch this logging on at run time.
		if (DEBUG) Log.d(TAG,message);
	}
}
