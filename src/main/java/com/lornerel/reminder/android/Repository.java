/*
 * Repository is a process-wide singleton that keeps the login session and the task files for each
 * data space. The session JSON is stored encrypted with an Android Keystore AES-GCM key in the
 * no-backup directory. Task data lives in one file per space: "guest", or "account_" plus a 32-hex
 * user id. All file access goes through AtomicFile. Every stateful method synchronizes on the
 * instance, so a caller can hold that lock across several calls. The change method runs in this
 * order: load the file, apply the callback, run Engine.ensure, then save.
 */
package com.lornerel.reminder.android;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class Repository {
    /**
     * Created lazily by get under the class lock, from the application context.
     */
    private static Repository instance;
    final Context context;
    final SharedPreferences prefs;
    private JSONObject session;
    /**
     * An empty string means no error. The constructor sets it when an existing session file cannot
     * be read, decrypted or parsed; the session then stays null and space() falls back to "guest".
     */
    private String sessionError = "";

    public static synchronized Repository get(Context context) {
        if (instance == null) instance = new Repository(context.getApplicationContext());
        return instance;
    }

    private Repository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        try {
            // Files in the no-backup directory are excluded from automatic backup.
            File file = new File(context.getNoBackupFilesDir(), "session.bin");
            if (file.exists())
                session =
                        Engine.parse(
                                new String(decrypt(new AtomicFile(file).readFully()), UTF_8));
        } catch (Exception failure) {
            sessionError = "登录凭据无法读取，请重新登录；账号任务文件已保留";
        }
    }

    public synchronized JSONObject session() {
        return session == null ? null : Engine.copy(session);
    }

    public synchronized String sessionError() {
        return sessionError;
    }

    public synchronized String space() {
        // Throws IllegalArgumentException if the stored userId is not 32 lowercase hex characters.
        return session == null ? "guest" : accountSpace(session.optString("userId"));
    }

    static String accountSpace(String userId) {
        // The whole string must match, so an uppercase or 31-character id is rejected.
        if (!userId.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("登录凭据无效");
        return "account_" + userId;
    }

    private File path(String space) {
        // Only these two shapes pass, so the space string cannot steer the file name anywhere
        // else.
        if (!space.matches("guest|account_[a-f0-9]{32}"))
            throw new IllegalArgumentException("数据空间无效");
        return new File(context.getFilesDir(), space + ".json");
    }

    public synchronized JSONObject load() {
        return load(space());
    }

    synchronized JSONObject load(String space) {
        File file = path(space);
        // A fresh default is returned only when neither the file nor its AtomicFile backup exists.
        // If only the backup exists, readFully recovers from it.
        if (!file.exists() && !new File(file + ".bak").exists())
            return Engine.obj(
                    "state", Engine.fresh(), "basis", Engine.empty(), "delivered", new JSONObject());
        try {
            JSONObject value = Engine.parse(new String(new AtomicFile(file).readFully(), UTF_8));
            Engine.validate(value.getJSONObject("state"));
            Engine.validate(value.getJSONObject("basis"));
            if (value.optJSONObject("delivered") == null) throw new IOException();
            return value;
        } catch (Exception failure) {
            // Any read, parse or validation failure is reported without touching the file on disk.
            throw new IllegalStateException("任务文件无法读取，原文件已保留；请联系开发者恢复备份", failure);
        }
    }

    synchronized void save(String space, JSONObject value) {
        // Validation runs before the write, so if it throws, nothing reaches disk.
        Engine.validate(value.optJSONObject("state"));
        Engine.validate(value.optJSONObject("basis"));
        write(new AtomicFile(path(space)), value.toString().getBytes(UTF_8));
    }

    public synchronized JSONObject state() {
        return load().optJSONObject("state");
    }

    public synchronized void change(Change change) {
        // The space is resolved once, so the load and the save both target the same file.
        String space = space();
        JSONObject value = load(space);
        change.apply(value.optJSONObject("state"));
        Engine.ensure(value.optJSONObject("state"), System.currentTimeMillis());
        save(space, value);
    }

    public synchronized void maintain() {
        JSONObject value = load();
        // Comparing the serialized text before and after ensure skips the disk write when nothing
        // changed.
        String before = value.toString();
        Engine.ensure(value.optJSONObject("state"), System.currentTimeMillis());
        if (!before.equals(value.toString())) save(space(), value);
    }

    public synchronized void activate(JSONObject next) {
        if (next.optString("token").isEmpty()) throw new IllegalArgumentException("登录凭据无效");
        // This checks that the account's task file is readable, and that the userId is valid,
        // before any credential is stored.
        load(accountSpace(next.optString("userId")));
        try {
            byte[] bytes = encrypt(next.toString().getBytes(UTF_8));
            write(new AtomicFile(new File(context.getNoBackupFilesDir(), "session.bin")), bytes);
            // The in-memory session changes only after the encrypted write has succeeded.
            session = Engine.copy(next);
            sessionError = "";
            chooseOffline();
        } catch (Exception failure) {
            throw new IllegalStateException("无法安全保存登录凭据，请重试", failure);
        }
    }

    public synchronized void logoutLocal() {
        // AtomicFile.delete removes both the file and its backup.
        new AtomicFile(new File(context.getNoBackupFilesDir(), "session.bin")).delete();
        session = null;
        sessionError = "";
    }

    public synchronized void importGuest() {
        if (session == null) throw new IllegalArgumentException("请先登录");
        // The guest state is merged through change, so the account state still gets ensure and is
        // saved.
        JSONObject guest = load("guest").optJSONObject("state");
        change(state -> Engine.importInto(state, guest));
    }

    public void chooseOffline() {
        // commit writes synchronously, so the flag is on disk when this returns.
        prefs.edit().putBoolean("modeChosen", true).commit();
    }

    public boolean needsWelcome() {
        return session() == null && !prefs.getBoolean("modeChosen", false);
    }

    /**
     * Reads everything into memory and rejects input longer than max bytes, closing the stream in
     * every case. With max 10000, a second full 8192-byte chunk makes 16384 and throws.
     */
    static byte[] read(InputStream input, int max) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int read; (read = stream.read(chunk)) != -1; ) {
                if (out.size() + read > max) throw new IOException("文件过大");
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    static void write(AtomicFile file, byte[] bytes) {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(bytes);
            file.finishWrite(out);
        } catch (Exception failure) {
            // failWrite is skipped when startWrite itself failed; otherwise it discards the
            // partial file and keeps the previous contents.
            if (out != null) file.failWrite(out);
            throw new IllegalStateException("保存失败，请检查剩余空间；原任务仍保留", failure);
        }
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "bida.session.v1";
        // The key is generated only on first use and reused afterwards.
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(
                    new KeyGenParameterSpec.Builder(
                                    alias,
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    // Layout: one byte IV length, the IV, then the GCM ciphertext with tag.
    private byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cipher.getIV().length);
        out.write(cipher.getIV());
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    private byte[] decrypt(byte[] data) throws Exception {
        // The & 255 reads the length byte as unsigned. An empty array throws here, which the
        // constructor's catch turns into sessionError. At least 29 bytes are required: 1 length
        // byte, a 12-byte IV and a 16-byte tag.
        int ivLength = data[0] & 255;
        if (ivLength != 12 || data.length < 17 + ivLength) throw new IOException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag size matches the 16 tag bytes the length check allows for.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 1, ivLength));
        return cipher.doFinal(data, 1 + ivLength, data.length - 1 - ivLength);
    }

    /**
     * The callback mutates the loaded state in place while the repository lock is held.
     */
    public interface Change {
        void apply(JSONObject state);
    }
}
