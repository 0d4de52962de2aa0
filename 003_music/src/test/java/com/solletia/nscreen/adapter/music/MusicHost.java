package com.solletia.nscreen.adapter.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.solletia.nscreen.adapter.music.service.PlayerService;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.tvbox.TvBoxService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the music app in tests: the phone's file server on loopback, media info
 * for Robolectric's MediaPlayer, mounted storage, and the binders of the TV box stand-in and of
 * PlayerService for bindService.
 */
public class MusicHost {
    /** The TV box's loopback address in these tests. */
    public static final String TV = "127.0.3.3";
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;
    public final ServiceController<TvBoxService> tvBox;
    public final ServiceController<PlayerService> service;

    public MusicHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("nscreen.tv", TV);
        tvBox = Robolectric.buildService(TvBoxService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PeerServices.class.getName()),
                new ComponentName(app, TvBoxService.class), tvBox.get().onBind(new Intent()));
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.get().onBind(new Intent()));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A song URL the MediaPlayer stand-in plays for durationMs, buffering in its first half second. */
    public String song(String path, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        info.scheduleInfoAtOffset(1, 701, 0);
        info.scheduleInfoAtOffset(500, 702, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(path)), info);
        return url(path);
    }

    /** The intent the phone sends: song, lyric, thumb, name, position, then title, artist, album. */
    public static Intent play(String... extras) {
        Intent intent = new Intent(MusicConstants.REMOTE_PLAY_ACTION);
        String[] keys = {MusicConstants.REMOTE_SONG_PATH, MusicConstants.REMOTE_LYRIC_PATH,
                MusicConstants.REMOTE_THUMB_PATH, MusicConstants.REMOTE_SONG_NAME,
                MusicConstants.REMOTE_SONG_POSITION, MusicConstants.REMOTE_SONG_TAG_NAME,
                MusicConstants.REMOTE_SONG_TAG_ARTISTS, MusicConstants.REMOTE_SONG_TAG_ALBUM};
        for (int i = 0; i < extras.length; i++) {
            intent.putExtra(keys[i], extras[i]);
        }
        return intent;
    }

    /** Runs the main looper (no clock change) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The text a view draws in the colour of the current lyric line. */
    public static String highlighted(View view) {
        final int colour = view.getResources().getColor(R.color.song_name_color);
        final String[] found = {null};
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getColor() == colour) {
                    found[0] = text;
                }
            }
        });
        return found[0];
    }

    public void close() {
        server.stop(0);
        service.unbind().destroy();
        tvBox.destroy();
    }
}
