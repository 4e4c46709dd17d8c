/*
 * Runs one reminder through the whole ring cycle under Robolectric. A rule due a minute ago is
 * saved and scheduled, and the alarm's PendingIntent is fired by hand. The test then checks the
 * intent that starts ReminderService, the delivered entry and the notification the service posts.
 * Finally it checks that completing the task removes both the notification and the alarm.
 */
package com.lornerel.reminder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    @Test
    public void aDueTaskRingsUntilItIsDone() throws Exception {
        Host.reset();
        // Any MediaPlayer the service prepares reports a 1000 ms duration and no preparation
        // delay, so playback setup can complete under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Repository repository = Repository.get(app);
        long now = System.currentTimeMillis();
        // Saved two minutes ago, due a minute ago.
        JSONObject draft = EngineTest.draft("吃药", "once", now - 60_000);
        repository.change(state -> Engine.saveRule(state, draft, null, now - 120_000));
        Alarms.reschedule(app);

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Sending the scheduled operation and then idling the main looper is what runs
        // Alarms.onReceive.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedService();
        // A once rule yields a single instance, so index 0 is the one that rang.
        String id = Engine.rows(repository.state(), "instances").get(0).optString("id");
        assertEquals(List.of(id), ring.getStringArrayListExtra("ids"));
        assertEquals("guest", ring.getStringExtra("space"));
        assertTrue(repository.load().optJSONObject("delivered").has(id));

        // Starting the service with the ring intent posts notification 500 listing the due title.
        Robolectric.buildService(ReminderService.class, ring).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(500);
        assertEquals("吃药", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("", Alarms.error);

        // Done is applied with a null callback, and Host.settle runs before the checks; a once
        // rule that is done leaves nothing to schedule, so no alarm remains.
        TaskActions.apply(app, id, "done", 0, "guest", null);
        Host.settle();
        assertNull(shadowOf(notifications).getNotification(500));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
