/*
 * Builds the launcher screen in code and rebuilds it from scratch on every redraw. The screen
 * starts with a status line, then shows either the first-run choice between offline use and Huawei
 * sign-in, or the create, account and sync buttons followed by one row per active rule. Each
 * handler passes its work to Repository, Engine, Cloud, TaskActions or Snooze and reports back
 * through result, which stores the message and redraws. onResume runs repository maintenance and
 * reschedules the alarm before drawing. A successful Huawei sign-in that comes back through
 * onActivityResult starts a sync.
 */
package com.lornerel.reminder.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The launcher screen: the welcome choice, the account buttons and each rule's next pending task.
 */
public final class MainActivity extends Activity {
    /**
     * Request code for the Huawei sign-in screen; onActivityResult ignores results for any other
     * code.
     */
    static final int HUAWEI = 1;
    /**
     * Set in onCreate and used by every later method, as is root.
     */
    Repository repository;
    LinearLayout root;
    /**
     * The last handler's error, shown in the status line until the next one.
     */
    String message;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repository = Repository.get(this);
        // Asked once per launch; ReminderService rings only when notifications are allowed.
        if (state == null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for this screen's density; for example, a density of 2.0 gives
        // 32 px of padding.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        // root sits inside a ScrollView so that a long task list can scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        // Maintenance and rescheduling run on every return to the screen; a failure is kept in
        // message and the screen is still drawn.
        try {
            repository.maintain();
            Alarms.reschedule(this);
        } catch (Exception failure) {
            message = Cloud.safe(failure.getMessage());
        }
        redraw();
    }

    /**
     * Callback for the asynchronous actions: null clears the status message, and a string replaces
     * it.
     */
    void result(String error) {
        message = error;
        redraw();
    }

    void redraw() {
        // Every view is removed first, so a redraw never leaves stale rows or buttons behind.
        root.removeAllViews();
        // The status line joins Cloud's status, the last ring error, the session error and this
        // screen's message, each on its own line and only when present.
        String text = Cloud.status;
        if (!Alarms.error.isEmpty()) text += "\n" + Alarms.error;
        if (!repository.sessionError().isEmpty()) text += "\n" + repository.sessionError();
        if (message != null) text += "\n" + message;
        text(text);
        // On first run only the welcome text and its two choices are shown; the early return skips
        // the task list.
        if (repository.needsWelcome()) {
            text("任务只保存在这台手机上；登录账号后才会同步到云端。");
            button("离线使用", () -> {
                repository.chooseOffline();
                redraw();
            });
            button("华为帐号登录", this::huawei);
            return;
        }
        button("新建提醒", this::create);
        // Without a session the two login buttons appear; with one, the sync, import-local-tasks
        // and logout buttons appear instead.
        if (repository.session() == null) {
            button("账号登录", this::login);
            button("华为帐号登录", this::huawei);
        } else {
            button("同步", () -> Cloud.sync(this, this::result));
            button("导入本机任务", () -> local(repository::importGuest));
            button("退出登录", () -> Cloud.logout(this, this::result));
        }
        // A failure while listing is shown in place of the list, and the buttons above stay
        // usable.
        try {
            list();
        } catch (Exception failure) {
            text(Cloud.safe(failure.getMessage()));
        }
    }

    /**
     * Shows each rule that is not archived with its earliest pending instance.
     */
    void list() {
        // value holds both the state and the delivered map. The space is read once here, so every
        // button row acts on the space that was drawn.
        JSONObject value = repository.load(), state = value.optJSONObject("state");
        String space = repository.space();
        long now = System.currentTimeMillis();
        for (JSONObject rule : Engine.rows(state, "rules")) {
            if (rule.optBoolean("archived")) continue;
            JSONObject instance = null;
            // Scans all instances for each rule and keeps the pending one with the smallest due
            // time, so the work grows with rules times instances.
            for (JSONObject item : Engine.rows(state, "instances"))
                if (rule.optString("id").equals(item.optString("ruleId"))
                        && "pending".equals(item.optString("status"))
                        && (instance == null || item.optLong("due") < instance.optLong("due")))
                    instance = item;
            // Rules with no pending instance get no row.
            if (instance == null) continue;
            String id = instance.optString("id");
            // Engine.nextReminderText is given delivered as well as the state, since a recent ring
            // moves the next reminder time.
            text(instance.optString("title") + "\n下次提醒："
                    + Engine.nextReminderText(state, instance, value.optJSONObject("delivered"), now))
                    .setTextSize(18);
            LinearLayout actions = new LinearLayout(this);
            root.addView(actions);
            // The third label reads resume for a paused instance and pause otherwise; both send
            // the same pause action, which toggles.
            String[] labels = {"完成", "跳过", instance.optBoolean("paused") ? "恢复" : "暂停"};
            String[] names = {"done", "skip", "pause"};
            // labels and names are parallel arrays; action is copied into a local on each pass so
            // that each lambda captures its own name.
            for (int i = 0; i < 3; i += 1) {
                String action = names[i];
                button(actions, labels[i], () -> TaskActions.apply(this, id, action, 0, space, this::result));
            }
            // Snooze asks for a duration first, and only then applies the action with the chosen
            // minutes.
            button(actions, "推迟", () -> Snooze.show(this,
                    minutes -> TaskActions.apply(this, id, "snooze", minutes, space, this::result)));
            // Delete archives the whole rule rather than one instance, and it goes through local
            // so the alarm is rescheduled afterwards.
            button(actions, "删除",
                    () -> local(() -> repository.change(data -> Engine.archive(data, rule.optString("id")))));
        }
    }

