package com.solletia.nscreen.mobile.dapingmu.view.gifview;

/**
 * A callback interface for a client to know about GIF decode progress.<br />
 * It will callback if decode a frame of GIF, to use setOnGifAction method
 * 
 */
public interface GifAction {
    /**
     * a callback function
     * 
     * @param bSuccess
     *            decode succeed or failed
     * @param frameIndex
     *            the current decode degree
     */
    public void parseOk(boolean bSuccess, int frameIndex);
}
