/*
 * Supplies the server base URL, read once from a properties file in the app's assets, with a
 * built-in default used when the file or key is absent. getUrl loads the file on first use into a
 * static Properties object that all later calls share.
 */
package com.solletia.nscreen.mobile.upgradation;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertyManager {
    private static Properties property;

    public static String getUrl(Context context) {
        initProperty(context);
        return PropertyManager.getValue(Constants.MAIN_URL_KEY, Constants.MAINURL);
    }

    private static void initProperty(Context context) {
        // The object is created before loading, so a failed load leaves it empty and is never
        // retried; getValue then returns the default.
        if (property == null) {
            property = new Properties();
            try {
                AssetManager assetManager = context.getAssets();
                BufferedInputStream inputFile = new BufferedInputStream(assetManager.open(Constants.PROPERTIESPATH));
                property.load(inputFile);
                inputFile.close();
            } catch (FileNotFoundException ex) {
                Log.d("ljq", "FileNotFoundException");
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d("ljq", "IOException");
                ex.printStackTrace();
            }
        }
    }

    private static String getValue(String key, String stringvalue) {
        if (property == null || !property.containsKey(key)) {
            return stringvalue;
        } else {
            return property.getProperty(key);
        }
    }
}
