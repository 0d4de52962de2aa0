package com.solletia.nscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void screenShowsItsLayoutFromTheLauncherEntry() {
        Activity activity = Robolectric.buildActivity(TestUpdateserviceActivity.class).setup().get();
        Button button = (Button) activity.findViewById(R.id.button1);
        assertNotNull(button);
        assertEquals(activity.getString(R.string.cancel), button.getText().toString());
        assertEquals(TestUpdateserviceActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void progressNotificationIsPostedUpdatedAndCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        DownProgressNotification download = new DownProgressNotification(context);
        download.createNotificaiton(R.string.app_name, R.drawable.ic_launch, R.layout.downnotification);
        download.setAppName(R.id.appname, "ab");
        download.setProgressTitleId(R.id.appstate, R.string.cancel);
        download.showNotification(42, R.id.task_progress);

        Notification posted = shadowOf(manager).getNotification(0x6162);
        View shown = posted.contentView.apply(context, new FrameLayout(context));
        assertEquals("ab", ((TextView) shown.findViewById(R.id.appname)).getText().toString());
        assertEquals("Cancel42%", ((TextView) shown.findViewById(R.id.appstate)).getText().toString());
        assertEquals(42, ((ProgressBar) shown.findViewById(R.id.task_progress)).getProgress());

        download.showNotification(100, R.id.task_progress);
        shown = shadowOf(manager).getNotification(0x6162).contentView.apply(context, new FrameLayout(context));
        assertEquals("Cancel100%", ((TextView) shown.findViewById(R.id.appstate)).getText().toString());

        // a new title replaces the old one before the percentage
        download.setProgressTitleId(R.id.appstate, R.string.app_name);
        download.showNotification(50, R.id.task_progress);
        shown = shadowOf(manager).getNotification(0x6162).contentView.apply(context, new FrameLayout(context));
        assertEquals(context.getString(R.string.app_name) + "50%",
                ((TextView) shown.findViewById(R.id.appstate)).getText().toString());

        download.cancelNotification();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
