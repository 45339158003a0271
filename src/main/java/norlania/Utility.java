package norlania;

import java.nio.charset.Charset;

public class Utility
{
	/**
	 * Jenkins' one-at-a-time hash of the text's UTF-8 bytes.
	 */
	public static int JenkinsHash(String text)
	{
		int hash = 0;
		for (byte b : text.getBytes(Charset.forName("UTF-8")))
		{
			hash += b & 0xff;
			hash += hash << 10;
			hash ^= hash >>> 6;
		}
		hash += hash << 3;
		hash ^= hash >>> 11;
		hash += hash << 15;
		return hash;
	}

	/**
	 * Szudzik's pairing: one number for the pair (a, b), different for each pair of small
	 * non-negative numbers.
	 */
	public static int SzudzikPairing(int a, int b)
	{
		return a >= b ? a * a + a + b : a + b * b;
	}
}
