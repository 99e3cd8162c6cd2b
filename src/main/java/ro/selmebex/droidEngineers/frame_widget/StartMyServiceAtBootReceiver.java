package ro.selmebex.droidEngineers.frame_widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Runs after a reboot (enabled by Configure once a widget exists). Alarms do not survive a
 * reboot, so the refresh alarm and, when the slideshow is on, the slideshow alarm are armed again
 * the same way MyWidget.onUpdate arms them, and "bootTookPlace" lets the refresh draw the widgets.
 */
public class StartMyServiceAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        // Committed before the alarms are armed, so the first refresh already sees it.
        prefs.edit().putBoolean("bootTookPlace", true).commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first refresh comes 3 s after this call. ELAPSED_REALTIME does not wake a sleeping
        // device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 3000, WidgetCacheManager.refreshIntervalMillis,
                PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmRefresher.class), PendingIntent.FLAG_IMMUTABLE));
        if (prefs.getBoolean("slide", false)) {
            // The first slide comes after 60 s. The interval defaults to 1800000 ms (30 minutes)
            // when none was saved.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 60000, prefs.getInt("slide_interval", 1800000),
                    PendingIntent.getBroadcast(context, 0, new Intent(context, SlideShowRefresher.class), PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
