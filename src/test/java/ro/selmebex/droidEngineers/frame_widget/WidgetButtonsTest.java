package ro.selmebex.droidEngineers.frame_widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.work.WorkManager;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Each test taps widget views as the host shows them, then reads the result from the host views
 * and from the per-widget preference keys.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetButtonsTest extends AppTestBase {

    /** Job 8: start shows the command panel and hides it again (partial update) 5.5 s later. */
    @Test
    public void startShowsCommandsForFiveAndAHalfSeconds() throws Exception {
        // Sizes 250/220/320/300 lie above every large threshold checked in WidgetDrawingTest, so
        // the ad panel can appear for these widgets.
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300));
        // This must come before the press. The later hiding of the panel is a partial update, and
        // without the proxy the host view would keep the panel visible.
        hostAppliesPartialUpdates();
        press(id, R.id.start_image);
        assertEquals(View.GONE, widgetView(id, R.id.start_image).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.command_layout_image).getVisibility());
        // The real sleep lets the worker post its delayed hide before the paused main looper clock
        // moves. 5000 ms and then 600 ms fall on either side of the 5.5 s limit.
        settle();
        idle(5000);
        assertEquals(View.VISIBLE, widgetView(id, R.id.command_layout_image).getVisibility());
        idle(600);
        assertEquals(View.GONE, widgetView(id, R.id.command_layout_image).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.start_image).getVisibility());
    }

    /** Job 8: close ad hides the ad panel; options opens its panel, close options brings the start button back. */
    @Test
    public void adAndOptionsPanelsOpenAndClose() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300));
        // A last showing at time 0 counts as more than 8 h ago, so this update shows the ad panel.
        prefs.edit().putLong("last_time_showing_add", 0).commit();
        shadowOf(widgets).getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertEquals(View.VISIBLE, widgetView(id, R.id.add_layout_image).getVisibility());
        press(id, R.id.close_add_image);
        assertEquals(View.GONE, widgetView(id, R.id.add_layout_image).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.start_image).getVisibility());
        // The fallback is the opposite of the expected value, so the assertion passes only if the
        // key was written. The same holds for the keys below.
        assertFalse(prefs.getBoolean(id + "addVisibility_image", true));
        press(id, R.id.options_button_image);
        assertEquals(View.VISIBLE, widgetView(id, R.id.options_layout_image).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.start_image).getVisibility());
        assertFalse(prefs.getBoolean(id + "startVisibility_image", true));
        press(id, R.id.closeOptions_image);
        assertEquals(View.GONE, widgetView(id, R.id.options_layout_image).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.start_image).getVisibility());
        assertTrue(prefs.getBoolean(id + "startVisibility_image", false));
    }

    /** Job 8 rule: zoom moves 0.1 a press within 1..3; the limits set the zoom-in/zoom-out permission keys. */
    @Test
    public void zoomStepsAndLimits() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300));
        press(id, R.id.zoomIn_image);
        // One press from the default zoom of 1 gives 1 + 0.1 = 1.1.
        assertEquals(1.1f, saved(id, "_Image_Zoom"), 0.001f);
        press(id, R.id.zoomOut_image);
        // The second zoom-out would reach 0.9 but stays at the lower limit 1.
        press(id, R.id.zoomOut_image);
        assertEquals(1f, saved(id, "_Image_Zoom"), 0.001f);
        // Starting at 2.95, the next zoom-in would reach 3.05 and is clamped to 3. That also
        // withdraws the zoom-in permission.
        prefs.edit().putFloat(id + "_" + path(id) + "_Image_Zoom", 2.95f).commit();
        press(id, R.id.zoomIn_image);
        assertEquals(3f, saved(id, "_Image_Zoom"), 0.001f);
        assertFalse(prefs.getBoolean(id + "_" + path(id) + "_permissionToZoomInImage", true));
        assertTrue(prefs.getBoolean(id + "_" + path(id) + "_permissionToZoomOutImage", false));
        press(id, R.id.zoomOut_image);
        // 3 - 0.1 = 2.9, and leaving the upper limit gives the zoom-in permission back.
        assertEquals(2.9f, saved(id, "_Image_Zoom"), 0.001f);
        assertTrue(prefs.getBoolean(id + "_" + path(id) + "_permissionToZoomInImage", false));
    }

    /** Job 8 rule: moves go 60 a press, are clamped at the image edge, and a blocked move shows its edge marker for 2 s. */
    @Test
    public void movesStepClampAndShowEdgeMarkers() throws Exception {
        // The first image is wider than tall and the second taller than wide, so one is moved
        // sideways and the other up and down.
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 300, 480));
        press(id, R.id.right_image);
        assertEquals(60f, saved(id, "_CenterX_image"), 0.01f);
        // This press stops at 90, the right limit for the 340x300 image at this size. A further
        // press keeps 90 and shows the marker.
        press(id, R.id.right5_image);
        assertEquals(90f, saved(id, "_CenterX_image"), 0.01f);
        press(id, R.id.right_image);
        assertEquals(90f, saved(id, "_CenterX_image"), 0.01f);
        assertEquals(View.VISIBLE, widgetView(id, R.id.limita_right_image).getVisibility());
        settle();
        // 1900 ms and then 200 ms fall on either side of the 2 s the marker stays up.
        idle(1900);
        assertEquals(View.VISIBLE, widgetView(id, R.id.limita_right_image).getVisibility());
        idle(200);
        assertEquals(View.GONE, widgetView(id, R.id.limita_right_image).getVisibility());
        press(id, R.id.left_image);
        // 90 - 60 = 30.
        assertEquals(30f, saved(id, "_CenterX_image"), 0.01f);
        // With two files, next always reaches the other, taller image.
        press(id, R.id.next_image);
        press(id, R.id.down_image);
        assertEquals(60f, saved(id, "_CenterY_image"), 0.01f);
        press(id, R.id.up_image);
        assertEquals(0f, saved(id, "_CenterY_image"), 0.01f);
        // Going up from a centre of 0 is blocked, so this press shows the top marker.
        press(id, R.id.up_image);
        assertEquals(View.VISIBLE, widgetView(id, R.id.limita_sus_image).getVisibility());
    }

    /** Job 8 rule: next and previous step through the widget's folder and wrap around both ways. */
    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300), image("c.png", Color.GREEN, 340, 300));
        // The expected order is whatever listFiles returns, entered at the current file's index,
        // so no sorting is needed.
        File[] files = new File(app.getApplicationInfo().dataDir + "/" + id).listFiles(File::isFile);
        int start = java.util.Arrays.asList(files).indexOf(new File(path(id)));
        for (int i = 1; i <= 3; i++) {
            press(id, R.id.next_image);
            // After three presses, (start + 3) % 3 lands on the starting file again.
            assertEquals(files[(start + i) % 3].getAbsolutePath(), path(id));
            // Comparing with the decoded file proves the widget also redrew, not only that the
            // stored path changed.
            assertEquals(BitmapFactory.decodeFile(path(id)).getPixel(0, 0), pixel(id, 0.5f, 0.5f));
        }
        // Going back with i = 2, 1, 0 retraces the files and ends at the start.
        for (int i = 2; i >= 0; i--) {
            press(id, R.id.prw_image);
            assertEquals(files[(start + i) % 3].getAbsolutePath(), path(id));
        }
    }

    /** Job 8 rule: rotation stays in 0/90/180/270 both ways and the widget draws the turned image. */
    @Test
    public void rotateBothWays() throws Exception {
        int id = placeWidget(250, 220, 320, 300, twoTone(), image("b.png", Color.BLUE, 340, 300));
        // These are where the blue half lands after each right turn: left, top, right, then back
        // to the bottom. So rotateRight turns clockwise.
        float[][] blueSide = {{0.2f, 0.5f}, {0.5f, 0.2f}, {0.8f, 0.5f}, {0.5f, 0.8f}};
        assertEquals(Color.BLUE, pixel(id, 0.5f, 0.8f));
        for (int turn = 1; turn <= 4; turn++) {
            press(id, R.id.rotateRight_image);
            // Expected values are 90, 180, 270, and then 360 % 360 = 0.
            assertEquals(turn * 90 % 360, saved(id, "_Rotation_Image"), 0);
            assertEquals(Color.BLUE, pixel(id, blueSide[turn - 1][0], blueSide[turn - 1][1]));
        }
        // From 0, a left turn wraps to 270 instead of -90.
        press(id, R.id.rotateLeft_image);
        assertEquals(270f, saved(id, "_Rotation_Image"), 0);
        assertEquals(Color.BLUE, pixel(id, 0.8f, 0.5f));
        press(id, R.id.rotateLeft_image);
        assertEquals(180f, saved(id, "_Rotation_Image"), 0);
        assertEquals(Color.BLUE, pixel(id, 0.5f, 0.2f));
    }

    /** Job 8: full screen and the options' screen openers start their screens for this widget and close the options. */
    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300));
        // Drops activities queued by earlier steps, so started() reads only those started here.
        shadowOf(app).clearNextStartedActivities();
        press(id, R.id.options_button_image);
        Intent share = opened(id, R.id.share_file_image, ShareFile.class);
        assertEquals("widget", share.getStringExtra("source_of_intent"));
        assertEquals(path(id), share.getStringExtra("path_of_file"));
        // Opening share also closes the options and brings the start button back.
        assertEquals(View.GONE, widgetView(id, R.id.options_layout_image).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.start_image).getVisibility());
        assertEquals("tell_other", opened(id, R.id.tell_other_image, ShareFile.class).getStringExtra("source_of_intent"));
        assertEquals(path(id), opened(id, R.id.full_screen_image, FullScreenImage.class).getStringExtra("path"));
        assertEquals("widget", opened(id, R.id.camera_image, TakePhoto.class).getStringExtra("source_of_intent"));
        opened(id, R.id.new_pdf_epub_layout, NewFileActivity.class);
        assertEquals(id, prefs.getInt("idOfWidgetThatCalledNewFile", -1));
        assertEquals(path(id), opened(id, R.id.settings, ColorPicker.class).getStringExtra("path_of_file"));
        opened(id, R.id.purchs_image, BuyFullVersion.class);
        // This click does not go through press(). The view starts no NavigateImageWorker run to
        // wait for, so the main looper is idled instead.
        widgetView(id, R.id.select_a_file_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, started(NewFileActivity.class).getIntExtra("widgetID", -1));
    }

    /** Job 8 error path: an undecodable current file leaves the worker running; a missing one gives the placeholder and the file-not-found screen; a new pick there brings image and start button back. */
    @Test
    public void missingFileShowsPlaceholderAndMessage() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300));
        // Three bytes that no image decoder reads replace the current file.
        try (FileOutputStream out = new FileOutputStream(path(id))) {
            out.write(new byte[]{1, 2, 3});
        }
        press(id, R.id.zoomIn_image);
        press(id, R.id.right_image);
        // Presses on the undecodable file still let the worker finish.
        assertTrue(WidgetCacheManager.cleanupEnabled);
        assertTrue(new File(path(id)).delete());
        shadowOf(app).clearNextStartedActivities();
        press(id, R.id.next_image);
        assertEquals(View.GONE, widgetView(id, R.id.bitmap).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.document_neselectat_layout_image).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.start_image).getVisibility());
        Intent message = started(FileNotFoundExceptionMessage.class);
        assertEquals(path(id), message.getStringExtra("file_path"));
        assertEquals(id, message.getIntExtra("widgetID", -1));
        // The message screen is driven as a user would drive it, and the picker it opens returns
        // c.png.
        FileNotFoundExceptionMessage fnf = start(message);
        fnf.findViewById(R.id.open_browser_fnf).performClick();
        Activity picker = start(started(NewFileActivity.class));
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image("c.png", Color.GREEN, 340, 300))));
        assertEquals(View.VISIBLE, widgetView(id, R.id.bitmap).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.start_image).getVisibility());
    }

    /** Job 8 error path: without storage permission only the storage dialog opens; without camera the camera dialog. */
    @Test
    public void missingPermissionsOpenOnlyTheDialog() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("a.png", Color.RED, 340, 300), image("b.png", Color.BLUE, 340, 300));
        String first = path(id);
        shadowOf(app).clearNextStartedActivities();
        // Storage is denied before next is pressed, so the move is refused and the current path
        // stays the same.
        shadowOf(app).denyPermissions(WidgetImageHelper.getStoragePermission());
        press(id, R.id.next_image);
        press(id, R.id.options_button_image);
        assertEquals("storage", started(DialogActivity.class).getStringExtra("permission"));
        assertEquals(first, path(id));
        assertEquals(View.GONE, widgetView(id, R.id.options_layout_image).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.start_image).getVisibility());
        shadowOf(app).grantPermissions(WidgetImageHelper.getStoragePermission());
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        shadowOf(app).clearNextStartedActivities();
        press(id, R.id.options_button_image);
        press(id, R.id.camera_image);
        assertEquals("camera", started(DialogActivity.class).getStringExtra("permission"));
        // Nothing beyond the dialog was started, so the camera screen did not open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, widgetView(id, R.id.options_layout_image).getVisibility());
    }

    /**
     * Builds a 340x300 PNG, red on top and blue in rows 150 to 299, so each quarter turn moves the
     * blue half to a known side.
     */
    File twoTone() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(340, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(0, 150, 340, 300, blue);
        File file = new File(app.getCacheDir(), "t.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps a widget view and returns the activity it started, which must be of the given class and for this widget. */
    Intent opened(int id, int viewId, Class<?> screen) throws InterruptedException {
        press(id, viewId);
        Intent intent = started(screen);
        assertEquals(id, intent.getIntExtra("widgetID", -1));
        return intent;
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one.
     */
    Intent started(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps a widget view as the launcher does and waits until the worker it starts has finished. */
    void press(int id, int viewId) throws InterruptedException {
        // Counted before the click because runs from earlier presses stay in the work list. A
        // higher count means this click's run has ended.
        int before = finished();
        widgetView(id, viewId).performClick();
        waitFor(() -> finished() > before);
    }

    int finished() {
        try {
            // isFinished is true for succeeded, failed and cancelled runs alike.
            return (int) WorkManager.getInstance(app).getWorkInfosByTag(NavigateImageWorker.class.getName()).get()
                    .stream().filter(w -> w.getState().isFinished()).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void settle() throws InterruptedException {
        // A real sleep is needed because the worker runs on its own thread. idle() then runs only
        // what is already due, without moving the clock.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idle(long millis) {
        // Moves the paused main looper clock forward and runs what falls due, so delayed hides
        // fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String path(int id) {
        return prefs.getString(id + "_currentPath", null);
    }

    float saved(int id, String key) {
        // Settings are stored per widget and per image path; -1 marks a missing key.
        return prefs.getFloat(id + "_" + path(id) + key, -1);
    }

    int pixel(int id, float x, float y) {
        Bitmap b = ((BitmapDrawable) ((ImageView) widgetView(id, R.id.bitmap)).getDrawable()).getBitmap();
        // x and y are fractions of the drawn bitmap, so 0.5, 0.5 is its centre.
        return b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y));
    }

    /** Robolectric's widget host ignores partial updates: apply them to the host's view as a launcher does. */
    void hostAppliesPartialUpdates() throws Exception {
        // Replaces the manager's service by reflection. From then on, every call other than
        // partiallyUpdateAppWidgetIds is answered with null.
        Field service = AppWidgetManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(widgets, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAppWidgetService.class}, (p, m, a) -> {
            // Argument 1 holds the widget ids and argument 2 the views, which are reapplied to
            // each id's host view.
            if (m.getName().equals("partiallyUpdateAppWidgetIds"))
                for (int i : (int[]) a[1]) ((RemoteViews) a[2]).reapply(app, shadowOf(widgets).getViewFor(i));
            return null;
        }));
    }
}
