/*
 * Adapts Android's MediaPlayer to the IPlayer abstraction, wrapping one MediaPlayer per instance.
 * Control calls and getters pass straight through to the MediaPlayer. Events travel the other way:
 * each listener setter stores the client's listener in IPlayer and registers this object with the
 * MediaPlayer, whose callbacks then hand this wrapper to the client in place of the raw
 * MediaPlayer. Calls must follow MediaPlayer's state machine: setDataSource, then prepare or
 * prepareAsync, then start, pause, seekTo or stop, and release last.
 */
package com.solletia.nscreen.adapter.music.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.solletia.nscreen.adapter.music.utils.LOG;

import java.io.FileDescriptor;
import java.io.IOException;

public class AndroidMediaPlayer extends IPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Owned by this wrapper from construction until release sets it to null; every control call
     * and getter goes through it.
     */
    private MediaPlayer mMediaPlayer;

    private static final String TAG = "AndroidMediaPlayer";

    public AndroidMediaPlayer() {
        LOG.d(TAG, "AndroidMediaPlayer");
        // A fresh MediaPlayer starts in the idle state, so setDataSource must come before prepare
        // or prepareAsync.
        mMediaPlayer = new MediaPlayer();
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        LOG.d(TAG, "setOnBufferingUpdateListener listener=" + l);
        // The client's listener is stored in the IPlayer field before this object is registered
        // with the MediaPlayer, so the field is already set when a callback arrives; the five
        // setters below repeat this pattern.
        super.setOnBufferingUpdateListener(l);
        mMediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        LOG.d(TAG, "setOnCompletionListener listener=" + l);
        super.setOnCompletionListener(l);
        mMediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        LOG.d(TAG, "setOnErrorListener listener=" + l);
        super.setOnErrorListener(l);
        mMediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        LOG.d(TAG, "setOnInfoListener listener=" + l);
        super.setOnInfoListener(l);
        mMediaPlayer.setOnInfoListener(this);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        LOG.d(TAG, "setOnPreparedListener listener=" + l);
        super.setOnPreparedListener(l);
        mMediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        LOG.d(TAG, "setOnSeekCompleteListener listener=" + l);
        super.setOnSeekCompleteListener(l);
        mMediaPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // This callback is reached only after setOnBufferingUpdateListener registered this object,
        // so the stored listener is the one given there; the raw mp argument is replaced by this
        // wrapper.
        mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LOG.d(TAG, "onCompletion ");
        mOnCompletionListener.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.E(TAG, "onError what=" + what + ";extra:" + extra);
        // The client's boolean goes back to the MediaPlayer unchanged; when it is false, Android's
        // MediaPlayer goes on to call its completion listener, which here reaches
        // mOnCompletionListener.
        return mOnErrorListener.onError(this, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LOG.E(TAG, "onInfo what=" + what + ";extra:" + extra);
        // Logged at error level like onError, since info events can also be warnings; the client's
        // return value is passed back as it is.
        return mOnInfoListener.onInfo(this, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LOG.d(TAG, "onPrepared ");
        // Delivered once asynchronous preparation finishes, so the prepared listener must be set
        // before prepareAsync for the client to hear it; start is valid from here.
        mOnPreparedListener.onPrepared(this);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LOG.d(TAG, "onSeekComplete");
        mOnSeekCompleteListener.onSeekComplete(this);
    }

    @Override
    public void attachAuxEffect(int effectId) {
        LOG.d(TAG, "attachAuxEffect effectId:" + effectId);
    }

    @Override
    public int getAudioSessionId() {
        LOG.d(TAG, "getAudioSessionId");
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isLooping() {
        LOG.d(TAG, "isLooping");
        return mMediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() throws IllegalStateException {
        LOG.d(TAG, "pause>>>>>>android");
        mMediaPlayer.pause();
        LOG.d(TAG, "pause>>>>>>android end");
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        LOG.d(TAG, "prepare");
        mMediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
        LOG.d(TAG, "prepareAsync");
        // Returns at once and reports readiness later through onPrepared, whereas prepare above
        // blocks until the source is ready.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void release() {
        LOG.d(TAG, "release");
        mMediaPlayer.release();
        LOG.d(TAG, "release end");
        // The listeners are dropped after the native release so that no reference to the client
        // remains; because mMediaPlayer is also nulled, a released wrapper cannot be reused, and a
        // new one must come from PlayerFactory.
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnPreparedListener = null;
        mOnSeekCompleteListener = null;
        mMediaPlayer = null;
    }

    @Override
    public void reset() {
        LOG.d(TAG, "reset>>>>>>android");
        // Returns the MediaPlayer to the idle state without freeing it, so a new setDataSource can
        // follow, unlike after release.
        mMediaPlayer.reset();
        LOG.d(TAG, "reset>>>>>>android end");
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        LOG.d(TAG, "seekTo msec:" + msec);
        // The new position, in milliseconds, is reached asynchronously and reported through
        // onSeekComplete once the MediaPlayer has finished seeking.
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void setAudioSessionId(int sessionId) throws IllegalStateException,
            IllegalArgumentException {
        LOG.d(TAG, "setAudioSessionId sessionId:" + sessionId);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        LOG.d(TAG, "setAudioStreamType streamtype:" + streamtype);
        mMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        LOG.d(TAG, "setAuxEffectSendLevel level:" + level);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            IllegalStateException {
        LOG.d(TAG, "setDataSource path:" + path);
        mMediaPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException,
            IllegalArgumentException, IllegalStateException {
        LOG.d(TAG, "setDataSource length:" + length);
        mMediaPlayer.setDataSource(fd, offset, length);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException,
            IllegalStateException {
        LOG.d(TAG, "setDataSource fd:" + fd);
        mMediaPlayer.setDataSource(fd);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        LOG.d(TAG, "setDataSource uri:" + uri);
        mMediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setLooping(boolean looping) {
        LOG.d(TAG, "setLooping looping:" + looping);
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        LOG.d(TAG, "setVolume leftVolume:" + leftVolume + ";rightVolume:" + rightVolume);
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        LOG.d(TAG, "setWakeMode mode:" + mode);
        mMediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void start() throws IllegalStateException {
        LOG.d(TAG, "start");
        mMediaPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        LOG.d(TAG, "stop>>>>>>android");
        mMediaPlayer.stop();
        LOG.d(TAG, "stop>>>>>>android end");
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        LOG.d(TAG, "setScreenOnWhilePlaying screenOn:" + screenOn);
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }
}
