package com.solletia.nscreen.mobile.upgradation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.solletia.nscreen.marketserver.MarketServer;
import com.solletia.nscreen.mobile.dapingmu.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's host for the upgrade tests: external storage mounted, and the update server
 * stand-in (the market server, empty catalog) on loopback as the JVM's http proxy, so the
 * code's update.vendor.example host reaches it. Package files are made with the build's aapt.
 */
public abstract class UpgradeHost {
	public static final String PKG = "com.solletia.nscreen.mobile.dapingmu";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	public Application app;
	public MarketServer server;

	@Before
	public void host() throws Exception {
		System.setProperty("nscreen.broadcast", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		PhoneHost.fresh(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File data = tmp.newFolder("server");
		Files.write(new File(data, "catalog.json").toPath(), "{\"apps\":[],\"categories\":[]}".getBytes(StandardCharsets.UTF_8));
		server = new MarketServer(data, 0).start();
		server.useAsProxy();
	}

	@After
	public void unhost() {
		server.stop();
	}

	/** A package file naming pkg and versionName, written to file by aapt */
	public File apk(File file, String pkg, String versionName) throws Exception {
		File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionCode=\"1\" android:versionName=\"" + versionName + "\"/>")
				.getBytes(StandardCharsets.UTF_8));
		file.getParentFile().mkdirs();
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk"), "-F",
				file.getPath()).inheritIO().start();
		assertEquals("aapt", 0, aapt.waitFor());
		return file;
	}

	/** The update server offers this app at versionName */
	public File offer(String versionName) throws Exception {
		return apk(new File(server.getDataDir(), "update/" + PKG + "-" + versionName + ".apk"), PKG, versionName);
	}

	/** A package file of pkg at versionName downloaded earlier, where the upgrade keeps it */
	public File downloaded(String pkg, String versionName) throws Exception {
		return apk(new File(DownUtils.getApkPath(pkg)), pkg, versionName);
	}

	/** Runs the main looper until the condition holds (downloads run on pool threads). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
