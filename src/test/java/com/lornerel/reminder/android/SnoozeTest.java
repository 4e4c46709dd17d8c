/*
 * Tests the Snooze dialog. A quick choice and a typed hour value each reach the callback as whole
 * minutes. Empty or too-short input shows an error, keeps the dialog open and does not call the
 * callback.
 */
package com.lornerel.reminder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
    final List<Integer> chosen = new ArrayList<>();
    MainActivity activity;

    /**
     * Shows the dialog with chosen::add as callback and idles the main looper so it is on screen
     * before the latest dialog is fetched.
     */
    AlertDialog open() {
        Snooze.show(activity, chosen::add);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void choicesBecomeWholeMinutesAndBadInputStays() throws Exception {
        Host.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = open();
        Host.find(dialog.getWindow().getDecorView(), "快捷选择…").performClick();
        // The fourth quick item yields 1440 minutes, one day, as the list check below shows.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        assertFalse(dialog.isShowing());

        dialog = open();
        // The field starts with text "1"; 1.5 hours becomes 1.5 × 60 = 90 minutes.
        Host.find(dialog.getWindow().getDecorView(), "1").setText("1.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(1440, 90), chosen);

        dialog = open();
        View form = dialog.getWindow().getDecorView();
        Host.find(form, "1").setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The trailing newline that texts adds after each view pins this to the short message, not
        // the longer range message.
        assertTrue(Host.texts(form).contains("请输入有效时长\n"));
        // The text is now empty, so find matches the field by its hint; 0.01 hours is 0.6 minutes,
        // under the one-minute floor.
        Host.find(form, "例如 1 或 1.5").setText("0.01");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.texts(form).contains("请输入有效时长（最少 1 分钟，最多 7 天）"));
        assertTrue(dialog.isShowing());
        // Neither failed entry called the callback, so the list still holds only the two earlier
        // values.
        assertEquals(List.of(1440, 90), chosen);
    }
}
