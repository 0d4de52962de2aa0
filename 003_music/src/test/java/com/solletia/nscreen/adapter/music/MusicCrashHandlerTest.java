package com.solletia.nscreen.adapter.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicCrashHandlerTest {

    @Test
    public void applicationInstallsHandlerThatTellsTheUserAndEndsTheApp() throws Exception {
        assertEquals(MusicApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertSame(MusicCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        final List<Throwable> ended = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                ended.add(e);
            }
        });
        MusicCrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        Thread crashing = new Thread() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        };
        crashing.start();
        crashing.join(10000);
        assertEquals("boom", ended.get(0).getMessage());
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.application_shut_down),
                ShadowToast.getTextOfLatestToast());
    }
}
