package com.solletia.nscreen.adapter.media;

import java.io.File;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test as the photo viewer's app: its manifest and the resources that 002_nscreen's build
 * packaged (002 cannot use the TV box stand-in here, since the stand-ins depend on 002).
 */
public class PhotoViewerRunner extends RobolectricTestRunner {
    public PhotoViewerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        File module = new File("../002_nscreen").getAbsoluteFile();
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", new File(module, "src/main/AndroidManifest.xml").getPath());
        p.setProperty("android_resource_apk",
                new File(module, System.getProperty("build.dir", "target") + "/resources.ap_").getPath());
        p.setProperty("android_custom_package", "com.solletia.nscreen.adapter.media");
        return p;
    }
}
