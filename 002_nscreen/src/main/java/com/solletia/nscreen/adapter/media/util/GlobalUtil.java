package com.solletia.nscreen.adapter.media.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class GlobalUtil {
    private static final String PATH = "/sdcard";
    public static String TAG = "GlobalUtil";

    public static String getImagePath(Context context) {
        String packagename = context.getPackageName();
        String IMAGE_PATH;
        File path = new File(PATH);
        if (Environment.getExternalStorageState().equals("mounted")) {
            IMAGE_PATH = String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()) + "/" + packagename + "/";
        } else if (path.exists() && path.isDirectory() && path.canWrite()) {
            IMAGE_PATH = "/sdcard/" + packagename + "/";
        } else {
            IMAGE_PATH = String.valueOf(Environment.getDataDirectory().getAbsolutePath()) + "/" + packagename + "/";
        }
        return IMAGE_PATH;
    }
}
