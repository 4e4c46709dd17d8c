/*
 * Applies one task action without blocking the caller. Alarms are stopped at once, then the state
 * change runs on a single background thread. The change is made only if the current data space
 * still matches the one the action was started in. The outcome is posted to the main thread. After
 * a success, rescheduling, notification reconciliation and cloud sync are queued on the same
 * thread.
 */
package com.lornerel.reminder.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TaskActions {
    /**
     * A single thread runs local work one job at a time, in submission order.
     */
    static final ExecutorService LOCAL = Executors.newSingleThreadExecutor();

    static void apply(
            Context context, String id, String action, int snoozeMinutes, String space, Cloud.Result result) {
        Context application = context.getApplicationContext();
        // Runs on the calling thread, before the queued work starts.
        Alarms.stop(application);
        LOCAL.execute(
                () -> {
                    String problem = null;
                    try {
                        Repository repository = Repository.get(application);
                        // Holding the repository lock across the space check and the change keeps
                        // the account from switching in between; the repository's synchronized
                        // methods can re-enter this lock.
                        synchronized (repository) {
                            if (!repository.space().equals(space))
                                throw new IllegalStateException("账号已切换，请重新打开任务");
                            repository.change(
                                    state ->
                                            Engine.act(
                                                    state,
                                                    id,
                                                    action,
                                                    System.currentTimeMillis(),
                                                    snoozeMinutes));
                            Alarms.handled(application, id);
                        }
                    } catch (Exception failure) {
                        // The failure message is passed through Cloud.safe before it reaches the
                        // callback.
                        problem = Cloud.safe(failure.getMessage());
                    }
                    String error = problem;
                    new Handler(Looper.getMainLooper())
                            .post(
                                    () -> {
                                        if (result != null) result.done(error);
                                        // Follow-up work is queued only on success, behind any
                                        // jobs already waiting.
                                        if (error == null)
                                            LOCAL.execute(
                                                    () -> {
                                                        Alarms.reschedule(application);
                                                        Alarms.reconcileNotification(application);
                                                        Cloud.sync(application, null);
                                                    });
                                    });
                });
    }
}
