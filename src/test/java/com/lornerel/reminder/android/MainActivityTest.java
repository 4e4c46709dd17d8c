/*
 * Drives MainActivity end to end under Robolectric. It picks offline use on the launcher and opens
 * the new-reminder form. A save without a title must keep the dialog open with an error. It then
 * saves a reminder due a day later and completes it, checking the list text and the stored
 * instance status.
 */
package com.lornerel.reminder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void plansAndCompletesAReminderFromTheLauncher() throws Exception {
        Host.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains("任务只保存在这台手机上"));
        Host.find(screen, "离线使用").performClick();

        Host.find(screen, "新建提醒").performClick();
        // settle runs the queued background and main-looper work first, so the form dialog exists
        // before getLatestDialog is read.
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        // Due 86,400,000 ms (one day) ahead, formatted by Engine.format, so the same string can be
        // matched in the list line later.
        String due = Engine.format(System.currentTimeMillis() + 86_400_000L);
        Host.find(form, "yyyy-MM-dd HH:mm").setText(due);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no title the positive button leaves the dialog showing, so a failed check does not
        // dismiss the form.
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(form).contains("任务名称须为 1—100 字"));
        Host.find(form, "提醒内容").setText("浇花");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Host.texts(screen).contains("浇花\n下次提醒：" + due));

        Host.find(screen, "完成").performClick();
        Host.settle();
        assertFalse(Host.texts(screen).contains("浇花"));
        // Completing removes the item from the screen and sets the first instance row's status to
        // "done".
        assertEquals("done", Engine.rows(Repository.get(activity).state(), "instances").get(0).optString("status"));
    }
}
