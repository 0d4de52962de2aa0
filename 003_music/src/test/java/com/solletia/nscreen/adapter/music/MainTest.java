package com.solletia.nscreen.adapter.music;

import com.solletia.nscreen.tvbox.ShadowLegacyBindContextImpl;
import static com.solletia.nscreen.adapter.music.MusicHost.highlighted;
import static com.solletia.nscreen.adapter.music.MusicHost.play;
import static com.solletia.nscreen.adapter.music.MusicHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solletia.nscreen.adapter.music.service.PlayerService;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land", shadows = ShadowLegacyBindContextImpl.class)
public class MainTest {
    private MusicHost host;
    private PlayerService service;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        host = new MusicHost();
        service = host.service.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start(String... extras) throws Exception {
        controller = Robolectric.buildActivity(Main.class, play(extras)).setup();
        main = controller.get();
        waitFor(() -> service.isPlaying());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String status() {
        try {
            return service.notice.onInfoRequest(0);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private int thumbPixel() {
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.songThumb)).getDrawable()).getBitmap();
        return shown.getPixel(20, 20);
    }

    @Test
    public void pushedSongPlaysWithTagsCoverLyricsAndProgressThenASecondSongReplacesIt() throws Exception {
        host.files.put("/m/song.lrc", "[00:01.00]One\n[00:04.00]Two\n[00:08.00]Three\n".getBytes("UTF-8"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap cover = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xFF00FF00);
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        host.files.put("/m/cover.png", png.toByteArray());
        start(host.song("/m/song.mp3", 180000), host.url("/m/song.lrc"), host.url("/m/cover.png"),
                "song.mp3", "0", "Song", "Singer", "Album");
        View buffering = main.findViewById(R.id.buffering_layout);
        idle(100);
        assertEquals(main.getString(R.string.initializing), text(R.id.text_buffering));
        assertEquals(View.VISIBLE, buffering.getVisibility());
        waitFor(() -> thumbPixel() == 0xFF00FF00);
        assertEquals(466, ((ImageView) main.findViewById(R.id.songThumb)).getDrawable().getIntrinsicHeight());

        idle(5000);
        assertEquals("Title: Song", text(R.id.songName));
        assertEquals("Artist: Singer", text(R.id.songArt));
        assertEquals("Album: Album", text(R.id.songAblum));
        assertEquals("0:05", text(R.id.currPostion));
        assertEquals("3:00", text(R.id.totalPostion));
        SeekBar progress = (SeekBar) main.findViewById(R.id.progress_bar);
        assertEquals(180, progress.getMax());
        assertEquals(5, progress.getProgress());
        assertEquals(View.INVISIBLE, buffering.getVisibility());
        assertEquals("Two", highlighted(main.findViewById(R.id.songLyric)));
        idle(4000);
        assertEquals("Three", highlighted(main.findViewById(R.id.songLyric)));

        status(); // the phone's poll, which keeps the 10 s watchdog from closing the player
        controller.newIntent(play(host.song("/m/two.mp3", 60000), "", "Jazz", "two.mp3", "abc",
                "Two", "Band", "Live"));
        waitFor(() -> "Title: Two".equals(text(R.id.songName)) && service.isPlaying());
        waitFor(() -> thumbPixel() == 0xFF1565C0);
        assertNull(highlighted(main.findViewById(R.id.songLyric)));
        assertEquals(0, service.getCurrentTimes() / 1000);
        idle(2000);
        assertEquals("1:00", text(R.id.totalPostion));
        assertFalse(main.isFinishing());
    }

    @Test
    public void aSongPushedBeforeThePlayerServiceIsBoundIsTheOnePlayed() throws Exception {
        controller = Robolectric.buildActivity(Main.class,
                play(host.song("/m/first.mp3", 60000), "", "", "first.mp3", "0", "First", "A", "B")).create();
        controller.newIntent(play(host.song("/m/second.mp3", 60000), "", "", "second.mp3", "0", "Second", "A", "B"));
        main = controller.start().resume().visible().get();
        waitFor(() -> service.isPlaying() && "Title: Second".equals(text(R.id.songName)));
    }

    @Test
    public void tvKeysSeekPauseChangeVolumeMuteAndExit() throws Exception {
        start(host.song("/m/keys.mp3", 60000), "", "", "keys.mp3", "20000", "K", "A", "B");
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        waitFor(() -> service.getCurrentTimes() == 20000);
        idle(300);
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(25000, service.getCurrentTimes());
        idle(300);
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, null);
        assertEquals(20000, service.getCurrentTimes());

        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        waitFor(() -> !service.isPlaying());
        // The pause thread drops the key until it has ended, so the key is pressed until it is taken.
        waitFor(() -> main.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null) && service.isPlaying());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int level = 5;
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(level + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, main.findViewById(R.id.volume_layout).getVisibility());
        assertEquals((level + 1) * 10, ((SeekBar) main.findViewById(R.id.volume_seekbar)).getProgress());
        main.onKeyDown(KeyEvent.KEYCODE_MUTE, null);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, main.findViewById(R.id.music_mute).getVisibility());
        assertEquals(" 0", text(R.id.volume));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(level + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.music_mute).getVisibility());
        idle(3100);
        assertEquals(View.GONE, main.findViewById(R.id.volume_layout).getVisibility());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedLyricDownloadIsToldWhileTheSongPlaysOn() throws Exception {
        start(host.song("/m/nolrc.mp3", 60000), host.url("/m/missing.lrc"), "", "nolrc.mp3", "0", "N", "A", "B");
        waitFor(() -> main.getString(R.string.download_lyric_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(service.isPlaying());
        assertNull(highlighted(main.findViewById(R.id.songLyric)));
    }

    @Test
    public void statusAnswerTellsPlayingPausedAndFinished() throws Exception {
        start(host.song("/m/short.mp3", 4000), "", "", "short.mp3", "0", "S", "A", "B");
        idle(1000);
        int at = service.getCurrentTimes();
        assertEquals("4000;" + at + ";true;;music;true#false", status());
        service.pause();
        idle(1000);
        assertEquals("4000;" + at + ";true;;music;false#false", status());
        service.resume();
        idle(1000);
        assertEquals("4000;" + (at + 1000) + ";true;;music;true#false", status());
        idle(3000);
        assertEquals("4000;" + (at + 1000) + ";true;;music;false#true", status());
        host.service.unbind();
        waitFor(() -> "END;".equals(status()));
    }
}
