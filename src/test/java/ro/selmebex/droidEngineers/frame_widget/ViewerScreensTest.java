package ro.selmebex.droidEngineers.frame_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest extends AppTestBase {
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    int id;

    @Before
    public void resetViewer() {
        // These statics outlive one activity, so each test starts with controls shown, no timer
        // running and no alarms recorded.
        FullScreenImage.controlsVisible = true;
        FullScreenImage.timerRunning = false;
        ShadowAlarmManager.reset();
    }

    int place(int minW, int minH, int maxW, int maxH) throws Exception {
        File[] files = new File[COLORS.length];
        // Each image is 60×40 and filled with COLORS[i], which lets colorOf map a path back to its
        // colour.
        for (int i = 0; i < files.length; i++) files[i] = image("img" + i + ".png", COLORS[i], 60, 40);
        return id = placeWidget(minW, minH, maxW, maxH, files);
    }

    String current() {
        return prefs.getString(id + "_currentPath", null);
    }

    static int center(View view) {
        Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static int colorOf(String path) {
        // Image names end in a digit and ".png", so the fifth character from the end indexes
        // COLORS. For example, "img2.png" gives '2' and so BLUE. This only works while there are
        // fewer than ten colours.
        return COLORS[path.charAt(path.length() - 5) - '0'];
    }

    ActivityController<FullScreenImage> fullScreen() {
        return fullScreen(current());
    }

    ActivityController<FullScreenImage> fullScreen(String path) {
        return Robolectric.buildActivity(FullScreenImage.class, new Intent(app, FullScreenImage.class)
                .putExtra("path", path).putExtra("widgetID", id)).setup();
    }

    static ViewPager2 pager(Activity a) {
        return a.findViewById(R.id.viewpager);
    }

    static View page(ViewPager2 pager, int position) {
        // ViewPager2 keeps its pages in an inner RecyclerView. A page that is not laid out has no
        // view holder, so callers idle the looper first.
        RecyclerView rv = (RecyclerView) pager.getChildAt(0);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photo_view);
    }

    void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Intent clicked(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        // Consumes the next started intent, so each click must be checked right after it.
        return shadowOf(app).getNextStartedActivity();
    }

    float rotation() {
        // -1 marks that no rotation was ever saved for the current image.
        return prefs.getFloat(id + "_" + current() + "_Rotation_Image", -1);
    }

    /** Job 9: the viewer opens on the current image, a swipe plus pause re-points and redraws the widget, controls fade, options open their screens for the shown image and share brings the controls back, a new file reopens the viewer on it; without a widget id it pauses safely. */
    @Test
    public void fullScreenShowsSwipesAndOpensOptions() throws Exception {
        place(250, 220, 320, 300);
        // Moves the stored "time" back 20 days (20 × 86,400,000 ms). The later check on
        // "lastTimeAskingReview" after the fade relies on this.
        prefs.edit().putLong("time", System.currentTimeMillis() - 20L * 86400000).commit();
        ActivityController<FullScreenImage> c = fullScreen();
        FullScreenImage fs = c.get();
        ViewPager2 vp = pager(fs);
        assertEquals(colorOf(current()), center(page(vp, vp.getCurrentItem())));
        // Uses the next page if there is one, otherwise the previous page, so the swipe always
        // lands on a different image.
        int next = vp.getCurrentItem() + 1 < vp.getAdapter().getItemCount() ? vp.getCurrentItem() + 1 : vp.getCurrentItem() - 1;
        vp.setCurrentItem(next, false);
        shadowOf(Looper.getMainLooper()).idle();
        int shown = center(page(vp, vp.getCurrentItem()));
        // Until the viewer pauses, the widget still points at the old image. Only pausing
        // re-points it.
        assertNotEquals(colorOf(current()), shown);
        c.pause();
        assertEquals(shown, colorOf(current()));
        assertEquals(shown, center(widgetView(id, R.id.bitmap)));

        View start = fs.findViewById(R.id.start_full_screen_image);
        // Controls are still visible after 2 s and gone by 7 s.
        idle(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        idle(5);
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertTrue(prefs.getLong("lastTimeAskingReview", 0) > 0);

        c.resume();
        start.performClick();
        assertEquals(View.VISIBLE, fs.findViewById(R.id.options_layout_full_screen).getVisibility());
        fs.findViewById(R.id.rotateRight_image).performClick();
        assertEquals(90f, rotation(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap turned = ((BitmapDrawable) ((ImageView) page(vp, vp.getCurrentItem())).getDrawable()).getBitmap();
        // The sources are landscape (60×40), so after a quarter turn the page must be taller than
        // wide.
        assertTrue(turned.getHeight() > turned.getWidth());
        fs.findViewById(R.id.rotateLeft_image).performClick();
        fs.findViewById(R.id.rotateLeft_image).performClick();
        // Rotation wraps within 0..360: from 90, two left turns give 0 and then 270.
        assertEquals(270f, rotation(), 0);
        // Swiping away from the widget's current image shows that share and settings take the page
        // on screen, not the stored current path.
        vp.setCurrentItem(vp.getCurrentItem() == 0 ? 1 : 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        int swiped = center(page(vp, vp.getCurrentItem()));
        int[] buttons = {R.id.new_file, R.id.takePhoto, R.id.share_file_full_screen, R.id.settings_full_screen,
                R.id.purchs_full_screen, R.id.upgrade_for_dolars};
        Class<?>[] targets = {NewFileActivity.class, TakePhoto.class, ShareFile.class, ColorPicker.class,
                BuyFullVersion.class, BuyFullVersion.class};
        Intent[] opened = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            opened[i] = clicked(fs, buttons[i]);
            assertEquals(targets[i].getName(), opened[i].getComponent().getClassName());
        }
        assertEquals(swiped, colorOf(opened[2].getStringExtra("path_of_file")));
        assertEquals(swiped, colorOf(opened[3].getStringExtra("path_of_file")));
        // Share brings the controls back.
        idle(2);
        assertEquals(View.VISIBLE, start.getVisibility());

        Activity picker = start(opened[0]);
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image("new.png", Color.YELLOW, 60, 40))));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenImage.class.getName(), back.getComponent().getClassName());
        // The picked file is copied into the widget's own folder under its original name.
        assertEquals(app.getApplicationInfo().dataDir + "/" + id + "/new.png", back.getStringExtra("path"));
        assertEquals(id, back.getIntExtra("widgetID", -1));
        assertTrue(back.getBooleanExtra("file_changed_from_fullscreen", false));
        ViewPager2 reopened = pager(start(back));
        assertEquals(Color.YELLOW, center(page(reopened, reopened.getCurrentItem())));
        fs.findViewById(R.id.thumbnail_view).performClick();
        assertEquals(ThumbnailActivity.class.getName(),
                shadowOf(fs).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // No extras means no widget id, and pausing must still not throw.
        Robolectric.buildActivity(FullScreenImage.class).setup().pause();
    }

    /** Job 9/18: free users get the banner slot, watermark and upgrade; the temporary unlock drops the watermark; premium drops all. */
    @Test
    public void fullScreenGatesAdsAndWatermark() throws Exception {
        place(150, 150, 200, 200);
        int[] views = {R.id.adContainer, R.id.watermark, R.id.upgrade_for_dolars};
        // Rows are free, temporary unlock and premium. Columns follow the order of views.
        int[][] expected = {{View.VISIBLE, View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.GONE, View.GONE},
                {View.GONE, View.GONE, View.GONE}};
        for (int mode = 0; mode < 3; mode++) {
            prefs.edit().putBoolean("go_ahead_temporary", mode == 1).putBoolean("goahead", mode == 2).commit();
            FullScreenImage fs = fullScreen().get();
            for (int v = 0; v < views.length; v++)
                assertEquals("mode " + mode + " view " + v, expected[mode][v], fs.findViewById(views[v]).getVisibility());
        }
    }

    View thumb(ThumbnailActivity t, int color) {
        RecyclerView rv = t.findViewById(R.id.rvAnimals);
        // Only rows that are laid out are searched. Returns null when no thumbnail has that centre
        // colour.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (center(rv.getChildAt(i).findViewById(R.id.thumb)) == color) return rv.getChildAt(i);
        return null;
    }

    File file(int color, String folder) {
        // Loops past the end of COLORS if the colour is not listed.
        int i = 0;
        while (COLORS[i] != color) i++;
        return new File(app.getApplicationInfo().dataDir + "/" + id + folder, "img" + i + ".png");
    }

    /** Job 10: grid from the viewer's thumbnails button; tap opens full screen, long press selects, delete removes the pair, back drops the page (turned before) and the viewer, its later pages re-pointed, still hands the shown image to the widget and turns it. */
    @Test
    public void thumbnailsOpenSelectDeleteAndReturn() throws Exception {
        place(250, 220, 320, 300);
        // The isFile filter leaves out the thumbnails folder. listFiles order is unspecified, so
        // this is just some image, not necessarily the current one.
        File[] listed = new File(app.getApplicationInfo().dataDir + "/" + id).listFiles(File::isFile);
        ActivityController<FullScreenImage> c = fullScreen(listed[1].getAbsolutePath());
        FullScreenImage fs = c.get();
        ViewPager2 vp = pager(fs);
        // Page 0 is turned before it is deleted, so the test also covers dropping a rotated page.
        vp.setCurrentItem(0, false);
        idle(1);
        fs.findViewById(R.id.rotateRight_image).performClick();
        // The images are one solid colour, so the centre colour survives the rotation.
        int other = center(page(vp, 0));
        vp.setCurrentItem(1, false);
        idle(1);
        int loaded = vp.getAdapter().getItemCount();
        fs.findViewById(R.id.thumbnail_view).performClick();
        c.pause();
        ShadowActivity.IntentForResult request = shadowOf(fs).getNextStartedActivityForResult();
        ThumbnailActivity t = start(request.intent);
        assertEquals(3, ((RecyclerView) t.findViewById(R.id.rvAnimals)).getChildCount());
        String currentPath = current();

        thumb(t, other).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenImage.class.getName(), open.getComponent().getClassName());
        assertEquals(file(other, "").getAbsolutePath(), open.getStringExtra("path"));

        View row = thumb(t, other);
        row.performLongClick();
        idle(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_on).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.linearLayoutPopUp).getVisibility());
        t.findViewById(R.id.delete_selected).performClick();
        idle(1);
        // A second click after the selection has been cleared must delete nothing more, so two
        // rows remain.
        t.findViewById(R.id.delete_selected).performClick();
        assertFalse(file(other, "").exists());
        assertFalse(file(other, "/thumbnails").exists());
        assertEquals(2, ((RecyclerView) t.findViewById(R.id.rvAnimals)).getChildCount());
        // Deleting an image that is not current leaves the widget's path alone.
        assertEquals(currentPath, current());

        t.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // The thumbnail result is handed to the viewer by hand before it resumes.
        shadowOf(fs).receiveResult(request.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        c.resume();
        idle(1);
        assertEquals(loaded - 1, vp.getAdapter().getItemCount());
        // Samples pixel (1,1) of every loaded page bitmap. No remaining page may carry the deleted
        // image's colour.
        for (PageItem p : ((ImagePagerAdapter) vp.getAdapter()).images) assertNotEquals(other, p.bitmap.getPixel(1, 1));
        int shown = center(page(vp, vp.getCurrentItem()));
        c.pause();
        assertEquals(shown, colorOf(current()));
        c.resume();
        // 90 again shows that the turn given to the deleted page did not carry over to the image
        // now current.
        fs.findViewById(R.id.rotateRight_image).performClick();
        assertEquals(90f, rotation(), 0);
    }

    /** Job 10 rule: deleting the widget's current image re-points and redraws it; deleting the last ones shows its placeholder; a selection outlasts a pause and a recreate. */
    @Test
    public void deletingCurrentImageRepointsWidget() throws Exception {
        place(150, 150, 200, 200);
        ActivityController<ThumbnailActivity> tc = Robolectric.buildActivity(ThumbnailActivity.class,
                new Intent(app, ThumbnailActivity.class).putExtra("widgetID", id)).setup();
        ThumbnailActivity t = tc.get();
        String old = current();
        thumb(t, colorOf(old)).performLongClick();
        // The selection must survive a pause and resume before the delete.
        tc.pause().resume();
        t.findViewById(R.id.delete_selected).performClick();
        idle(1);
        assertFalse(new File(old).exists());
        assertNotEquals(old, current());
        assertTrue(new File(current()).exists());
        assertEquals(colorOf(current()), center(widgetView(id, R.id.bitmap)));

        RecyclerView rv = t.findViewById(R.id.rvAnimals);
        rv.getChildAt(0).performLongClick();
        idle(1);
        rv.getChildAt(1).performLongClick();
        // Recreating must keep both selections, so the next delete empties the widget.
        t = tc.recreate().get();
        rv = t.findViewById(R.id.rvAnimals);
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.check_on).getVisibility());
        t.findViewById(R.id.delete_selected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widgetView(id, R.id.document_neselectat_layout_image).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.bitmap).getVisibility());
        assertTrue(t.isFinishing());
    }

    ColorPicker colorPicker() {
        return Robolectric.buildActivity(ColorPicker.class, new Intent(app, ColorPicker.class)
                .putExtra("widgetID", id).putExtra("path_of_file", current())).setup().get();
    }

    Long slideAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Picks out the slideshow alarm among all scheduled ones. Returns its interval in ms, or
        // null if none exists.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (SlideShowRefresher.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a.interval;
        return null;
    }

    void pickFrom(int overlay, ColorPicker cp, int index, int count) {
        cp.findViewById(overlay).performClick();
        ViewGroup flow = ShadowDialog.getLatestDialog().findViewById(R.id.flowLayout);
        assertEquals(count, flow.getChildCount());
        flow.getChildAt(index).performClick();
    }

    static int edge(View preview) {
        Bitmap b = ((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap();
        // x = 2 lies inside the frame near the left edge, so it shows the frame's colour or
        // texture.
        return b.getPixel(2, b.getHeight() / 2);
    }

    int outsideCircle() {
        Bitmap b = ((BitmapDrawable) ((ImageView) widgetView(id, R.id.bitmap)).getDrawable()).getBitmap();
        // r is 0.4 of the shorter side, so the sampled corner lies 0.4 × √2 ≈ 0.57 of that side
        // from the centre. That is outside any circle that fits the bitmap, so it turns
        // transparent once the circle shape is saved.
        float r = Math.min(b.getWidth(), b.getHeight()) * 0.4f;
        return b.getPixel((int) (b.getWidth() / 2 - r), (int) (b.getHeight() / 2 - r));
    }

    /** Job 11: colour popup, width, texture, shape, filter and slideshow; the bottom button saves, redraws the widget and arms the alarm. */
    @Test
    public void colorPickerSavesRedrawsAndArmsSlideshow() throws Exception {
        place(250, 220, 320, 300);
        String path = current();
        assertEquals(255, Color.alpha(outsideCircle()));
        ColorPicker cp = colorPicker();
        cp.findViewById(R.id.click_overlay).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        String[] tags = {"hue", "saturation", "brightness", "alpha"};
        // Hue 240 at full saturation and brightness is pure blue.
        int[] values = {240, 100, 100, 255};
        for (int i = 0; i < tags.length; i++)
            ((SeekBar) popup.getWindow().getDecorView().findViewWithTag(tags[i])).setProgress(values[i]);
        ((android.app.AlertDialog) popup).getButton(Dialog.BUTTON_POSITIVE).performClick();
        View preview = cp.findViewById(R.id.monalisa);
        assertEquals(Color.BLUE, edge(preview));
        ((SeekBar) cp.findViewById(R.id.seekBar)).setProgress(40);
        // Texture 1 of 4 is the brick texture, and shape 2 of 7 is the circle.
        pickFrom(R.id.texture_click_overlay, cp, 1, 4);
        assertNotEquals(Color.BLUE, edge(preview));
        pickFrom(R.id.shape_click_overlay, cp, 2, 7);
        cp.findViewById(R.id.radio_sepia).performClick();
        cp.findViewById(R.id.switch1).performClick();
        // Turning the switch on arms the alarm at once, with a half-hour default.
        assertEquals(Long.valueOf(AlarmManager.INTERVAL_HALF_HOUR), slideAlarm());
        ((SeekBar) cp.findViewById(R.id.seekBarTime)).setProgress(45);
        cp.findViewById(R.id.bottom).performClick();

        assertEquals(25, prefs.getInt(id + "frameWidth", -1));
        assertEquals(Color.BLUE, prefs.getInt(id + "frameColor", 0));
        assertTrue(prefs.getBoolean(id + "use_texture", false));
        assertEquals(R.drawable.texture_brick, prefs.getInt(id + "texture_model", 0));
        assertEquals("circle", prefs.getString(id + "frame_shape", null));
        assertTrue(prefs.getBoolean(id + "_" + path + "_sepia", false));
        assertTrue(prefs.getBoolean("slide", false));
        assertEquals(45 * 60000, prefs.getInt("slide_interval", 0));
        assertEquals(Long.valueOf(45 * 60000), slideAlarm());
        assertEquals(0, Color.alpha(outsideCircle()));
        assertNotEquals(colorOf(path), center(widgetView(id, R.id.bitmap)));
        assertTrue(cp.isFinishing());
    }

    /** Job 11 rules: filters are exclusive per image, the interval stays within 5..180 min and the width within 0..25, slideshow off cancels the alarm. */
    @Test
    public void colorPickerFiltersExclusiveAndBounds() throws Exception {
        place(250, 220, 320, 300);
        String key = id + "_" + current();
        ColorPicker cp = colorPicker();
        cp.findViewById(R.id.radio_b_and_w).performClick();
        cp.findViewById(R.id.switch1).performClick();
        ((SeekBar) cp.findViewById(R.id.seekBarTime)).setProgress(1);
        cp.findViewById(R.id.bottom).performClick();
        assertTrue(prefs.getBoolean(key + "_b_and_w", false));
        // The default of true means this passes only if false was actually stored for the key.
        assertFalse(prefs.getBoolean(key + "_sepia", true));
        assertEquals(5 * 60000, prefs.getInt("slide_interval", 0));
        assertEquals(Long.valueOf(5 * 60000), slideAlarm());

        cp = colorPicker();
        // The reopened picker restores the filter saved for this image.
        assertEquals(R.id.radio_b_and_w, ((android.widget.RadioGroup) cp.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        cp.findViewById(R.id.radio_sepia).performClick();
        ((SeekBar) cp.findViewById(R.id.seekBarTime)).setProgress(500);
        cp.findViewById(R.id.bottom).performClick();
        assertFalse(prefs.getBoolean(key + "_b_and_w", true));
        assertTrue(prefs.getBoolean(key + "_sepia", false));
        assertEquals(180 * 60000, prefs.getInt("slide_interval", 0));

        cp = colorPicker();
        cp.findViewById(R.id.radio_none).performClick();
        ((SeekBar) cp.findViewById(R.id.seekBar)).setProgress(-3);
        // The slideshow is already on from the first save, so this click turns it off and cancels
        // the alarm.
        cp.findViewById(R.id.switch1).performClick();
        cp.findViewById(R.id.bottom).performClick();
        // Both defaults are true, so each filter key must hold a stored false.
        assertFalse(prefs.getBoolean(key + "_b_and_w", true) || prefs.getBoolean(key + "_sepia", true));
        assertEquals(0, prefs.getInt(id + "frameWidth", -1));
        assertFalse(prefs.getBoolean("slide", true));
        assertNull(slideAlarm());
    }
}
