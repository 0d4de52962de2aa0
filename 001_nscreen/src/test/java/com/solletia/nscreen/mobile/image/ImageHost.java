package com.solletia.nscreen.mobile.image;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.PhoneHost;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;
import com.solletia.nscreen.mobile.image.util.ImageUtils;
import com.solletia.nscreen.phone.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The phone's host for the photo tests: Wi-Fi on at 127.0.0.1, peer broadcasts to loopback, an SD
 * card (a folder whose path holds a space) with the MediaStore stand-in over it, the JPEG library
 * stand-in, Main's real tabs, and the TV box stand-in (at nscreen.tv, default 127.0.0.1) recording
 * what the phone sends the TV's apps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ImageHost extends PhoneHost {
	/** The TV box's address (a loopback address; the box stand-in reads the same property). */
	static final String TV = System.getProperty("nscreen.tv", "127.0.0.1");
	static final String PHOTO_APP = "com.solletia.nscreen.adapter.media";
	static final String PLAY_PICTURE = "com.solletia.nscreen.intent.action.remote_play_picture";

	File sd;
	private long taken = 1000000L;

	@Before
	public void host() throws Exception {
		app = phone(TV);
		// one folder for the whole run: the photo tab keeps the camera folders' ids in statics
		sd = new File(System.getProperty("java.io.tmpdir"), "nscreen sd " + ProcessHandle.current().pid());
		delete(sd);
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		final WifiInfo wifi = onWifi(app, "127.0.0.1");
		// every context of the phone sees the same Wi-Fi
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle b) {
				shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
				// a tab's activity answers getParent() with the tab activity, as on the phone
				Activity parent = ReflectionHelpers.getField(a, "mParent");
				if (parent != null) {
					shadowOf(a).setParent(parent);
				}
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
		fresh(app);
		startBox();
		// the singletons of the photo classes outlive a test's application
		clear(RemotePlay.class, "mRemotePlay");
		clear(ImageUtils.class, "mImageUtils");
		ViewImageActivity.IS_NEW_PICTURE = false;
		ViewImageActivity.isSlidePlay = false;
		ViewImageActivity.mPosition = -1;
	}

	@After
	public void unhost() throws InterruptedException {
		super.unhost();
		delete(sd);
	}

	private static void clear(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	/** A photo of one colour in the folder (under the SD card), as the media scanner records it. */
	File photo(String folder, String name, int rgb) throws Exception {
		File dir = new File(sd, folder);
		dir.mkdirs();
		File f = new File(dir, name);
		BufferedImage b = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 640, 480);
		g.dispose();
		ImageIO.write(b, name.endsWith(".bmp") ? "bmp" : "jpeg", f);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		v.put(MediaStore.Images.Media.DATE_TAKEN, taken++);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	/** The TV's photo app, in the given version. */
	void photoApp(String version) {
		PackageInfo p = new PackageInfo();
		p.packageName = PHOTO_APP;
		p.versionName = version;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	public Main startMain() {
		super.startMain();
		idle();
		return main.get();
	}

	/** Starts the phone attached to the box, with the TV's photo app in the given version. */
	Main attachedMain(String version) throws Exception {
		photoApp(version);
		saved(BOX, TV, 1);
		Main m = startMain();
		until("attach", 30, () -> BOX.equals(attached()));
		final int v = Integer.parseInt(version.replace(".", ""));
		until("the photo app's version", 10,
				() -> RemotePlay.getInstance().getRemoteVersionIntByPackageName(PHOTO_APP) == v);
		return m;
	}

	ImageGridActivity grid() {
		return (ImageGridActivity) main.get().getLocalActivityManager().getActivity(Main.TAG_IMAGE);
	}

	/** The activity of the tab shown now. */
	Object shown() {
		return main.get().getLocalActivityManager().getCurrentActivity();
	}

	/** Draws the phone's screen once, as the display does every frame. */
	Bitmap frame() {
		View decor = main.get().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		idle();
		return b;
	}

	/** Shows frames until the condition holds. */
	void framesUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("no " + what + " within " + seconds + " s");
			}
			frame();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The colour at the middle of the view, as drawn on the screen. */
	int colourAt(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return frame().getPixel(at[0] + x, at[1] + y);
	}

	/** Two quick taps at (x, y) of the view. */
	static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 150 }) {
			v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}

	/** What the phone's file server answers for this URL. */
	static byte[] fetch(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url)
				.openConnection(java.net.Proxy.NO_PROXY);
		try (java.io.InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The URL the TV fetches for one "url::size" entry of a path list: "{raw path}" encoded. */
	static String tvUrl(String entry) {
		String url = entry.split("::")[0];
		int brace = url.indexOf('{');
		return brace < 0 ? url : url.substring(0, brace)
				+ android.net.Uri.encode(url.substring(brace + 1, url.lastIndexOf('}')), "/");
	}

	/** The int and string fields of a message, in order. */
	static String fields(byte[] m) {
		java.nio.ByteBuffer p = PeerMessage.Resolver.getPayload(m);
		StringBuilder sb = new StringBuilder().append(p.getInt());
		if (p.hasRemaining()) {
			sb.append(' ').append(PeerMessage.Resolver.readString(p));
		}
		return sb.toString();
	}

	/** Waits for the next message of this type after the first n of them. */
	String nextToTv(final int type, final int n) throws InterruptedException {
		until("message " + type + " to the TV", 20, () -> toTv(type) > n);
		return fields(sent(type).get(n));
	}

	/** The compressed copy the phone makes of a photo for the TV. */
	File compressed(File photo) {
		String name = photo.getPath();
		return new File(sd, ".qvod.image/" + name.hashCode() + name.substring(name.lastIndexOf('.')));
	}

	/** The path list entry of a compressed photo for a TV photo app of version 34 or later. */
	String entry(File photo) {
		File c = compressed(photo);
		return "http://127.0.0.1:4369{" + c.getPath() + "}::" + c.length();
	}

	/** A tap on this cell of the camera page. */
	void tapCameraCell(int cell) {
		GridViewSpecial cameraGrid = (GridViewSpecial) grid().findViewById(R.id.image_camera_grid_view);
		int side = cameraGrid.getWidth() / 3;
		tap(cameraGrid, cell * side + side / 2, side / 2);
	}

	/** Opens the viewer on the camera photo of this cell. */
	ViewImageActivity tapCamera(int cell) throws Exception {
		tapCameraCell(cell);
		until("the viewer", 10, () -> shown() instanceof ViewImageActivity);
		return (ViewImageActivity) shown();
	}

	static String title(ViewImageActivity viewer) {
		return String.valueOf(((TextView) viewer.findViewById(R.id.imagename)).getText());
	}

	int orientation(String name) {
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.ORIENTATION }, "_display_name=?", new String[] { name }, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** A quick horizontal finger swipe across the view at height y. */
	static void swipe(View v, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	static boolean near(int want, int got) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((want >> shift) & 0xFF) - ((got >> shift) & 0xFF)) > 24) {
				return false;
			}
		}
		return true;
	}
}
