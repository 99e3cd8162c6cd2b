package ro.selmebex.droidEngineers.frame_widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Slideshow alarm (armed by ColorPicker, MyWidget and FullScreenImage): while "slide" is on, each
 * placed widget that has an image moves to its next one, exactly as if its "next" button had been
 * pressed.
 */
public class SlideShowRefresher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        // With "slide" off the broadcast does nothing, even while the alarm is still armed.
        if (!prefs.getBoolean("slide", false)) return;
        // Only MyWidget instances currently placed are listed, so removed widgets get no work.
        for (int widgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MyWidget.class))) {
            // A widget with no image yet is skipped, as MyWidget and AlarmRefresher skip it.
            if (prefs.contains(widgetId + "_currentPath"))
                NavigateImageIntent.enqueue(context, "next", widgetId);
        }
    }
}
