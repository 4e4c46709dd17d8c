/*
 * Drives the reminder alarm cycle with AlarmManager. reschedule asks Engine.nextAlarm for the
 * earliest ring time from the saved state and its delivered map, then sets one exact wake-up
 * broadcast back to this receiver, or cancels it when nothing remains. When the broadcast arrives,
 * onReceive collects the ready instances under the repository lock, stamps each one in delivered
 * with the current time, saves, starts ReminderService with their ids and space, and reschedules.
 * handled and reconcileNotification keep delivered and notification 500 in step as tasks are dealt
 * with. operation builds the same PendingIntent on every call, so a cancel matches whatever was
 * set.
 */
package com.lornerel.reminder.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Schedules the next ring and, when it fires, hands the due instances to ReminderService. The
 * "delivered" part of each space's file maps an instance id to the time it last rang.
 */
public final class Alarms extends BroadcastReceiver {
    /**
     * The last ring problem; the launcher screen shows it.
     */
    static volatile String error = "";

    /**
     * Reports whether the app may post notifications at all, as the system settings stand at the
     * moment of the call.
     */
    static boolean notifications(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Lists the titles of the given instances. A quiet notification updates without a new alert.
     */
    static Notification notification(Context context, ArrayList<String> ids, boolean quiet) {
        // The lookup means the channel is created with high importance only when it does not exist
        // yet; later calls reuse it unchanged.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel("reminders") == null)
            manager.createNotificationChannel(
                    new NotificationChannel("reminders", "提醒", NotificationManager.IMPORTANCE_HIGH));
        JSONObject state = Repository.get(context).state();
        StringBuilder titles = new StringBuilder();
        // Ids whose instance is no longer in the state add no title, while the headline count
        // below is still taken from ids.size().
        for (String id : ids) {
            JSONObject item = Engine.find(state, "instances", id);
            if (item != null) titles.append(titles.length() > 0 ? "\n" : "").append(item.optString("title"));
        }
        // Tapping the notification opens the launcher screen; the PendingIntent is immutable.
        PendingIntent open =
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id here must match the one created above, or the notification has no channel
        // to post to.
        return new Notification.Builder(context, "reminders")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(ids.size() + " 项提醒待处理")
                .setContentText(titles)
                .setStyle(new Notification.BigTextStyle().bigText(titles))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(open)
                .setOnlyAlertOnce(quiet)
                .build();
    }

    /**
     * Sends a stop request to ReminderService whether or not it is running.
     */
    static void stop(Context context) {
        context.stopService(new Intent(context, ReminderService.class));
    }

    /**
     * Cancels both the pending alarm broadcast and notification 500; operation() yields a matching
     * PendingIntent, so the cancel reaches the alarm that reschedule set.
     */
    static void clear(Context context) {
        context.getSystemService(AlarmManager.class).cancel(operation(context));
        context.getSystemService(NotificationManager.class).cancel(500);
    }

    /**
     * Request code 0 and the same explicit intent on every call make each result match the same
     * PendingIntent, so a new schedule replaces the earlier alarm instead of adding a second one.
     */
    static PendingIntent operation(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, Alarms.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Loads the active space's file. Engine.nextAlarm returns Long.MAX_VALUE when nothing is left
     * to ring, and then the alarm is cancelled instead of set. One exact alarm that may fire while
     * idle is enough, because onReceive reschedules after each ring.
     */
    static void reschedule(Context context) {
        JSONObject value = Repository.get(context).load();
        long next =
                Engine.nextAlarm(
                        value.optJSONObject("state"),
                        value.optJSONObject("delivered"),
                        System.currentTimeMillis());
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (next == Long.MAX_VALUE) alarms.cancel(operation(context));
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, operation(context));
    }

    @Override public void onReceive(Context context, Intent intent) {
        Repository repository = Repository.get(context);
        ArrayList<String> ids = new ArrayList<>();
        String space;
        // Reading the space and loading, marking and saving the file all happen under one lock, so
        // no concurrent change can slip between them, and the service is told the same space that
        // was marked.
        synchronized (repository) {
            space = repository.space();
            JSONObject value = repository.load(space);
            long now = System.currentTimeMillis();
            for (JSONObject item :
                    Engine.ready(value.optJSONObject("state"), value.optJSONObject("delivered"), now)) {
                ids.add(item.optString("id"));
                Engine.put(value.optJSONObject("delivered"), item.optString("id"), now);
            }
            // Saves only when something was due, so an early or spurious broadcast leaves the file
            // untouched.
            if (!ids.isEmpty()) repository.save(space, value);
        }
        // Started outside the lock; the service receives the ids together with the space they
        // belong to.
        if (!ids.isEmpty())
            context.startForegroundService(
                    new Intent(context, ReminderService.class)
                            .putStringArrayListExtra("ids", ids)
                            .putExtra("space", space));
        // Runs on every broadcast, even when nothing was due, so the next alarm reflects the fresh
        // delivered times.
        reschedule(context);
    }

    /**
     * Called under the repository lock once the task was dealt with, so it rings no more.
     */
    static void handled(Context context, String id) {
        // Saves only if an entry was actually removed, so calling this for an instance that never
        // rang writes nothing.
        Repository repository = Repository.get(context);
        String space = repository.space();
        JSONObject value = repository.load(space);
        if (value.optJSONObject("delivered").remove(id) != null) repository.save(space, value);
    }

    /**
     * Keeps notification 500 listing the rung instances that are still pending.
     */
    static void reconcileNotification(Context context) {
        // Only delivered ids whose instance still exists and that Engine.pending accepts are kept.
        // An empty list cancels notification 500; otherwise it is re-posted quietly, so the update
        // does not alert again.
        JSONObject value = Repository.get(context).load();
        JSONObject state = value.optJSONObject("state");
        ArrayList<String> ids = new ArrayList<>();
        for (Iterator<String> keys = value.optJSONObject("delivered").keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject item = Engine.find(state, "instances", id);
            if (item != null && Engine.pending(state, item)) ids.add(id);
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (ids.isEmpty()) manager.cancel(500);
        else manager.notify(500, notification(context, ids, true));
    }
}
