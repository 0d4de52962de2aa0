/*
 * Shows an animated GIF from a raw resource, decoded into an android.graphics.Movie either from
 * the layout attribute read in the constructor or through setSrc. onDraw picks the frame from the
 * uptime elapsed since the first draw and then invalidates itself, so the view keeps redrawing for
 * as long as a movie is set.
 */
package com.solletia.nscreen.mobile.dapingmu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.solletia.nscreen.mobile.dapingmu.R;

public class MyGifView extends View
{
	private Movie gifMovie;
	private long lStartTime;
	
	public MyGifView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.MyGifView);
		int N=ta.length();
		for(int i=0;i<N;i++)
		{
			int attr=ta.getIndex(i);
			switch(attr)
			{
			case 0://ResId
				// Only styleable index 0 is handled; a zero resource id means no source was given,
				// so no movie is loaded and onDraw draws nothing.
				int ResId=ta.getResourceId(0, 0);
				if(ResId!=0)
				{
					setSrc(ResId);
				}
				break;
			default:
				break;
			}
		}
		ta.recycle();
	}
	
	public void setSrc(int ResId)
	{
		InputStream is=getResources().openRawResource(ResId);
		try
		{
			gifMovie=Movie.decodeStream(is);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	@Override 
	public void onDraw(Canvas canvas)
	{
		long lCurTime=SystemClock.uptimeMillis();
		if(lStartTime==0)
		{
			lStartTime=lCurTime;
		}
		if(gifMovie!=null)
		{
			int duration=gifMovie.duration();
			
			if (duration == 0) { // unknown duration, loop every second
				duration = 1000;
			}
			// Example: 2500 ms after the first draw, a 1000 ms movie is set to 500 ms.
			int relTime = (int) ((lCurTime - lStartTime) % duration);
			gifMovie.setTime(relTime);
			
			// The movie is offset so its bottom-right corner meets the view's bottom-right corner.
			gifMovie.draw(canvas, this.getWidth() - gifMovie.width(), this.getHeight()
					- gifMovie.height());
			invalidate();
		}
	}
}
