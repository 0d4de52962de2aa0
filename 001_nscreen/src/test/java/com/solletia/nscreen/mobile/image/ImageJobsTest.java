package com.solletia.nscreen.mobile.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The photo jobs, through the phone's tabs, with the TV box stand-in over loopback. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest extends ImageHost {
	private static final int RED = 0xFFE00000, GREEN = 0xFF00C000, BLUE = 0xFF0000E0;

	/** Job 1: the photos tab lists both pages with thumbnails and counts, and refreshes. */
	@Test
	public void photosTabListsItsTwoPagesAndRefreshes() throws Exception {
		photo("DCIM/Camera", "red.jpg", RED);
		photo("DCIM/Camera", "green.jpg", GREEN);
		photo("Pictures", "blue.jpg", BLUE);
		startMain();
		final ImageGridActivity photos = grid();
		TextView camera = (TextView) photos.findViewById(R.id.tab_camera);
		TextView gallery = (TextView) photos.findViewById(R.id.tab_external);
		assertEquals("Camera(2)", camera.getText().toString());
		assertEquals("Photo gallery(1)", gallery.getText().toString());

		final GridViewSpecial cameraGrid = (GridViewSpecial) photos.findViewById(R.id.image_camera_grid_view);
		assertEquals(View.VISIBLE, cameraGrid.getVisibility());
		final int cell = cameraGrid.getWidth() / 3;
		framesUntil("the oldest camera photo's thumbnail", 20, () -> near(RED, colourAt(cameraGrid, cell / 2, cell / 2)));
		framesUntil("the newer camera photo's thumbnail", 20, () -> near(GREEN, colourAt(cameraGrid, cell + cell / 2, cell / 2)));

		gallery.performClick();
		final GridViewSpecial galleryGrid = (GridViewSpecial) photos.findViewById(R.id.imagegridview);
		framesUntil("the gallery page", 10, () -> gallery.isSelected() && !camera.isSelected());
		framesUntil("the gallery photo's thumbnail", 20, () -> near(BLUE, colourAt(galleryGrid, cell / 2, cell / 2)));

		// the picture goes; the scan that follows empties the page
		app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_display_name=?",
				new String[] { "blue.jpg" });
		photo("DCIM/Camera", "white.jpg", 0xFFFFFFFF);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(sd)));
		idle();
		assertEquals("Photo gallery(0)", gallery.getText().toString());
		assertEquals("Camera(3)", camera.getText().toString());
		assertEquals(View.GONE, galleryGrid.getVisibility());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.empty_layout).getVisibility());
		assertEquals("No pictures here", ((TextView) photos.findViewById(R.id.empty_text)).getText().toString());
		BitmapDrawable empty = (BitmapDrawable) ((ImageView) photos.findViewById(R.id.empty_image)).getDrawable();
		assertEquals(0xFFCFD8DC, empty.getBitmap().getPixel(0, 0));

		// an unmounted card empties the shown page too
		app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
		camera.performClick();
		framesUntil("the camera page", 10, () -> camera.isSelected());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sd)));
		idle();
		assertEquals("Camera(0)", camera.getText().toString());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.empty_layout_camera).getVisibility());
	}

	/** Job 2: a tapped photo opens in the control tab and goes to the TV, compressed and served. */
	@Test
	public void aTappedPhotoIsShownOnTheTv() throws Exception {
		File red = photo("DCIM/Camera", "red.bmp", RED);
		File green = photo("DCIM/Camera", "green.bmp", GREEN);
		attachedMain("4.8");
		ViewImageActivity viewer = tapCamera(0);
		assertEquals(Main.TAG_CONTROL, main.get().getTabHost().getCurrentTabTag());

		Intent play = startedOnTv(PLAY_PICTURE, 20);
		assertEquals((263 << 12) + "\u2640" + entry(red), play.getStringExtra("REMOTE_PIC_PATH"));
		assertEquals("263", play.getStringExtra("REMOTE_PIC_CMD"));
		assertEquals("0", play.getStringExtra("REMOTE_PIC_ROTATE"));
		File copy = compressed(red);
		assertTrue(copy.length() < red.length() / 10);
		assertArrayEquals(Files.readAllBytes(copy.toPath()), fetch(tvUrl(entry(red))));
		until("the photo's name", 10, () -> "red.bmp (1/2)".equals(title(viewer)));

		viewer.findViewById(R.id.nextplay).performClick();
		String next = nextToTv(61458, 0); // the copy's size is known once the phone has sent it
		assertEquals("264 " + (264 << 12) + "\u2640" + entry(green), next);
		assertArrayEquals(Files.readAllBytes(compressed(green).toPath()), fetch(tvUrl(entry(green))));
		until("the next photo's name", 10, () -> "green.bmp (2/2)".equals(title(viewer)));
	}

	/** Job 3: the viewer's buttons and gestures act on the phone and send their TV commands. */
	@Test
	public void theViewersControlsCommandTheTv() throws Exception {
		File red = photo("DCIM/Camera", "red.bmp", RED);
		File green = photo("DCIM/Camera", "green.bmp", GREEN);
		attachedMain("4.8");
		final ViewImageActivity viewer = tapCamera(0);
		startedOnTv(PLAY_PICTURE, 20);

		viewer.findViewById(R.id.image_rotate_right).performClick();
		assertEquals("90", nextToTv(61461, 0));
		assertEquals(90, orientation("red.bmp"));
		viewer.findViewById(R.id.image_rotate_left).performClick();
		assertEquals("0", nextToTv(61461, 1));
		assertEquals(0, orientation("red.bmp"));

		viewer.findViewById(R.id.image_enlarge).performClick();
		assertEquals("150000", nextToTv(61460, 0));
		viewer.findViewById(R.id.image_narrow).performClick();
		assertEquals("100000", nextToTv(61460, 1));

		viewer.findViewById(R.id.nextplay).performClick();
		String next = nextToTv(61458, 0);
		assertEquals("264 " + (264 << 12) + "\u2640" + entry(green), next);
		viewer.findViewById(R.id.prevplay).performClick();
		assertEquals("265 " + (265 << 12) + "\u2640" + entry(red), nextToTv(61458, 1));

		// the slideshow moves on by itself, and a second press stops it
		viewer.findViewById(R.id.remoteplay).performClick();
		assertEquals("264 " + (264 << 12) + "\u2640" + entry(green), nextToTv(61458, 2));
		viewer.findViewById(R.id.remoteplay).performClick();
		assertFalse(ViewImageActivity.isSlidePlay);

		// a fling to the right goes back; a double tap zooms; every touch goes to the TV app
		View photo = viewer.findViewById(R.id.zoomView2).getVisibility() == View.VISIBLE
				? viewer.findViewById(R.id.zoomView2) : viewer.findViewById(R.id.zoomView);
		int touches = toTv(32770);
		swipe(photo, 20, photo.getWidth() - 20, photo.getHeight() / 2);
		assertEquals("265 " + (265 << 12) + "\u2640" + entry(red), nextToTv(61458, 3));
		assertTrue(toTv(32770) > touches);
		doubleTap(photo, 100, 100);
		assertEquals("150000", nextToTv(61460, 2));

		viewer.findViewById(R.id.mini_stop).performClick();
		assertEquals("0 " + PHOTO_APP, nextToTv(61452, 0));
		until("the photos tab", 10, () -> Main.TAG_IMAGE.equals(main.get().getTabHost().getCurrentTabTag()));
	}

	/** Job 4: the TV's photo status updates the notification and brings the viewer forward. */
	@Test
	public void theTvsPhotoStatusBringsTheViewerForward() throws Exception {
		ShadowBuild.setVersionRelease("7.2"); // the TV box's system
		final AtomicReference<String> status = new AtomicReference<String>("END;");
		PeerServices.Stub.asInterface(box.get().onBind(null)).setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				return status.get();
			}
		});
		photo("DCIM/Camera", "red.bmp", RED);
		attachedMain("4.8");
		until("the TV's system version", 10,
				() -> "7.2".equals(ConnectionTools.getInstance(app).getRemoteSystemSoftVersion()));
		assertEquals(Main.TAG_IMAGE, main.get().getTabHost().getCurrentTabTag());

		// another phone shows a photo on the TV
		status.set("type=image\nstate=PLAY\nname=\nposition=0\nurl={/mnt/phone2/sunset.jpg}::2048\nrotate=0"
				+ "\nscale=100000\n\nSRC_PROTOCOL=NULL\n\nDEVICE_ID=10.0.0.9");
		until("the viewer", 20, () -> shown() instanceof ViewImageActivity);
		assertEquals(Main.TAG_CONTROL, main.get().getTabHost().getCurrentTabTag());
		assertEquals(ConnectionTools.IMAGE, ConnectionTools.getInstance(app).getPendingIntentActivityType());
		boolean told = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			told |= "connect_image".equals(i.getAction());
		}
		assertTrue(told);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(9001));
	}
}
