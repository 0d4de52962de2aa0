/*
 * Finds where the picture data starts in an APIC frame body and returns it or saves it to a file.
 * init sets startIndex once, in the constructor. getPictureByte and write both copy from
 * startIndex to the end of body, so when no offset is found they give the whole body.
 */
package com.solletia.nscreen.adapter.music.api.id3.frame;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * APIC : 附加图片帧
 */
public class APICFrame extends ID3Frame
{
	private int startIndex;
	
	public APICFrame(String title, int size, byte[] flags, byte[] body)
	{
		super(title, size, flags, body);
		init();
	}
	
	public APICFrame(ID3Frame id3Frame)
	{
		this(id3Frame.getTitle(), id3Frame.getSize(), id3Frame.getFlags(), id3Frame.getBody());
	}
	
	
	/**
	 * Skips the MIME-type string, the single byte after its zero, and then the description, which
	 * ends at one zero byte unless body[0] is 1 or 2. Example: a zero at index 11 moves i to 13,
	 * and a zero there sets startIndex to 14.
	 */
	private void init()
	{
		if (null != body && body.length > 14)
		{
			boolean imgEnd = false;	
			for (int i = 1; i < body.length; i++)
			{
				if (0 == body[i] )
				{
					if (imgEnd) 
					{							
						startIndex = ++i;
						break;
					}
					imgEnd = true;
					i++;
					if (1 == body[0] || 2 == body[0])
					{
						// UTF-16 description: ends with two zero bytes on a 2-byte boundary.
						for (int j = i + 1; j + 1 < body.length; j += 2)
						{
							if (0 == body[j] && 0 == body[j + 1])
							{
								startIndex = j + 2;
								break;
							}
						}
						break;
					}
				}
			}
		}
	}
	
	
	public int getPictureStartIndex()
	{
		return startIndex;
	}
	
	public byte[] getPictureByte( )
	{
		byte[] b = new byte[body.length - startIndex];
		System.arraycopy(body, startIndex, b, 0, b.length);
		return b;
	}
	
	public void write( String path ) throws IOException
	{
		BufferedOutputStream bos = null;
		try
		{
			bos = new BufferedOutputStream( new FileOutputStream( path ) );
			bos.write(body, startIndex, body.length - startIndex);
			bos.flush();
		}
		finally
		{
			if( null != bos) bos.close();
		}
	}
}
