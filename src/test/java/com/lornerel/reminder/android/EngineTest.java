/*
 * JVM tests of Engine and Quantity on plain JSON state, without Android. Times are parsed in the
 * Asia/Shanghai zone unless a test switches zone, and now is fixed at Monday 2026-05-11 10:00, so
 * results do not depend on the machine's clock. The default zone is restored after each test.
 * draft builds a rule from Engine.newRule with optional key/value extras and is also used by the
 * Android tests; of picks a state's instances by title.
 */
package com.lornerel.reminder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineTest {
    /**
     * Captured when the class loads, before any test changes the default zone, so restore can put
     * the original back.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    // A Monday.
    final long now = t("2026-05-11 10:00");

    @Before
    public void zone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(ZONE);
    }

    static long t(String text) {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        return Engine.parseTime(text);
    }

    /**
     * Extras come as key/value pairs put after the defaults, so an odd count fails on more[i + 1];
     * for example, draft("days", "days", due, "everyDays", 30).
     */
    static JSONObject draft(String title, String repeat, long due, Object... more) {
        JSONObject draft = Engine.newRule(due);
        Engine.put(draft, "title", title);
        Engine.put(draft, "repeat", repeat);
        Engine.put(draft, "firstDue", due);
        for (int i = 0; i < more.length; i += 2) Engine.put(draft, (String) more[i], more[i + 1]);
        return draft;
    }

    /**
     * Returns the instances whose title equals the given text, in the state's row order.
     */
    static List<JSONObject> of(JSONObject data, String title) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : Engine.rows(data, "instances")) if (title.equals(item.optString("title"))) out.add(item);
        return out;
    }

    /**
     * Returns the history rows as one string, so a test can check that an action's line appears.
     */
    static String history(JSONObject data) {
        return Engine.rows(data, "history").toString();
    }

    @Test
    public void eachRepeatKindGivesItsInstances() {
        JSONObject data = Engine.fresh();
        Engine.saveRule(data, draft("once", "once", t("2026-05-12 08:00")), null, now);
        Engine.saveRule(data, draft("daily", "daily", t("2026-05-11 09:10")), null, now);
        // Weekdays 1 and 3 are Monday and Wednesday by ISO day number, so a first due on Tuesday
        // 05-12 first rings on Wednesday 05-13.
        Engine.saveRule(data, draft("weekly", "weekly", t("2026-05-12 08:00"), "weekdays", Engine.array(1, 3)), null, now);
        Engine.saveRule(data, draft("days", "days", t("2026-05-12 08:00"), "everyDays", 30), null, now);
        Engine.saveRule(data, draft("holiday", "holiday", t("2026-05-12 08:00"),
                "holidayIds", Engine.array("national"), "returnTrip", true), null, now);

        assertEquals(t("2026-05-12 08:00"), of(data, "once").get(0).optLong("due"));
        assertEquals(1, of(data, "once").size());
        // A passed time today rings at the next half hour; the days run 90 days ahead.
        assertEquals(t("2026-05-11 10:30"), of(data, "daily").get(0).optLong("next"));
        assertEquals(91, of(data, "daily").size());
        assertEquals(t("2026-05-13 08:00"), of(data, "weekly").get(0).optLong("due"));
        for (JSONObject item : of(data, "weekly"))
            assertTrue(List.of(1, 3).contains(Engine.date(item.optLong("due")).getDayOfWeek().getValue()));
        // Every 30 days from 05-12 gives 06-11 and 07-11. The horizon from 05-11 ends on 08-09, so
        // 08-10 is left out and there are three instances.
        assertEquals(List.of(t("2026-05-12 08:00"), t("2026-06-11 08:00"), t("2026-07-11 08:00")),
                of(data, "days").stream().map(item -> item.optLong("due")).toList());
        // Both legs of National Day, 14 days ahead at 09:00.
        List<JSONObject> legs = of(data, "holiday");
        assertEquals(t("2026-09-17 09:00"), legs.get(0).optLong("due"));
        assertEquals(t("2026-09-23 09:00"), legs.get(1).optLong("due"));
        assertTrue(legs.get(0).optString("detail").startsWith("国庆出发 2026-10-01"));
        assertTrue(history(data).contains("保存提醒"));
    }

    @Test
    public void replacingArchivesTheOldRuleAndBadDraftsAreRefused() {
        JSONObject data = Engine.fresh();
        Engine.saveRule(data, draft("old", "daily", t("2026-05-12 08:00")), null, now);
        String oldId = Engine.rows(data, "rules").get(0).optString("id");
        Engine.saveRule(data, draft("new", "once", t("2026-05-12 09:00")), oldId, now);
        assertTrue(Engine.find(data, "rules", oldId).optBoolean("archived"));
        assertTrue(of(data, "old").stream().allMatch(item -> item.optString("status").equals("cancelled")));
        assertEquals("pending", of(data, "new").get(0).optString("status"));

        String before = data.toString();
        assertEquals("任务名称须为 1—100 字", assertThrows(IllegalArgumentException.class,
                () -> Engine.saveRule(data, draft(" ", "once", t("2026-05-12 08:00")), null, now)).getMessage());
        assertEquals("请选择未来时间；每日任务可选择今天已过的时刻", assertThrows(IllegalArgumentException.class,
                () -> Engine.saveRule(data, draft("late", "once", t("2026-05-11 09:00")), null, now)).getMessage());
        JSONObject noCalendar = Engine.empty();
        // An empty state has no holiday calendar, so no holiday rule can be saved in it.
        assertEquals("请先导入假期日历", assertThrows(IllegalArgumentException.class,
                () -> Engine.saveRule(noCalendar, draft("h", "holiday", now + 1), null, now)).getMessage());
        assertEquals(before, data.toString());
    }

    @Test
    public void actionsChangeTheTaskAndLeaveHistory() {
        JSONObject data = Engine.fresh();
        // An after rule due at 11:00, with the next instance 2 days after each completion and a
        // 20-minute interval.
        Engine.saveRule(data, draft("after", "after", t("2026-05-11 11:00"), "everyDays", 2, "intervalMinutes", 20), null, now);
        String id = of(data, "after").get(0).optString("id");

        Engine.act(data, id, "snooze", now, 45);
        assertEquals(now + 45 * Engine.MINUTE, Engine.find(data, "instances", id).optLong("next"));
        // A zero snooze falls back to the rule's intervalMinutes, here 20.
        Engine.act(data, id, "snooze", now, 0);
        assertEquals(now + 20 * Engine.MINUTE, Engine.find(data, "instances", id).optLong("next"));
        Engine.act(data, id, "pause", now);
        assertTrue(Engine.find(data, "instances", id).optBoolean("paused"));
        assertEquals("已暂停", Engine.nextReminderText(data, Engine.find(data, "instances", id), new JSONObject(), now));
        // A second pause resumes the instance, and next becomes now plus 5 seconds.
        Engine.act(data, id, "pause", now);
        assertEquals(now + 5_000, Engine.find(data, "instances", id).optLong("next"));
        // Done on an after rule adds its successor everyDays after the completion.
        Engine.act(data, id, "done", now + 60_000);
        assertEquals("done", Engine.find(data, "instances", id).optString("status"));
        // The successor's id is the rule id with :after:1 appended.
        JSONObject next = Engine.find(data, "instances", Engine.rows(data, "rules").get(0).optString("id") + ":after:1");
        // Done was recorded at now plus 60 s, so the successor is due exactly 2 days after that
        // moment.
        assertEquals(Engine.days(now + 60_000, 2), next.optLong("due"));
        Engine.act(data, next.optString("id"), "skip", now);
        assertEquals("skipped", next.optString("status"));
        for (String line : new String[] {"推迟至", "暂停本次", "恢复提醒", "已完成", "跳过本次"})
            assertTrue(line, history(data).contains(line));

        // 10081 is one past the 10080-minute (7-day) limit.
        assertEquals("推迟时间须为 1—10080 分钟",
                assertThrows(IllegalArgumentException.class, () -> Engine.act(data, id, "snooze", now, 10081)).getMessage());
        Engine.saveRule(data, draft("other", "once", t("2026-05-12 08:00")), null, now);
        assertEquals("未知操作", assertThrows(IllegalArgumentException.class,
                () -> Engine.act(data, of(data, "other").get(0).optString("id"), "explode", now)).getMessage());
    }

    @Test
    public void windowsMoveTimesToTheNextStart() {
        // windowStart and windowEnd are minutes after midnight, so 480 to 1320 is 08:00 to 22:00.
        // A time outside the window moves to the next start: 23:00 goes to 08:00 the next day and
        // 06:00 to 08:00 the same day. A time inside stays.
        JSONObject day = Engine.obj("windowStart", 480, "windowEnd", 1320);
        assertEquals(t("2026-05-12 08:00"), Engine.allowed(t("2026-05-11 23:00"), day));
        assertEquals(t("2026-05-11 08:00"), Engine.allowed(t("2026-05-11 06:00"), day));
        assertEquals(t("2026-05-11 12:00"), Engine.allowed(t("2026-05-11 12:00"), day));
        // 1320 to 360 wraps past midnight, from 22:00 to 06:00: 23:00 and 02:00 lie inside, while
        // 12:00 moves to 22:00 that day.
        JSONObject night = Engine.obj("windowStart", 1320, "windowEnd", 360);
        assertEquals(t("2026-05-11 23:00"), Engine.allowed(t("2026-05-11 23:00"), night));
        assertEquals(t("2026-05-11 02:00"), Engine.allowed(t("2026-05-11 02:00"), night));
        assertEquals(t("2026-05-11 22:00"), Engine.allowed(t("2026-05-11 12:00"), night));
    }

    @Test
    public void ringHistoryDecidesWhatIsDue() {
        JSONObject data = Engine.fresh();
        // Due at 10:05 and checked at 10:50; slots start at the due time and recur every half
        // hour: 10:05, 10:35, 11:05.
        Engine.saveRule(data, draft("due", "once", t("2026-05-11 10:05")), null, now);
        Engine.saveRule(data, draft("later", "once", t("2026-05-12 08:00")), null, now);
        JSONObject due = of(data, "due").get(0);
        long at = t("2026-05-11 10:50");
        assertEquals(List.of(due), Engine.ready(data, new JSONObject(), at));
        // With nothing rung yet, nextAlarm returns the check time itself.
        assertEquals(at, Engine.nextAlarm(data, new JSONObject(), at));
        assertEquals("2026-05-11 10:50（即将提醒）", Engine.nextReminderText(data, due, new JSONObject(), at));
        // It rang in the 10:35 slot, so it rings again at 11:05.
        JSONObject rang = Engine.obj(due.optString("id"), t("2026-05-11 10:36"));
        assertEquals(List.of(), Engine.ready(data, rang, at));
        assertEquals(t("2026-05-11 11:05"), Engine.nextAlarm(data, rang, at));
        Engine.act(data, due.optString("id"), "done", at);
        // Once the task is done, the next alarm is the other task's due time.
        assertEquals(t("2026-05-12 08:00"), Engine.nextAlarm(data, rang, at));
        assertEquals("无（已完成）", Engine.nextReminderText(data, due, rang, at));
        Engine.archive(data, of(data, "later").get(0).optString("ruleId"));
        // With that rule archived as well, nothing is left and Long.MAX_VALUE comes back.
        assertEquals(Long.MAX_VALUE, Engine.nextAlarm(data, rang, at));
    }

    @Test
    public void mergeAppliesRemoteChangesAndKeepsLocalOnes() {
        JSONObject base = Engine.fresh();
        Engine.saveRule(base, draft("a", "once", t("2026-05-12 08:00")), null, now);
        Engine.saveRule(base, draft("b", "once", t("2026-05-12 09:00")), null, now);
        String a = Engine.rows(base, "rules").get(0).optString("id"), b = Engine.rows(base, "rules").get(1).optString("id");
        JSONObject local = Engine.copy(base), remote = Engine.copy(base);
        Engine.put(Engine.find(local, "rules", a), "note", "local");
        Engine.put(Engine.find(remote, "rules", a), "title", "remote");
        Engine.put(Engine.find(local, "rules", b), "note", "mine");
        Engine.put(Engine.find(remote, "rules", b), "note", "theirs");
        Engine.archive(remote, b);
        JSONObject merged = Engine.merge(base, remote, local);
        assertEquals("remote", Engine.find(merged, "rules", a).optString("title"));
        assertEquals("local", Engine.find(merged, "rules", a).optString("note"));
        assertEquals("remote", of(merged, "remote").get(0).optString("title"));
        // Both sides changed the note: the base side of the merge keeps its value.
        assertEquals("mine", Engine.find(merged, "rules", b).optString("note"));
        assertTrue(Engine.find(merged, "rules", b).optBoolean("archived"));
        assertEquals("cancelled", of(merged, "b").get(0).optString("status"));
    }

    @Test
    public void importMergesBackupsAndReplacesCalendars() {
        JSONObject local = Engine.fresh(), backup = Engine.fresh();
        Engine.saveRule(local, draft("mine", "once", t("2026-05-12 08:00")), null, now);
        Engine.saveRule(backup, draft("theirs", "once", t("2026-05-12 08:00")), null, now);
        JSONObject same = Engine.copy(Engine.rows(local, "rules").get(0));
        Engine.put(same, "title", "changed");
        backup.optJSONArray("rules").put(same);
        Engine.importInto(local, backup);
        assertEquals(2, Engine.rows(local, "rules").size());
        assertEquals("mine", Engine.find(local, "rules", same.optString("id")).optString("title"));
        assertEquals(1, of(local, "theirs").size());

        JSONObject calendar = Engine.obj("year", 2026, "source", "own", "holidays", Engine.array(
                Engine.obj("id", "national", "name", "国庆", "start", "2026-10-02", "end", "2026-10-04")));
        Engine.importInto(local, calendar);
        assertEquals(List.of(calendar.toString()), Engine.rows(local, "calendars").stream().map(JSONObject::toString).toList());

        String before = local.toString();
        JSONObject broken = Engine.fresh();
        broken.optJSONArray("instances").put(Engine.obj("id", "x", "ruleId", "missing"));
        assertEquals("任务标识无效或重复",
                assertThrows(IllegalArgumentException.class, () -> Engine.importInto(local, broken)).getMessage());
        assertEquals("需要 V3 任务备份",
                assertThrows(IllegalArgumentException.class, () -> Engine.importInto(local, Engine.obj("version", 2))).getMessage());
        Engine.put(calendar, "year", 2027);
        assertEquals("假期日期或标识无效",
                assertThrows(IllegalArgumentException.class, () -> Engine.importInto(local, calendar)).getMessage());
        assertEquals(before, local.toString());
    }

    @Test
    public void snoozeHoursAreExactAndDaylightSavingKeepsWallClock() {
        // Mode 0 reads hours: 4.1 h is 246 min and 1.5 h is 90 min. Mode 1 reads trimmed minutes.
        // Mode 2 takes a target time, and 61 s ahead gives 2, so a partial minute rounds up. 0.01
        // h is 0.6 min, below the 1-minute minimum.
        assertEquals(246, Engine.snoozeMinutes(0, "4.1", 0, 0));
        assertEquals(90, Engine.snoozeMinutes(0, "1.5", 0, 0));
        assertEquals(45, Engine.snoozeMinutes(1, " 45 ", 0, 0));
        assertEquals(2, Engine.snoozeMinutes(2, "", now + 61_000, now));
        assertEquals("请输入有效时长（最少 1 分钟，最多 7 天）",
                assertThrows(IllegalArgumentException.class, () -> Engine.snoozeMinutes(0, "0.01", 0, 0)).getMessage());
        assertEquals("请输入有效时长",
                assertThrows(IllegalArgumentException.class, () -> Engine.snoozeMinutes(1, "abc", 0, 0)).getMessage());
        assertEquals("请选择未来 7 天内的时间",
                assertThrows(IllegalArgumentException.class, () -> Engine.snoozeMinutes(2, "", now - 1, now)).getMessage());

        // 2026-03-29 is the Sunday Berlin's clocks move forward, a 23-hour day. Even so, at(day,
        // 540) gives 09:00 wall time, 1440 gives the next midnight, and 06:00 moves to the 08:00
        // window start.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        long change = Engine.parseTime("2026-03-29 12:00");
        assertEquals(Engine.parseTime("2026-03-29 09:00"), Engine.at(change, 540));
        assertEquals(Engine.parseTime("2026-03-30 00:00"), Engine.at(change, 1440));
        assertEquals(Engine.parseTime("2026-03-29 08:00"),
                Engine.allowed(Engine.parseTime("2026-03-29 06:00"), Engine.obj("windowStart", 480, "windowEnd", 1320)));
    }

    @Test
    public void quantityFollowsCompletionsAndCorrections() {
        JSONObject data = Engine.fresh();
        Engine.saveRule(data, draft("pills", "after", t("2026-05-11 11:00"),
                "quantityEnabled", true, "quantityPerDone", 2, "quantityUnit", "片"), null, now);
        JSONObject rule = Engine.rows(data, "rules").get(0);
        // The second setup with 99 is ignored, and the stock stays at 10.
        Quantity.setup(data, rule, 10, now);
        Quantity.setup(data, rule, 99, now);
        assertEquals("余10片", Quantity.text(data, rule));
        String id = of(data, "pills").get(0).optString("id");
        // Each completion subtracts quantityPerDone: 10 - 2 = 8.
        Engine.act(data, id, "done", now + 1);
        assertEquals("余8片", Quantity.text(data, rule));
        // add 5 gives 13; adjust then sets the stock to 4 and records the difference, -9.
        Quantity.change(data, rule.optString("id"), "add", 5, now + 2);
        Quantity.change(data, rule.optString("id"), "adjust", 4, now + 3);
        assertEquals("余4片", Quantity.text(data, rule));
        // History comes newest first, and every entry shows 10:00 because the offsets added to now
        // are only milliseconds.
        assertEquals(List.of("2026-05-11 10:00  校准数量 -9片\n13 → 4片", "2026-05-11 10:00  补充数量 +5片\n8 → 13片",
                        "2026-05-11 10:00  完成扣减 -2片\n10 → 8片", "2026-05-11 10:00  初始数量 +10片\n0 → 10片"),
                Quantity.history(data, rule));
        assertEquals("数量操作无效", assertThrows(IllegalArgumentException.class,
                () -> Quantity.change(data, rule.optString("id"), "steal", 1, now)).getMessage());
        // 0.0001 has more than three decimals.
        assertEquals("数量最多三位小数，绝对值不超过十亿；每次扣减和补充须大于0", assertThrows(IllegalArgumentException.class,
                () -> Quantity.change(data, rule.optString("id"), "add", 0.0001, now)).getMessage());

        // Another device undoes the completion; the merge revives the task and cancels its successor.
        JSONObject remote = Engine.copy(data);
        // Undoing the completion returns its 2 units: 4 + 2 = 6.
        Quantity.undo(remote, id, now + 4);
        assertEquals("余6片", Quantity.text(remote, rule));
        JSONObject merged = Engine.merge(Engine.copy(data), remote, data);
        assertEquals("pending", Engine.find(merged, "instances", id).optString("status"));
        assertEquals("cancelled", Engine.find(merged, "instances", Quantity.after(rule, Engine.find(merged, "instances", id))).optString("status"));
        assertEquals("余6片", Quantity.text(merged, rule));
        // After the merge the completion is already undone, so a second undo is refused.
        assertEquals("本次没有可撤销的数量扣减",
                assertThrows(IllegalArgumentException.class, () -> Quantity.undo(merged, id, now)).getMessage());
        // Done again takes 2, back to 4; once the successor is also done, undo is refused.
        Engine.act(merged, id, "done", now + 5);
        assertEquals("余4片", Quantity.text(merged, rule));
        Engine.act(merged, Quantity.after(rule, Engine.find(merged, "instances", id)), "done", now + 6);
        assertEquals("后续任务已完成，请通过校准数量修正",
                assertThrows(IllegalArgumentException.class, () -> Quantity.undo(merged, id, now)).getMessage());
    }
}
