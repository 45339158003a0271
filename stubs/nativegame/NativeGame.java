package nativegame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native game library (libClawApp), with stubs/libClawApp.c: every native method
 * that the Java files declare lands in call(). Callbacks are printed and kept in CALLS; queries
 * answer from SETTINGS. ER's setup folder is where getMinidump looks for a pending *.dmp file.
 */
public final class NativeGame
{
	/** One call from Java into the game. */
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());
	public static final Map<String, Object> SETTINGS = Collections.synchronizedMap(new HashMap<String, Object>());

	static
	{
		SETTINGS.put("getAppsflyerKey", "devkey-stand-in");
		SETTINGS.put("nonConsumables", new HashSet<String>(Arrays.asList("remove_ads", "starter_pack")));
		SETTINGS.put("isEmailRequired", false);
		SETTINGS.put("isHideNameAndEmailSet", false);
		SETTINGS.put("isSetGoToConversationAfterContactUs", true);
		SETTINGS.put("getEnableContactUsOption", 0);
		SETTINGS.put("getLanguage", "en");
		SETTINGS.put("isPayer", false);
		SETTINGS.put("getUserId", "player-1");
	}

	private static String sSetupFolder;

	private NativeGame()
	{
	}

	static Object call(String name, Object[] args)
	{
		Call call = new Call(name, args);
		CALLS.add(call);
		System.out.println("native: " + call);
		if (name.equals("setup"))
		{
			sSetupFolder = (String) args[0];
		}
		else if (name.equals("getMinidump"))
		{
			return pendingMinidump();
		}
		else if (name.equals("nativeIsNonConsumable"))
		{
			return ((Set<?>) SETTINGS.get("nonConsumables")).contains(args[0]);
		}
		return SETTINGS.get(name);
	}

	private static String pendingMinidump()
	{
		File[] files = sSetupFolder == null ? null : new File(sSetupFolder).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.getName().endsWith(".dmp"))
				{
					return f.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/** The arguments of each call of that name, oldest first. */
	public static List<Object[]> calls(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (CALLS)
		{
			for (Call c : CALLS)
			{
				if (c.name.equals(name))
				{
					found.add(c.args);
				}
			}
		}
		return found;
	}
}
