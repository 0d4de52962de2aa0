package com.solletia.nscreen.adapter.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows on the TV the picture a phone pushes with REMOTE_PLAY_ACTION. REMOTE_PIC_PATH holds
 * "cmd♀url::size♀url::size♀...", the first url being the picture to show; it is fetched from the
 * phone's file server into GlobalUtil.getImagePath through a .tmp file.
 */
public class PhotoViewer extends Activity {
    private static final String TAG = "PhotoViewer";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(Constants.REMOTE_PIC_PATH);
        if (!Constants.REMOTE_PLAY_ACTION.equals(intent.getAction()) || path == null) {
            finish();
            return;
        }
        setContentView(R.layout.adapter_layout);
        RemoteUtil.register(this);
        RemoteUtil.startApp(path);
        sendAppBroadcast(Constants.APPLICATION_START_KEY);
        String[] parts = path.split(String.valueOf(Constants.SPLITCODE));
        Log.d(TAG, "cmd " + intent.getStringExtra(Constants.REMOTE_PIC_CMD) + " path " + path);
        if (parts.length < 2) {
            showError(R.string.unknown_exception);
            return;
        }
        fetch(toUrl(parts[1]));
    }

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
        new Thread() {
            public void run() {
                final String name = Uri.decode(url.substring(url.lastIndexOf(Constants.SLASH) + 1));
                File dir = new File(GlobalUtil.getImagePath(PhotoViewer.this));
                File file = new File(dir, name);
                File tmp = new File(dir, name + Constants.TEMP_FILE_SUFFIX);
                Bitmap bitmap = null;
                try {
                    dir.mkdirs();
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        byte[] buf = new byte[16 * 1024];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                        out.close();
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
                            showError(R.string.network_exception);
                        }
                    });
                    return;
                }
                final Bitmap shown = bitmap;
                runOnUiThread(new Runnable() {
                    public void run() {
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
        ((ImageView) findViewById(R.id.imageviewer)).setImageBitmap(bitmap);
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
