package com.solletia.nscreen.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PeerAPKInstaller implements Runnable {
    private static final String TAG = "PeerHttpExecutor";
    private static PeerAPKInstaller instance = null;
    private static boolean busyFlag = false;
    private Context context;
    private int state;
    private String url;

    private PeerAPKInstaller(Context context) {
        this.state = 0;
        this.context = context;
    }

    public static PeerAPKInstaller getInstance(Context context) {
        if (instance == null) {
            instance = new PeerAPKInstaller(context);
        }
        return instance;
    }

    public int install(String url) {
        if (busyFlag) {
            this.state = -2;
            return this.state;
        }
        this.url = url;
        new Thread(this).start();
        return 0;
    }

    public void run() {
        busyFlag = true;
        this.state = 0;
        try {
            URLConnection connection = new URL(this.url).openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.connect();
            String outFile = "/sdcard/" + this.url.substring(this.url.lastIndexOf(47));
            int total = connection.getContentLength();
            Log.d(TAG, "HTTP header/ContentLength:" + total);
            byte[] buffer = new byte[2048];
            String strDir = outFile.substring(0, outFile.lastIndexOf("/"));
            File dir = new File(strDir);
            if (!dir.exists()) {
                Log.d(TAG, "Create directory " + strDir + " return " + dir.mkdirs());
            }
            File outfile = new File(outFile);
            if (!outfile.exists()) {
                outfile.createNewFile();
            }
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            FileOutputStream out = new FileOutputStream(outFile);
            int wrote = 0;
            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
                wrote += count;
                // 100 is reserved for a finished install
                int value = (int) ((((float) wrote) / ((float) total)) * 100.0f);
                if (value >= 100) {
                    value = 99;
                }
                this.state = value;
            }
            out.flush();
            out.close();
            in.close();
            Log.d(TAG, "download APK finished!");
            Log.d(TAG, "installing APK...");
            boolean ret = PeerTools.installApk(this.context, outFile);
            if (ret) {
                this.state = 100;
            } else {
                this.state = -1;
            }
            busyFlag = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "download: error!");
            this.state = -1;
            busyFlag = false;
        }
    }

    public int getProgress() {
        return this.state;
    }
}
