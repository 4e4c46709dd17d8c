/*
 * Drives MainActivity against the server from Host.server to test sign-in, sync and logout end to
 * end. signIn walks through the consent dialog, the start of HuaweiLoginActivity and a faked HMS
 * sign-in result carrying an authorization code. huaweiLogin then checks that the login screen
 * finished with RESULT_OK and feeds that result back to MainActivity, which syncs. sync and status
 * talk to the server directly as a second client: the first goes through Cloud.request, the second
 * through a plain HTTPS POST that returns only the status code.
 */
package com.lornerel.reminder.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.huawei.hms.support.account.AccountAuthManager;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * controller, main and screen are rebuilt before each test; login keeps the intent that
     * started the login screen so its result can be returned to main.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    View screen;
    Intent login;

    @Before
    public void start() throws Exception {
        Host.start();
        // Granted up front, so the only activities started are the login screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs create, start and resume, so onResume's maintenance and first redraw have
        // already happened.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        screen = main.getWindow().getDecorView();
    }

    /**
     * Clicks the view found by its label, lets pending work finish, then returns the most recent
     * dialog.
     */
    AlertDialog click(String button) throws Exception {
        Host.find(screen, button).performClick();
        Host.settle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Consent, HMS sign-in and the start of the code exchange; returns the login screen. */
    HuaweiLoginActivity signIn(String code) throws Exception {
        // The positive button gives consent, and MainActivity then starts HuaweiLoginActivity for
        // a result.
        click("华为帐号登录").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        login = shadowOf(main).getNextStartedActivityForResult().intent;
        HuaweiLoginActivity activity = Robolectric.buildActivity(HuaweiLoginActivity.class, login).setup().get();
        // The login screen starts the HMS sign-in itself; its result is faked here with the given
        // authorization code.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountAuthManager.SIGN_IN, signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountAuthManager.AUTHORIZATION_CODE, code));
        return activity;
    }

    void huaweiLogin(String code) throws Exception {
        HuaweiLoginActivity activity = signIn(code);
        Host.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // login is the intent main used, so this result reaches MainActivity.onActivityResult as
        // the HUAWEI request.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        Host.settle();
    }

    /**
     * Posts base and state to the sync endpoint as another client would; the reply carries the
     * merged state and any conflicts.
     */
    static JSONObject sync(String token, JSONObject base, JSONObject state) throws Exception {
        return Cloud.request(Host.server.origin(), "/v3/sync", Engine.obj("base", base, "state", state), token);
    }

    /** Not streamed: the JDK's client, unlike Android's, drops a streamed request's 401 body. */
    static int status(String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(Host.server.origin() + "/v3/sync").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(Engine.obj("base", Engine.empty(), "state", Engine.empty()).toString().getBytes(UTF_8));
        return connection.getResponseCode();
    }

    /**
     * First rule of a state; each test that uses it holds only one rule.
     */
    static JSONObject rule(JSONObject state) {
        return Engine.rows(state, "rules").get(0);
    }

    @Test
    public void huaweiLoginThenSyncMergesAnotherDevice() throws Exception {
        huaweiLogin("code-1");
        assertTrue(Cloud.status, Cloud.status.startsWith("同步成功"));
        Host.reset();
        Repository repository = Repository.get(main);
        assertTrue(repository.space().startsWith("account_"));
        long now = System.currentTimeMillis();
        repository.change(state -> Engine.saveRule(state, EngineTest.draft("甲的提醒", "once", now + 3_600_000), null, now));
        Cloud.sync(main, null);
        Host.settle();

        // A second device of the same account sees the rule and edits it.
        String token = Cloud.request(Host.server.origin(), "/v1/auth/huawei/android",
                Engine.obj("code", "code-1", "device", "B"), "").optString("token");
        JSONObject seen = sync(token, Engine.empty(), Engine.empty()).getJSONObject("state"), edited = Engine.copy(seen);
        assertEquals("甲的提醒", rule(seen).optString("title"));
        Engine.put(rule(edited), "title", "乙改过");
        Engine.put(rule(edited), "note", "乙");
        // B syncs with the state it saw as its base, so its edits apply without conflict.
        assertEquals(0, sync(token, seen, edited).getJSONArray("conflicts").length());

        repository.change(state -> Engine.put(rule(state), "note", "甲"));
        Cloud.sync(main, null);
        Host.settle();
        assertEquals("乙改过", rule(repository.state()).optString("title"));
        assertEquals("乙", rule(repository.state()).optString("note"));
        assertEquals("同步完成 · 冲突已保留云端值", Cloud.status);
    }

    @Test
    public void huaweiLoginIsAnsweredWhenAnotherSessionAppearedMeanwhile() throws Exception {
        HuaweiLoginActivity activity = signIn("code-3");
        // Waits up to 30 seconds for a no-op task on Cloud.NETWORK before the other session is
        // created.
        Cloud.NETWORK.submit(() -> {}).get(30, SECONDS);
        JSONObject other = Cloud.request(Host.server.origin(), "/v1/auth/huawei/android",
                Engine.obj("code", "code-4", "device", "B"), "");
        Repository.get(main).activate(other);
        Host.settle();
        assertEquals(other.optString("token"), Repository.get(main).session().optString("token"));
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("已有帐号登录，请返回清单", activity.status.getText().toString());
    }

    @Test
    public void accountLoginIsRefusedAndLogoutRevokesTheToken() throws Exception {
        Host.find(screen, "离线使用").performClick();
        long now = System.currentTimeMillis();
        Repository repository = Repository.get(main);
        repository.change(state -> Engine.saveRule(state, EngineTest.draft("本机提醒", "once", now + 3_600_000), null, now));
        AlertDialog dialog = click("账号登录");
        View form = dialog.getWindow().getDecorView();
        Host.find(form, "用户名").setText("lee");
        Host.find(form, "密码").setText("secret");
        Host.find(form, "注册码").setText("KEY-1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(Host.texts(screen).contains("注册码无效"));
        assertNull(repository.session());

        huaweiLogin("code-2");
        String token = repository.session().optString("token");
        // A 200 shows the token works before logout; the 401 further down shows the server no
        // longer accepts it afterwards.
        assertEquals(200, status(token));
        assertTrue(Engine.rows(repository.state(), "rules").isEmpty());
        // Pausing and resuming runs onResume again, which redraws the screen before the logout
        // button is looked up.
        controller.pause().resume();
        Host.find(screen, "退出登录").performClick();
        Host.settle();
        assertEquals(401, status(token));
        assertEquals("guest", repository.space());
        assertEquals("本机提醒", rule(repository.state()).optString("title"));
        assertTrue(Host.texts(screen).contains("本机提醒"));
    }
}
