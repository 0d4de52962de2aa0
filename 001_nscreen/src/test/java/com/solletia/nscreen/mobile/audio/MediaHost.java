package com.solletia.nscreen.mobile.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.PhoneHost;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.audio.utils.MusicUtils;
import com.solletia.nscreen.mobile.audio.utils.VideoFinder;
import com.solletia.nscreen.mobile.image.component.ImageManager;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;
import com.solletia.nscreen.phone.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host of the media tests: Wi-Fi at 127.0.0.1, the phone's storage in a temporary folder with
 * the MediaStore stand-in over it, the TV box stand-in at 127.0.0.1 with its own storage folder and
 * a TV player answering the status polls, and the phone app started and attached to the box.
 */
abstract class MediaHost extends PhoneHost {
	/** The TV box's loopback address (-Dmedia.tv=127.0.0.N keeps a run apart from others on this machine). */
	static final String TV = System.getProperty("media.tv", "127.0.0.1");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File sd;
	File tv;
	/** What the TV player answers to the phone's status polls. */
	volatile String tvStatus = "";

	@Before
	public void host() throws Exception {
		System.setProperty("nscreen.tv", TV);
		System.setProperty("http.nonProxyHosts", TV);
		app = phone(TV);
		sd = tmp.newFolder("sdcard");
		tv = tmp.newFolder("tv");
		System.setProperty("nscreen.tv.media", tv.getPath());
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		onWifi(app, "127.0.0.1");
		fresh(app);
		startBox().setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				return tvStatus;
			}
		});
		saved(BOX, TV, 1);
	}

	@After
	public void unhost() throws InterruptedException {
		// what a new process of the phone app starts with
		CommonUtils.isMute = false;
		ReflectionHelpers.setStaticField(MusicPlayer.class, "mMusicPlayer", null);
		ReflectionHelpers.setStaticField(MusicUtils.class, "mMusicUtils", null);
		ReflectionHelpers.setStaticField(VideoUtils.class, "videoUtils", null);
		ReflectionHelpers.setStaticField(VideoFinder.class, "mVideoFinder", null);
		VideoFinder.isScanning = false;
		Music_Video.mImageVideoList = ImageManager.makeEmptyImageList();
		ReflectionHelpers.setStaticField(Music_Video.class, "mImageAudioList", ImageManager.makeEmptyImageList());
		super.unhost();
	}

	/** A song in the phone's storage (path under it), known to the MediaStore. */
	File song(String path, String artist, Long durationMs) throws IOException {
		return song(path, artist, MediaStore.UNKNOWN_STRING, durationMs);
	}

	File song(String path, String artist, String album, Long durationMs) throws IOException {
		File f = new File(sd, path);
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("artist", artist);
		v.put("album", album);
		v.put("duration", durationMs);
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	/** Starts the phone app, waits for the attach and opens the media tab. */
	Music_Video startMedia() throws InterruptedException {
		startMain();
		until("attach", 30, () -> BOX.equals(attached()));
		Main.m_tabHost.setCurrentTabByTag(Main.TAG_MEDIA);
		idle();
		return (Music_Video) tab(Main.TAG_MEDIA);
	}

	/** The activity of the control tab, its parent set as Android's LocalActivityManager sets it. */
	Activity control() {
		Activity a = tab(Main.TAG_CONTROL);
		shadowOf(a).setParent(main.get()); // Robolectric's getParent() answers what is set here
		return a;
	}

	Activity tab(String tag) {
		return main.get().getLocalActivityManager().getActivity(tag);
	}

	/** The TV's screen, in front on the TV box: the keys the phone sends land here. */
	public static class TvScreen extends Activity {
		final List<Integer> keys = new CopyOnWriteArrayList<Integer>();

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			keys.add(event.getKeyCode());
			return true;
		}
	}

	TvScreen tvScreen() {
		return Robolectric.buildActivity(TvScreen.class).setup().get();
	}

	/** Draws a frame of the activity's window, as the display would (the pages scroll while drawn). */
	static boolean drawFrame(Activity a) {
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888)));
		return true;
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next app the TV box started for an intent of this action. */
	Intent startedOnTv(String action) throws InterruptedException {
		return startedOnTv(action, 15);
	}
}
