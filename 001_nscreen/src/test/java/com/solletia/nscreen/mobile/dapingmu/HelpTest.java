package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solletia.nscreen.mobile.dapingmu.view.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 5: the help pages scroll to their end and go on to Main, unless opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private Help lastPage(Intent intent) {
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		ScrollLayout pages = (ScrollLayout) help.findViewById(R.id.help_scroll_layout);
		pages.snapToScreen(pages.getChildCount() - 1);
		for (int i = 0; i < 20; i++) {
			pages.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return help;
	}

	@Test
	public void theLastPageGoesOnToMain() {
		Help help = lastPage(new Intent(RuntimeEnvironment.getApplication(), Help.class));
		assertTrue(help.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fromTheSettingsItOnlyCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class).putExtra(Main.IS_SHOW_SET_BTN_KEY, false);
		Help help = lastPage(intent);
		assertEquals(View.GONE, help.findViewById(R.id.help_btn).getVisibility());
		assertTrue(help.isFinishing());
		assertNull(shadowOf(help).getNextStartedActivity());
	}
}
