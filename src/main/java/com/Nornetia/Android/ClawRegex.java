package com.Nornetia.Android;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class replaces strings/byte arrays with the desired characters.
 * For Android versions before 5.0, it also detects emojis that are missing in the font.
 */
public class ClawRegex
{
	private Pattern m_pattern;
	private Map<String, Boolean> m_missingCache;
	private static final String TAG = "ClawRegex";
	private static final int ANDROID_OS_VERSION = 21;
	private static final int MISSING_CACHE_SIZE = 10000;
	private static final String missingCharacter = new String(Character.toChars(0x0978));
	private static Rect missingCharBounds;

	public ClawRegex(String regex)
	{
		m_pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		if (android.os.Build.VERSION.SDK_INT < ANDROID_OS_VERSION)
		{
			// Among other fonts, the google emoji font falls back to a font that supports Devanagari,
			// displaying Devanagari vocal vowel when a requested emoji is not supported.
			// Therefore, by detecting the bounds of the Devanagari vowel we can determine missing emojis.
			m_missingCache = new HashMap<String, Boolean>();

			Paint p = new Paint();
			missingCharBounds = new Rect();
			p.getTextBounds(missingCharacter, 0, missingCharacter.length(), missingCharBounds);
		}
	}

	public String Replace(String str, int group, char what)
	{
		char[] ret = str.toCharArray();
		Matcher m = m_pattern.matcher(str);
		while (m.find())
		{
			int s = m.start();
			for (int i = group; i < m.end()-m.start(); i++)
			{					
				ret[s+i] = what;
			}
		}
		return String.valueOf(ret);
	}
	
	public byte[] Replace(byte[] str, int group, char what)
	{
		try
		{
			String temp_str = new String(str, "UTF-8");
			return Replace(temp_str, group, what).getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			Log.d(TAG, "UnsupportedEncodingException");
			e.printStackTrace();
		}
		return str.clone();
	}

	private static boolean isEmojiMissingInFont(String emojiCh)
	{
		Paint p = new Paint();
		Rect charBounds = new Rect();
		p.getTextBounds(emojiCh, 0, emojiCh.length(), charBounds);
		return charBounds.equals(missingCharBounds);
	}

	public byte[] ReplaceEmojis(byte[] str, int type, char what)
	{
		if (android.os.Build.VERSION.SDK_INT < ANDROID_OS_VERSION)
		{
			try
			{
				String temp_str = new String(str, "UTF-8");

				StringBuilder updatedStrBuilder = new StringBuilder();
				boolean fitzModifierMissing = false;

				// Split by code point, so that a two-char emoji stays one piece
				for (String ch : temp_str.split("(?s)(?<=.)"))
				{
					if (ch.length() == 0) continue;
					char currentCodePoint = ch.charAt(0);
					int iCpType =  Character.getType(currentCodePoint);

					if (fitzModifierMissing && (iCpType == Character.NON_SPACING_MARK || currentCodePoint == '\u200d'))
						// Skip modifiers and Zero Width Joiner char following a missing emoji
						continue;

					if (iCpType == Character.OTHER_SYMBOL || iCpType == Character.SURROGATE || iCpType == Character.UNASSIGNED)
					{
						if (!m_missingCache.containsKey(ch))
						{
							// clear cache if full to avoid memory growing unboundedly
							if (m_missingCache.size() == MISSING_CACHE_SIZE)
							{
								m_missingCache.clear();
							}

							m_missingCache.put(ch, isEmojiMissingInFont(ch));
						}

						if (m_missingCache.get(ch))
						{
							// Flag the missing emoji so that its following modifiers are skipped.
							fitzModifierMissing = true;
							ch = "\uFFFD";
							if(what != '?')
							{
								ch = String.valueOf(what);
							}
						}
						else
						{
							// a supported two-char emoji ends the run of a missing one
							fitzModifierMissing = ch.length() == 2 ? false : fitzModifierMissing;
						}
						
						updatedStrBuilder.append(ch);
					}
					else
					{
						// any other character ends the run of a missing emoji
						fitzModifierMissing = false;
						updatedStrBuilder.append(ch);
					}
				}
				return updatedStrBuilder.toString().getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Log.d(TAG, "UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		return str;
	}
}
