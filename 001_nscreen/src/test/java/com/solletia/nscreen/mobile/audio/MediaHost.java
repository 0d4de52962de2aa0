package com.solletia.nscreen.mobile.audio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.RealTabs;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.audio.utils.MusicUtils;
import com.solletia.nscreen.mobile.audio.utils.VideoFinder;
import com.solletia.nscreen.mobile.image.component.ImageManager;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;
import com.solletia.nscreen.phone.MediaStoreProvider;
import com.solletia.nscreen.tvbox.TvBoxService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host of the media tests: Wi-Fi at 127.0.0.1, the phone's storage in a temporary folder with
 * the MediaStore stand-in over it, the TV box stand-in at 127.0.0.1 with its own storage folder and
 * a TV player answering the status polls, and the phone app started and attached to the box.
 */
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class,
		RealTabs.NoSandbox.class })
abstract class MediaHost {
	static final String BOX = "N+robolectric";
	/** The TV box's loopback address (-Dmedia.tv=127.0.0.N keeps a run apart from others on this machine). */
	static final String TV = System.getProperty("media.tv", "127.0.0.1");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	File sd;
	File tv;
	ServiceController<TvBoxService> box;
	ActivityController<Main> main;
	final List<byte[]> atTv = new CopyOnWriteArrayList<byte[]>();
	/** What the TV player answers to the phone's status polls. */
	volatile String tvStatus = "";

	@Before
	public void host() throws Exception {
		System.setProperty("nscreen.broadcast", TV);
		System.setProperty("nscreen.tv", TV);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		System.setProperty("http.nonProxyHosts", TV);
		app = RuntimeEnvironment.getApplication();
		RealTabs.prepare(app);
		sd = tmp.newFolder("sdcard");
		tv = tmp.newFolder("tv");
		System.setProperty("nscreen.tv.media", tv.getPath());
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(wifi);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		for (long end = System.currentTimeMillis() + 120000; box == null; Thread.sleep(500)) {
			try {
				box = Robolectric.buildService(TvBoxService.class).create();
			} catch (IllegalStateException e) { // the port is taken by another run on this machine
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		PeerServices tvSide = PeerServices.Stub.asInterface(box.get().onBind(null));
		tvSide.setListener(new PeerListener.Stub() {
			public int onMessage(int sender, byte[] data, int len) {
				atTv.add(data.clone());
				return 0;
			}
		});
		tvSide.setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				return tvStatus;
			}
		});
		app.getSharedPreferences(Main.SP_KEY, Context.MODE_PRIVATE).edit()
				.putString(BOX, ";" + TV + ";;" + BOX + ";1").commit();
		app.getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, true).commit();
	}

	@After
	public void unhost() {
		// what a new process of the phone app starts with
		CommonUtils.isMute = false;
		ReflectionHelpers.setStaticField(MusicPlayer.class, "mMusicPlayer", null);
		ReflectionHelpers.setStaticField(MusicUtils.class, "mMusicUtils", null);
		ReflectionHelpers.setStaticField(VideoUtils.class, "videoUtils", null);
		ReflectionHelpers.setStaticField(VideoFinder.class, "mVideoFinder", null);
		VideoFinder.isScanning = false;
		Music_Video.mImageVideoList = ImageManager.makeEmptyImageList();
		ReflectionHelpers.setStaticField(Music_Video.class, "mImageAudioList", ImageManager.makeEmptyImageList());
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
		if (box != null) {
			box.destroy();
		}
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
		main = Robolectric.buildActivity(Main.class).setup();
		until("attach", 30, () -> BOX.equals(PeerClientAdapter.getInstance(app).getAttachedPeerID()));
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

	/** A tap on a view at x, y. */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Runs the main looper until the condition holds. */
	static void until(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("no " + what + " within " + seconds + " s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** The messages of the given type that the TV box handed to its apps. */
	int toTv(int type) {
		int n = 0;
		for (byte[] m : atTv) {
			if (PeerMessage.Resolver.getHeader(m).getDataType() == type) {
				n++;
			}
		}
		return n;
	}

	/** The next app the TV box started for an intent of this action. */
	Intent startedOnTv(String action) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			} else if (action.equals(started.getAction())) {
				return started;
			}
		}
		throw new AssertionError("the TV started nothing for " + action);
	}
}
