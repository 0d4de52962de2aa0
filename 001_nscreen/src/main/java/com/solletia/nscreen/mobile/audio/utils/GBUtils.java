package com.solletia.nscreen.mobile.audio.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Repairs tag text whose GB2312/GBK bytes were read as ISO-8859-1 (one char per byte).
 */
public class GBUtils {

	/**
	 * Takes the first len chars as bytes and decodes them as GBK. Text that is plain ASCII, holds
	 * a char above 0xFF (already Unicode) or is not valid GBK comes back unchanged.
	 */
	public static String setGB2312Code(String s, char[] chars, int len) {
		if (s == null || chars == null) {
			return s;
		}
		len = Math.min(len, chars.length);
		byte[] bytes = new byte[len];
		boolean high = false;
		for (int i = 0; i < len; i++) {
			if (chars[i] > 0xFF) {
				return s;
			}
			high |= chars[i] > 0x7F;
			bytes[i] = (byte) chars[i];
		}
		if (!high) {
			return s;
		}
		CharsetDecoder decoder = Charset.forName("GBK").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			CharBuffer decoded = decoder.decode(ByteBuffer.wrap(bytes));
			return decoded.toString() + new String(chars, len, chars.length - len);
		} catch (CharacterCodingException e) {
			return s;
		}
	}
}
