package com.solletia.nscreen.mobile.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solletia.nscreen.mobile.audio.ui.RemotePlayActivity;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-3 of the media tab: the music page, a song played on the TV, and its remote. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends MediaHost {

	/** The texts the grid draws. */
	static List<String> drawn(View grid) {
		Bitmap b = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		grid.draw(c);
		ShadowCanvas sc = shadowOf(c);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < sc.getTextHistoryCount(); i++) {
			texts.add(sc.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	@Test
	public void theMusicPageListsTheSongsWithTitleArtistAndDuration() throws Exception {
		// a GBK artist as the media scanner read it: one char per byte
		String gbk = new String("周杰伦".getBytes("GBK"), Charset.forName("ISO-8859-1"));
		song("Music/b.mp3", gbk, 215000L);
		song("Music/a.mp3", "<unknown>", 62000L);
		Music_Video mv = startMedia();
		GridViewSpecial grid = (GridViewSpecial) mv.findViewById(R.id.musiclist);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, Music_Video.getImageAudioList().getCount());
		until("the rows drawn", 10, () -> drawn(grid).size() == 6);
		assertEquals(Arrays.asList("1:02", "a", app.getString(R.string.unknown_artist_name), "3:35", "b",
				"周杰伦"), drawn(grid));
	}

	/** A song with an ID3v1 tag of the given genre (8 = Jazz) and no cover. */
	File taggedSong(String name, int genre) throws Exception {
		File f = song("Music/" + name, "x", 200000L);
		byte[] tag = new byte[4096]; // silence, then the tag
		System.arraycopy("TAG".getBytes(), 0, tag, tag.length - 128, 3);
		tag[tag.length - 1] = (byte) genre;
		Files.write(f.toPath(), tag);
		return f;
	}

	@Test
	public void aTappedSongPlaysOnTheTvFromThePhonesServer() throws Exception {
		File a = taggedSong("a b.mp3", 8);
		Files.write(new File(sd, "Music/a b.lrc").toPath(), "[00:01]la".getBytes());
		taggedSong("c.mp3", 17);
		new File(sd, "Album").mkdirs();
		Files.write(new File(sd, "Album/cover.jpg").toPath(), new byte[] { 1 });
		song("Album/d.mp3", "x", "Live", 200000L); // a song with a cover
		Music_Video mv = startMedia();
		GridViewSpecial grid = (GridViewSpecial) mv.findViewById(R.id.musiclist);
		int row = mv.getWindowManager().getDefaultDisplay().getHeight() / 8;
		tap(grid, 100, row * 3 / 2); // the second row: c.mp3

		Intent play = startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		String server = "http://127.0.0.1:4369" + sd.getPath().replace(" ", "%20");
		assertEquals(server + "/Music/c.mp3", play.getStringExtra("REMOTE_SONG_PATH"));
		assertEquals("", play.getStringExtra("REMOTE_LYRIC_PATH"));
		assertEquals("c.mp3", play.getStringExtra("REMOTE_SONG_NAME"));
		assertEquals("17", play.getStringExtra("REMOTE_THUMB_PATH")); // the ID3 genre: rock
		assertEquals(RemotePlayActivity.class, tab(Main.TAG_CONTROL).getClass());

		tap(grid, 100, row / 2); // the first row
		play = startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		assertEquals(server + "/Music/a%20b.mp3", play.getStringExtra("REMOTE_SONG_PATH"));
		assertEquals(server + "/Music/a%20b.lrc", play.getStringExtra("REMOTE_LYRIC_PATH"));
		assertEquals("8", play.getStringExtra("REMOTE_THUMB_PATH")); // jazz

		tap(grid, 100, row * 5 / 2); // the third row: d.mp3
		play = startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		assertEquals(server + "/Album/cover.jpg", play.getStringExtra("REMOTE_THUMB_PATH"));
	}

	@Test
	public void theMusicRemoteSendsItsCommandsAndFollowsTheTvStatus() throws Exception {
		song("Music/a.mp3", "x", 200000L);
		song("Music/b.mp3", "x", 200000L);
		Music_Video mv = startMedia();
		GridViewSpecial grid = (GridViewSpecial) mv.findViewById(R.id.musiclist);
		tap(grid, 100, 10);
		startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		Activity remote = control();
		TvScreen screen = tvScreen();

		tvStatus = "200000;65000;true;;music;true#false";
		SeekBar bar = (SeekBar) remote.findViewById(R.id.play_pregress);
		until("the TV's position", 10, () -> bar.getProgress() == 65);
		assertEquals(200, bar.getMax());
		assertEquals("1:05", ((TextView) remote.findViewById(R.id.currenttime)).getText().toString());
		assertEquals("a", ((TextView) remote.findViewById(R.id.trackName)).getText().toString());

		remote.findViewById(R.id.mini_vol_down).performClick();
		remote.findViewById(R.id.mini_vol_up).performClick();
		remote.findViewById(R.id.mini_mute).performClick();
		remote.findViewById(R.id.mini_play_pause).performClick();
		until("the keys on the TV", 10, () -> screen.keys.size() == 4);
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), screen.keys);
		VideoTest.drag(bar);
		until("the seek on the TV", 10, () -> toTv(61449) == 1);

		remote.findViewById(R.id.mini_next).performClick();
		Intent next = startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		assertTrue(next.getStringExtra("REMOTE_SONG_PATH").endsWith("/Music/b.mp3"));

		app.sendBroadcast(new Intent("com.solletia.nscreen.music.previous"));
		Intent prev = startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		assertTrue(prev.getStringExtra("REMOTE_SONG_PATH").endsWith("/Music/a.mp3"));

		tvStatus = "200000;200000;true;;music;false#true"; // the song ended: the next one plays
		next = startedOnTv("com.solletia.nscreen.intent.action.remote_play_music");
		assertTrue(next.getStringExtra("REMOTE_SONG_PATH").endsWith("/Music/b.mp3"));
		tvStatus = "END;";

		remote.findViewById(R.id.mini_stop).performClick();
		until("the exit on the TV", 10, () -> toTv(61452) == 1);
		assertEquals(Main.TAG_MEDIA, Main.m_tabHost.getCurrentTabTag());
	}
}
