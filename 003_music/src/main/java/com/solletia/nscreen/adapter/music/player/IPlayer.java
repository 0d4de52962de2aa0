package com.solletia.nscreen.adapter.music.player;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A player abstraction that mirrors the android.media.MediaPlayer API and callback set.
 * Implementations can then be swapped without touching callers.
 */
public abstract class IPlayer {
    /**
     * The listener fields are package-private so implementations in this package can read them
     * directly. Each stays null until its setter is called.
     */
    OnBufferingUpdateListener mOnBufferingUpdateListener;

    OnCompletionListener mOnCompletionListener;

    OnErrorListener mOnErrorListener;

    OnInfoListener mOnInfoListener;

    OnPreparedListener mOnPreparedListener;

    OnSeekCompleteListener mOnSeekCompleteListener;

    /**
     * The base setters only store the listener. Implementations override them to also hook the
     * underlying engine, and must call super so the field gets set.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public interface OnBufferingUpdateListener {
        /**
         * Called with the buffering progress of the media.
         * 
         * @param mp the IPlayer the update pertains to
         * @param percent the buffering percentage reported by the player
         */
        void onBufferingUpdate(IPlayer mp, int percent);
    }

    /**
     * This is called once playback reaches the end of the source. It is not called after stop.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during
         * playback.
         * 
         * @param mp the IPlayer that reached the end of the file
         */
        void onCompletion(IPlayer mp);
    }

    /**
     * Returning false from onError can lead an implementation to report completion afterwards.
     * Return true once the error is fully handled.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         * 
         * @param mp the IPlayer the error pertains to
         * @param what the type of error that has occurred
         * @param extra an extra code, specific to the error
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(IPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         * 
         * @param mp the IPlayer the info pertains to.
         * @param what the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(IPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         * 
         * @param mp the IPlayer that is ready for playback
         */
        void onPrepared(IPlayer mp);
    }

    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         * 
         * @param mp the IPlayer that issued the seek operation
         */
        public void onSeekComplete(IPlayer mp);
    }

    /**
     * The methods below keep MediaPlayer's names and exceptions. Calls made in the wrong playback
     * state raise IllegalStateException.
     */
    public abstract void attachAuxEffect(int effectId);

    public abstract int getAudioSessionId();

    /**
     * The value is in milliseconds, like getDuration.
     */
    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isLooping();

    public abstract boolean isPlaying();

    public abstract void pause() throws IllegalStateException;

    public abstract void prepare() throws IOException, IllegalStateException;

    /**
     * This returns before preparation ends; the result is signalled through OnPreparedListener.
     */
    public abstract void prepareAsync() throws IOException, IllegalStateException;

    /**
     * After release, the instance must not be used again.
     */
    public abstract void release();

    public abstract void reset();

    /**
     * The target position is in milliseconds.
     */
    public abstract void seekTo(int msec) throws IllegalStateException;

    public abstract void setAudioSessionId(int sessionId) throws IllegalStateException,
            IllegalArgumentException;

    public abstract void setAudioStreamType(int streamtype);

    public abstract void setAuxEffectSendLevel(float level);

    public abstract void setDataSource(String path) throws IOException, IllegalArgumentException,
            IllegalStateException;

    public abstract void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException;

    public abstract void setDataSource(FileDescriptor fd) throws IOException,
            IllegalArgumentException, IllegalStateException;

    public abstract void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException;

    public abstract void setLooping(boolean looping);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void setWakeMode(Context context, int mode);

    public abstract void start() throws IllegalStateException;

    public abstract void stop() throws IllegalStateException;

    public abstract void setScreenOnWhilePlaying(boolean screenOn);
}
