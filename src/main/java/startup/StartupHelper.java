package startup;

import android.content.Context;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

/**
 * Initialises the app's start-up components through androidx.startup; the only one is
 * WorkManager (also declared to the manifest's InitializationProvider, so this is normally a
 * no-op returning the already initialised instance).
 */
public class StartupHelper {
    public static void init(Context context) {
        // AppInitializer keeps components it has initialised, so later calls return the first
        // instance instead of initialising again.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
    }
}
