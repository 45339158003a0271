package com.soltenia.er;

import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * Writes to the Android log and keeps the most recent lines, which go with each crash report.
 */
public class Log
{
	private static final int MAX_LINES = 256;
	private static final LinkedList<String> sLines = new LinkedList<String>();

	public static void w(String tag, String msg)
	{
		android.util.Log.w(tag, msg);
		keep("W/" + tag + ": " + msg);
	}

	private static synchronized void keep(String line)
	{
		if (sLines.size() == MAX_LINES)
		{
			sLines.removeFirst();
		}
		sLines.add(line);
	}

	/**
	 * The kept lines, oldest first, one per line in UTF-8; empty when nothing was logged.
	 */
	public static synchronized byte[] getLog()
	{
		StringBuilder sb = new StringBuilder();
		for (String line : sLines)
		{
			sb.append(line).append('\n');
		}
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}
}
