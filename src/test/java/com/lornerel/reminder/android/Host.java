package com.lornerel.reminder.android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornerel.reminder.host.AndroidKeyStoreStandIn;
import com.lornerel.reminder.host.SyncServer;

import java.lang.reflect.Field;

/**
 * What the tests and the start command share: the stand-ins, a fresh Repository and waiting for
 * the app's background threads.
 */
final class Host {
    static SyncServer server;

    /** Installs the keystore stand-in and points Cloud at the sync server stand-in. */
    static void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (server == null) server = new SyncServer();
        System.setProperty("reminder.origin", server.origin());
        reset();
    }

    /** Each test gets new app files; the singleton and statics are cleared to match. */
    static void reset() throws Exception {
        Field instance = Repository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Cloud.status = "本机模式 · 登录后同步";
        Alarms.error = "";
    }

    /** Runs the queued work of TaskActions, Cloud and the main looper until all are idle. */
    static void settle() throws Exception {
        for (int round = 0; round < 6; round += 1) {
            TaskActions.LOCAL.submit(() -> {}).get(30, SECONDS);
            Cloud.NETWORK.submit(() -> {}).get(30, SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The first view below root whose text or hint is exactly text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && (((TextView) view).getText().toString().equals(text)
                || text.equals(String.valueOf(((TextView) view).getHint()))))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
