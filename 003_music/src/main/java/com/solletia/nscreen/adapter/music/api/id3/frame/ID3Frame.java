/*
 * Holds one ID3 frame's title, size, flags and raw body, and decodes the body as text.
 * getBodyString picks a charset from the first body byte and stores its name in format. getFormat
 * therefore reports the charset of the last decode, or ISO-8859-1 before any decode. Subclasses
 * read body directly to find their own offsets.
 */
package com.solletia.nscreen.adapter.music.api.id3.frame;

/**
 * ID3 帧
 *
 */
public class ID3Frame 
{	
	public static final String ISO_8859_1 = "ISO-8859-1";
	public static final String UTF_16BE = "UTF-16BE";
	public static final String UTF_16LE = "UTF-16LE";
	
	protected String title;
	protected int size;
	protected byte[] flags;
	protected byte[] body;
	protected String format = ISO_8859_1;
	
	public ID3Frame(String title, int size, byte[] flags, byte[] body)
	{
		super();
		this.title = title;
		this.size = size;
		this.flags = flags;
		this.body = body;		
	}

	/**
	 * 解析帧体数据并转成String
	 */
	public String getBodyString()
	{		
		String s = null;
		try
		{
			// Encoding byte 1 picks UTF-16 by BOM, 2 picks UTF-16BE, 3 picks UTF-8, and any other
			// value picks ISO-8859-1. The encoding byte is skipped, except that a one-byte body is
			// decoded whole. Any exception, such as one from a null body, returns null.
			if (body.length < 1)
			{
				s = null;
			}
			else if (body.length == 1)
			{
				s = new String(body, 0, body.length, ISO_8859_1);
			}
			else
			{
				if (1 == body[0])
				{
					//判断是否有BOM,如果有则去掉..
					if (-2 == body[1] && -1 == body[2])
					{
						format = UTF_16BE;
						s = new String(body, 3, body.length - 3, UTF_16BE);
					}
					else if (-1 == body[1] && -2 == body[2])
					{
						format = UTF_16LE;
						s = new String(body, 3, body.length - 3, UTF_16LE);
					}
					else // 默认 java 支持的格式
					{
						format = ISO_8859_1;
						s = new String(body, 1, body.length - 1, ISO_8859_1);
					}
				}
				else if (2 == body[0])
				{
					format = UTF_16BE;
					s = new String(body, 1, body.length - 1, UTF_16BE);
				}
				else if (3 == body[0])
				{
					format = "UTF-8";
					s = new String(body, 1, body.length - 1, "UTF-8");
				}
				else
				{
					format = ISO_8859_1;
					s = new String(body, 1, body.length - 1, ISO_8859_1);
				}				
			}
		}
		catch (Exception e)
		{
			
		}
		
		return s;
	}

	public String getFormat() {
		return format;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public byte[] getFlags()
	{
		return flags;
	}

	public void setFlags(byte[] flags)
	{
		this.flags = flags;
	}

	public byte[] getBody()
	{
		return body;
	}

	/**
	 * Offsets that subclasses computed in their constructors are not recomputed when the body is
	 * replaced.
	 */
	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
}
