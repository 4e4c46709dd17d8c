package com.lornerel.reminder.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the launcher screen under Robolectric with the keystore and
 * sync server stand-ins, and prints what the screen shows. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("\n=== launcher screen ===\n" + Host.texts(activity.getWindow().getDecorView()));
        Host.server.stop();
    }
}
