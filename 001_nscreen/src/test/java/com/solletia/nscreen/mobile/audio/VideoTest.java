package com.solletia.nscreen.mobile.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solletia.nscreen.mobile.audio.providers.VideoProvider;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;
import com.solletia.nscreen.mobile.video.VideoRemoteControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Jobs 4 and 5 of the media tab: the video page from the storage scan, and a video on the TV. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends MediaHost {
	static final String PLAY_VIDEO = "com.solletia.nscreen.intent.action.remote_play_video";

	/** A copy of the test clip (8 s, 160x120; outside the filtered test resources) in the phone's storage. */
	File clip(String path) throws Exception {
		return clip(this, path);
	}

	File clip(MediaHost host, String path) throws Exception {
		File f = new File(host.sd, path);
		f.getParentFile().mkdirs();
		Files.copy(Paths.get("src/test/media/clip.mp4"), f.toPath());
		return f;
	}

	/** Sends the media scanner's end, which starts the video scan, and waits for its grid. */
	GridViewSpecial scanned(Music_Video mv, int videos) throws Exception {
		return scan(this, mv, videos);
	}

	GridViewSpecial scan(MediaHost host, Music_Video mv, int videos) throws Exception {
		host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(host.sd)));
		until("the thumbnails", 30, () -> rows(host, "m_thumb_path IS NOT NULL") == videos);
		Main.m_tabHost.setCurrentTabByTag(Main.TAG_MEDIA);
		View tab = mv.findViewById(R.id.tab_video);
		tab.performClick();
		until("the video page", 10, () -> drawFrame(mv) && tab.isSelected());
		GridViewSpecial grid = (GridViewSpecial) mv.findViewById(R.id.video_grid);
		until("the video grid", 10, () -> grid.getVisibility() == View.VISIBLE
				&& MusicTest.drawn(grid).size() == videos);
		return grid;
	}

	int rows(String where) {
		return rows(this, where);
	}

	static int rows(MediaHost host, String where) {
		Cursor c = host.app.getContentResolver().query(VideoProvider.CONTENT_URI, null, where, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void theScanFillsTheVideoPageWithThumbnailsAndDurations() throws Exception {
		File video = clip("Movies/clip.mp4");
		clip("Movies/.hidden/secret.mp4");
		Files.write(new File(sd, "Movies/notes.txt").toPath(), new byte[1]);
		Music_Video mv = startMedia();
		GridViewSpecial grid = scanned(mv, 1);

		Cursor c = app.getContentResolver().query(VideoProvider.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals(video.getPath(), c.getString(c.getColumnIndex("m_path")));
		assertEquals(8, c.getInt(c.getColumnIndex("m_duration")));
		Bitmap thumb = BitmapFactory.decodeFile(c.getString(c.getColumnIndex("m_thumb_path")));
		c.close();
		assertEquals(320, thumb.getWidth());
		assertEquals(240, thumb.getHeight());
		assertEquals(Arrays.asList("0:08"), MusicTest.drawn(grid));

		assertTrue(video.delete()); // a video gone since the scan is dropped when tapped
		tap(grid, 20, 20);
		assertEquals(app.getString(R.string.text_file_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(null));
	}

	@Test
	public void aTappedVideoPlaysOnTheTvWithItsSubtitlesAndItsRemote() throws Exception {
		File video = clip("Movies/my clip.mp4");
		Files.write(new File(sd, "Movies/my clip.srt").toPath(), "1".getBytes());
		Music_Video mv = startMedia();
		GridViewSpecial grid = scanned(mv, 1);
		tap(grid, 20, 20);

		Intent play = startedOnTv(PLAY_VIDEO);
		String server = "http://127.0.0.1:4369" + video.getParent().replace(" ", "%20");
		assertEquals(server + "/my%20clip.mp4", play.getStringExtra("REMOTE_VIDEO_PATH"));
		assertEquals(server + "/my%20clip.srt", play.getStringExtra("REMOTE_VIDEO_SUBTITLE_PATH"));
		assertEquals("false", play.getStringExtra("REMOTE_VIDEO_PLAYTYPE_HTTP_DOWNLOAD"));
		assertEquals(VideoRemoteControlActivity.class, control().getClass());

		// the TV's first report of its player opens the control tab again
		tvStatus = "8000;2000;true;" + play.getStringExtra("REMOTE_VIDEO_PATH") + ";video;PLAY";
		until("the TV's position", 10, () -> ((SeekBar) control().findViewById(R.id.play_pregress)).getProgress() == 2);
		Activity remote = control();
		SeekBar bar = (SeekBar) remote.findViewById(R.id.play_pregress);
		assertEquals(8, bar.getMax());
		TvScreen screen = tvScreen();
		for (int id : new int[] { R.id.mini_prev, R.id.mini_next, R.id.mini_vol_down, R.id.mini_vol_up,
				R.id.mini_mute, R.id.mini_play_pause }) {
			remote.findViewById(id).performClick();
			SystemClock.sleep(310); // the rewind and forward buttons take one press in 300 ms
		}
		until("the keys on the TV", 10, () -> screen.keys.size() == 6);
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
				KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MUTE,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), screen.keys);
		drag(bar);
		until("the seek on the TV", 10, () -> toTv(61449) == 1);

		tvStatus = "END;"; // the TV player ended: play starts the last video again
		until("the end", 10, () -> bar.getProgress() == 0);
		remote.findViewById(R.id.mini_play_pause).performClick();
		assertEquals(play.getStringExtra("REMOTE_VIDEO_PATH"), startedOnTv(PLAY_VIDEO).getStringExtra("REMOTE_VIDEO_PATH"));

		remote.findViewById(R.id.mini_stop).performClick();
		until("the exit on the TV", 10, () -> toTv(61452) == 1);
		assertEquals(Main.TAG_MEDIA, Main.m_tabHost.getCurrentTabTag());
	}

	/** A touch dragged along a seek bar, from its start to three quarters. */
	static void drag(SeekBar bar) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
		idle();
	}

	@Test
	public void aLongPressOffersLoopPlay() throws Exception {
		clip("Movies/clip.mp4");
		Music_Video mv = startMedia();
		GridViewSpecial grid = scanned(mv, 1);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		idleFor(1000);
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 20, 0));
		Dialog d = ShadowDialog.getLatestDialog();
		ListView options = (ListView) d.findViewById(R.id.video_longpress_item);
		assertEquals(app.getResources().getStringArray(R.array.video_repeat)[0],
				options.getAdapter().getItem(0));
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		Intent play = startedOnTv(PLAY_VIDEO);
		assertEquals("true", play.getStringExtra("REMOTE_VIDEO_PLAYTYPE_HTTP_DOWNLOAD"));
		assertFalse(d.isShowing());
	}
}
