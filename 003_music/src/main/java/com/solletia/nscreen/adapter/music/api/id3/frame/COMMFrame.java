/*
 * Separates a COMM frame's comment text from its header. init stores the offset just past the
 * short description in startIndex, and getBodyString and getCommByte read from there.
 */
package com.solletia.nscreen.adapter.music.api.id3.frame;

/**
 * COMM : 注释
 */
public class COMMFrame extends ID3Frame
{
	private int startIndex;
	
	public COMMFrame(String title, int size, byte[] flags, byte[] body)
	{
		super(title, size, flags, body);
		init();
	}
	
	public COMMFrame(ID3Frame id3Frame)
	{
		this(id3Frame.getTitle(), id3Frame.getSize(), id3Frame.getFlags(), id3Frame.getBody());
	}
	
	/**
	 * Scans from index 4, past the encoding byte and three language bytes, for the first zero, and
	 * for encoding 1 skips one more byte. Example: [1,'e','n','g',0,0,...] gives startIndex 6.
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
			// Only encoding 1 looks for a BOM at startIndex. Every other case reads from index 4
			// as ISO-8859-1 with the description included, and any exception leaves null.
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
	
	public int getCommStartIndex()
	{
		return startIndex;
	}
	
	public byte[] getCommByte( )
	{
		byte[] b = new byte[body.length - startIndex];
		System.arraycopy(body, startIndex, b, 0, b.length);
		return b;
	}
	
}
