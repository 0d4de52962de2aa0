package com.solletia.nscreen.adapter.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.nscreen.adapter.media.util.Constants;
import com.solletia.nscreen.adapter.media.util.GlobalUtil;
import com.solletia.nscreen.adapter.media.util.RemoteUtil;
import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Shows on the TV the picture a phone pushes with REMOTE_PLAY_ACTION. REMOTE_PIC_PATH holds
 * "cmd♀url::size♀url::size♀...", the first url being the picture to show; it is fetched from the
 * phone's file server into GlobalUtil.getImagePath through a .tmp file. A later push (onNewIntent) or
 * the phone's show photo (61458) shows another picture; hide (61459), zoom (61460), rotate (61461) and an
 * exit naming this package (61452) come through the peer listener, and the status polls are answered in
 * the phone's photo status form, without source markers: the phone takes such a status for its own push.
 */
public class PhotoViewer extends Activity {
    private static final String TAG = "PhotoViewer";
    private Bitmap bitmap;
    private String url;
    private int rotate;
    private float scale;
    private boolean hidden;
    private volatile String status;
    private int fetches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(Constants.REMOTE_PIC_PATH);
        if (!Constants.REMOTE_PLAY_ACTION.equals(intent.getAction()) || path == null) {
            finish();
            return;
        }
        RemoteUtil.register(this);
        RemoteUtil.getRemoteAdapter().setPeerListener(listener);
        RemoteUtil.getRemoteAdapter().setMediaNotice(notice);
        RemoteUtil.startApp(path);
        sendAppBroadcast(Constants.APPLICATION_START_KEY);
        Log.d(TAG, "cmd " + intent.getStringExtra(Constants.REMOTE_PIC_CMD) + " path " + path);
        push(intent);
    }

    /** A later push of the phone (the viewer is singleTask). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        push(intent);
    }

    /** REMOTE_PIC_ROTATE, when given, is the picture's rotation. */
    private void push(Intent intent) {
        String rotation = intent.getStringExtra(Constants.REMOTE_PIC_ROTATE);
        show(intent.getStringExtra(Constants.REMOTE_PIC_PATH), rotation == null ? 0 : Integer.parseInt(rotation));
    }

    private void show(String path, int rotation) {
        setContentView(R.layout.adapter_layout);
        String[] parts = path.split(String.valueOf(Constants.SPLITCODE));
        if (parts.length < 2) {
            showError(R.string.unknown_exception);
            return;
        }
        url = parts[1];
        rotate = rotation;
        scale = 1;
        hidden = false;
        fetch(toUrl(parts[1]));
    }

    /**
     * The phone's photo commands. Zoom and rotate carry the command (259 in, 260 out, 257 left, 258 right)
     * or, from phones that know this app as version 0 or 47 on, the scale times 100000 or the rotation.
     */
    private void command(int type, ByteBuffer p) {
        switch (type) {
        case 61458: // the cmd (264 next, 265 previous), then "(cmd << 12 | rotation)♀url::size♀..."
            p.getInt();
            String path = PeerMessage.Resolver.readString(p);
            show(path, Integer.parseInt(path.substring(0, path.indexOf(Constants.SPLITCODE))) & 0xFFF);
            return;
        case 61459:
            hidden = true;
            break;
        case 61460:
            int zoom = p.getInt();
            scale = zoom == 259 ? scale * 1.5f : zoom == 260 ? Math.max(1, scale / 1.5f) : zoom / 100000f;
            break;
        case 61461:
            int turn = p.getInt();
            rotate = (turn == 257 ? rotate + 270 : turn == 258 ? rotate + 90 : turn) % 360;
            break;
        case 61452:
            p.getInt();
            if (getPackageName().equals(PeerMessage.Resolver.readString(p))) {
                finish();
            }
            return;
        default:
            return;
        }
        apply();
    }

    /** Shows the picture turned and zoomed as the phone asked, and keeps the status the phone polls. */
    private void apply() {
        ImageView view = (ImageView) findViewById(R.id.imageviewer);
        if (view == null) { // still fetching: the picture shows with these values when it comes
            return;
        }
        Matrix turn = new Matrix();
        turn.setRotate(rotate);
        Bitmap shown = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        view.setImageBitmap(shown);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        status = "type=image\nstate=" + (hidden ? "STOP" : "PLAY") + "\nwidth=" + shown.getWidth()
                + "\nheight=" + shown.getHeight() + "\nurl=" + url + "\nrotate=" + rotate
                + "\nscale=" + Math.round(scale * 100000);
    }

    private final PeerListener listener = new PeerListener.Stub() {
        public int onMessage(int sender, final byte[] data, int len) {
            runOnUiThread(new Runnable() {
                public void run() {
                    command(PeerMessage.Resolver.getHeader(data).getDataType(),
                            PeerMessage.Resolver.getPayload(data));
                }
            });
            return 0;
        }
    };

    private final IRemoteMediaNotice notice = new IRemoteMediaNotice.Stub() {
        public void onInfoReceive(int msgId, String msgInfo) {
        }

        public String onInfoRequest(int requestId) {
            return status;
        }
    };

    /** Drops the "::size" tail; a "{/raw/path}" (newer phones) is encoded like the older form. */
    private static String toUrl(String part) {
        String url = part.split(Constants.DOUBLE_COLON)[0];
        int brace = url.indexOf('{');
        if (brace >= 0) {
            url = url.substring(0, brace) + Uri.encode(url.substring(brace + 1, url.lastIndexOf('}')), "/");
        }
        return url;
    }

    private void fetch(final String url) {
        final int id = ++fetches;
        new Thread() {
            public void run() {
                final String name = new File(Uri.decode(url.substring(url.lastIndexOf(Constants.SLASH) + 1))).getName();
                File dir = new File(GlobalUtil.getImagePath(PhotoViewer.this));
                File file = new File(dir, name);
                File tmp = new File(dir, name + Constants.TEMP_FILE_SUFFIX);
                Bitmap bitmap = null;
                try {
                    dir.mkdirs();
                    InputStream in = new URL(url).openStream();
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(tmp);
                        byte[] buf = new byte[16 * 1024];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    }
                    if (!tmp.renameTo(file)) {
                        throw new IOException("cannot rename " + tmp);
                    }
                    InputStream saved = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(saved);
                    saved.close();
                } catch (IOException e) {
                    Log.e(TAG, "fetch " + url, e);
                    tmp.delete();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (id != fetches) {
                                return;
                            }
                            showError(R.string.network_exception);
                        }
                    });
                    return;
                }
                final Bitmap shown = bitmap;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (id != fetches) {
                            return;
                        }
                        if (shown == null) {
                            showError(R.string.unknown_exception);
                        } else {
                            showPhoto(name, shown);
                        }
                    }
                });
            }
        }.start();
    }

    private void showPhoto(String name, Bitmap bitmap) {
        setContentView(R.layout.photo_show);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ((RelativeLayouts) findViewById(R.id.layout_main)).drawBackRegion(dm.widthPixels, dm.heightPixels);
        ((TextView) findViewById(R.id.pictureName)).setText(name);
        this.bitmap = bitmap;
        apply();
    }

    private void showError(int resId) {
        findViewById(R.id.progress_buffering).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.text_buffering)).setText(resId);
    }

    private void sendAppBroadcast(String action) {
        Intent intent = new Intent(Constants.APPLICATION_BROADCAST_ACTION);
        intent.putExtra(Constants.APPLICATION_PACKAGE_KEY, getPackageName());
        intent.putExtra(Constants.APPLICATION_ACTION_KEY, action);
        intent.putExtra(Constants.APPLICATION_TYPE_KEY, Constants.APPLICATION_PHOTO_KEY);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (RemoteUtil.getRemoteAdapter() != null) {
            RemoteUtil.unRegister();
            sendAppBroadcast(Constants.APPLICATION_STOP_KEY);
        }
    }
}
