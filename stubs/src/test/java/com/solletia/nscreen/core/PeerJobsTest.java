package com.solletia.nscreen.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import com.solletia.nscreen.tvbox.ShadowLegacyBindContextImpl;
import com.solletia.nscreen.tvbox.TvBoxService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The jobs of the TV-side core, over loopback against the TV box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyBindContextImpl.class)
public class PeerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private ServiceController<TvBoxService> box;
	private PeerServices host;
	private final BlockingQueue<byte[]> atPhone = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> atTv = new LinkedBlockingQueue<byte[]>();

	public static class TvActivity extends Activity {
		final List<Integer> keys = new ArrayList<Integer>();

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			keys.add(keyCode);
			return true;
		}
	}

	private final PeerListener phoneListener = new PeerListener.Stub() {
		public int onMessage(int sender, byte[] data, int len) {
			atPhone.add(data.clone());
			return 0;
		}
	};

	private final PeerListener tvListener = new PeerListener.Stub() {
		public int onMessage(int sender, byte[] data, int len) {
			atTv.add(data.clone());
			return 0;
		}
	};

	@Before
	public void setUp() throws Exception {
		System.setProperty("nscreen.broadcast", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().targetSdkVersion = 17; // as the TV apps declare: binding by action
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(wifi);
		box = Robolectric.buildService(TvBoxService.class).create();
		host = PeerServices.Stub.asInterface(Robolectric.buildService(PeerClientService.class)
				.create().get().onBind(null));
	}

	@After
	public void tearDown() {
		PeerClientAdapter.getInstance(app).release(app);
		PeerServerAdapter.getInstance(app).release(app);
		box.destroy();
	}

	private static void serve(Application app, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PeerServices.class.getName()), new ComponentName(app, "PeerServices"), binder);
	}

	private byte[] take(BlockingQueue<byte[]> q, int type) throws InterruptedException {
		for (byte[] m; (m = q.poll(10, TimeUnit.SECONDS)) != null;) {
			if (PeerMessage.Resolver.getHeader(m).getDataType() == type) {
				return m;
			}
		}
		throw new AssertionError("no message " + type);
	}

	/** The TV's status answers that reach the phone, once it asks for them. */
	public static BlockingQueue<String> statuses(PeerClientAdapter phone) {
		final BlockingQueue<String> status = new LinkedBlockingQueue<String>();
		phone.setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
				status.add(msgInfo);
			}

			public String onInfoRequest(int requestId) {
				return null;
			}
		});
		return status;
	}

	/** The phone side: a client adapter on the core's PeerServices host, attached to the box. */
	private PeerClientAdapter attachedPhone() throws Exception {
		serve(app, host.asBinder());
		PeerClientAdapter phone = PeerClientAdapter.getInstance(app);
		phone.setPeerListener(phoneListener);
		shadowOf(Looper.getMainLooper()).idle();
		String found = PeerMessage.Resolver.getPeerInfo(take(atPhone, 36865));
		assertEquals("127.0.0.1;N+" + Build.MODEL + ";" + Build.MODEL, found);
		assertEquals(0, phone.attachPeer(found, "", Build.MODEL));
		return phone;
	}

	@Test
	public void aClientAppFindsAttachesAsksSendsAndPolls() throws Exception {
		PackageInfo music = new PackageInfo();
		music.packageName = "com.solletia.nscreen.adapter.music";
		music.versionName = "1.0.3";
		shadowOf(app.getPackageManager()).installPackage(music);
		IBinder tv = box.get().onBind(null);
		PeerServices.Stub.asInterface(tv).setListener(tvListener);
		PeerServices.Stub.asInterface(tv).setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				return "240000;30000;true;;music;true#false";
			}
		});
		TvActivity front = Robolectric.buildActivity(TvActivity.class).setup().get();

		PeerClientAdapter phone = attachedPhone();
		assertEquals("127.0.0.1", phone.getAttachedPeerID());
		assertEquals("1.0.3", phone.getAppVersion("com.solletia.nscreen.adapter.music"));
		assertEquals("NameNotFoundException", phone.getAppVersion("com.solletia.nscreen.adapter.media"));
		assertEquals(Build.HARDWARE, phone.getHardwareVersion());

		assertEquals(0, phone.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		long until = System.currentTimeMillis() + 10000;
		while (front.keys.isEmpty() && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, (int) front.keys.get(0));

		assertEquals(0, phone.startApp(new Intent("com.solletia.nscreen.intent.action.remote_play_music")
				.putExtra("REMOTE_SONG_PATH", "http://127.0.0.1:4369/sdcard/a.mp3")));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.solletia.nscreen.intent.action.remote_play_music", started.getAction());
		assertEquals("http://127.0.0.1:4369/sdcard/a.mp3", started.getStringExtra("REMOTE_SONG_PATH"));

		byte[] data = "256♀7♀http://example".getBytes(StandardCharsets.UTF_8);
		assertEquals(0, phone.sendUserData(0, data));
		assertArrayEquals(data, PeerMessage.Resolver.readBytes(PeerMessage.Resolver.getPayload(take(atTv, 61440))));

		BlockingQueue<String> status = statuses(phone);
		assertEquals(0, phone.getRemoteMediaNotice());
		assertEquals("240000;30000;true;;music;true#false", status.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aTvAppRegistersAndReceivesThePhonesCommands() throws Exception {
		PeerClientAdapter phone = attachedPhone();
		final BlockingQueue<String> rendered = new LinkedBlockingQueue<String>();
		serve(app, box.get().onBind(null));
		PeerServerAdapter tv = PeerServerAdapter.getInstance(app);
		// set before the binding completes: cached and set on connect
		assertEquals(-1, tv.setMediaRender(new IRemoteMediaRender.Stub() {
			public int onRemotePlay(String url, int info, int type, String extra) {
				return 0;
			}

			public int onRemotePause() {
				rendered.add("pause");
				return 0;
			}

			public int onRemoteResume() {
				rendered.add("resume");
				return 0;
			}

			public int onRemoteStop() {
				return 0;
			}

			public int onRemoteSeek(int msec) {
				rendered.add("seek " + msec);
				return 0;
			}

			public int onRemoteVolume(int volume) {
				rendered.add("volume " + volume);
				return 0;
			}

			public int onRemoteExit(int exitCode, String packageName) {
				rendered.add("exit " + exitCode + " " + packageName);
				return 0;
			}
		}));
		tv.setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				return "END;";
			}
		});
		tv.setPeerListener(tvListener);
		shadowOf(Looper.getMainLooper()).idle();

		phone.remoteSeek(5000);
		phone.remoteVolume(0);
		phone.remoteExit(0, "com.solletia.nscreen.adapter.music");
		byte[] pause = PeerMessage.Builder.buildDefault(new PeerMessage.Header(61450));
		host.sendMessageNoWait(0, pause, pause.length);
		byte[] play = PeerMessage.Builder.buildDefault(new PeerMessage.Header(61444));
		host.sendMessageNoWait(0, play, play.length);
		for (String expected : new String[] {"seek 5000", "volume 0",
				"exit 0 com.solletia.nscreen.adapter.music", "pause", "resume"}) {
			assertEquals(expected, rendered.poll(10, TimeUnit.SECONDS));
		}

		BlockingQueue<String> status = statuses(phone);
		phone.getRemoteMediaNotice();
		assertEquals("END;", status.poll(10, TimeUnit.SECONDS));

		phone.remoteZoom(2);
		assertEquals(2, PeerMessage.Resolver.getResultCode(take(atTv, 61460)));

		tv.sendUserData(0, "105;;0;;".getBytes(StandardCharsets.UTF_8));
		ByteBuffer p = PeerMessage.Resolver.getPayload(take(atPhone, 61440));
		assertEquals("105;;0;;", PeerMessage.Resolver.readString(p));

		tv.release(app);
		assertEquals(0, phone.sendUserData(0, new byte[] {1}));
		assertTrue(atTv.isEmpty());
	}

	@Test
	public void theBoxInstallsAnApkThePhoneServes() throws Exception {
		File apk = tmp.newFile("N+Music_Adapter.apk");
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		Files.write(apk.toPath(), content);
		PeerClientAdapter phone = attachedPhone();
		final List<Integer> progress = new ArrayList<Integer>();
		phone.installApp2(apk.getPath(), 4000, new IRemoteProgressNotice.Stub() {
			public void onProgress(int value) {
				progress.add(value);
			}
		});
		assertEquals(100, (int) progress.get(progress.size() - 1));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(content, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		new File(install.getData().getPath()).delete();
	}
}
