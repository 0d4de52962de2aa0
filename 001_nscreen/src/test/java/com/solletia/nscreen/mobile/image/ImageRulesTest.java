package com.solletia.nscreen.mobile.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the photo jobs rest on: pages, paths for the TV, rotation, reconnection, states. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest extends ImageHost {
	private static final int RED = 0xFFE00000, BLUE = 0xFF0000E0;

	/** Camera folders (any letter case, on the card or its external_sd) make page 1, the rest page 2. */
	@Test
	public void cameraFoldersFillTheCameraPageAndAllOthersTheGallery() throws Exception {
		for (String camera : new String[] { "DCIM/Camera", "dcim/CAMERA", "DCIM/100MEDIA",
				"external_sd/DCIM/Camera", "external_sd/DCIM/100MEDIA" }) {
			photo(camera, "c.jpg", RED);
		}
		for (String other : new String[] { "DCIM", "DCIM/Camera/old", "DCIM/Screenshots", "Pictures" }) {
			photo(other, "o.jpg", BLUE);
		}
		startMain();
		assertEquals("Camera(5)", ((TextView) grid().findViewById(R.id.tab_camera)).getText().toString());
		assertEquals("Photo gallery(4)", ((TextView) grid().findViewById(R.id.tab_external)).getText().toString());
	}

	/** A TV photo app before version 3.4 gets each path segment URL-encoded, and command codes. */
	@Test
	public void anOldTvAppGetsEncodedPathsAndCommandCodes() throws Exception {
		File red = photo("DCIM/Camera", "red ü.bmp", RED);
		ContentValues turned = new ContentValues();
		turned.put(MediaStore.Images.Media.ORIENTATION, 90);
		app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, turned, null, null);
		attachedMain("3.3");
		ViewImageActivity viewer = tapCamera(0);

		Intent play = startedOnTv(PLAY_PICTURE, 20);
		File copy = compressed(red);
		String path = "http://127.0.0.1:4369" + copy.getPath().replace(" ", "%20") + "::" + copy.length();
		assertEquals(((263 << 12) | 90) + "\u2640" + path, play.getStringExtra("REMOTE_PIC_PATH"));
		assertEquals("90", play.getStringExtra("REMOTE_PIC_ROTATE"));
		assertArrayEquals(Files.readAllBytes(copy.toPath()), fetch(tvUrl(path)));

		viewer.findViewById(R.id.image_rotate_right).performClick();
		assertEquals("258", nextToTv(61461, 0));
		viewer.findViewById(R.id.image_enlarge).performClick();
		assertEquals("259", nextToTv(61460, 0));
	}

	/** Turns add up around the circle, on the phone, in MediaStore and on the TV; a finger turn snaps to 90. */
	@Test
	public void rotationsAddUpAroundTheCircle() throws Exception {
		photo("DCIM/Camera", "red.bmp", RED);
		ContentValues turned = new ContentValues();
		turned.put(MediaStore.Images.Media.ORIENTATION, 270);
		app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, turned, null, null);
		attachedMain("4.8");
		ViewImageActivity viewer = tapCamera(0);
		startedOnTv(PLAY_PICTURE, 20);

		viewer.findViewById(R.id.image_rotate_right).performClick();
		assertEquals("0", nextToTv(61461, 0));
		assertEquals(0, orientation("red.bmp"));
		viewer.findViewById(R.id.image_rotate_left).performClick();
		assertEquals("270", nextToTv(61461, 1));
		viewer.findViewById(R.id.image_rotate_left).performClick();
		assertEquals("180", nextToTv(61461, 2));
		assertEquals(180, orientation("red.bmp"));

		// two fingers turned by 130 degrees: a quarter turn to the right
		View photo = viewer.findViewById(R.id.zoomView).getVisibility() == View.VISIBLE
				? viewer.findViewById(R.id.zoomView) : viewer.findViewById(R.id.zoomView2);
		turn(photo, 130);
		assertEquals("270", nextToTv(61461, 3));
		assertEquals(270, orientation("red.bmp"));
	}

	/** Finger 0 holds still while finger 1 circles it by the given degrees. */
	static void turn(View v, int degrees) {
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
		v.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, cx, cy, 0));
		for (int a = 10; a <= degrees; a += 10) {
			v.dispatchTouchEvent(event(t, t + 10 + a, MotionEvent.ACTION_MOVE, 2, cx, cy, a));
		}
		v.dispatchTouchEvent(event(t, t + 20 + degrees, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, cx, cy, degrees));
		v.dispatchTouchEvent(event(t, t + 30 + degrees, MotionEvent.ACTION_UP, 1, cx, cy, degrees));
		idle();
	}

	private static MotionEvent event(long down, long t, int action, int fingers, float cx, float cy, int degrees) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].pressure = 1;
			coords[i].size = 1;
			coords[i].x = cx;
			coords[i].y = cy;
		}
		if (fingers > 1) {
			double a = Math.toRadians(degrees);
			float r = 100;
			coords[1].x = cx - (float) (r * Math.cos(a));
			coords[1].y = cy - (float) (r * Math.sin(a));
		}
		return MotionEvent.obtain(down, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Without a configured TV the tap opens the wizard; with a lost one the play waits for the reconnect. */
	@Test
	public void withoutATvTheWizardOpensOrThePlayWaitsForTheReconnect() throws Exception {
		File red = photo("DCIM/Camera", "red.bmp", RED);
		startMain();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// what the start itself opened
		}
		tapCameraCell(0);
		Intent wizard = shadowOf(app).getNextStartedActivity();
		assertEquals(NoviceWizard.class.getName(), wizard.getComponent().getClassName());
		main.pause().stop().destroy();

		attachedMain("4.8");
		// the phone reconnects to a box it has heard from in the last seconds
		PeerClientAdapter.getInstance(app).searchPeer();
		final long asked = System.currentTimeMillis();
		until("the box found", 10, () -> heardFrom(asked));
		PeerClientAdapter.getInstance(app).detachPeer();
		idle(); // the phone hears of the detach
		tapCameraCell(0);
		until("the viewer after the reconnect", 30, () -> shown() instanceof ViewImageActivity);
		Intent play = startedOnTv(PLAY_PICTURE, 20);
		// the photo app's version is asked again on the new attach: either path form may go out
		String pushed = play.getStringExtra("REMOTE_PIC_PATH").replaceAll("[{}]", "").replace("%20", " ");
		assertEquals((263 << 12) + "\u2640http://127.0.0.1:4369" + compressed(red).getPath() + "::"
				+ compressed(red).length(), pushed);
		assertEquals(ViewImageActivity.LAST_OPERATION.DEFAULT, ViewImageActivity.mLastOperation);
	}

	private boolean heardFrom(long since) {
		List<PeerDevice> found = ReflectionHelpers.getField(ConnectionTools.getInstance(app), "deviceList");
		synchronized (found) {
			for (PeerDevice p : found) {
				if (BOX.equals(p.getDeviceId()) && p.getLiveTime() >= since) {
					return true;
				}
			}
		}
		return false;
	}

	/** A one-line photo status from the TV leaves no viewer pending. */
	@Test
	public void aShortPhotoStatusFromTheTvClearsThePendingViewer() throws Exception {
		ShadowBuild.setVersionRelease("7.2");
		final AtomicReference<String> status = new AtomicReference<String>("END;");
		PeerServices.Stub.asInterface(box.get().onBind(null)).setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				return status.get();
			}
		});
		attachedMain("4.8");
		final ConnectionTools ct = ConnectionTools.getInstance(app);
		until("the TV's system version", 10, () -> "7.2".equals(ct.getRemoteSystemSoftVersion()));
		status.set("type=image\nstate=PLAY\n\n\nurl={/mnt/phone2/sunset.jpg}::2048\nrotate=0"
				+ "\nscale=100000\n\nSRC_PROTOCOL=NULL\n\nDEVICE_ID=10.0.0.9");
		until("a pending viewer", 20, () -> ct.getPendingIntentActivityType() == ConnectionTools.IMAGE);
		status.set("type=image");
		until("no pending viewer", 20, () -> ct.getPendingIntentActivityType() == 0);
	}

	/** Leaving the viewer stops the slideshow, but a locked screen lets it go on. */
	@Test
	public void leavingTheViewerStopsTheSlideshowUnlessTheScreenIsLocked() throws Exception {
		photo("DCIM/Camera", "red.bmp", RED);
		photo("DCIM/Camera", "blue.bmp", BLUE);
		attachedMain("4.8");
		ViewImageActivity viewer = tapCamera(0);
		startedOnTv(PLAY_PICTURE, 20);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

		viewer.findViewById(R.id.remoteplay).performClick();
		shadowOf(keyguard).setinRestrictedInputMode(true);
		main.pause();
		assertTrue(ViewImageActivity.isSlidePlay);
		main.resume();
		shadowOf(keyguard).setinRestrictedInputMode(false);
		main.pause();
		assertFalse(ViewImageActivity.isSlidePlay);
	}

	/** The camera page shows the camera photos even when the tabs come back after the gallery page. */
	@Test
	public void theCameraPageOpensCameraPhotosWhenTheTabsComeBack() throws Exception {
		File red = photo("DCIM/Camera", "red.bmp", RED);
		photo("Pictures", "blue.bmp", BLUE);
		attachedMain("4.8");
		final TextView gallery = (TextView) grid().findViewById(R.id.tab_external);
		gallery.performClick();
		framesUntil("the gallery page", 10, () -> gallery.isSelected());
		main.pause().stop().destroy();

		attachedMain("4.8");
		final ViewImageActivity viewer = tapCamera(0);
		until("the photo's name", 10, () -> "red.bmp (1/1)".equals(title(viewer)));
		assertTrue(startedOnTv(PLAY_PICTURE, 20).getStringExtra("REMOTE_PIC_PATH").endsWith(entry(red)));
	}
}
