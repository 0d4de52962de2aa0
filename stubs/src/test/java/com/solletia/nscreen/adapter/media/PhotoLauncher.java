package com.solletia.nscreen.adapter.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solletia.nscreen.adapter.media.util.Constants;
import com.solletia.nscreen.core.PeerClientAdapter;
import com.solletia.nscreen.core.PeerClientService;
import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.core.net.NanoHTTPD;
import com.solletia.nscreen.tvbox.ShadowLegacyBindContextImpl;
import com.solletia.nscreen.tvbox.TvBoxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TV photo viewer as the phone starts it: the phone's file server (port 4369, or -Dport) serves a picture
 * (-Dpicture=FILE, default a drawn one), the phone attaches to the TV box stand-in and sends the
 * remote_play_picture intent, the box starts the viewer. Runs the main looper for -Dseconds
 * (default 3), then writes target/photo-viewer.png.
 * Not part of the test run: mvn -pl stubs -am test -Dtest=PhotoLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(PhotoViewerRunner.class)
@Config(shadows = ShadowLegacyBindContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLauncher {

    @Test
    public void launch() throws Exception {
        System.setProperty("nscreen.broadcast", System.getProperty("nscreen.tv", "127.0.0.1"));
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm.getConnectionInfo();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(System.getProperty("picture", "target/launcher picture.png")).getAbsoluteFile();
        if (System.getProperty("picture") == null) {
            picture.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(40, 110, 170));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(250, 200, 60));
            new Canvas(b).drawCircle(480, 270, 200, paint);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        int port = NanoHTTPD.startServer(Integer.getInteger("port", 4369), new File("/")).getPort();

        TvBoxService box = Robolectric.buildService(TvBoxService.class).create().get();
        Intent bind = new Intent(PeerServices.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, "PeerServices"),
                Robolectric.buildService(PeerClientService.class).create().get().onBind(null));
        PeerClientAdapter phone = PeerClientAdapter.getInstance(app);
        final BlockingQueue<String> found = new LinkedBlockingQueue<String>();
        phone.setPeerListener(new PeerListener.Stub() {
            public int onMessage(int sender, byte[] data, int len) {
                if (PeerMessage.Resolver.getHeader(data).getDataType() == 36865) {
                    found.add(PeerMessage.Resolver.getPeerInfo(data));
                }
                return 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        String peer = found.poll(10, TimeUnit.SECONDS);
        System.out.println("phone found the TV box " + peer + ", attach: " + phone.attachPeer(peer, "", Build.MODEL));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, "PeerServices"),
                box.onBind(null));

        String path = "263" + Constants.SPLITCODE + "http://127.0.0.1:" + port + Uri.encode(picture.getPath(), "/")
                + Constants.DOUBLE_COLON + picture.length() + Constants.SPLITCODE;
        System.out.println("phone starts " + Constants.REMOTE_PLAY_ACTION + " with " + path + ": "
                + phone.startApp(new Intent(Constants.REMOTE_PLAY_ACTION).putExtra(Constants.REMOTE_PIC_PATH, path)
                        .putExtra(Constants.REMOTE_PIC_CMD, "263")));
        Intent started = shadowOf(app).getNextStartedActivity();
        String viewer = app.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(viewer).asSubclass(Activity.class), started)
                .setup().get();
        long until = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 3);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/photo-viewer.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView name = (TextView) activity.findViewById(R.id.pictureName);
        TextView state = (TextView) activity.findViewById(R.id.text_buffering);
        System.out.println("box started " + viewer + ", it shows "
                + (name != null ? "the picture " + name.getText() : "\"" + state.getText() + "\"")
                + ", screenshot " + png.getAbsolutePath());
        NanoHTTPD.stopServer();
    }
}