    /**
     * Runs a change to the local tasks, then reschedules; an error shows in the status line.
     */
    void local(Runnable change) {
        try {
            change.run();
            // Rescheduling after the change keeps the alarm in step with tasks that were added or
            // removed; if change throws, the alarm is left as it was.
            Alarms.reschedule(this);
            result(null);
        } catch (Exception failure) {
            result(Cloud.safe(failure.getMessage()));
        }
    }

    /**
     * Adds a text view to root and returns it so the caller can style it, as list does with the
     * text size.
     */
    TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        root.addView(view);
        return view;
    }

    void button(String label, Runnable action) {
        button(root, label, action);
    }

    /**
     * Buttons go into the given parent, which lets a task row hold its actions side by side.
     */
    void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    /**
     * Adds an input with its hint, initial text and input type to parent, and returns it so the
     * value can be read later.
     */
    EditText field(LinearLayout parent, String hint, String value, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(type);
        parent.addView(field);
        return field;
    }

    /**
     * The draft starts from Engine.newRule(now), and its firstDue fills the time field in the
     * yyyy-MM-dd HH:mm form that Engine.parseTime reads back.
     */
    void create() {
        long now = System.currentTimeMillis();
        JSONObject draft = Engine.newRule(now);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText title = field(form, "提醒内容", "", InputType.TYPE_CLASS_TEXT);
        EditText time = field(form, "yyyy-MM-dd HH:mm", Engine.format(draft.optLong("firstDue")),
                InputType.TYPE_CLASS_DATETIME);
        // Spinner positions line up with Engine.REPEATS, because on save the selected index picks
        // the repeat value.
        Spinner repeat = new Spinner(this);
        repeat.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Engine.REPEAT_NAMES));
        form.addView(repeat);
        TextView problem = new TextView(this);
        problem.setTextColor(0xff9d493b);
        form.addView(problem);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The positive button gets a null listener here; its real handler is attached once the
        // dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("新建提醒")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // Replaces the positive button's handler so a refused draft keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    try {
                        // The same draft object is updated on every attempt, so a retry after a
                        // refusal overwrites the fields set before.
                        Engine.put(draft, "title", title.getText().toString());
                        Engine.put(draft, "firstDue", Engine.parseTime(time.getText().toString().trim()));
                        Engine.put(draft, "repeat", Engine.REPEATS[repeat.getSelectedItemPosition()]);
                        // saveRule throws IllegalArgumentException for a bad title or time; the
                        // catch below shows the message in problem and the dialog stays open.
                        repository.change(state -> Engine.saveRule(state, draft, null, System.currentTimeMillis()));
                        // The dialog is dismissed only after the save succeeds, and then the alarm
                        // is rescheduled to include the new rule.
                        dialog.dismiss();
                        Alarms.reschedule(this);
                        result(null);
                    } catch (RuntimeException refused) {
                        problem.setText(Cloud.safe(refused.getMessage()));
                    }
                }));
        dialog.show();
    }

    /**
     * Sends the user name, password, registration code and new-account checkbox to Cloud.login;
     * the outcome arrives through result.
     */
    void login() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText username = field(form, "用户名", "", InputType.TYPE_CLASS_TEXT);
        EditText password = field(form, "密码", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText code = field(form, "注册码", "", InputType.TYPE_CLASS_TEXT);
        CheckBox first = new CheckBox(this);
        first.setText("新账号");
        form.addView(first);
        new AlertDialog.Builder(this)
                .setTitle("账号登录")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("登录", (dialog, which) -> Cloud.login(this,
                        username.getText().toString(), password.getText().toString(),
                        code.getText().toString(), first.isChecked(), this::result))
                .show();
    }

    /**
     * Shows the consent text first. Only on agreement is HuaweiLoginActivity started for a result,
     * with privacyAccepted set.
     */
    void huawei() {
        new AlertDialog.Builder(this)
                .setTitle("华为帐号登录")
                .setMessage("登录时会把华为授权码发送到同步服务换取登录凭据，任务将保存到云端并在设备间同步。")
                .setNegativeButton("不同意", null)
                .setPositiveButton("同意并登录", (dialog, which) -> startActivityForResult(
                        new Intent(this, HuaweiLoginActivity.class).putExtra("privacyAccepted", true), HUAWEI))
                .show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled sign-ins and other requests are ignored. On success the screen is redrawn for
        // the new session before the sync starts.
        if (request != HUAWEI || result != RESULT_OK) return;
        redraw();
        Cloud.sync(this, this::result);
    }
}
