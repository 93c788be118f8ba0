/*
 * Checks the cipher suites an SSL socket factory, server socket factory or engine reports as
 * supported against a fixed set of allowed names, and throws a RuntimeException if any name falls
 * outside it. The three public checks share isExportable, which caches each verdict in resultCache
 * so that a repeated list is judged only once. The message texts, the debug option name and the
 * allowed names are all built during class initialisation by passing literals through toXorChars
 * and then decodeString, which rely only on their arguments and xorKey.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl
{
	/**
	 * Obtained once in the static block; debugLog prints nothing while it is null.
	 */
	private static final Debug debug;
    /**
     * Lookups upper-case the candidate name first, so an entry holding lower-case letters could
     * never match.
     */
    private static final HashSet allowedCipherSuites;
    /**
     * Keys are Lists from Arrays.asList, and List equality compares elements in order, so arrays
     * with the same names in the same order share one entry while a reordered array gets its own;
     * entries are never removed.
     */
    private static Hashtable resultCache;
	/**
	 * Texts are picked by index, and indexes 0 through 11 are read below. This initialiser runs
	 * before the static block because it comes first in the source.
	 */
	private static String strings[] = (new String[] {
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
		});

	static 
	{
		debug = Debug.getInstance(decodeString(toXorChars("")));
		allowedCipherSuites = new HashSet(Arrays.asList(new String[] {
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
					decodeString(toXorChars("")), decodeString(toXorChars(""))
				}));
		resultCache = new Hashtable(5);
    }

	private static void debugLog(String s) {
		// Output goes to standard output, and only when a debug instance exists and the option
		// named by strings[9] is on.
		if (debug != null && Debug.isOn(strings[9]))
		{
			System.out.println(s);
		}
	}

	private static final boolean isExportable(String cipherSuites[]) {
		debugLog(strings[7]);
		// An absent or empty list counts as exportable and is returned before the cache is
		// touched, so it is never stored.
		if (cipherSuites == null || cipherSuites.length == 0)
		{
			return true;
		}
		boolean exportable = true;
		List clist = Arrays.asList(cipherSuites);
		Boolean res = (Boolean)resultCache.get(clist);
		if (res == null)
		{
			debugLog(strings[3]);
			// The loop does not stop at the first rejected name, so every rejected name gets its
			// own log line before the verdict is stored.
			for (int i = 0; i < cipherSuites.length; i++)
			{
				// Upper-casing makes the match ignore case. For example, given {"x", "Y"} where
				// only "Y" is allowed, "x" becomes "X", is not found, and the verdict is false.
				String cipherName = cipherSuites[i].toUpperCase();
				if (!allowedCipherSuites.contains(cipherName))
				{
					debugLog(strings[0] + cipherSuites[i]);
					exportable = false;
				}
			}
			// Only the write is synchronised on the class; the earlier get runs outside this
			// block.
			synchronized (ExportControl.class) {
				resultCache.put(clist, exportable ? Boolean.TRUE : Boolean.FALSE);
			}
			// strings[5] is inserted only for a rejected list, so the same message serves both
			// verdicts.
			debugLog(strings[4] + (exportable ? "" : strings[5]) + strings[1]);
		} else
		{
			exportable = res.booleanValue();
			debugLog(strings[6] + (exportable ? "" : strings[5]) + strings[2]);
		}
		return exportable;
	}

	public static final void checkCipherSuites(SSLSocketFactory sslSocketFactory) {
		// The supported, not enabled, suites are checked. Returning normally means every one is
		// allowed.
		if (!isExportable(sslSocketFactory.getSupportedCipherSuites()))
		{
			throw new RuntimeException(strings[11]);
		}
	}

	public static final void checkCipherSuites(SSLServerSocketFactory sslServerSocketFactory) {
		// Same check as for socket factories, but a failure carries the strings[8] message.
		if (!isExportable(sslServerSocketFactory.getSupportedCipherSuites()))
		{
			throw new RuntimeException(strings[8]);
		}
	}

	public static final void checkCipherSuites(SSLEngine sslEngine) {
		// Same check again, reporting strings[10] on failure.
		if (!isExportable(sslEngine.getSupportedCipherSuites()))
		{
			throw new RuntimeException(strings[10]);
		}
	}

	// First stage of restoring an obfuscated string: a single character is XORed with 0x3d.
	private static char[] toXorChars(String s)
	{
	   char ac[] = s.toCharArray();
	   int len;
	   do
	      {
	       len = ac.length;
	       // The loop body runs once for every input. Arrays of length 0 or of two or more
	       // characters come back unchanged, so only a one-character array reaches the XOR below.
	       if (len >= 2 || len == 0)
	          {
	           return ac;
	          }
	      }
	   while (len == 0);
	   ac[0] ^= 0x3d;
	   return ac;
	}

	// Second stage: every character is XORed with a five-value repeating key.
	private static String decodeString(char ac[])
	{
	   int i = 0;
	   while (i < ac.length)
	      {
	       // Each character is changed in place by the key for its position. For example, index 7
	       // gives 7 % 5 = 2 and is XORed with 105.
	       ac[i] = (char)(ac[i] ^ xorKey(i));
	       i++;
	      }
	   // Interning makes equal decoded texts share one String instance.
	   return (new String(ac)).intern();
	}
	
	private static int xorKey(int i)
	{
		// The key repeats every five positions. Index 4 falls to the default and uses 61, while
		// index 5 wraps to case 0 and uses 80.
		switch (i % 5)
		{
		case 0:
			return 80;

		case 1:
			return 80;

		case 2:
			return 105;

		case 3:
			return 45;

		default:
			return 61;
		}
	}

}
