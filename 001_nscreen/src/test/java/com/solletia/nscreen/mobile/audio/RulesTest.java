package com.solletia.nscreen.mobile.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.AudioList;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the media jobs rest on: what counts as music and video, the TV's status, replays. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends MediaHost {

	static List<String> titles(IImageList list) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			t.add(list.getImageAt(i).getTitle());
		}
		return t;
	}

	@Test
	public void musicIsTakenByExtensionAndLengthAndVideoByExtension() throws Exception {
		song("Music/a.MP3", "x", 200000L);
		song("Music/b.flac", "x", 3001L);
		song("Music/c.ra", "x", null); // no length known
		song("Music/d.ogg", "x", 3000L); // too short
		song("Music/e.mp4", "x", 200000L);
		song("Music/f.", "x", 200000L);
		for (String name : new String[] { "A.MP4", "b.rmvb", "c.txt", "d.", "e.mp3", ".hid/f.mp4" }) {
			new File(sd, "Movies/" + name).getParentFile().mkdirs();
			Files.write(new File(sd, "Movies/" + name).toPath(), new byte[1]);
		}
		Music_Video mv = startMedia();
		assertEquals(Arrays.asList("a", "b", "c"), titles(Music_Video.getImageAudioList()));

		new VideoTest().scan(this, mv, 3);
		List<String> videos = titles(Music_Video.mImageVideoList);
		Collections.sort(videos);
		assertEquals(Arrays.asList("A.MP4", "b.rmvb", "e.mp4"), videos);
	}

	@Test
	public void theTvStatusIsReadInBothFormatsAndEndResetsIt() throws Exception {
		song("Music/a.mp3", "x", 200000L);
		startMedia();
		MusicPlayer music = MusicPlayer.getInstance();
		music.musicOnInfoReceive("240000;30000;true;;music;false#false");
		assertEquals(240000, music.getTotalPositionRemote());
		assertEquals(30000, music.getcurrPositionRemote());
		assertTrue(music.isRemoteServerRuning());
		assertFalse(music.isPlayingRemote());
		assertFalse(music.isThirdToRemote());
		music.musicOnInfoReceive("END;");
		assertEquals(0, music.getTotalPositionRemote());
		assertFalse(music.isRemoteServerRuning());

		music.musicOnInfoReceive2("duration=180000\nposition=60000\nurl=song\ntype=music\nstate=playing\n"
				+ "SRC_PROTOCOL=airplay\n=music");
		assertEquals(180000, music.getTotalPositionRemote());
		assertEquals(60000, music.getcurrPositionRemote());
		assertTrue(music.isPlayingRemote());
		assertTrue(music.isThirdToRemote()); // played on the TV by another sender
		music.musicOnInfoReceive2("duration=180000\nposition=61000\nurl=song\ntype=video\nstate=playing\n=video");
		assertEquals(0, music.getcurrPositionRemote()); // not music: forgotten
		music.musicOnInfoReceive("240000;30000;true;;music;true#false");
		assertFalse(music.isThirdToRemote()); // the phone's own again

		VideoUtils video = VideoUtils.getInstance();
		video.videoInfoReceive("8000;2000;true;http%3A%2F%2F127.0.0.1%3A4369%2Fv.mp4;video;PAUSE");
		assertTrue(video.isRmoteServerRuning);
		assertEquals("PAUSE", video.RemotePlayerState);
		assertEquals("http://127.0.0.1:4369/v.mp4", video.playFileRemote);
		video.videoInfoReceive("END;");
		assertFalse(video.isRmoteServerRuning);
	}

	@Test
	public void commandsGivenWhileDetachedAreReplayedOnReattach() throws Exception {
		song("Music/a.mp3", "x", 200000L);
		song("Music/b.mp3", "x", 200000L);
		new VideoTest().clip(this, "Movies/clip.mp4");
		Music_Video mv = startMedia();

		// a song tapped while the TV is away plays once it is back
		PeerClientAdapter.getInstance(app).detachPeer();
		GridViewSpecial songs = (GridViewSpecial) mv.findViewById(R.id.musiclist);
		tap(songs, 100, mv.getWindowManager().getDefaultDisplay().getHeight() / 16 * 3); // b
		Intent play = startedOnTv(TvStorageTest.PLAY_MUSIC);
		assertTrue(play.getStringExtra("REMOTE_SONG_PATH").endsWith("/Music/b.mp3"));

		// as does a volume step of the video remote
		GridViewSpecial videos = new VideoTest().scan(this, mv, 1);
		tap(videos, 20, 20);
		startedOnTv(VideoTest.PLAY_VIDEO);
		Activity remote = control();
		TvScreen screen = tvScreen();
		PeerClientAdapter.getInstance(app).detachPeer();
		remote.findViewById(R.id.mini_vol_up).performClick();
		until("the volume step on the TV", 30, () -> screen.keys.contains(KeyEvent.KEYCODE_VOLUME_UP));
	}
}
