package com.solletia.nscreen.mobile.dapingmu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the phone app as the launcher would, beside the TV box stand-in, on a phone that has not
 * been set up: runs the main looper for -Dseconds (default 3), lets the first-run wizard attach
 * the first TV box it lists, then writes target/phone-screen.png. Not part of the test run:
 * mvn -pl 001_nscreen -am test -Dtest=PhoneLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher extends PhoneHost {

	@Test
	public void launch() throws Exception {
		int seconds = Integer.getInteger("seconds", 3);
		Main m = startMain();
		TabWidget tabs = m.getTabHost().getTabWidget();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(' ').append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText());
		}
		System.out.println("started " + m.getComponentName().flattenToShortString() + ", tabs:" + titles);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && NoviceWizard.class.getName().equals(next.getComponent().getClassName())) {
			System.out.println("not set up yet: Main opens the wizard");
			NoviceWizard w = Robolectric.buildActivity(NoviceWizard.class, next).setup().get();
			final ListView list = (ListView) w.findViewById(R.id.device_listview);
			until("TV box in the wizard", 15 + seconds, () -> list.getCount() > 0);
			System.out.println("the wizard lists " + list.getCount() + " TV box(es); choosing the first");
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			until("attach", 15, () -> attached() != null);
			until("set up", 5, () -> ConnectionTools.isConfig(app));
		}
		long end = System.currentTimeMillis() + seconds * 1000L;
		until(seconds + " s", seconds + 5, () -> System.currentTimeMillis() > end);
		System.out.println("attached to " + attached() + ", set up: " + ConnectionTools.isConfig(app));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9001);
		if (n != null) {
			View v = n.contentView.apply(app, null);
			System.out.println("notification: " + ((TextView) v.findViewById(R.id.state_tv)).getText());
		}

		View decor = m.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/phone-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + png.getAbsolutePath());
	}
}
