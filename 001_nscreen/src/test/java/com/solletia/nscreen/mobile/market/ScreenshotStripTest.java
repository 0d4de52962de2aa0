package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the detail's screenshot strip draws its cells before their images arrive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotStripTest {

	@Test
	public void everyColumnInViewIsDrawnEvenWhenNotLoadedYet() {
		Application app = RuntimeEnvironment.getApplication();
		GridViewSpecial.LayoutSpec spec = new GridViewSpecial.LayoutSpec();
		spec.mCellWidth = 20;
		spec.mCellHeight = 30;
		spec.mHorizontalCellSpacing = 4;
		ImageBlockManager strip = new ImageBlockManager(app, null,
				Arrays.asList("http://market.example/a.png", "http://market.example/b.png", "http://market.example/c.png"),
				new SyncImageLoader(), null, spec, 1, 30, null);
		Bitmap bitmap = Bitmap.createBitmap(72, 30, Bitmap.Config.ARGB_8888);
		strip.doDraw(new Canvas(bitmap), 72, 30, 0);
		assertEquals(0xFF303030, bitmap.getPixel(60, 15));
	}

	@Test
	public void placeholderIsCentredInTheCell() {
		AppDetail detail = Robolectric.buildActivity(AppDetail.class).setup().get();
		// the placeholder is 60x100, the cell 120x200: it lies at y 50..150
		Bitmap bitmap = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
		detail.drawImage(new Canvas(bitmap), null, 0, 0, 120, 200);
		assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(60, 140));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(60, 30));
	}

	@Test
	public void invalidatingAnImageLoadsThatImageAgain() {
		final Application app = RuntimeEnvironment.getApplication();
		final List<String> asked = new ArrayList<String>();
		SyncImageLoader loader = new SyncImageLoader() {
			@Override
			public void loadImage(final Integer t, String url, final OnImageLoadListener listener) {
				asked.add(url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onImageLoad(t, new BitmapDrawable(app.getResources(),
								Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
					}
				});
			}
		};
		GridViewSpecial.LayoutSpec spec = new GridViewSpecial.LayoutSpec();
		spec.mCellWidth = 20;
		spec.mCellHeight = 30;
		List<String> urls = Arrays.asList("http://market.example/a.png", "http://market.example/b.png",
				"http://market.example/c.png");
		ImageBlockManager strip = new ImageBlockManager(app, new Runnable() {
			public void run() {
			}
		}, urls, loader, Robolectric.buildActivity(AppDetail.class).setup().get(), spec, 1, 30, null);
		strip.setVisibleCloumn(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(urls, asked);
		strip.invalidateImage(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("http://market.example/a.png", "http://market.example/b.png",
				"http://market.example/c.png", "http://market.example/c.png"), asked);
	}
}
