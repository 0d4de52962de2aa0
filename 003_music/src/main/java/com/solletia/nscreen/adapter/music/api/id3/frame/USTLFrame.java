/*
 * Separates the lyrics text of a USTL frame from its header. init fixes startIndex at
 * construction, and getBodyString and getUstlByte start reading from it.
 */
package com.solletia.nscreen.adapter.music.api.id3.frame;

/**
 * USTL : 无同步的文本旋律
 */
public class USTLFrame extends ID3Frame
{
	private int startIndex;
	
	public USTLFrame(String title, int size, byte[] flags, byte[] body)
	{
		super(title, size, flags, body);
		init();
	}
	
	public USTLFrame(ID3Frame id3Frame)
	{
		this(id3Frame.getTitle(), id3Frame.getSize(), id3Frame.getFlags(), id3Frame.getBody());
	}
	
	/**
	 * Starts at index 4, after the encoding byte and three language bytes, and stops at the first
	 * zero byte. Encoding 1 takes one more byte for its two-byte terminator. Example: a zero at
	 * index 9 with body[0]=0 gives startIndex 10.
	 */
	private void init() 
	{
		if (null != body && body.length > 4)
		{
			for (int i = 4; i < body.length; i++)
			{
				if (0 == body[i])
				{
					startIndex = (1 == body[0] ? ++i : i) + 1;
					break;
				}
			}
		}
	}
	
	@Override
	public String getBodyString()
	{	
		String s = null;
		try
		{
			s = body.length < 1 ? null 
					: body.length <= 4 ? new String(body, 0, body.length, ISO_8859_1) 
							: 1 == body[0] ? (-2 == body[startIndex] && -1 == body[startIndex + 1] ? new String(body, startIndex + 2, body.length - startIndex - 2, UTF_16BE) 
									: (-1 == body[startIndex] && -2 == body[startIndex + 1] ? new String(body, startIndex + 2, body.length - startIndex - 2, UTF_16LE) : new String(body, 4, body.length - 4, ISO_8859_1))) 
									: new String(body, 4, body.length - 4, ISO_8859_1);
		}
		catch (Exception e)
		{
		}
		return s;
	}
	
	public int getUstlStartIndex()
	{
		return startIndex;
	}
	
	/**
	 * When no terminator was found, startIndex is 0 and the whole body is copied.
	 */
	public byte[] getUstlByte( )
	{
		byte[] b = new byte[body.length - startIndex];
		System.arraycopy(body, startIndex, b, 0, b.length);
		return b;
	}
}
