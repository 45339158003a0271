/*
 * Static helpers for a push-notification feature. They turn the app icon or an incoming image into
 * bitmaps sized for notifications, and they build a custom RemoteViews layout that is looked up by
 * name at runtime. They also test whether the app is in the foreground, turn a Bundle into a JSON
 * string, and hand out rising pending-intent ids. createRemoteView passes images through
 * getRoundedShape, which in turn calls cropBitmapToBlock. The only state shared between calls is
 * the last pending-intent id, which is stored in a private preferences file.
 */
package com.midara.pushNotification;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * The two message-only overloads have empty bodies, so their text is dropped; only the
	 * exception overload below writes anything to the log.
	 */
	public static void log(String string) {
	}

	public static void log(String tag, String string) {
	}

	public static void log(String tag, Exception e) {
		// Logs at error level under Consts.TAG_PREFIX plus the given tag, and passes the exception
		// so its stack trace is included.
		Log.e(Consts.TAG_PREFIX + tag, e.getMessage(), e);
	}

	/**
	 * Gets application name from manifest
	 * @param context
	 * @return
	 */
	public static String getApplicationName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		CharSequence applicationName = packageManager.getApplicationLabel(applicationInfo);

		return (applicationName != null) ? applicationName.toString() : null;
	}

	/**
	 * Draws the launcher icon into a new ARGB bitmap the size of the system large notification
	 * icon, stretching it to fill the whole area.
	 */
	public static Bitmap getPackageIcon(Context context) {
		Drawable drawable = null;

		try {
			drawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
		}
		catch (PackageManager.NameNotFoundException e) {}

		Resources resources = context.getResources();
		// getDimension returns pixels as a float, and the cast drops the fractional part.
		int height = (int)resources.getDimension(android.R.dimen.notification_large_icon_height);
		int width = (int)resources.getDimension(android.R.dimen.notification_large_icon_width);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales image to android sytem notification icon size.
	 * Uses system defined notification size as new image height or width, keeping
	 * image ratio.
	 * @param context
	 * @param bitmap image to draw the icon onto
	 * @return scaled bitmap
	 */
	public static Bitmap getScaledAsNotificationIcon(Context context, Bitmap bitmap) {
		Bitmap scaledBitmap = null;
		Resources resources = context.getResources();
		int maxHeight = (int)resources.getDimension(android.R.dimen.notification_large_icon_height);
		int maxWidth = (int)resources.getDimension(android.R.dimen.notification_large_icon_width);
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int width;
		int height;

		// Fits the longer side to the maximum and scales the other side with integer division.
		// With a 64x64 limit, 200x100 becomes 64x32 and 100x200 becomes 32x64; a square image
		// takes the else branch and becomes 64x64.
		if (bitmapWidth > bitmapHeight) {
			width = maxWidth;
			height = (bitmapHeight * maxWidth) / bitmapWidth;
		}
		else {
			height = maxHeight;
			width = (bitmapWidth * maxHeight) / bitmapHeight;
		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

		//add corner icon
		try {
			// scaledBitmap is only assigned inside this try, so if the package icon cannot be
			// found the method returns null rather than the resized image.
			Drawable cornerIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
			scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Drawn at the maximum icon size, since the icon may be any drawable, such as an adaptive icon.
			Bitmap cornerBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			cornerIcon.setBounds(0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight());
			cornerIcon.draw(new Canvas(cornerBitmap));
			// The corner badge is 20% of the maximum icon size, truncated (64 gives 12 pixels),
			// and is scaled without filtering.
			cornerBitmap = Bitmap.createScaledBitmap(cornerBitmap, (int)(maxWidth * 0.2f), (int)(maxHeight * 0.2f), false);
			Canvas canvas = new Canvas(scaledBitmap);
			canvas.drawBitmap(resizedBitmap, new Matrix(), null);
			// Places the badge flush with the bottom-right corner, on top of the resized image
			// that was drawn at the origin.
			canvas.drawBitmap(cornerBitmap, width - cornerBitmap.getWidth(), height - cornerBitmap.getHeight(), null);
		}
		catch (PackageManager.NameNotFoundException e) {}

		return scaledBitmap;
	}

	/**
	 * Gets round shape transformation of bitmap.
	 * @param icon
	 * @param width image width
	 * @param height image height
	 * @return round shaped bitmap
	 */
	public static Bitmap getRoundedShape(Bitmap icon, int width, int height) {
		// Cropping to a square first keeps the scaling below from distorting the image when width
		// and height are equal.
		icon = Utils.cropBitmapToBlock(icon);
		// The 2-pixel stroke is drawn at radius - 1, so it covers the band from radius - 2 to
		// radius and ends exactly at the circle's edge.
		int imageWidth = width + 2;
		int imageHeight = height + 2;
		icon = Bitmap.createScaledBitmap(icon, imageWidth, imageHeight, true);
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		//set radius for circles, take minimal size
		float radius;

		// Uses half the smaller side so the circle fits. A 48x48 request gives a 50x50 image with
		// radius 25 and centre (25, 25).
		if (imageWidth > imageHeight) {
			radius = (float)imageHeight / 2;
		}
		else {
			radius = (float)imageWidth / 2;
		}

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setShader(shader);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(imageWidth / 2, imageHeight / 2, radius, paint);
		// With the shader cleared, the second circle is a plain white ring over the rim of the
		// clipped image.
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2f);
		canvas.drawCircle(imageWidth / 2, imageHeight / 2, radius - 1, paint);
		return bitmap;
	}

	/**
	 * Crops bitmap.
	 * Example: 500x200 is cropped to 200x200 centered horizontally.
	 * @param icon
	 * @return
	 */
	public static Bitmap cropBitmapToBlock(Bitmap icon) {
		Bitmap resizedBitmap = null;

		// Takes a centred square whose side equals the shorter side. For 500x200, x = 250 - 100 =
		// 150, giving 200x200; for 200x500 the offset applies to y instead; a square comes back
		// unchanged.
		if (icon.getWidth() >= icon.getHeight()) {
			resizedBitmap = Bitmap.createBitmap(icon, icon.getWidth() / 2 - icon.getHeight() / 2, 0, icon.getHeight(), icon.getHeight());
		}
		else {
			resizedBitmap = Bitmap.createBitmap(icon, 0, icon.getHeight() / 2 - icon.getWidth() / 2, icon.getWidth(), icon.getWidth());
		}

		return resizedBitmap;
	}

	@SuppressWarnings("deprecation")
	public static boolean checkIfAppIsrunning(Context context) {
		// First checks the top activity of the most recent task, then any process of foreground
		// importance. A match in either returns true. An exception in one check is logged and
		// falls through to the next. A null context returns false.
		boolean isInForeground = false;

		if (context != null) {
			String packageName = context.getPackageName();

			log(TAG, "checkIfAppIsrunning " + packageName);

			try {
				List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager)context.
						getSystemService(Context.ACTIVITY_SERVICE)).
						getRunningTasks(1);

				if (taskInfo != null) {
					ComponentName componentInfo = taskInfo.get(0).topActivity;

					// A null top activity returns false at once, so the process check is skipped.
					if (componentInfo == null) {
						return false;
					}

					if (componentInfo.getPackageName().equalsIgnoreCase(packageName)) {
						log(TAG, "App in foregorund");
						isInForeground = true;
						return isInForeground;
					}
				}
			}
			catch (Exception e) {
				log(TAG, e);
			}

			try {
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

				for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						// The process name must equal the package name (ignoring case), so
						// processes with other names under the same package do not count.
						if (appProcess.processName.equalsIgnoreCase(packageName)) {
							log(TAG, "App in foregorund");
							isInForeground = true;
							return isInForeground;
						}
					}
				}
			}
			catch (Exception e) {
				log(TAG, e);
			}
		}

		return isInForeground;
	}

	/**
	 * Returns data fetched from bundle as JSON string, or empty string on failure.
	 * @param bundle
	 * @return
	 */
	public static String convertData(Bundle bundle) {
		JSONObject json;

		try {
			// Returns "" both when the converter gives null and when it throws a JSONException.
			json = BundleJSONConverter.convertToJSON(bundle);

			if (json != null) {
				log(TAG, "notification json data is :" + json.toString());
				return json.toString();
			}
		}
		catch (JSONException je) {
			Utils.log(TAG, je);
		}

		return "";
	}

	/**
	 * Creates a remote view for notification.
	 * @param context
	 * @param notificationType - determines notification layout
	 * @param title
	 * @param text
	 * @param imageBitmap - optional if null then default app icon will be used
	 * @return
	 */
	public static RemoteViews createRemoteView(Context context, String notificationType, String title, String text, Bitmap imageBitmap) {
		Resources resources = context.getResources();
		RemoteViews remoteViews;

		// Resources are found by naming convention. For type "big" the layout is
		// "big_notification" and the views are "big_notification_icon", "_title" and "_message". A
		// missing layout makes the method return null.
		int layoutId = resources.getIdentifier(notificationType + "_notification", "layout", context.getPackageName());

		if (layoutId != 0) {
			int iconId = resources.getIdentifier(notificationType + "_notification_icon", "id", context.getPackageName());
			int titleId = resources.getIdentifier(notificationType + "_notification_title", "id", context.getPackageName());
			int messageId = resources.getIdentifier(notificationType + "_notification_message", "id", context.getPackageName());
			remoteViews = new RemoteViews(context.getPackageName(), layoutId);

			if (imageBitmap != null) {
				// This 75% default is kept only if the app icon lookup below fails; on success the
				// icon's minimum size replaces it.
				int width = (int)(0.75f * resources.getDimension(android.R.dimen.notification_large_icon_height));
				int height = (int)(0.75f * resources.getDimension(android.R.dimen.notification_large_icon_width));
				try {
					Drawable appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
					width = appIcon.getMinimumWidth();
					height = appIcon.getMinimumHeight();
				}
				catch (Exception e) {}

				imageBitmap = Utils.getRoundedShape(imageBitmap, width, height);
				remoteViews.setImageViewBitmap(iconId, imageBitmap);
			}
			else {
				// With no image, the view shows the drawable named "icon" from this package.
				int imageResourceId = resources.getIdentifier("icon", "drawable", context.getPackageName());
				remoteViews.setImageViewResource(iconId, imageResourceId);
			}

			remoteViews.setTextViewText(titleId, title);
			remoteViews.setTextViewText(messageId, text);
			// The background and right icon are optional. Each is set only when its drawable
			// exists, and goes into the view id carrying the type prefix.
			int backgroundResourceId = resources.getIdentifier("notification_bg", "drawable", context.getPackageName());

			if (backgroundResourceId != 0) {
				int backgroundLayoutId = resources.getIdentifier(notificationType + "_notification_bg", "id", context.getPackageName());
				remoteViews.setImageViewResource(backgroundLayoutId, backgroundResourceId);
			}

			int rightIconResourceId = resources.getIdentifier("notification_right_icon", "drawable", context.getPackageName());

			if (rightIconResourceId != 0) {
				int rightIconLayoutId = resources.getIdentifier(notificationType + "_notification_right_icon", "id", context.getPackageName());
				remoteViews.setImageViewResource(rightIconLayoutId, rightIconResourceId);
			}
		}
		else {
			remoteViews = null;
		}

		return remoteViews;
	}

	public static int getNextPendingIntentId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);

		// A missing key reads as 0, so the first call returns 1.
		int nextId = preferences.getInt(Consts.LAST_PENDING_INTENT_ID, 0) + 1;
		// Wrapping to 0 when the value reaches Integer.MAX_VALUE means the stored value is never
		// the maximum, so the + 1 above cannot overflow.
		if (nextId == Integer.MAX_VALUE) { // Avoid int overflow
			nextId = 0;
		}
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(Consts.LAST_PENDING_INTENT_ID, nextId);
		// commit writes the preference synchronously before returning, so the next call reads the
		// value just stored.
		editor.commit();

		return nextId;
	}
}
