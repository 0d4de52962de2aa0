package com.solletia.nscreen.adapter.music;

import com.solletia.nscreen.tvbox.ShadowLegacyBindContextImpl;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solletia.nscreen.adapter.music.service.PlayerService;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.tvbox.TvBoxService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The TV side: runs the TV box stand-in (UDP 5998 at -Dnscreen.tv, default 127.0.0.1) with the
 * music app for -Dseconds (default 3), in real time, waiting for a phone. A song the phone
 * pushes starts Main (later ones reach it through onNewIntent); the phone's keys, seek, volume,
 * polls and exit work as on the box. Prints what happened and writes target/music-screen.png.
 * Not part of the test run: mvn -pl 003_music -am test -Dtest=MusicLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = ShadowLegacyBindContextImpl.class)
public class MusicLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's MediaPlayer stands for the decoder: every stream plays 3 minutes, buffering first
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            info.scheduleInfoAtOffset(1, 701, 0);
            info.scheduleInfoAtOffset(500, 702, 0);
            return info;
        });
        ServiceController<TvBoxService> box = Robolectric.buildService(TvBoxService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PeerServices.class.getName()),
                new ComponentName(app, TvBoxService.class), box.get().onBind(new Intent()));
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                player.get().onBind(new Intent()));
        System.out.println("TV box listening at " + System.getProperty("nscreen.tv", "127.0.0.1")
                + ":5998, waiting " + Long.getLong("seconds", 3) + " s for a phone");

        ActivityController<Main> main = null;
        String shown = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 3);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent pushed = shadowOf(app).getNextStartedActivity();
            if (pushed != null && MusicConstants.REMOTE_PLAY_ACTION.equals(pushed.getAction())) {
                System.out.println("phone pushed " + pushed.getStringExtra(MusicConstants.REMOTE_SONG_PATH));
                if (main == null || main.get().isFinishing()) {
                    main = Robolectric.buildActivity(Main.class, pushed).setup();
                } else {
                    main.newIntent(pushed);
                }
            }
            if (main != null) {
                String now = main.get().isFinishing() ? "player closed"
                        : "showing " + ((TextView) main.get().findViewById(R.id.songName)).getText();
                if (!now.equals(shown)) {
                    System.out.println(now);
                    shown = now;
                }
            }
        }
        if (main == null) {
            System.out.println("no phone pushed a song: no player window to capture");
        } else {
            View decor = main.get().getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1280, 720);
            Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            System.out.println("at the end: " + shown + ", "
                    + ((TextView) main.get().findViewById(R.id.currPostion)).getText() + " of "
                    + ((TextView) main.get().findViewById(R.id.totalPostion)).getText());
            File png = new File("target/music-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + png.getAbsolutePath());
        }
        player.unbind().destroy();
        box.destroy();
    }
}
