package ro.selmebex.droidEngineers.frame_widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import billing.BillingManager;

/**
 * The host's part for the tests: starts WorkManager's provider (Robolectric starts none), grants
 * storage and camera, and places widgets the way a launcher and the system picker do.
 */
abstract class AppTestBase {
    /**
     * Also the authority prefix of the app's providers.
     */
    static final String PACKAGE = "ro.selmebex.droidEngineers.frame_widget";
    Application app;
    SharedPreferences prefs;
    AppWidgetManager widgets;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so AppInitializer is rebuilt for this test's Application instead of keeping the
        // previous test's.
        setStatic(AppInitializer.class, "sInstance", null);
        // Runs the manifest's start-up initialisers, WorkManager among them, as an app start
        // would.
        Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
        // The storage permission name comes from WidgetImageHelper, so it follows the SDK level
        // under test.
        shadowOf(app).grantPermissions(WidgetImageHelper.getStoragePermission(), Manifest.permission.CAMERA);
        prefs = app.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void stopHost() throws Exception {
        // The database is closed before the instance is dropped. The next test then builds a new
        // WorkManager with its own database.
        WorkManagerImpl.getInstance(app).getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        // Clears any simulated purchase so it does not carry into the next test.
        BillingManager.simulatePurchaseForTest(null);
    }

    /**
     * Uses reflection because the fields are private statics of library classes.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A PNG of one colour in the app's cache folder, as a picker would hand it over. */
    File image(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Places a widget as a launcher does: the host creates it, starts Configure with its id, the
     * user picks the images in the system picker; then the host reports the widget's size.
     */
    int placeWidget(int minWidth, int minHeight, int maxWidth, int maxHeight, File... images) throws Exception {
        // The shadow host creates the widget with the app's layout, as a launcher would.
        int id = shadowOf(widgets).createWidget(MyWidget.class, R.layout.my_widget);
        ActivityController<Configure> configure = Robolectric.buildActivity(Configure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        // The image choice, which opens PickFile_Api30 for a result.
        configure.get().findViewById(R.id.pdf_epub_image_button).performClick();
        pick(shadowOf(configure.get()), images);
        // The size is reported only after the pick, as a launcher does once configuration ends.
        resize(id, minWidth, minHeight, maxWidth, maxHeight);
        return id;
    }

    /** Answers the picker that the activity started with the given images. */
    Activity pick(ShadowActivity caller, File... images) throws Exception {
        // The caller's request to the picker activity; that activity then asks the system picker
        // in turn.
        ShadowActivity.IntentForResult started = caller.getNextStartedActivityForResult();
        Activity picker = start(started.intent);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        // getData always carries the first image. With more than one, ClipData lists all of them,
        // starting again with the first, and PickFile_Api30 reads ClipData first.
        answer.setData(Uri.fromFile(images[0]));
        if (images.length > 1) {
            answer.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(images[0])));
            for (int i = 1; i < images.length; i++)
                answer.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(images[i])));
        }
        // The picker activity stores the images and finishes with its result.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, answer);
        // Hands that result back to the caller, as the system does after the picker finishes.
        caller.receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    /** Starts the activity that an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Works only for intents that name their component.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The host's options-changed broadcast, as after a resize. */
    void resize(int id, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        shadowOf(widgets).getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    View widgetView(int id, int viewId) {
        return shadowOf(widgets).getViewFor(id).findViewById(viewId);
    }

    /** Runs the main looper until the condition holds: enqueued work runs on WorkManager's threads. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. It returns without failing, so the caller's
        // asserts report a timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
