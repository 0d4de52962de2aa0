package com.solletia.nscreen.adapter.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.nscreen.adapter.media.util.Constants;
import com.solletia.nscreen.adapter.media.util.GlobalUtil;
import com.solletia.nscreen.core.PeerClientAdapter;
import com.solletia.nscreen.core.PeerClientService;
import com.solletia.nscreen.core.PeerJobsTest;
import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.core.net.NanoHTTPD;
import com.solletia.nscreen.tvbox.ShadowLegacyBindContextImpl;
import com.solletia.nscreen.tvbox.TvBoxService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The TV photo viewer, started by the TV box stand-in from the phone's intent, fetching from the
 * phone's file server over loopback. Lives here because 002 cannot depend on the stand-ins.
 */
@RunWith(PhotoViewerRunner.class)
@Config(shadows = ShadowLegacyBindContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
    @Rule
    public TemporaryFolder phoneFiles = new TemporaryFolder();

    private Application app;
    private ServiceController<TvBoxService> box;
    private String server;
    private final BlockingQueue<byte[]> atPhone = new LinkedBlockingQueue<byte[]>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("nscreen.broadcast", System.getProperty("nscreen.tv", "127.0.0.1"));
        app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm.getConnectionInfo();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        box = Robolectric.buildService(TvBoxService.class).create();
        server = "http://127.0.0.1:" + NanoHTTPD.startServer(0, phoneFiles.getRoot()).getPort();
    }

    @After
    public void tearDown() {
        NanoHTTPD.stopServer();
        PeerClientAdapter.getInstance(app).release(app);
        box.destroy();
    }

    private void serve(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PeerServices.class.getName()), new ComponentName(app, "PeerServices"), binder);
    }

    /** The phone's side: the core's client adapter attached to the box. */
    private PeerClientAdapter attachedPhone() throws Exception {
        serve(Robolectric.buildService(PeerClientService.class).create().get().onBind(null));
        PeerClientAdapter phone = PeerClientAdapter.getInstance(app);
        phone.setPeerListener(new PeerListener.Stub() {
            public int onMessage(int sender, byte[] data, int len) {
                atPhone.add(data.clone());
                return 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, phone.attachPeer(PeerMessage.Resolver.getPeerInfo(take(36865)), "", Build.MODEL));
        serve(box.get().onBind(null));
        return phone;
    }

    private byte[] take(int type) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        for (byte[] m; System.currentTimeMillis() < until
                && (m = atPhone.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (PeerMessage.Resolver.getHeader(m).getDataType() == type) {
                return m;
            }
        }
        throw new AssertionError("no message " + type);
    }

    private File picture(String path, int color) throws Exception {
        File f = new File(phoneFiles.getRoot(), path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private static Intent remotePlay(String urls) {
        return new Intent(Constants.REMOTE_PLAY_ACTION).putExtra(Constants.REMOTE_PIC_PATH, "263♀" + urls)
                .putExtra(Constants.REMOTE_PIC_CMD, "263");
    }

    /** Runs the main looper until done, for at most 10 s. */
    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("no " + what, System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the loading screen is gone or shows an error. */
    private static Activity fetched(ActivityController<PhotoViewer> viewer) throws InterruptedException {
        final Activity a = viewer.get();
        until("fetch", () -> a.findViewById(R.id.progress_buffering) == null
                || a.findViewById(R.id.progress_buffering).getVisibility() != View.VISIBLE);
        return a;
    }

    private static ImageView photo(Activity a) {
        return (ImageView) a.findViewById(R.id.imageviewer);
    }

    private static void assertShows(Activity a, String name, int color) {
        assertEquals(name, ((TextView) a.findViewById(R.id.pictureName)).getText().toString());
        assertEquals(64, width(a));
        assertEquals(color, ((BitmapDrawable) photo(a).getDrawable()).getBitmap().getPixel(10, 10));
    }

    private static int width(Activity a) {
        return photo(a) == null ? -1 : ((BitmapDrawable) photo(a).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theBoxStartsTheViewerFromThePhonesIntentAndItShowsTheServedPicture() throws Exception {
        File pic = picture("pics/a b.png", Color.RED);
        PeerClientAdapter phone = attachedPhone();
        assertEquals(0, phone.startApp(remotePlay(server + "/pics/a%20b.png::" + pic.length() + "♀")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);

        ActivityController<PhotoViewer> viewer = Robolectric.buildActivity(PhotoViewer.class, started).setup();
        assertShows(fetched(viewer), "a b.png", Color.RED);
        File kept = new File(GlobalUtil.getImagePath(app), "a b.png");
        assertTrue(kept.isFile());
        assertFalse(new File(kept.getPath() + Constants.TEMP_FILE_SUFFIX).exists());
        Intent hello = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (hello == null && Constants.APPLICATION_BROADCAST_ACTION.equals(sent.getAction())) {
                hello = sent;
            }
        }
        assertEquals(Constants.APPLICATION_START_KEY, hello.getStringExtra(Constants.APPLICATION_ACTION_KEY));
        assertEquals(Constants.APPLICATION_PHOTO_KEY, hello.getStringExtra(Constants.APPLICATION_TYPE_KEY));

        viewer.destroy();
        assertEquals("105;;0;;", PeerMessage.Resolver.readString(PeerMessage.Resolver.getPayload(take(61440))));
    }

    @Test
    public void aNewerPhonesRawPathIsFetchedToo() throws Exception {
        picture("new pics/b.png", Color.BLUE);
        attachedPhone();
        String raw = server + "{" + "/new pics/b.png" + "}::1234♀";
        ActivityController<PhotoViewer> viewer = Robolectric.buildActivity(PhotoViewer.class, remotePlay(raw)).setup();
        assertShows(fetched(viewer), "b.png", Color.BLUE);
        viewer.destroy();
    }

    @Test
    public void aFailedFetchShowsTheNetworkErrorAndAnUnreadableFileTheUnknownOne() throws Exception {
        Files.write(new File(phoneFiles.getRoot(), "c.png").toPath(), "not a picture".getBytes("UTF-8"));
        attachedPhone();
        String[][] cases = {{"/missing.png::10♀", app.getString(R.string.network_exception)},
                {"/c.png::13♀", app.getString(R.string.unknown_exception)}};
        for (String[] c : cases) {
            ActivityController<PhotoViewer> viewer = Robolectric.buildActivity(PhotoViewer.class,
                    remotePlay(server + c[0])).setup();
            Activity a = fetched(viewer);
            assertEquals(View.GONE, a.findViewById(R.id.progress_buffering).getVisibility());
            assertEquals(c[1], ((TextView) a.findViewById(R.id.text_buffering)).getText().toString());
            viewer.destroy();
        }
        assertFalse(new File(GlobalUtil.getImagePath(app), "missing.png" + Constants.TEMP_FILE_SUFFIX).exists());

        Intent other = remotePlay(server + "/c.png::13♀").setAction(Intent.ACTION_VIEW);
        assertTrue(Robolectric.buildActivity(PhotoViewer.class, other).setup().get().isFinishing());
    }

    @Test
    public void laterPushesAndThePhonesPhotoCommandsChangeWhatTheViewerShowsAndTellsThePhone() throws Exception {
        System.setProperty("nscreen.tv.system", "7.2"); // the phone reads the photo status of systems 70 and on
        String a = server + "/a.png::" + picture("a.png", Color.RED).length() + "♀";
        String b = server + "/b.png::" + picture("b.png", Color.BLUE).length() + "♀";
        PeerClientAdapter phone = attachedPhone();
        BlockingQueue<String> status = PeerJobsTest.statuses(phone);
        phone.startApp(remotePlay(a).putExtra(Constants.REMOTE_PIC_ROTATE, "90"));
        ActivityController<PhotoViewer> viewer = Robolectric.buildActivity(PhotoViewer.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(48, width(fetched(viewer)));
        phone.startApp(remotePlay(b).putExtra("SRC_PROTOCOL", "smartplay").putExtra("DEVICE_ID", "a phone"));
        viewer.newIntent(shadowOf(app).getNextStartedActivity());
        assertShows(fetched(viewer), "b.png", Color.BLUE);

        final PhotoViewer tv = viewer.get();
        phone.remoteShowPhoto(264, ((264 << 12) | 270) + "♀" + a + b);
        until("the next picture", () -> width(tv) == 48);
        assertEquals("a.png", ((TextView) tv.findViewById(R.id.pictureName)).getText().toString());
        phone.remoteZoom(259);
        phone.remoteRotate(258);
        until("zoom and turn", () -> photo(tv).getScaleX() == 1.5f && width(tv) == 64);
        phone.getRemoteMediaNotice();
        String[] told = status.poll(10, TimeUnit.SECONDS).split("\n");
        assertEquals("type=image state=PLAY url=" + a.substring(0, a.length() - 1) + " rotate=0 scale=150000",
                String.join(" ", told[0], told[1], told[4], told[5], told[6]));
        assertEquals("no source markers, or the phone takes its own push for another's", 7, told.length);

        phone.remoteZoom(100000);
        phone.remoteRotate(90);
        phone.remoteExit(0, "com.solletia.nscreen.adapter.music");
        phone.remoteHidePhoto();
        until("hide", () -> photo(tv).getVisibility() == View.INVISIBLE);
        assertEquals(1f, photo(tv).getScaleX(), 0);
        assertEquals(48, width(tv));
        assertFalse(tv.isFinishing());
        phone.remoteExit(0, "com.solletia.nscreen.adapter.media");
        until("exit", () -> tv.isFinishing());
        viewer.destroy();
    }
}
