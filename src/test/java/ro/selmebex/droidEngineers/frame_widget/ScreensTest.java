package ro.selmebex.droidEngineers.frame_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import billing.BillingManager;

/**
 * Each test drives the screens as the host would, using AppTestBase's WorkManager, permissions and
 * widget placement.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    private ActivityController<Configure> configure(int id) {
        return Robolectric.buildActivity(Configure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
    }

    private int newWidget() {
        return shadowOf(widgets).createWidget(MyWidget.class, R.layout.my_widget);
    }

    /**
     * The widget's folder as PickFile_Api30 builds it: dataDir/widgetId.
     */
    private File folder(int id) {
        return new File(app.getApplicationInfo().dataDir, String.valueOf(id));
    }

    private Bitmap drawn(int id) {
        // The bitmap that MyWidget set on the widget's R.id.bitmap view.
        return ((BitmapDrawable) ((ImageView) widgetView(id, R.id.bitmap)).getDrawable()).getBitmap();
    }

    private static void assertColor(int expected, Bitmap bitmap) {
        // Only the centre pixel counts, so a frame or watermark near the edges does not disturb
        // it.
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Checks blue, green and red within 11 each and ignores alpha. Expected 0xFFFF0000 against
        // an actual 0xFFF40203 passes with differences 11, 2 and 3.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 12);
    }

    /** The watermark is black text near the top-left of the drawn bitmap. */
    private boolean hasWatermark(int id) {
        Bitmap b = drawn(id);
        // Searches only the top-left quarter of the bitmap.
        for (int y = 0; y < b.getHeight() / 2; y++)
            for (int x = 0; x < b.getWidth() / 2; x++) {
                int p = b.getPixel(x, y);
                // Near-opaque and near-black means alpha above 200 and the three channels summing
                // under 100, which a red or blue image never meets.
                if (Color.alpha(p) > 200 && Color.red(p) + Color.green(p) + Color.blue(p) < 100) return true;
            }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String alarmTarget() {
        // The component of the next alarm to go off. With no alarm scheduled,
        // peekNextScheduledAlarm returns null and this throws.
        return shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName();
    }

    private BuyFullVersion purchaseScreen(int id) {
        // NEW_TASK, as for a start from a context that is not an activity.
        return Robolectric.buildActivity(BuyFullVersion.class, new Intent(app, BuyFullVersion.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("widgetID", id)).setup().get();
    }

    /** Job 1: the launcher opens MainActivity: start-up components initialised, intro video playing, legal notice in a browser. */
    @Test
    public void launcherOpensMainActivity() throws Exception {
        // Drops the WorkManager set up by startHost, so only MainActivity's start can create one.
        stopHost();
        // Lets MainActivity's start-up run AppInitializer afresh.
        setStatic(AppInitializer.class, "sInstance", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Fails when MainActivity did not initialise WorkManager.
        assertNotNull(WorkManager.getInstance(app));
        ShadowVideoView video = shadowOf((VideoView) main.findViewById(R.id.start_video));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        Uri uri = Uri.parse(video.getVideoURIString());
        assertEquals(PACKAGE, uri.getAuthority());
        // The video Uri names the resource by its numeric id, held in the last path segment.
        int raw = Integer.parseInt(uri.getLastPathSegment());
        assertEquals("raw/intro", app.getResources().getResourceTypeName(raw) + "/" + app.getResources().getResourceEntryName(raw));
        main.findViewById(R.id.legal_notice).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://app-maker.example/legal-notice-frame-widget", next.getDataString());
    }

    /** Job 2: Configure shows both choices; a choice saves the widget's defaults, arms the refresh alarm, enables the boot receiver and opens the picker. */
    @Test
    public void configureSavesDefaultsAndOpensPicker() {
        int id = newWidget();
        ActivityController<Configure> controller = configure(id);
        Configure c = controller.get();
        assertEquals(View.VISIBLE, c.findViewById(R.id.camera_immage_button).getVisibility());
        c.findViewById(R.id.pdf_epub_image_button).performClick();
        // Defaults saved by the choice: frame 10 wide, white, wood texture and rectangle shape; a
        // 9-hour temporary unlock; a 1800000 ms slideshow interval.
        assertEquals(10, prefs.getInt(id + "frameWidth", 0));
        assertEquals(Color.WHITE, prefs.getInt(id + "frameColor", 0));
        assertEquals(R.drawable.cropped_wood058, prefs.getInt(id + "texture_model", 0));
        assertEquals("rectangle", prefs.getString(id + "frame_shape", null));
        assertTrue(prefs.getBoolean("go_ahead_temporary", false));
        assertEquals(9, prefs.getInt("interval_for_watermark_to_come_back_hours", 0));
        assertEquals(1800000, prefs.getInt("slide_interval", 0));
        assertEquals(AlarmRefresher.class.getName(), alarmTarget());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, StartMyServiceAtBootReceiver.class)));
        Intent picker = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(PickFile_Api30.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getIntExtra("widgetID", 0));
        // Closing Configure must not make the user premium.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("goahead", false));
    }

    /** Job 3: two images picked for a new widget are stored with thumbnails, the first is current and drawn, Configure answers RESULT_OK. */
    @Test
    public void pickedImagesAreStoredAndDrawn() throws Exception {
        int id = newWidget();
        Configure c = configure(id).get();
        c.findViewById(R.id.pdf_epub_image_button).performClick();
        // Two 400x400 PNGs, so each thumbnail is scaled by 300/400 to 300x300.
        pick(shadowOf(c), image("a.png", Color.RED, 400, 400), image("b.png", Color.BLUE, 400, 400));
        for (String name : new String[]{"a.png", "b.png"}) {
            assertTrue(name, new File(folder(id), name).isFile());
            assertTrue(name, new File(folder(id), "thumbnails/" + name).isFile());
        }
        // The first picked image becomes current.
        assertEquals(new File(folder(id), "a.png").getAbsolutePath(), prefs.getString(id + "_currentPath", null));
        assertColor(Color.RED, drawn(id));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /** Job 2/3 rule: a cancelled system picker stores nothing and Configure answers RESULT_CANCELED with the widget id. */
    @Test
    public void cancelledPickerStoresNothing() throws Exception {
        int id = newWidget();
        Configure c = configure(id).get();
        c.findViewById(R.id.pdf_epub_image_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(c).getNextStartedActivityForResult();
        Activity picker = start(started.intent);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        // A cancelled picker answers with no data intent.
        shadowOf(picker).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        shadowOf(c).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertNull(prefs.getString(id + "_currentPath", null));
        // listFiles gives null when the folder is absent. File::isFile leaves out the thumbnails
        // folder, which storeImages creates even for an empty pick.
        File[] stored = folder(id).listFiles(File::isFile);
        assertTrue(stored == null || stored.length == 0);
    }

    /** Job 2 rule: without storage permission Configure asks for it; granted it shows the choices, refused it explains (rationale) or offers the app settings. */
    @Test
    public void refusedStorageShowsRationaleOrSettings() {
        String storage = WidgetImageHelper.getStoragePermission();
        shadowOf(app).denyPermissions(storage);
        // With storage denied, Configure requests it at once and shows no choices.
        Configure c = configure(newWidget()).get();
        assertNull(c.findViewById(R.id.pdf_epub_image_button));
        assertEquals(storage, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
        // A granted answer builds the screen with the choices.
        c.onRequestPermissionsResult(0, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(c.findViewById(R.id.pdf_epub_image_button));

        // With rationale allowed, a refusal shows the explanation, and its positive button asks
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        c.onRequestPermissionsResult(0, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_supliment_explanation), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        Object firstRequest = shadowOf(c).getLastRequestedPermission();
        rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object shows the permission was asked for a second time.
        assertTrue(firstRequest != shadowOf(c).getLastRequestedPermission());

        // Without rationale, the dialog offers the app settings; its neutral button opens them and
        // closes Configure.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        c.onRequestPermissionsResult(0, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_dont_ask_again_configuration), ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + PACKAGE, next.getDataString());
        assertTrue(c.isFinishing());
    }

    /** Job 2 rule: the camera choice without camera permission opens DialogActivity for "camera", not the camera. */
    @Test
    public void cameraChoiceWithoutPermissionOpensDialog() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Configure c = configure(newWidget()).get();
        c.findViewById(R.id.camera_immage_button).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("camera", next.getStringExtra("permission"));
        // Nothing else is started, the camera included.
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    /** Job 4: the camera choice takes a photo; the camera app's full-size photo is stored with a thumbnail, made current and drawn; Configure gets RESULT_OK. */
    @Test
    public void takenPhotoIsStoredAndDrawn() throws Exception {
        int id = newWidget();
        Configure c = configure(id).get();
        c.findViewById(R.id.camera_immage_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(TakePhoto.class.getName(), started.intent.getComponent().getClassName());
        Activity takePhoto = start(started.intent);
        Intent request = shadowOf(takePhoto).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // 1200x900, so only the thumbnail is scaled (to 400x300), and the width of 1200 below
        // proves the stored file is the full photo.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // Needed before writing through EXTRA_OUTPUT, which is a FileProvider Uri.
        fileProvider();
        try (OutputStream out = app.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers without a data intent; TakePhoto reads only its own file.
        shadowOf(takePhoto).receiveResult(request, Activity.RESULT_OK, null);
        File file = new File(prefs.getString(id + "_currentPath", ""));
        assertEquals(folder(id), file.getParentFile());
        // The stored name comes from the cache file, photo_<time>.jpg.
        assertTrue(file.getName(), file.getName().startsWith("photo_") && file.isFile());
        assertEquals(1200, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(new File(folder(id), "thumbnails/" + file.getName()).isFile());
        assertColor(Color.GREEN, drawn(id));
        shadowOf(c).receiveResult(started.intent, shadowOf(takePhoto).getResultCode(), shadowOf(takePhoto).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    /** Job 14: the purchase screen shows both offers; Temporary after an expired unlock grants it for one hour less and redraws without watermark or upgrade. */
    @Test
    public void temporaryOfferUnlocksAndRedraws() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("t.png", Color.RED, 300, 300));
        // An unlock that ran out 10 hours ago under the default 9-hour interval.
        // "go_ahead_temporary" false brings back the upgrade button and the watermark.
        prefs.edit().putBoolean("go_ahead_temporary", false).putString("formattedPrice", "4.99 EUR")
                .putLong("last_time_checking_go_ahead", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(10)).commit();
        // The same size again, only to make the widget redraw with the new settings.
        resize(id, 150, 150, 200, 200);
        assertEquals(View.VISIBLE, widgetView(id, R.id.upgrade_for_dolars).getVisibility());
        assertTrue(hasWatermark(id));
        BuyFullVersion buy = purchaseScreen(id);
        assertTrue(text(buy, R.id.text_premium).contains("PREMIUM"));
        assertTrue(text(buy, R.id.one_time_fee).contains("4.99 EUR"));
        // The offer names the current interval.
        assertTrue(text(buy, R.id.text_temporary).contains("9 hours"));
        // This button takes the Temporary offer.
        buy.findViewById(R.id.cancel_prchs_full).performClick();
        assertTrue(prefs.getBoolean("go_ahead_temporary", false));
        // Each new temporary unlock lasts one hour less, so 9 becomes 8.
        assertEquals(8, prefs.getInt("interval_for_watermark_to_come_back_hours", 0));
        assertEquals(View.GONE, widgetView(id, R.id.upgrade_for_dolars).getVisibility());
        assertFalse(hasWatermark(id));
        assertTrue(buy.isFinishing());
    }

    /** Job 14 rule: the temporary hours shrink after an expired unlock but never below 1. */
    @Test
    public void temporaryHoursNeverBelowOne() {
        // The interval is already at 1 hour and ran out 2 hours ago.
        long expired = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
        prefs.edit().putInt("interval_for_watermark_to_come_back_hours", 1).putLong("last_time_checking_go_ahead", expired).commit();
        purchaseScreen(newWidget()).findViewById(R.id.cancel_prchs_full).performClick();
        assertEquals(1, prefs.getInt("interval_for_watermark_to_come_back_hours", 0));
        // The unlock starts anew from now.
        assertTrue(prefs.getLong("last_time_checking_go_ahead", 0) > expired);
        assertTrue(prefs.getBoolean("go_ahead_temporary", false));
    }

    /** Job 14 rule: Buy without network only asks to go online; with network the unpaid billing answer leaves "goahead" false. */
    @Test
    public void buyNeedsNetworkAndStaysUnpaid() {
        int id = newWidget();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BuyFullVersion offline = purchaseScreen(id);
        offline.findViewById(R.id.prchs_full_activity).performClick();
        assertEquals(app.getString(R.string.activate_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("go_ahead_temporary", false));
        assertTrue(offline.isFinishing());

        // Restores the network that was active before.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        BuyFullVersion online = purchaseScreen(id);
        online.findViewById(R.id.prchs_full_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("goahead", false));
        // Only the offline toast was shown; the online path shows none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(online.isFinishing());
    }

    /** Job 14: a purchase that billing reports after Buy makes the user premium ("goahead"). */
    @Test
    public void reportedPurchaseMakesUserPremium() {
        // Billing reports this product as bought once Buy is pressed.
        BillingManager.simulatePurchaseForTest("update_to_premium_13.10.2021");
        purchaseScreen(newWidget()).findViewById(R.id.prchs_full_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("goahead", false));
    }

    /** The app's FileProvider, which Robolectric does not start. */
    private void fileProvider() {
        // Built from the manifest entry with its meta-data, so the provider reads its paths
        // configuration.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(PACKAGE + ".fileprovider", PackageManager.GET_META_DATA));
    }

    private Intent sent(Activity activity) {
        // ShareFile wraps its ACTION_SEND in a chooser and finishes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(activity.isFinishing());
        return send;
    }

    /** Job 15: "share" offers the widget's image to other apps through the chooser; "tell_other" sends the app's link. */
    @Test
    public void shareSendsImageAndTellOtherSendsLink() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("s.png", Color.RED, 100, 100));
        fileProvider();
        // Any source other than "tell_other" shares the file at "path_of_file".
        Intent send = sent(start(new Intent(app, ShareFile.class).putExtra("widgetID", id).putExtra("source_of_intent", "widget")
                .putExtra("path_of_file", prefs.getString(id + "_currentPath", null))));
        assertEquals("image/*", send.getType());
        try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // A width of 100 shows the stream is the stored image itself.
            assertEquals(100, BitmapFactory.decodeStream(in).getWidth());
        }
        send = sent(start(new Intent(app, ShareFile.class).putExtra("widgetID", id).putExtra("source_of_intent", "tell_other")));
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + PACKAGE));
    }

    /** Job 16: DialogActivity explains storage or camera, opens the app settings, cancels, and with registerAlarm=2 re-arms the refresh alarm. */
    @Test
    public void dialogExplainsOpensSettingsAndRearmsAlarm() throws Exception {
        DialogActivity storage = start(new Intent(app, DialogActivity.class).putExtra("permission", "storage"));
        assertEquals(app.getString(R.string.message_activity_dialog), text(storage, R.id.text));
        // Without "registerAlarm" no alarm is armed.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        storage.findViewById(R.id.go_to_settings).performClick();
        Intent next = shadowOf(storage).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + PACKAGE, next.getDataString());
        assertTrue(storage.isFinishing());

        DialogActivity camera = start(new Intent(app, DialogActivity.class).putExtra("permission", "camera").putExtra("registerAlarm", 2));
        assertEquals(app.getString(R.string.message_activity_dialog_camera), text(camera, R.id.text));
        // "registerAlarm" 2 arms the refresh alarm.
        assertEquals(AlarmRefresher.class.getName(), alarmTarget());
        camera.findViewById(R.id.cancel).performClick();
        assertTrue(camera.isFinishing());
        // Cancel only closes the dialog.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    /** Job 17 and Job 3: the missing-file screen names the file, reopens the picker for the same widget (which stores and draws the new pick), and cancels. */
    @Test
    public void fileNotFoundNamesFileAndReopensPicker() throws Exception {
        int id = placeWidget(150, 150, 200, 200, image("gone.png", Color.RED, 100, 100));
        String path = prefs.getString(id + "_currentPath", null);
        // The stored copy is removed, as if the user had deleted it.
        assertTrue(new File(path).delete());
        Intent message = new Intent(app, FileNotFoundExceptionMessage.class).putExtra("file_path", path).putExtra("widgetID", id);
        FileNotFoundExceptionMessage fnf = start(message);
        // The message quotes the bare file name, not the path.
        assertTrue(text(fnf, R.id.text_fnf).contains("\"gone.png\""));
        fnf.findViewById(R.id.open_browser_fnf).performClick();
        assertTrue(fnf.isFinishing());
        Intent next = shadowOf(fnf).getNextStartedActivity();
        assertEquals(NewFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("widgetID", 0));
        Activity picker = start(next);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A single pick answered through getData only.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("new.png", Color.BLUE, 100, 100))));
        // The new pick replaces the missing file as the current image.
        assertEquals(new File(folder(id), "new.png").getAbsolutePath(), prefs.getString(id + "_currentPath", null));
        assertColor(Color.BLUE, drawn(id));

        FileNotFoundExceptionMessage again = start(message);
        // Clears earlier starts so the check below sees only what Cancel starts.
        shadowOf(again).clearNextStartedActivities();
        again.findViewById(R.id.cancel_action_fnf).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
