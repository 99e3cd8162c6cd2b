package ro.selmebex.droidEngineers.frame_widget;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Checks what the widget draws and which alarms, work and keys its receivers leave behind.
 * Drawings are read from the bitmap in the host's image view.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawingTest extends AppTestBase {
    static final long HOUR = TimeUnit.HOURS.toMillis(1), MINUTE = TimeUnit.MINUTES.toMillis(1);

    /** A 100x100 PNG: red, green / blue, yellow quadrants. */
    File quadrants() throws Exception {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        int[] c = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        // The index y / 50 * 2 + x / 50 picks the quadrant. For example, (70, 20) gives 0 * 2 + 1
        // = green, and (20, 70) gives 2 = blue.
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) b.setPixel(x, y, c[y / 50 * 2 + x / 50]);
        File f = new File(app.getCacheDir(), "quadrants.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    PendingIntent alarm(Class<?> receiver) {
        // Finds the scheduled alarm whose PendingIntent targets the receiver's class, or null when
        // none is armed. fire() therefore needs an armed alarm.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
            if (a.operation != null && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a.operation;
        return null;
    }

    void fire(Class<?> receiver) throws Exception {
        alarm(receiver).send();
        idle();
    }

    void broadcast(Class<?> receiver, String action, int id) {
        // Both id extras are set, so a receiver reading either one gets the widget.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, receiver))
                .putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
    }

    void update(int id) {
        broadcast(MyWidget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap drawn(int id) {
        return ((BitmapDrawable) ((ImageView) widgetView(id, R.id.bitmap)).getDrawable()).getBitmap();
    }

    int centre(int id) {
        Bitmap b = drawn(id);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    boolean shown(int id, int view) {
        return widgetView(id, view).getVisibility() == View.VISIBLE;
    }

    String key(int id, String suffix) {
        // Builds the per-image key for the current path, using "" when no path is stored.
        return id + "_" + prefs.getString(id + "_currentPath", "") + suffix;
    }

    void free(boolean temporary, long sinceChecked) {
        // goahead false makes the widget free. The check time is set sinceChecked ms in the past,
        // so expiry can be tested on either side of a limit.
        prefs.edit().putBoolean("goahead", false).putBoolean("go_ahead_temporary", temporary)
                .putLong("last_time_checking_go_ahead", System.currentTimeMillis() - sinceChecked).commit();
    }

    /** Dark pixels in the band where the first watermark line is written. */
    int watermark(int id) {
        Bitmap b = drawn(id);
        int n = 0;
        // Scans rows 30 to 69 with 15 px kept clear on each side. A pixel counts as dark when it
        // is nearly opaque and its three channels sum below 200.
        for (int y = 30; y < 70; y++)
            for (int x = 15; x < b.getWidth() - 15; x++) {
                int p = b.getPixel(x, y);
                if (Color.alpha(p) > 200 && Color.red(p) + Color.green(p) + Color.blue(p) < 200) n++;
            }
        return n;
    }

    static void assertColor(int expected, int actual) {
        // Compares the blue, green, red and alpha bytes one by one with a tolerance of 4, and
        // shows the actual colour in hex on failure.
        for (int shift = 0; shift <= 24; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 4);
    }

    /** Job 5: the host's update draws the current image with its zoom, centre, rotation and frame, checks the purchase once a day and re-arms the alarms. */
    @Test
    public void hostUpdateDrawsCurrentImageWithItsSettingsAndRearmsAlarms() throws Exception {
        int id = placeWidget(150, 150, 200, 200, quadrants());
        // Provides a resolvable billing service so the daily purchase check can bind. The
        // bound-connection count below proves the check ran.
        ResolveInfo playStore = new ResolveInfo();
        playStore.serviceInfo = new ServiceInfo();
        playStore.serviceInfo.packageName = "com.android.vending";
        playStore.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), playStore);
        // saved_day 0 matches no weekday, since DAY_OF_WEEK runs from 1 to 7, so this update does
        // the daily check.
        prefs.edit().putFloat(key(id, "_Image_Zoom"), 2).putFloat(key(id, "_CenterY_image"), 60)
                .putFloat(key(id, "_Rotation_Image"), 180).putInt(id + "frameColor", Color.MAGENTA)
                .putInt("saved_day", 0).putBoolean("slide", true).commit();
        // The alarm is cancelled first, so the assertion below shows the update armed it again.
        alarms().cancel(alarm(AlarmRefresher.class));
        update(id);
        Bitmap b = drawn(id);
        // Zoom 2 on the 100x100 image leaves fewer than 100 px drawn across.
        assertTrue(b.getWidth() < 100);
        assertColor(Color.BLUE, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        assertColor(Color.RED, b.getPixel(b.getWidth() / 2, b.getHeight() - 15));
        // The pixel 1 px from the left edge lies in the frame.
        assertColor(Color.MAGENTA, b.getPixel(1, b.getHeight() / 2));
        assertTrue(shown(id, R.id.big_layout_image));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), prefs.getInt("saved_day", 0));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(alarm(AlarmRefresher.class));
        assertNotNull(alarm(SlideShowRefresher.class));
        prefs.edit().putBoolean("slide", false).commit();
        update(id);
        assertNull(alarm(SlideShowRefresher.class));
        // Still one connection: saved_day now holds today, so the second update does not check
        // again.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Job 5: the refresh alarm armed by Configure redraws the widget with its black-and-white or sepia filter, in the quatrefoil shape, as a miniature when too small. */
    @Test
    public void refreshAlarmDrawsImageWithItsFilter() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100));
        assertColor(Color.RED, centre(id));
        prefs.edit().putBoolean(key(id, "_b_and_w"), true).commit();
        fire(AlarmRefresher.class);
        int grey = centre(id);
        // Red turns into a grey below 100 with equal channels.
        assertTrue(Color.red(grey) < 100);
        assertColor(Color.rgb(Color.red(grey), Color.red(grey), Color.red(grey)), grey);
        prefs.edit().putBoolean(key(id, "_b_and_w"), false).putBoolean(key(id, "_sepia"), true).commit();
        fire(AlarmRefresher.class);
        // This is sepia applied to pure red, within the tolerance of 4.
        assertColor(Color.rgb(125, 105, 85), centre(id));
        prefs.edit().putBoolean(key(id, "_sepia"), false).putString(id + "frame_shape", "quatrefoil").commit();
        fire(AlarmRefresher.class);
        assertColor(Color.RED, centre(id));
        // The quatrefoil shape leaves the corner transparent.
        assertEquals(0, Color.alpha(drawn(id).getPixel(2, 2)));
        // With stooringFiles set the resize does not redraw, so the miniature only appears once
        // the alarm fires.
        prefs.edit().putBoolean("stooringFiles", true).commit();
        resize(id, 80, 80, 100, 100);
        assertFalse(shown(id, R.id.full_screen_miniature_image));
        fire(AlarmRefresher.class);
        assertTrue(shown(id, R.id.full_screen_miniature_image));
        assertFalse(shown(id, R.id.big_layout_image));
    }

    /** Job 5: a large free widget shows the ad panel once 8 h passed since it was last shown, not before, and never for premium. */
    @Test
    public void largeFreeWidgetShowsAdEveryEightHours() throws Exception {
        int id = placeWidget(250, 220, 320, 300, image("red.png", Color.RED, 100, 100));
        free(false, 0);
        // A last showing 8 h minus a minute ago is not yet due.
        prefs.edit().putLong("last_time_showing_add", System.currentTimeMillis() - 8 * HOUR + MINUTE).commit();
        update(id);
        assertFalse(shown(id, R.id.add_layout_image));
        prefs.edit().putLong("last_time_showing_add", System.currentTimeMillis() - 8 * HOUR - MINUTE).commit();
        update(id);
        assertTrue(shown(id, R.id.add_layout_image));
        assertFalse(shown(id, R.id.start_image));
        // Showing the panel stores the current time as the last showing.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_time_showing_add", 0) < MINUTE);
        // goahead marks premium, so no panel appears even with the last showing at 0.
        prefs.edit().putBoolean("goahead", true).putLong("last_time_showing_add", 0).commit();
        update(id);
        assertFalse(shown(id, R.id.add_layout_image));
    }

    /** Job 6: a resize stores the four sizes and redraws for them (miniature when too small), but not while files are being stored. */
    @Test
    public void resizeStoresSizeAndRedrawsForIt() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100));
        // 80/90/100/110 lies below all four small thresholds.
        resize(id, 80, 90, 100, 110);
        assertEquals(80, prefs.getInt(id + "widgetWidthMin", 0));
        assertEquals(90, prefs.getInt(id + "widgetHeightMin", 0));
        assertEquals(100, prefs.getInt(id + "widgetWidthMax", 0));
        assertEquals(110, prefs.getInt(id + "widgetHeightMax", 0));
        assertTrue(shown(id, R.id.full_screen_miniature_image));
        assertFalse(shown(id, R.id.big_layout_image));
        resize(id, 150, 150, 200, 200);
        assertFalse(shown(id, R.id.full_screen_miniature_image));
        assertTrue(shown(id, R.id.big_layout_image));
        prefs.edit().putBoolean("stooringFiles", true).commit();
        resize(id, 80, 80, 100, 100);
        assertEquals(80, prefs.getInt(id + "widgetWidthMin", 0));
        // The size is stored but not redrawn while stooringFiles is set.
        assertFalse(shown(id, R.id.full_screen_miniature_image));
        // A scaled copy between one and two screens of bytes is not shrunk: the crop keeps the widget's shape.
        int large = placeWidget(150, 150, 200, 200, image("wide.png", Color.YELLOW, 600, 400), image("blue.png", Color.BLUE, 100, 100));
        resize(large, 300, 280, 400, 360);
        // 299 x 359 is one short of the minimum width 300 and of the maximum height 360.
        assertEquals(299, drawn(large).getWidth());
        assertEquals(359, drawn(large).getHeight());
    }

    /** Job 7: enabling enqueues the pending work, deleting a widget clears its keys and files, disabling keeps only "goahead" and cancels alarms and work. */
    @Test
    public void removalClearsWidgetAndDisablingClearsAll() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100), image("blue.png", Color.BLUE, 100, 100));
        broadcast(MyWidget.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED, id);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("always_pending_work").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // goahead is set here so the disable below can be seen to keep it.
        prefs.edit().putBoolean("goahead", true).putBoolean("slide", true).commit();
        update(id);
        assertNotNull(alarm(SlideShowRefresher.class));
        File folder = new File(app.getApplicationInfo().dataDir + "/" + id);
        String zoomKey = key(id, "_Image_Zoom");
        assertTrue(prefs.contains(zoomKey));
        broadcast(MyWidget.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        // The folder itself remains; only its files are gone.
        assertEquals(0, folder.list().length);
        for (String k : new String[]{zoomKey, id + "frameWidth", id + "frameColor", id + "frame_shape", id + "widgetWidthMin", id + "widgetHeightMax"})
            assertFalse(k, prefs.contains(k));
        broadcast(MyWidget.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
        // goahead is the only key left.
        assertEquals(1, prefs.getAll().size());
        assertTrue(prefs.getBoolean("goahead", false));
        assertNull(alarm(AlarmRefresher.class));
        assertNull(alarm(SlideShowRefresher.class));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("always_pending_work").get().get(0).getState());
    }

    /** Job 12: the slideshow alarm moves the widget to its next image; with "slide" off nothing moves. */
    @Test
    public void slideshowAlarmMovesToNextImage() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100), image("blue.png", Color.BLUE, 100, 100));
        prefs.edit().putBoolean("slide", true).commit();
        update(id);
        fire(SlideShowRefresher.class);
        // The slideshow step runs in a worker, so the test waits for both the new path and the
        // redraw.
        waitFor(() -> prefs.getString(id + "_currentPath", "").endsWith("blue.png") && Color.blue(centre(id)) > 200);
        assertTrue(prefs.getString(id + "_currentPath", "").endsWith("blue.png"));
        assertColor(Color.BLUE, centre(id));
        prefs.edit().putBoolean("slide", false).commit();
        // Counted before the broadcast; an unchanged count shows no worker was enqueued with slide
        // off.
        int runs = WorkManager.getInstance(app).getWorkInfosByTag(NavigateImageWorker.class.getName()).get().size();
        broadcast(SlideShowRefresher.class, null, id);
        assertEquals(runs, WorkManager.getInstance(app).getWorkInfosByTag(NavigateImageWorker.class.getName()).get().size());
        assertTrue(prefs.getString(id + "_currentPath", "").endsWith("blue.png"));
    }

    /** Job 13: after a reboot the enabled boot receiver re-arms the refresh and slideshow alarms, and the refresh draws the widget again. */
    @Test
    public void bootRearmsAlarmsAndWidgetIsDrawnAgain() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100));
        ComponentName boot = new ComponentName(app, StartMyServiceAtBootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        // Cancelled so that only the boot receiver can have armed it again; fire() below needs it
        // armed.
        alarms().cancel(alarm(AlarmRefresher.class));
        prefs.edit().putBoolean("slide", true).putInt(id + "frameColor", Color.MAGENTA).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(alarm(SlideShowRefresher.class));
        fire(AlarmRefresher.class);
        assertColor(Color.MAGENTA, drawn(id).getPixel(1, drawn(id).getHeight() / 2));
    }

    /** Rule: too small below 119/131/119/183 (min w/h, max w/h), large from 224/206/302/284; edges at and one below. */
    @Test
    public void tooSmallAndLargeThresholds() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100));
        free(false, 0);
        // The order is min width, min height, max width, max height. Round -1 uses the exact
        // values, and each other round lowers one of them by 1.
        int[] small = {119, 131, 119, 183}, large = {224, 206, 302, 284};
        for (int i = -1; i < 4; i++) {
            int[] s = small.clone(), l = large.clone();
            if (i >= 0) {
                s[i]--;
                l[i]--;
            }
            resize(id, s[0], s[1], s[2], s[3]);
            // Any one size below its small threshold gives the miniature; the exact thresholds do
            // not.
            assertEquals("small " + i, i >= 0, shown(id, R.id.full_screen_miniature_image));
            resize(id, l[0], l[1], l[2], l[3]);
            // Reset so the ad can show again in each round; only the exact large sizes bring it.
            prefs.edit().putLong("last_time_showing_add", 0).putBoolean(id + "addVisibility_image", false).commit();
            update(id);
            assertEquals("large " + i, i < 0, shown(id, R.id.add_layout_image));
        }
    }

    /** Rule: the watermark is drawn for a free widget, not for a new widget (temporary unlock) nor for premium ("goahead"). */
    @Test
    public void watermarkOnlyForFreeWidget() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("white.png", Color.WHITE, 100, 100));
        // A newly placed widget starts on the temporary unlock, so there is no watermark yet.
        assertEquals(0, watermark(id));
        free(false, 0);
        update(id);
        assertTrue(watermark(id) > 50);
        prefs.edit().putBoolean("goahead", true).commit();
        update(id);
        assertEquals(0, watermark(id));
    }

    /** Rule: the temporary unlock is kept until its hours have passed, then expires (update and refresh alarm). */
    @Test
    public void temporaryUnlockExpiresAfterItsHours() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("white.png", Color.WHITE, 100, 100));
        // The interval is 9 h by default after placement.
        int hours = prefs.getInt("interval_for_watermark_to_come_back_hours", 0);
        assertEquals(9, hours);
        for (int refresher = 0; refresher < 2; refresher++) {
            // Round 0 uses the host update and round 1 the refresh alarm. Checked a minute short
            // of the hours, the unlock stays.
            free(true, hours * HOUR - MINUTE);
            if (refresher == 0) update(id); else fire(AlarmRefresher.class);
            assertTrue(prefs.getBoolean("go_ahead_temporary", false));
            assertEquals(0, watermark(id));
            free(true, hours * HOUR + MINUTE);
            if (refresher == 0) update(id); else fire(AlarmRefresher.class);
            assertFalse(prefs.getBoolean("go_ahead_temporary", true));
            assertTrue(watermark(id) > 50);
        }
    }

    /** Rule: a missing file shows the placeholder (full placeholder when too small); no storage permission starts DialogActivity for "storage". */
    @Test
    public void missingFileAndMissingPermission() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("red.png", Color.RED, 100, 100));
        // Deleting the current file drives the placeholder path.
        assertTrue(new File(prefs.getString(id + "_currentPath", "")).delete());
        fire(AlarmRefresher.class);
        assertTrue(shown(id, R.id.document_neselectat_layout_image));
        assertFalse(shown(id, R.id.bitmap));
        assertTrue(shown(id, R.id.big_layout_image));
        // Resized while stooringFiles is set, so no redraw happens until the update below.
        prefs.edit().putBoolean("stooringFiles", true).commit();
        resize(id, 80, 80, 100, 100);
        prefs.edit().putBoolean("stooringFiles", false).commit();
        update(id);
        assertTrue(shown(id, R.id.document_neselectat_layout_image));
        // Too small with a missing file shows only the placeholder, with neither the big layout
        // nor the miniature.
        assertFalse(shown(id, R.id.big_layout_image));
        assertFalse(shown(id, R.id.full_screen_miniature_image));
        // With storage denied, both the update and the refresh alarm start DialogActivity with
        // "storage".
        shadowOf(app).denyPermissions(WidgetImageHelper.getStoragePermission());
        for (int refresher = 0; refresher < 2; refresher++) {
            if (refresher == 0) update(id); else fire(AlarmRefresher.class);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("storage", started.getStringExtra("permission"));
        }
    }
}
