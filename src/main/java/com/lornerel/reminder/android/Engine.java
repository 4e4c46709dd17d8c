/*
 * Keeps a reminder app's whole state in one JSON document with four arrays: rules, instances,
 * history and holiday calendars. Every operation is a static helper that reads or changes that
 * document. ensure expands each active rule into pending instances with stable ids, and act and
 * saveRule then change those instances and append history. ready and nextAlarm decide what should
 * ring from an instance's next time, the rule's repeat interval and daily window, and a separate
 * map of last ring times. validate enforces ranges and record caps, while importInto and merge
 * fold another document in by id, or by year for calendars. Times are epoch milliseconds read in
 * the system default zone.
 */
package com.lornerel.reminder.android;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Engine {
  /**
   * MAX_TIME is the inclusive upper bound that validate and validateRule apply to every stored
   * time field.
   */
  public static final long MINUTE = 60_000L, MAX_TIME = 4_102_444_800_000L;
  /**
   * TONES, REPEATS and HOLIDAYS each pair by index with the *_NAMES array that follows it, and
   * validateRule checks stored values against the id arrays only.
   */
  public static final String[] TONES = {"chime", "pulse", "bells", "alarm", "telephone", "digital", "urgent", "doorbell", "kenney_confirm", "kenney_alert"};
  public static final String[] TONE_NAMES = {"清亮提示", "节奏滴答", "柔和钟声", "电子闹钟", "经典电话铃", "数字蜂鸣", "急促提醒", "双音门铃", "开源清脆提示", "开源警示音"};
  public static final String[] REPEATS = {"once", "daily", "weekly", "days", "after", "holiday"};
  public static final String[] REPEAT_NAMES = {"仅一次", "每天", "每周", "每 N 天", "完成后 N 天", "节假日"};
  public static final String[] HOLIDAYS = {"newyear", "spring", "qingming", "labour", "dragon", "midautumn", "national"};
  public static final String[] HOLIDAY_NAMES = {"元旦", "春节", "清明", "劳动节", "端午", "中秋", "国庆"};
  private Engine() {}

  /**
   * Takes alternating key and value arguments. An odd count throws ArrayIndexOutOfBoundsException,
   * and a non-String key throws ClassCastException.
   */
  public static JSONObject obj(Object... values) {
    JSONObject object = new JSONObject();
    for (int i = 0; i < values.length; i += 2) put(object, (String) values[i], values[i + 1]);
    return object;
  }
  /**
   * Turns the checked JSONException into IllegalArgumentException, so callers only ever handle one
   * unchecked exception type.
   */
  public static void put(JSONObject object, String key, Object value) {
    try { object.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException("数据格式错误", error); }
  }
  public static JSONObject parse(String json) {
    try { return new JSONObject(json); } catch (JSONException error) { throw new IllegalArgumentException("文件格式无效，原数据未修改", error); }
  }
  /**
   * Makes a deep copy by serialising and re-parsing, so later edits to the copy never reach the
   * source.
   */
  public static JSONObject copy(JSONObject source) { return parse(source.toString()); }
  public static JSONArray array(Object... values) { return new JSONArray(Arrays.asList(values)); }
  /**
   * Returns the live row objects, so editing a returned row edits the container. It throws if the
   * field is missing or any element is not an object, and an empty array gives an empty list.
   */
  public static List<JSONObject> rows(JSONObject container, String field) {
    JSONArray array = container.optJSONArray(field);
    if (array == null) throw new IllegalArgumentException("缺少数据项：" + field);
    List<JSONObject> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i += 1) {
      JSONObject row = array.optJSONObject(i);
      if (row == null) throw new IllegalArgumentException("数据项格式无效");
      result.add(row);
    }
    return result;
  }
  /**
   * Does a linear scan and returns the first row whose id matches, or null. A row without an id
   * compares as the empty string.
   */
  public static JSONObject find(JSONObject data, String field, String id) {
    for (JSONObject item : rows(data, field)) if (id.equals(item.optString("id"))) return item;
    return null;
  }
  /**
   * Throws instead of returning null. pending, ready and nextReminderText rely on this, and
   * validate makes sure every instance's ruleId names a rule.
   */
  public static JSONObject rule(JSONObject data, JSONObject instance) {
    JSONObject value = find(data, "rules", instance.optString("ruleId"));
    if (value == null) throw new IllegalArgumentException("任务所属规则缺失");
    return value;
  }
  public static String id() { return UUID.randomUUID().toString().replace("-", ""); }
  public static ZonedDateTime date(long time) { return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()); }
  /**
   * Adds calendar days in the system zone, so the wall-clock time is kept across a DST change
   * rather than adding a fixed 24 hours.
   */
  public static long days(long time, int count) { return date(time).plusDays(count).toInstant().toEpochMilli(); }
  /**
   * Takes local midnight of the day containing `day` and adds minutes. For example, 570 gives
   * 09:30 that day and 1440 gives midnight of the next day.
   */
  public static long at(long day, int minutes) { return date(day).toLocalDate().atStartOfDay().plusMinutes(minutes).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
  public static String format(long time) { return date(time).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }
  public static boolean sameDay(long a, long b) { return date(a).toLocalDate().equals(date(b).toLocalDate()); }
  public static long parseTime(String value) {
    // STRICT resolution with uuuu rejects impossible calendar dates instead of clamping them. Any
    // failure, including a null value, becomes IllegalArgumentException.
    try { return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
    catch (Exception error) { throw new IllegalArgumentException("日期时间格式为 yyyy-MM-dd HH:mm"); }
  }

  public static JSONObject empty() {
    // Version 3 is the only version validate accepts.
    return obj("version", 3, "rules", new JSONArray(), "instances", new JSONArray(), "history", new JSONArray(), "calendars", new JSONArray());
  }
  public static JSONObject fresh() {
    JSONObject data = empty();
    // starts and ends line up with HOLIDAYS by index, giving inclusive month-day ranges for the
    // single seeded calendar year.
    String[] starts = {"01-01", "02-15", "04-04", "05-01", "06-19", "09-25", "10-01"};
    String[] ends = {"01-03", "02-23", "04-06", "05-05", "06-21", "09-27", "10-07"};
    JSONArray holidays = new JSONArray();
    for (int i = 0; i < 7; i += 1) holidays.put(obj("id", HOLIDAYS[i], "name", HOLIDAY_NAMES[i], "start", "2026-" + starts[i], "end", "2026-" + ends[i]));
    data.optJSONArray("calendars").put(obj("year", 2026, "source", "https://www.beijing.gov.cn/cs/gncs/zcwj/202603/t20260327_4568275.html", "holidays", holidays));
    return data;
  }
  public static JSONObject newRule(long now) {
    // The default firstDue is the start of the next minute, so seconds are dropped: 14:07:42
    // becomes 14:08:00. The empty title fails validateRule until the user fills it in, and a
    // window of 0 to 1440 covers the whole day.
    return obj("id", id(), "title", "", "note", "", "repeat", "once", "firstDue", at(now, date(now).getHour() * 60 + date(now).getMinute() + 1), "weekdays", array(1), "intervalMinutes", 30, "windowStart", 0, "windowEnd", 1440, "sound", true, "ringtone", "alarm", "ringSeconds", 15, "archived", false, "holidayIds", array("spring", "labour", "national"), "departureOffset", 0, "leadDays", 14, "returnTrip", false, "timeMinutes", 9 * 60, "everyDays", 1, "revision", 0);
  }

  // Moves a time that lies outside the rule's daily window to the next window start.
  public static long allowed(long due, JSONObject rule) {
    // This is the minute of the day, from 0 to 1439, in the system zone.
    int current = date(due).getHour() * 60 + date(due).getMinute();
    int start = rule.optInt("windowStart"), end = rule.optInt("windowEnd", 1440);
    // When start is less than end, the window is [start, end). Otherwise it wraps past midnight:
    // start 1320 and end 360 accept 23:00 and 02:00 but reject 12:00.
    boolean inside = start < end ? current >= start && current < end : current >= start || current < end;
    if (inside) return due;
    long next = at(due, start);
    // This is the window start on the same day if it is still ahead, otherwise on the next day.
    // With a window of 540 to 1080, a due time of 07:00 becomes 09:00 the same day, and 20:00
    // becomes 09:00 the next day.
    return next <= due ? days(next, 1) : next;
  }
  /**
   * Deduplicates through `seen`, keyed by instance id. An existing pending instance whose due
   * changed gets new due, next and detail values and a revision bump, while done, skipped or
   * cancelled ones are left alone. New instances copy the rule title and are registered in `seen`,
   * so later calls in the same pass update them instead of adding duplicates.
   */
  private static void add(JSONObject data, JSONObject rule, long due, String instanceId, String detail, Map<String, JSONObject> seen) {
    JSONObject existing = seen.get(instanceId);
    if (existing != null) {
      if ("pending".equals(existing.optString("status")) && existing.optLong("due") != due) {
        put(existing, "due", due); put(existing, "next", allowed(due, rule)); put(existing, "detail", detail); put(existing, "revision", existing.optInt("revision") + 1);
      }
      return;
    }
    JSONObject instance = obj("id", instanceId, "ruleId", rule.optString("id"), "title", rule.optString("title"), "due", due, "next", allowed(due, rule), "status", "pending", "paused", false, "detail", detail, "revision", 0);
    data.optJSONArray("instances").put(instance); seen.put(instanceId, instance);
  }
  /**
   * Builds instances up to 90 days ahead for every rule that is not archived. Ids come only from
   * the rule id and the occurrence, so running this again updates rows in place rather than
   * duplicating them.
   */
  public static void ensure(JSONObject data, long now) {
    Map<String, JSONObject> seen = new HashMap<>();
    Set<String> rulesWithInstances = new HashSet<>();
    for (JSONObject item : rows(data, "instances")) { seen.put(item.optString("id"), item); rulesWithInstances.add(item.optString("ruleId")); }
    long horizon = days(now, 90);
    for (JSONObject rule : rows(data, "rules")) {
      if (rule.optBoolean("archived")) continue;
      String ruleId = rule.optString("id"), repeat = rule.optString("repeat");
      long firstDue = rule.optLong("firstDue");
      if (repeat.equals("once") || repeat.equals("after")) {
        // once and after rules get an instance only when the rule has none yet. act creates each
        // later instance of an after rule.
        if (!rulesWithInstances.contains(ruleId)) add(data, rule, firstDue, ruleId + ":" + firstDue, "", seen);
        continue;
      }
      if (repeat.equals("holiday")) {
        for (JSONObject calendar : rows(data, "calendars")) {
          for (JSONObject holiday : rows(calendar, "holidays")) {
            if (!contains(rule.optJSONArray("holidayIds"), holiday.optString("id"))) continue;
            // Leg 0 counts from the holiday start, and leg 1, which only exists when returnTrip is
            // set, counts from the holiday end.
            for (int leg = 0; leg < (rule.optBoolean("returnTrip") ? 2 : 1); leg += 1) {
              long base = LocalDate.parse(holiday.optString(leg == 0 ? "start" : "end")).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
              // The base day is shifted by departureOffset, moved back by leadDays, and then set
              // to timeMinutes. For example, offset -1, 14 lead days and 540 minutes give 09:00
              // fifteen days before the holiday start.
              long due = at(days(days(base, rule.optInt("departureOffset")), -rule.optInt("leadDays")), rule.optInt("timeMinutes"));
              String occurrenceId = ruleId + ":holiday:" + calendar.optInt("year") + ":" + holiday.optString("id") + ":" + leg;
              JSONObject existing = seen.get(occurrenceId);
              // Occurrences before firstDue are always skipped. A new occurrence is added only
              // when its due time is not in the past. An existing one is revised only when it is
              // still pending and its stored due time is after now.
              if (due < firstDue || ((existing != null || due < now) && (existing == null || existing.optLong("due") <= now || !"pending".equals(existing.optString("status"))))) continue;
              add(data, rule, due, occurrenceId, holiday.optString("name") + (leg == 0 ? "出发" : "返程") + " " + date(days(base, rule.optInt("departureOffset"))).toLocalDate() + " · 提前 " + rule.optInt("leadDays") + " 天", seen);
            }
          }
        }
        continue;
      }
      int guard = 0;
      // Each pass moves one day, or everyDays for the "days" repeat. The guard stops after 30000
      // steps, which happens only when firstDue is that many steps before the horizon.
      while (firstDue <= horizon && guard++ < 30000) {
        // For weekly rules the ISO weekday of the date, 1 for Monday to 7 for Sunday, must be
        // listed in weekdays. Every date reached is used for the other repeats.
        if (!repeat.equals("weekly") || contains(rule.optJSONArray("weekdays"), date(firstDue).getDayOfWeek().getValue())) add(data, rule, firstDue, ruleId + ":" + firstDue, "", seen);
        firstDue = days(firstDue, repeat.equals("days") ? rule.optInt("everyDays", 1) : 1);
      }
      if (guard >= 30000) throw new IllegalArgumentException("首次时间过早，请调整任务日期");
    }
    // Runs after all additions, so a validation failure here throws after data has already been
    // extended.
    validate(data);
  }
  public static boolean contains(JSONArray values, Object target) {
    if (values == null) return false;
    // Compares the string forms, so a stored number 3 matches a target of "3" and the other way
    // round. A null array matches nothing.
    for (int i = 0; i < values.length(); i += 1) if (String.valueOf(target).equals(String.valueOf(values.opt(i)))) return true;
    return false;
  }
  public static void log(JSONObject data, String title, String action, long at) {
    // Nothing caps history here. validate rejects a document with more than 10000 entries.
    data.optJSONArray("history").put(obj("id", id(), "title", title, "action", action, "at", at));
  }
  public static void act(JSONObject data, String instanceId, String action, long now) { act(data, instanceId, action, now, 0); }
  /**
   * Instances that are missing or not pending are ignored silently. A snooze value of 0 is allowed
   * and means the rule's intervalMinutes.
   */
  public static void act(JSONObject data, String instanceId, String action, long now, int requestedMinutes) {
    if (action.equals("snooze") && (requestedMinutes < 0 || requestedMinutes > 10080)) throw new IllegalArgumentException("推迟时间须为 1—10080 分钟");
    JSONObject instance = find(data, "instances", instanceId);
    if (instance == null || !"pending".equals(instance.optString("status"))) return;
    JSONObject rule = rule(data, instance);
    String detail;
    if (action.equals("done") || action.equals("skip")) {
      if (action.equals("done")) Quantity.complete(data, instance, rule, now);
      put(instance, "status", action.equals("done") ? "done" : "skipped"); detail = action.equals("done") ? "已完成" : "跳过本次";
      if (action.equals("done") && rule.optString("repeat").equals("after")) {
        // The first after instance has the id ruleId:firstDue, which lacks the :after: prefix, so
        // its sequence is 0. Finishing ...:after:3 creates ...:after:4, due everyDays days after
        // now.
        String prefix = rule.optString("id") + ":after:"; int sequence = instanceId.startsWith(prefix) ? Integer.parseInt(instanceId.substring(prefix.length())) : 0;
        // Every current instance goes into the map, so add only revises an id that already exists
        // and never duplicates it.
        Map<String, JSONObject> occupied = new HashMap<>(); for (JSONObject row : rows(data, "instances")) occupied.put(row.optString("id"), row);
        add(data, rule, days(now, rule.optInt("everyDays", 1)), prefix + (sequence + 1), "", occupied);
      }
    } else if (action.equals("snooze")) {
      // MINUTE is a long, so the product is computed in long arithmetic. Snoozing also clears the
      // paused flag.
      put(instance, "next", allowed(now + (requestedMinutes == 0 ? rule.optInt("intervalMinutes", 30) : requestedMinutes) * MINUTE, rule)); put(instance, "paused", false);
      detail = "推迟至 " + format(instance.optLong("next"));
    } else if (action.equals("pause")) {
      // Toggles the flag. On resume the next ring moves 5 seconds ahead, adjusted to the window,
      // so the instance becomes ready almost at once.
      put(instance, "paused", !instance.optBoolean("paused"));
      if (!instance.optBoolean("paused")) put(instance, "next", allowed(now + 5_000L, rule));
      detail = instance.optBoolean("paused") ? "暂停本次" : "恢复提醒";
    } else throw new IllegalArgumentException("未知操作");
    // Every handled action bumps revision, and merge keeps the larger revision of the two sides.
    put(instance, "revision", instance.optInt("revision") + 1);
    if (action.equals("done") && rule.optBoolean("quantityEnabled") && rule.optString("repeat").equals("after")) Quantity.reconcile(data);
    // A done instance on a rule with quantityEnabled writes no history entry in this method.
    if (!action.equals("done") || !rule.optBoolean("quantityEnabled")) log(data, instance.optString("title"), detail, now);
  }

  /**
   * Cancels only pending instances; done and skipped ones stay as they are. An unknown rule id
   * does nothing.
   */
  public static void archive(JSONObject data, String ruleId) {
    JSONObject rule = find(data, "rules", ruleId);
    if (rule == null) return;
    put(rule, "archived", true);
    for (JSONObject instance : rows(data, "instances")) if (ruleId.equals(instance.optString("ruleId")) && "pending".equals(instance.optString("status"))) put(instance, "status", "cancelled");
  }
  public static void saveRule(JSONObject data, JSONObject draft, String replacesId, long now) {
    validateRule(draft);
    long due = draft.optLong("firstDue"); String repeat = draft.optString("repeat");
    // Holiday rules skip the future check. A daily rule may start earlier the same day, and the
    // fix-up below moves today's reminder to a later slot.
    if (!repeat.equals("holiday") && due <= now && !(repeat.equals("daily") && sameDay(due, now))) throw new IllegalArgumentException("请选择未来时间；每日任务可选择今天已过的时刻");
    if (repeat.equals("holiday") && rows(data, "calendars").isEmpty()) throw new IllegalArgumentException("请先导入假期日历");
    if (replacesId != null) archive(data, replacesId);
    // The saved rule always gets a fresh id. Replacing a rule therefore archives the old one and
    // adds a new rule, rather than editing it in place.
    JSONObject rule = copy(draft); put(rule, "id", id()); put(rule, "archived", false);
    data.optJSONArray("rules").put(rule);
    ensure(data, now);
    if (repeat.equals("daily")) {
      for (JSONObject instance : rows(data, "instances")) {
        if (rule.optString("id").equals(instance.optString("ruleId")) && instance.optLong("due") <= now && sameDay(instance.optLong("due"), now)) {
          int currentMinute = date(now).getHour() * 60 + date(now).getMinute();
          // Rounds down to the current half hour and adds one more. At 14:07, minute 847 becomes
          // 840 + 30 = 870, which is 14:30. At exactly 14:30 the result is 15:00. Both are
          // adjusted to the window.
          put(instance, "next", allowed(at(now, ((currentMinute / 30) * 30) + 30), rule));
        }
      }
    }
    log(data, rule.optString("title"), "保存提醒", now);
  }

  public static boolean pending(JSONObject data, JSONObject instance) {
    // An instance can ring only if it is pending, not paused and its rule is not archived.
    return "pending".equals(instance.optString("status")) && !instance.optBoolean("paused") && !rule(data, instance).optBoolean("archived");
  }
  public static long ringSlot(JSONObject instance, JSONObject rule, long now) {
    // Returns the latest repeat slot at or before now on the grid that starts at next. With next
    // at 10:00, a 30-minute interval and now at 11:10, 70/30 = 2 steps gives 11:00. Before the
    // anchor, the clamp returns the anchor itself.
    long anchor = instance.optLong("next"), step = rule.optInt("intervalMinutes", 30) * MINUTE;
    long elapsedSteps = Math.max(0L, (now - anchor) / step);
    return anchor + elapsedSteps * step;
  }
  public static int snoozeMinutes(int mode, String field, long absolute, long now) {
    double minutes;
    try {
      // In mode 2 the chosen absolute time is turned into minutes from now, rounded up.
      if (mode == 2) minutes = Math.ceil((absolute - now) / (double) MINUTE);
      else minutes = new BigDecimal(field.trim()).multiply(BigDecimal.valueOf(mode == 0 ? 60 : 1)).doubleValue();
    } catch (NumberFormatException error) { throw new IllegalArgumentException("请输入有效时长"); }
    // The result must be a whole number from 1 to 10080, which is seven days. For example, 0.01
    // hours gives 0.6 minutes and is rejected.
    if (!Double.isFinite(minutes) || minutes != Math.floor(minutes) || minutes < 1 || minutes > 10080) throw new IllegalArgumentException(mode == 2 ? "请选择未来 7 天内的时间" : "请输入有效时长（最少 1 分钟，最多 7 天）");
    return (int) minutes;
  }

  public static String nextReminderText(JSONObject data, JSONObject instance, JSONObject ringHistory, long now) {
    // Done instances get one label. Skipped, cancelled and archived-rule instances share another
    // label.
    if (!"pending".equals(instance.optString("status")) || rule(data, instance).optBoolean("archived")) return "无（" + ("done".equals(instance.optString("status")) ? "已完成" : "已结束") + "）";
    if (instance.optBoolean("paused")) return "已暂停";
    // A lastRing of -1 means the instance has never rung.
    long due = nextFire(instance, rule(data, instance), ringHistory.optLong(instance.optString("id"), -1), now);
    return format(due) + (due <= now ? "（即将提醒）" : "");
  }
  /**
   * A future next time is returned, adjusted to the window. Otherwise, if the last ring is at or
   * after the current slot, the next slot is returned; if not, now is returned, so it rings
   * immediately. With next at 10:00, a 30-minute interval and now at 11:10, a last ring at 11:02
   * gives 11:30, while a last ring at 10:40 gives now.
   */
  public static long nextFire(JSONObject instance, JSONObject rule, long lastRing, long now) {
    long scheduled = instance.optLong("next"), step = rule.optInt("intervalMinutes", 30) * MINUTE;
    if (scheduled > now) return allowed(scheduled, rule);
    long slot = ringSlot(instance, rule, now);
    return allowed(lastRing >= slot ? slot + step : now, rule);
  }
  public static List<JSONObject> ready(JSONObject data, JSONObject ringHistory, long now) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject instance : rows(data, "instances")) if (pending(data, instance) && nextFire(instance, rule(data, instance), ringHistory.optLong(instance.optString("id"), -1), now) <= now) out.add(instance);
    // The list is sorted by the stored next field, not by the computed fire time.
    out.sort(Comparator.comparingLong(row -> row.optLong("next"))); return out;
  }
  public static long nextAlarm(JSONObject data, JSONObject ringHistory, long now) {
    // Returns Long.MAX_VALUE when no instance is ringable.
    long earliest = Long.MAX_VALUE;
    for (JSONObject instance : rows(data, "instances")) if (pending(data, instance)) earliest = Math.min(earliest, nextFire(instance, rule(data, instance), ringHistory.optLong(instance.optString("id"), -1), now));
    return earliest;
  }

  private static void check(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
  private static void number(JSONObject object, String field, long min, long max) {
    // The value must be a Number holding a whole value within [min, max]. A numeric string, a
    // fraction or a missing field all fail.
    Object value = object.opt(field); check(value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue() && ((Number) value).longValue() >= min && ((Number) value).longValue() <= max, "无效数值：" + field);
  }
  public static void validateRule(JSONObject rule) {
    // Quantity's own checks run first, so their errors come before any check below.
    Quantity.validate(rule);
    check(!rule.optString("id").isEmpty() && rule.optString("id").length() <= 256, "任务标识无效");
    check(rule.opt("title") instanceof String && !rule.optString("title").trim().isEmpty() && rule.optString("title").length() <= 100, "任务名称须为 1—100 字");
    check(rule.opt("note") instanceof String && rule.optString("note").length() <= 2000, "备注最多 2000 字");
    check(Arrays.asList(REPEATS).contains(rule.optString("repeat")), "重复规则无效");
    check(Arrays.asList(TONES).contains(rule.optString("ringtone")), "请选择内置铃声");
    number(rule, "firstDue", 1, MAX_TIME); number(rule, "intervalMinutes", 5, 1440); number(rule, "ringSeconds", 5, 60); number(rule, "everyDays", 1, 365);
    number(rule, "windowStart", 0, 1439); number(rule, "windowEnd", 1, 1440); check(rule.optInt("windowStart") != rule.optInt("windowEnd"), "提醒起止时刻不能相同"); number(rule, "timeMinutes", 0, 1439);
    number(rule, "leadDays", 0, 365); number(rule, "departureOffset", -60, 60); number(rule, "revision", 0, 1_000_000_000);
    for (String field : new String[] {"sound", "archived", "returnTrip"}) check(rule.opt(field) instanceof Boolean, "开关格式无效");
    JSONArray weekdays = rule.optJSONArray("weekdays"), holidays = rule.optJSONArray("holidayIds");
    // weekdays must be non-empty even for rules that are not weekly. The loops below rely on check
    // throwing here, so neither array is null when they run.
    check(weekdays != null && weekdays.length() > 0 && weekdays.length() <= 7 && holidays != null && holidays.length() <= 7, "星期或假期无效");
    for (int i = 0; i < weekdays.length(); i += 1) check(weekdays.opt(i) instanceof Number && weekdays.optInt(i) >= 1 && weekdays.optInt(i) <= 7, "星期须为 1—7");
    for (int i = 0; i < holidays.length(); i += 1) check(Arrays.asList(HOLIDAYS).contains(holidays.optString(i)), "假期标识无效");
    // holidayIds may be empty except when the rule repeats on holidays.
    check(!rule.optString("repeat").equals("holiday") || holidays.length() > 0, "请选择至少一个假期");
  }
  public static void validateCalendar(JSONObject calendar) {
    // Requires a year from 2020 to 2100, a non-blank source of at most 2000 characters, and 1 to 7
    // holidays.
    number(calendar, "year", 2020, 2100); check(!calendar.optString("source").trim().isEmpty() && calendar.optString("source").length() <= 2000, "假期日历需要来源");
    List<JSONObject> holidays = rows(calendar, "holidays"); check(holidays.size() > 0 && holidays.size() <= 7, "假期数量无效");
    Set<String> ids = new HashSet<>();
    for (JSONObject holiday : holidays) {
      // LocalDate.parse expects ISO yyyy-MM-dd and throws its own DateTimeParseException on other
      // text.
      LocalDate start = LocalDate.parse(holiday.optString("start")), end = LocalDate.parse(holiday.optString("end"));
      // Each holiday id must be known and unique, both dates must fall in the calendar's year, and
      // end must not be before start, at most 20 days later.
      check(Arrays.asList(HOLIDAYS).contains(holiday.optString("id")) && ids.add(holiday.optString("id")) && !holiday.optString("name").isEmpty() && start.getYear() == calendar.optInt("year") && end.getYear() == calendar.optInt("year") && !end.isBefore(start) && ChronoUnit.DAYS.between(start, end) <= 20, "假期日期或标识无效");
    }
  }
  public static void validate(JSONObject data) {
    // The caps below bound the document's size, and the identifier sets catch duplicates.
    check(data.optInt("version") == 3, "需要 V3 任务备份");
    List<JSONObject> rules = rows(data, "rules"), instances = rows(data, "instances"), history = rows(data, "history"), calendars = rows(data, "calendars");
    check(rules.size() <= 5000 && instances.size() <= 20000 && history.size() <= 10000 && calendars.size() <= 81, "记录数量已达同步上限，请先导出备份");
    Set<String> rulesOk = new HashSet<>(), instancesOk = new HashSet<>(), historyOk = new HashSet<>();
    Set<Integer> years = new HashSet<>();
    // All rule ids are collected before instances are checked, so an instance may refer to any
    // rule regardless of its order in the array.
    for (JSONObject rule : rules) { validateRule(rule); check(rulesOk.add(rule.optString("id")), "规则标识重复"); }
    for (JSONObject instance : instances) {
      check(!instance.optString("id").isEmpty() && instance.optString("id").length() <= 300 && instancesOk.add(instance.optString("id")) && rulesOk.contains(instance.optString("ruleId")), "任务标识无效或重复");
      // next may be 0 while due must be at least 1.
      number(instance, "due", 1, MAX_TIME); number(instance, "next", 0, MAX_TIME); number(instance, "revision", 0, 1_000_000_000);
      check(Arrays.asList("pending", "done", "skipped", "cancelled").contains(instance.optString("status")) && instance.opt("paused") instanceof Boolean, "任务状态无效");
      check(instance.optString("title").length() <= 100 && instance.optString("detail").length() <= 2000, "任务文本过长");
    }
    for (JSONObject item : history) { check(!item.optString("id").isEmpty() && historyOk.add(item.optString("id")) && item.optString("title").length() <= 100 && item.optString("action").length() <= 256, "历史记录格式无效"); number(item, "at", 0, MAX_TIME); }
    // Each calendar year may appear only once.
    for (JSONObject calendar : calendars) { validateCalendar(calendar); check(years.add(calendar.optInt("year")), "日历年份重复"); }
  }
  /**
   * Accepts two shapes. A single calendar, recognised by its holidays field, replaces the local
   * calendar for the same year. A full backup is validated first, and then only records whose id
   * (or year, for calendars) is absent locally are added, so records already present locally
   * always win.
   */
  public static void importInto(JSONObject localData, JSONObject incoming) {
    if (incoming.has("holidays")) {
      validateCalendar(incoming); JSONArray calendars = new JSONArray();
      // Copying every other year and then appending the incoming calendar replaces any existing
      // calendar for that year.
      for (JSONObject calendar : rows(localData, "calendars")) if (calendar.optInt("year") != incoming.optInt("year")) calendars.put(calendar);
      calendars.put(copy(incoming)); put(localData, "calendars", calendars); return;
    }
    validate(incoming);
    for (String field : new String[] {"rules", "instances", "history", "calendars"}) {
      String key = field.equals("calendars") ? "year" : "id"; Set<String> ids = new HashSet<>();
      for (JSONObject item : rows(localData, field)) ids.add(item.optString(key));
      for (JSONObject item : rows(incoming, field)) if (ids.add(item.optString(key))) localData.optJSONArray(field).put(copy(item));
    }
    // Runs after the additions, so the record caps are checked on the combined document.
    validate(localData);
  }
  public static JSONObject merge(JSONObject local, JSONObject remote, JSONObject base) {
    // merged starts from a copy of base. Remote records whose key base lacks are inserted whole,
    // while local only supplies comparison values for records both sides share.
    JSONObject merged = copy(base);
    for (String field : new String[] {"rules", "instances", "history", "calendars"}) {
      String key = field.equals("calendars") ? "year" : "id"; Map<String, JSONObject> localById = new HashMap<>(), mergedById = new HashMap<>();
      for (JSONObject item : rows(local, field)) localById.put(item.optString(key), item); for (JSONObject item : rows(merged, field)) mergedById.put(item.optString(key), item);
      for (JSONObject incoming : rows(remote, field)) {
        String id = incoming.optString(key); JSONObject current = mergedById.get(id);
        if (current == null) { JSONObject inserted = copy(incoming); merged.optJSONArray(field).put(inserted); mergedById.put(id, inserted); continue; }
        // History is append-only, so an entry that already exists is never changed.
        if (field.equals("history")) continue;
        // An instance that is no longer pending in merged keeps all its fields except revision.
        JSONObject localBase = localById.get(id); boolean concludedGlobally = field.equals("instances") && !current.optString("status").equals("pending");
        // Only properties that changed relative to the first snapshot are applied.
        for (Iterator<String> fields = incoming.keys(); fields.hasNext();) {
          String property = fields.next(); Object incomingValue = incoming.opt(property), baseValue = localBase == null ? null : localBase.opt(property);
          // Properties where remote equals local are skipped. After that, revision takes the
          // larger value, a completion or cancellation status from remote wins, archiving is an OR
          // of both sides, and any other property is copied only when merged still holds the local
          // or remote value.
          if (property.equals(key) || equal(incomingValue, baseValue)) continue;
          if (property.equals("revision")) put(current, property, Math.max(incoming.optInt(property), current.optInt(property)));
          else if (field.equals("instances") && (property.equals("ruleId") || concludedGlobally)) continue;
          else if (field.equals("instances") && property.equals("status") && !incomingValue.equals("pending")) put(current, property, incomingValue);
          else if (field.equals("rules") && property.equals("archived")) put(current, property, incoming.optBoolean(property) || current.optBoolean(property));
          else if (equal(current.opt(property), baseValue) || equal(current.opt(property), incomingValue)) put(current, property, incomingValue);
        }
      }
    }
    // Cancels pending instances of archived rules and copies the rule title onto pending ones.
    // rule throws if an instance's ruleId has no rule.
    for (JSONObject instance : rows(merged, "instances")) { JSONObject owningRule = rule(merged, instance); if (owningRule.optBoolean("archived") && instance.optString("status").equals("pending")) put(instance, "status", "cancelled"); if (instance.optString("status").equals("pending")) put(instance, "title", owningRule.optString("title")); }
    // Validation runs on the final result, so an inconsistent merge throws instead of being
    // returned.
    Quantity.reconcile(merged); validate(merged); return merged;
  }
  /**
   * Falls back to comparing string forms, so Integer 5, Long 5 and "5" are all equal, while null
   * equals only null.
   */
  public static boolean equal(Object left, Object right) { return Objects.equals(left, right) || (left != null && right != null && left.toString().equals(right.toString())); }
}
