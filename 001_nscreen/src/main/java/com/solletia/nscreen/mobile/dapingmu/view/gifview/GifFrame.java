package com.solletia.nscreen.mobile.dapingmu.view.gifview;

import android.graphics.Bitmap;

/**
 * This class is a Frame of a GIF image, such as Frame1, Frame2 of a GIF
 * image.<br />
 * Frames form a linked list through the field nextFrame.
 */
public class GifFrame {

	/**
	 * Constructor:add current Frame image to this class and its
	 * delay time.
	 * 
	 * @param im
	 *            the current Frame image
	 * @param del
	 *            the delay time
	 */
	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}

	public Bitmap image; // the current Frame bitmap
	public int delay; // the current Frame delay time
	/**
	 * null marks the end of the list. The constructor never sets it; it is linked afterwards.
	 */
	public GifFrame nextFrame = null;//the next GifFrame,like next node in alinked list
}
