/*
 * Checks Repository's files. Guest tasks persist in guest.json and reload after the singleton is
 * cleared. An unparseable file blocks maintain and change and is left untouched. Login rejects bad
 * ids and unreadable account files. The session is stored encrypted in session.bin, and guest
 * tasks can be imported into an account. An unreadable session falls back to guest while the
 * account file stays.
 */
package com.lornerel.reminder.android;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    /**
     * 32 lowercase hex digits, the shape SyncServer gives user ids with %032x of an MD5 digest.
     */
    static final String USER = "0123456789abcdef0123456789abcdef";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Host.start();
        long now = System.currentTimeMillis();
        // Every test begins with one saved "once" rule named 买菜, due 3,600,000 ms (an hour) ahead,
        // so guest.json already exists.
        Repository.get(app).change(state -> Engine.saveRule(state, EngineTest.draft("买菜", "once", now + 3_600_000), null, now));
    }

    String title(Repository repository) {
        return Engine.rows(repository.state(), "rules").get(0).optString("title");
    }

    @Test
    public void tasksAreSavedAndAnUnreadableFileIsKept() throws Exception {
        File file = new File(app.getFilesDir(), "guest.json");
        assertTrue(Files.readString(file.toPath()).contains("买菜"));
        // Clearing the singleton makes the next get read the file back instead of reusing the
        // state in memory.
        Host.reset();
        assertEquals("买菜", title(Repository.get(app)));

        // The corrupt text must survive both failed calls unchanged, which the read after them
        // checks.
        Files.writeString(file.toPath(), "{broken");
        assertEquals("任务文件无法读取，原文件已保留；请联系开发者恢复备份",
                assertThrows(IllegalStateException.class, () -> Repository.get(app).maintain()).getMessage());
        assertThrows(IllegalStateException.class, () -> Repository.get(app).change(state -> {}));
        assertEquals("{broken", Files.readString(file.toPath()));
        // An unreadable account file aborts the login before a session is stored.
        Files.writeString(new File(app.getFilesDir(), "account_" + USER + ".json").toPath(), "{}");
        assertThrows(IllegalStateException.class, () -> Repository.get(app).activate(Engine.obj("token", "t", "userId", USER)));
        assertNull(Repository.get(app).session());
    }

    @Test
    public void theSessionIsEncryptedAndGuestTasksCanBeImported() throws Exception {
        Repository repository = Repository.get(app);
        assertEquals("请先登录", assertThrows(IllegalArgumentException.class, repository::importGuest).getMessage());
        // An id like "../x" is refused, since the id becomes part of the account file name, as
        // "account_" + USER shows.
        assertEquals("登录凭据无效", assertThrows(IllegalArgumentException.class,
                () -> repository.activate(Engine.obj("token", "t", "userId", "../x"))).getMessage());
        repository.activate(Engine.obj("token", "secret-token", "userId", USER));
        assertEquals("account_" + USER, repository.space());
        // A new account starts with no rules; importGuest then copies the guest rule in.
        assertTrue(Engine.rows(repository.state(), "rules").isEmpty());
        repository.importGuest();
        assertEquals("买菜", title(repository));

        File session = new File(app.getNoBackupFilesDir(), "session.bin");
        // ISO-8859-1 maps every byte to one char, so a plain-text token would show up in this
        // string.
        assertFalse(new String(Files.readAllBytes(session.toPath()), ISO_8859_1).contains("secret-token"));
        Host.reset();
        JSONObject read = Repository.get(app).session();
        assertEquals("secret-token", read.optString("token"));
        assertEquals("买菜", title(Repository.get(app)));

        // Three bytes that cannot decrypt to a session; after a reset the app falls back to the
        // guest space, reports sessionError and keeps the account file.
        Files.write(session.toPath(), new byte[] {12, 1, 2});
        Host.reset();
        assertEquals("guest", Repository.get(app).space());
        assertEquals("登录凭据无法读取，请重新登录；账号任务文件已保留", Repository.get(app).sessionError());
        assertTrue(new File(app.getFilesDir(), "account_" + USER + ".json").exists());
    }
}
