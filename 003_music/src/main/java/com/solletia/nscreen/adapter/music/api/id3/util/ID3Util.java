/*
 * Guesses a charset for raw text bytes. It reports UTF-16 when a leading 1 is followed by bytes FF
 * FE, otherwise GBK when the bytes survive a GBK round trip, and otherwise ISO-8859-1.
 */
package com.solletia.nscreen.adapter.music.api.id3.util;

import java.io.UnsupportedEncodingException;

public class ID3Util
{
	public static final String FORMAT_UTF_8 = "UTF-8";
	public static final String FORMAT_UTF_16 = "UTF-16";
	public static final String FORMAT_GBK = "GBK";
	public final static String FORMAT_ISO_8859_1 = "ISO-8859-1";
	
	
	public static String getEncode( byte[] b )
	{
		return isUtf( b ) ? FORMAT_UTF_16 : (isGbk( b ) ? FORMAT_GBK : FORMAT_ISO_8859_1);
	}
	
	/**
	 * Needs at least three bytes, since shorter arrays throw ArrayIndexOutOfBoundsException. Only
	 * the FF FE order is matched.
	 */
	public static boolean isUtf( byte[] b )
	{
		return ((1 == b[0]) && (-1 == b[1]) && (-2 == b[2]));
	}
	
	/**
	 * Plain ASCII bytes round-trip unchanged, so they report GBK.
	 */
	public static boolean isGbk( byte[] b )
	{		
		return encodeFormat( b, FORMAT_GBK );
	}
	
	private static boolean encodeFormat( byte[] b, String format )
	{
		try
		{
			boolean result = false;
			// The decoded text is re-encoded with the same charset, so bytes match
			// only when that charset gives the same bytes back.
			byte[] temp = new String(b, format).getBytes(format);
			if (null != temp && temp.length == b.length)
			{
				for (int i = 0; i < temp.length; i++)
				{
					if (temp[i] != b[i])
					{
						return result;
					}
				}
				return true;
			}
			else
			{
				return result;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// A charset name the platform does not support counts as a match.
			return true;
		}
	}
}
