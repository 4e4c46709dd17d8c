/*
 * Foreground service that rings for reminder instances that are due. Each start command carries
 * instance ids and a space. It exits unless the space matches the repository's, the ids are
 * present and notifications are allowed, and then it keeps only the ids still pending and due. It
 * goes into the foreground with notification 500, takes a wake lock, plays a looping alarm tone
 * and vibrates as ringer mode and Do Not Disturb allow, and schedules finishRing for later. Every
 * exit path returns START_NOT_STICKY, and every failure ends in finishRing.
 */
package com.lornerel.reminder.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ReminderService extends Service {
    /**
     * Runs the delayed finishRing. release clears every pending callback, so a new command
     * restarts the timer.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    MediaPlayer player;
    Vibrator vibrator;
    AudioManager audio;
    /**
     * Kept so release can abandon the same focus request that was granted.
     */
    AudioFocusRequest focus;
    PowerManager.WakeLock wake;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            ArrayList<String> ids = intent.getStringArrayListExtra("ids");
            Repository repository = Repository.get(this);
            if (!repository.space().equals(intent.getStringExtra("space"))
                    || ids == null || !Alarms.notifications(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            JSONObject state = repository.state();
            // Drops ids whose instance is gone, no longer pending, or whose next time is still
            // later than now.
            ids.removeIf(id -> {
                JSONObject item = Engine.find(state, "instances", id);
                return item == null || !Engine.pending(state, item)
                        || item.optLong("next") > System.currentTimeMillis();
            });
            if (ids.isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            Notification notification = Alarms.notification(this, ids, false);
            // On API 34 and above, startForeground is called with a foreground service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(500, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            else startForeground(500, notification);
            // Frees any earlier ring (player, vibration, wake lock, timer) before starting a new
            // one, so overlapping commands replace each other instead of stacking.
            release();
            JSONObject latest = repository.state();
            // The ring lasts at least 5 seconds, or the longest ringSeconds (default 15) among
            // pending rules. The first rule with sound enabled chooses the tone.
            int seconds = 5;
            JSONObject soundRule = null;
            for (String id : ids) {
                JSONObject item = Engine.find(latest, "instances", id);
                if (item == null || !Engine.pending(latest, item)) continue;
                JSONObject rule = Engine.rule(latest, item);
                seconds = Math.max(seconds, rule.optInt("ringSeconds", 15));
                if (soundRule == null && rule.optBoolean("sound")) soundRule = rule;
            }
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "bida:alarm");
            // The timeout is 5 seconds beyond the ring, so the lock lapses even if release never
            // runs.
            wake.acquire((seconds + 5) * 1000L);
            audio = getSystemService(AudioManager.class);
            NotificationManager notifications = getSystemService(NotificationManager.class);
            // Sound only plays in normal ringer mode when alarms are not filtered out
            boolean audible = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && (notifications.getCurrentInterruptionFilter()
                    == NotificationManager.INTERRUPTION_FILTER_ALL
                    || notifications.getCurrentInterruptionFilter()
                    == NotificationManager.INTERRUPTION_FILTER_ALARMS);
            // Sound also needs a nonzero alarm-stream volume.
            if (soundRule != null && audible && audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(change -> {
                            // Any loss of focus, whether transient or permanent, ends the whole
                            // ring, vibration included.
                            if (change < 0) finishRing();
                        })
                        .build();
                // If focus is denied, no tone plays, but vibration and the notification still go
                // ahead.
                if (audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    player = new MediaPlayer();
                    player.setAudioAttributes(attrs);
                    // Reads tones/<ringtone>.wav (default "alarm") from the app's assets. A
                    // missing file throws into the catch below, and the descriptor is closed once
                    // the data source is set.
                    try (AssetFileDescriptor file = getAssets().openFd(
                            "tones/" + soundRule.optString("ringtone", "alarm") + ".wav")) {
                        player.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                                file.getLength());
                    }
                    player.setLooping(true);
                    player.prepare();
                    player.start();
                }
            }
            // Vibration works in vibrate mode too, but it needs the unrestricted interruption
            // filter, which is stricter than the sound check.
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                    && notifications.getCurrentInterruptionFilter()
                    == NotificationManager.INTERRUPTION_FILTER_ALL) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Times alternate off and on in milliseconds: no delay, 350 on, 250 off, 350 on,
                // 700 off. An index of -1 plays the pattern once.
                if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, 350, 250, 350, 700}, -1),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM).build());
            }
            // Clamps the ring to 5 to 60 seconds, so a ringSeconds of 90 rings for 60.
            handler.postDelayed(this::finishRing,
                    Math.max(5, Math.min(60, seconds)) * 1000L);
        } catch (Exception ex) {
            // Any failure records a user-facing error and tears down everything acquired so far.
            Alarms.error = "响铃暂不可用，请检查通知与闹钟设置";
            finishRing();
        }
        return START_NOT_STICKY;
    }

    void finishRing() {
        release();
        // DETACH stops foreground status but leaves the notification showing after the service
        // stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    /**
     * Can be called repeatedly: each resource is checked before it is freed.
     */
    void release() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // stop can throw in some player states, so the exception is swallowed to let release
            // still free the player.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        if (vibrator != null) vibrator.cancel();
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }

    @Override public void onDestroy() {
        release();
        stopForeground(STOP_FOREGROUND_DETACH);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
