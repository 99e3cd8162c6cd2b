package ro.selmebex.droidEngineers.frame_widget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): launches MainActivity, places one widget with the images
 * named in -Dimages (comma-separated) as the picker's answer, and writes what shows as PNG files
 * under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(main.getWindow().getDecorView(), "target/main-activity.png");

        // Names are trimmed, so spaces after the commas are allowed. Relative paths resolve
        // against the working directory.
        String[] names = System.getProperty("images", "").split(",");
        File[] images = new File[names.length];
        for (int i = 0; i < names.length; i++) images[i] = new File(names[i].trim()).getAbsoluteFile();
        // Sizes are in dp: at least 250x220, at most 320x300.
        int id = placeWidget(250, 220, 320, 300, images);
        // An explicit update broadcast makes the widget draw once more after placement.
        new MyWidget().onReceive(app, new android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        View widget = shadowOf(widgets).getViewFor(id);
        float density = app.getResources().getDisplayMetrics().density;
        // Measured at the maximum size converted to pixels; at density 2 this is 640x600 px.
        widget.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * density), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (300 * density), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        save(widget, "target/widget.png");
        System.out.println("Widget " + id + " shows " + prefs.getString(id + "_currentPath", "nothing")
                + "; screenshots: target/main-activity.png, target/widget.png");
    }

    static void save(View view, String path) throws Exception {
        // At least 1x1, since createBitmap throws on a zero size and a view not yet laid out
        // measures 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // The dark grey background makes transparent parts of the view visible in the PNG.
        bitmap.eraseColor(Color.DKGRAY);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
