package com.solletia.nscreen.mobile.dapingmu;

import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of the tab classes keep a list of tabs and host no activities. These
 * empty shadows take their place so that Android's real TabHost, TabActivity and ActivityGroup
 * run: Main's tabs then start their activities. Listed in @Config(shadows = ...).
 */
public class RealTabs {

	/** The activity thread that starts the tabs' activities needs a system context. */
	public static void prepare(Application app) {
		Object thread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
	}

	/** This phone has no SDK sandbox, so no activity the tabs start belongs to it. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}
}
