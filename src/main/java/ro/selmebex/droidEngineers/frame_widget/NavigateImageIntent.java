package ro.selmebex.droidEngineers.frame_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Receives the "navigate" broadcast of every widget button and hands its "command" and
 * "widgetID" extras to NavigateImageWorker, which does the actual work off the main thread.
 */
public class NavigateImageIntent extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "widgetID" arrives as 0; a missing "command" arrives as null, and enqueue
        // drops it.
        enqueue(context, intent.getStringExtra("command"), intent.getIntExtra("widgetID", 0));
    }

    /**
     * Queues one run of NavigateImageWorker for the given widget. A missing command is dropped,
     * since the worker switches on it.
     */
    static void enqueue(Context context, String command, int widgetId) {
        if (command == null) return;
        // Every broadcast becomes its own one-time request, so two quick presses queue two runs of
        // the worker.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NavigateImageWorker.class)
                .setInputData(new Data.Builder().putString("command", command).putInt("widgetID", widgetId).build())
                .build());
    }
}
