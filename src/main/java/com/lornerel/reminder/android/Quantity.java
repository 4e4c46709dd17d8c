/*
 * Keeps a per-rule quantity balance as a ledger of entries in the state's "history" array, tied to
 * the rule by quantityId, and derives the balance as the rounded sum of their quantityDelta
 * values. setup must run first, because it assigns quantityId and writes the initial entry, and
 * complete and change rely on that id. Completing and undoing an instance write numbered entries
 * under ids "q:instance:sequence": odd numbers are deductions and even numbers are undos, so the
 * parity of the latest one gives the instance's state. reconcile rebuilds undo deltas and instance
 * and follow-up statuses from that ledger.
 */
package com.lornerel.reminder.android;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public final class Quantity {
    private Quantity() {
    }

    /**
     * Accepts only finite values with an absolute value of at most 1e9, strictly positive when
     * positive is set, and at most three decimals. For example, 1.2345 gives 1234.5, which is 0.5
     * from an integer and is rejected. 0.1 gives 100.00000000000001, which passes and is returned
     * rounded to the thousandth.
     */
    public static double number(double v, boolean positive) {
        if (!Double.isFinite(v) || Math.abs(v) > 1000000000D || positive && v <= 0 || Math.abs(v * 1000 - Math.round(v * 1000)) > 0.0001)
            throw new IllegalArgumentException("数量最多三位小数，绝对值不超过十亿；每次扣减和补充须大于0");
        return Math.round(v * 1000) / 1000D;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString and toPlainString avoids exponent form, so
     * 2.50 prints "2.5" and 100.0 prints "100".
     */
    public static String fmt(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /**
     * A rule with no quantityId yet returns an empty list, so its balance is 0 and its history is
     * empty.
     */
    public static List<JSONObject> rows(JSONObject s, JSONObject r) {
        List<JSONObject> out = new ArrayList<>();
        String id = r.optString("quantityId");
        if (id.isEmpty()) return out;
        for (JSONObject x : Engine.rows(s, "history"))
            if (id.equals(x.optString("quantityId")))
                out.add(x);
        // Sorting by id breaks ties between entries with the same timestamp, so the order, and the
        // running totals built on it, stay stable.
        out.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("at"))
                .thenComparing(x -> x.optString("id")));
        return out;
    }

    /**
     * Rounding removes binary drift from the sum, so deltas 0.1 and 0.2 give 0.3 rather than
     * 0.30000000000000004.
     */
    public static double balance(JSONObject s, JSONObject r) {
        double v = 0;
        for (JSONObject x : rows(s, r))
            v += x.optDouble("quantityDelta", 0D);
        return Math.round(v * 1000) / 1000D;
    }

    public static String text(JSONObject s, JSONObject r) {
        double v = balance(s, r);
        // A negative balance gets a different prefix from a zero or positive one, and the unit
        // falls back to its default when it is not set.
        return (v < 0 ? "待核对 " : "余") + fmt(v) + r.optString("quantityUnit", "个");
    }

    /**
     * Entries with sequence 0 (initial, add, adjust) are ignored. The result is the entry with the
     * highest sequence for the instance, or null if there is none.
     */
    public static JSONObject last(JSONObject s, String inst) {
        JSONObject found = null;
        for (JSONObject x : Engine.rows(s, "history"))
            if (inst.equals(x.optString("quantityInstance"))
                    && x.optInt("quantitySequence") > 0
                    && (found == null || x.optInt("quantitySequence")
                    > found.optInt("quantitySequence")))
                found = x;
        return found;
    }

    public static void event(JSONObject s, JSONObject r, String kind, double delta, long at,
                      String inst, int seq) {
        // A positive sequence gives a fixed id per instance step, and "initial" gives one fixed id
        // per ledger, so repeating either call is a no-op at the next check. Other kinds get a
        // fresh id on each call.
        String id = seq > 0 ? "q:" + inst + ":" + seq
                : !kind.equals("initial") ? Engine.id() : "qi:" + r.optString("quantityId");
        if (Engine.find(s, "history", id) != null) return;
        // Any kind other than the four named ones, "adjust" included, gets the calibration title.
        String title;
        if (kind.equals("initial")) {
            title = "初始数量";
        } else if (kind.equals("complete")) {
            title = "完成扣减";
        } else if (kind.equals("undo")) {
            title = "撤销完成";
        } else if (kind.equals("add")) {
            title = "补充数量";
        } else {
            title = "校准数量";
        }
        // Negative deltas already carry "-" from fmt, so only positive ones get "+" and zero gets
        // no sign. The delta passes through number, so a delta that is out of range or has more
        // than three decimals throws before anything is appended.
        s.optJSONArray("history").put(Engine.obj(
                "id", id, "title", r.optString("title"),
                "action", title + " " + (delta > 0 ? "+" : "") + fmt(delta)
                        + r.optString("quantityUnit", "个"),
                "at", at, "quantityId", r.optString("quantityId"),
                "quantityKind", kind, "quantityDelta", number(delta, false),
                "quantityInstance", inst, "quantitySequence", seq));
    }

    /**
     * Once an initial entry exists, later calls return before checking amount, so setup never
     * resets the balance. A rule without quantityId takes its own id, or a new one if the rule id
     * is empty.
     */
    public static void setup(JSONObject s, JSONObject r, double amount, long at) {
        if (!r.optBoolean("quantityEnabled")) return;
        validate(r);
        if (r.optString("quantityId").isEmpty())
            Engine.put(r, "quantityId", r.optString("id").isEmpty()
                    ? Engine.id() : r.optString("id"));
        if (rows(s, r).stream().anyMatch(x -> x.optString("quantityKind")
                .equals("initial"))) return;
        number(amount, false);
        if (amount < 0) throw new IllegalArgumentException("初始数量不能为负数");
        event(s, r, "initial", amount, at, "", 0);
    }

    /**
     * Rules with quantities disabled are not checked. The unit is trimmed and must be 1 to 12
     * characters, quantityPerDone (default 1) must be positive, and quantityRefill (default 0)
     * must not be negative.
     */
    public static void validate(JSONObject r) {
        if (!r.optBoolean("quantityEnabled")) return;
        String u = r.optString("quantityUnit", "个").trim();
        if (u.isEmpty() || u.length() > 12)
            throw new IllegalArgumentException("单位须为1—12字");
        number(r.optDouble("quantityPerDone", 1D), true);
        if (number(r.optDouble("quantityRefill", 0D), false) < 0)
            throw new IllegalArgumentException("常用补充数量不能为负数");
    }

    /**
     * An odd last sequence means a deduction is still in effect, so completing again deducts
     * nothing. The first completion uses sequence 1, and a completion after an undo at 2 uses 3.
     */
    public static void complete(JSONObject s, JSONObject i, JSONObject r, long completedAt) {
        if (!r.optBoolean("quantityEnabled") || r.optString("quantityId").isEmpty()) return;
        JSONObject old = last(s, i.optString("id"));
        if (old != null && old.optInt("quantitySequence") % 2 == 1) return;
        event(s, r, "complete", -r.optDouble("quantityPerDone", 1D), completedAt,
                i.optString("id"), old == null ? 1 : old.optInt("quantitySequence") + 1);
    }

    public static void change(JSONObject s, String ruleId, String action, double amount, long at) {
        JSONObject r = Engine.find(s, "rules", ruleId);
        if (r == null || !r.optBoolean("quantityEnabled")
                || r.optString("quantityId").isEmpty())
            throw new IllegalArgumentException("请先启用数量管理");
        if (!action.equals("add") && !action.equals("adjust"))
            throw new IllegalArgumentException("数量操作无效");
        // "add" must be strictly positive. "adjust" takes the actual count and records the
        // difference: with a balance of 7, adjusting to 4 writes a delta of -3.
        number(amount, action.equals("add"));
        if (amount < 0) throw new IllegalArgumentException("实际数量不能为负数");
        event(s, r, action, action.equals("adjust")
                ? Math.round((amount - balance(s, r)) * 1000) / 1000D : amount, at, "", 0);
    }

    /**
     * Builds the follow-up instance id. For rule "r1", instance "x" maps to "r1:after:1" and
     * "r1:after:3" maps to "r1:after:4". A non-numeric suffix after the prefix makes parseInt
     * throw.
     */
    static String after(JSONObject r, JSONObject i) {
        String p = r.optString("id") + ":after:", id = i.optString("id");
        return p + ((id.startsWith(p)
                ? Integer.parseInt(id.substring(p.length())) : 0) + 1);
    }

    /**
     * Undo requires the instance to be done with an odd last sequence, and it refuses when the
     * rule is archived or when a repeat-after follow-up is already done.
     */
    public static void undo(JSONObject s, String inst, long now) {
        JSONObject i = Engine.find(s, "instances", inst), last = last(s, inst);
        if (i == null || !i.optString("status").equals("done")
                || last == null || last.optInt("quantitySequence") % 2 != 1)
            throw new IllegalArgumentException("本次没有可撤销的数量扣减");
        JSONObject r = Engine.rule(s, i);
        if (r.optBoolean("archived"))
            throw new IllegalArgumentException("原任务已修改或删除，请通过当前任务校准数量");
        JSONObject next = Engine.find(s, "instances", after(r, i));
        if (r.optString("repeat").equals("after") && next != null
                && next.optString("status").equals("done"))
            throw new IllegalArgumentException("后续任务已完成，请通过校准数量修正");
        // The reversing entry is written before the instance changes, so if event throws the
        // instance stays done. The reminder moves to now plus intervalMinutes (default 30),
        // adjusted by Engine.allowed.
        event(s, r, "undo", -last.optDouble("quantityDelta"), now, inst, last.optInt("quantitySequence") + 1);
        Engine.put(i, "status", "pending");
        Engine.put(i, "paused", false);
        Engine.put(i, "next", Engine.allowed(now + r.optInt("intervalMinutes", 30)
                * Engine.MINUTE, r));
        Engine.put(i, "revision", i.optInt("revision") + 1);
        if (r.optString("repeat").equals("after") && next != null
                && next.optString("status").equals("pending"))
            Engine.put(next, "status", "cancelled");
    }

    public static void reconcile(JSONObject s) {
        // First pass: each undo entry is set to exactly cancel the deduction just before it, so
        // undo pairs net to zero.
        for (JSONObject x : Engine.rows(s, "history")) {
            if (x.optInt("quantitySequence") <= 0 || x.optInt("quantitySequence") % 2 != 0) continue;
            JSONObject old = Engine.find(s, "history", "q:" + x.optString("quantityInstance")
                    + ":" + (x.optInt("quantitySequence") - 1));
            if (old != null) Engine.put(x, "quantityDelta", -old.optDouble("quantityDelta"));
        }
        // Second pass: makes each instance's status match the parity of its ledger. A done
        // instance whose deduction was undone becomes pending, or cancelled if its rule is
        // archived, and its next time is set from the undo's timestamp.
        for (JSONObject i : Engine.rows(s, "instances")) {
            JSONObject last = last(s, i.optString("id"));
            if (last == null) continue;
            JSONObject r = Engine.rule(s, i);
            boolean done = last.optInt("quantitySequence") % 2 == 1;
            if (done && i.optString("status").equals("pending"))
                Engine.put(i, "status", "done");
            if (!done && i.optString("status").equals("done")) {
                Engine.put(i, "status", r.optBoolean("archived") ? "cancelled" : "pending");
                Engine.put(i, "paused", false);
                Engine.put(i, "next", Engine.allowed(last.optLong("at")
                        + r.optInt("intervalMinutes", 30) * Engine.MINUTE, r));
            }
            if (!r.optString("repeat").equals("after") || r.optBoolean("archived")) continue;
            JSONObject next = Engine.find(s, "instances", after(r, i));
            if (next == null) continue;
            // For non-archived repeat-after rules, an undone instance cancels a pending follow-up.
            // A done instance revives a cancelled follow-up, due everyDays (default 1) after the
            // completion.
            if (!done && next.optString("status").equals("pending"))
                Engine.put(next, "status", "cancelled");
            else if (done && next.optString("status").equals("cancelled")) {
                Engine.put(next, "status", "pending");
                long due = Engine.days(last.optLong("at"),
                        r.optInt("everyDays", 1));
                Engine.put(next, "due", due);
                Engine.put(next, "next", Engine.allowed(due, r));
            }
        }
    }

    /**
     * Running totals start at 0 in ledger order, and the list is then reversed so the newest line
     * comes first. For deltas 10 and then -1, the lines read "10 → 9" and then "0 → 10".
     */
    public static List<String> history(JSONObject s, JSONObject r) {
        List<String> out = new ArrayList<>();
        double running = 0;
        for (JSONObject x : rows(s, r)) {
            double before = running;
            running = Math.round((running + x.optDouble("quantityDelta", 0D)) * 1000) / 1000D;
            out.add(Engine.format(x.optLong("at")) + "  " + x.optString("action")
                    + "\n" + fmt(before) + " → " + fmt(running)
                    + r.optString("quantityUnit", "个"));
        }
        Collections.reverse(out);
        return out;
    }
}
