package com.solletia.nscreen.mobile.audio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.RemoteMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 6 of the media tab: the TV's own storage, listed by the TV box and played from there. */
@RunWith(RobolectricTestRunner.class)
public class TvStorageTest extends MediaHost {
	static final String PLAY_MUSIC = "com.solletia.nscreen.intent.action.remote_play_music";

	File onTv(String path) throws Exception {
		File f = new File(tv, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[16]);
		return f;
	}

	String name(ListView list, int i) {
		return ((RemoteMedia) list.getAdapter().getItem(i)).getName();
	}

	@Test
	public void theTvsFoldersAndFilesAreListedAndPlayedFromTheTv() throws Exception {
		File x = onTv("Songs/x.mp3");
		onTv("Songs/clip.mp4");
		File y = onTv("Songs/y.mp3");
		onTv("Films/film.mkv");
		onTv("Films/readme.txt");
		Music_Video mv = startMedia();
		ListView folders = (ListView) mv.findViewById(R.id.remote_folder_listview);
		View page = mv.findViewById(R.id.have_remote_media_layout);
		until("the TV's folders", 30, () -> page.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, mv.findViewById(R.id.tab_m_device).getVisibility());
		assertEquals(2, folders.getAdapter().getCount());
		assertEquals("Films", name(folders, 0));
		assertEquals("Songs", name(folders, 1));

		folders.performItemClick(null, 1, 1);
		ListView files = (ListView) mv.findViewById(R.id.remote_media_listview);
		until("the folder's files", 30, () -> files.getVisibility() == View.VISIBLE && files.isShown());
		assertEquals(3, files.getAdapter().getCount());
		assertEquals(x.getParent(), ((TextView) mv.findViewById(R.id.title_textview)).getText().toString());
		assertEquals("clip.mp4", name(files, 0));

		files.performItemClick(null, 2, 2); // y.mp3
		Intent play = startedOnTv(PLAY_MUSIC);
		assertEquals("file://" + y.getPath(), play.getStringExtra("REMOTE_SONG_PATH"));
		assertEquals("y", play.getStringExtra("REMOTE_SONG_NAME"));

		// after a stop, which forgets the playing song, previous starts again from the last song
		control().findViewById(R.id.mini_stop).performClick();
		idleFor(600);
		control().findViewById(R.id.mini_prev).performClick();
		assertEquals("file://" + y.getPath(), startedOnTv(PLAY_MUSIC).getStringExtra("REMOTE_SONG_PATH"));

		int exits = toTv(61452);

		// a new folder list that still holds the playing folder leaves the TV playing
		mv.findViewById(R.id.remote_refresh_btn).performClick();
		until("the TV's folders again", 30, () -> folders.getAdapter().getCount() == 0);
		until("the TV's folders again", 30, () -> folders.getAdapter().getCount() == 2);
		idleFor(1000);
		Thread.sleep(500);
		idle();
		assertEquals(exits, toTv(61452));

		// next and previous walk the folder's songs, around its ends, past the video
		control().findViewById(R.id.mini_next).performClick();
		assertEquals("file://" + x.getPath(), startedOnTv(PLAY_MUSIC).getStringExtra("REMOTE_SONG_PATH"));
		idleFor(600);
		control().findViewById(R.id.mini_prev).performClick();
		assertEquals("file://" + y.getPath(), startedOnTv(PLAY_MUSIC).getStringExtra("REMOTE_SONG_PATH"));

		// the playing folder leaves the TV: the phone closes the TV's players and shows its media
		for (File f : x.getParentFile().listFiles()) {
			f.delete();
		}
		until("the TV's players closed", 30, () -> toTv(61452) == exits + 2);
		assertEquals(Main.TAG_MEDIA, Main.m_tabHost.getCurrentTabTag());
	}
}
