package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one or more images for widget "widgetID" with the system picker, stores
 * them in the widget's folder (dataDir/widgetId, thumbnails in dataDir/widgetId/thumbnails),
 * makes the first one the widget's current image, redraws the widget and answers the caller.
 */
public class PickFile_Api30 extends Activity {
    /**
     * Read once in onCreate; a recreated activity reads it again from the same intent.
     */
    int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getWidgetId(this);
        // A recreated activity is still waiting for the picker that is already open.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // onActivityResult does not look at request code 1, so any result reaching this
            // activity is taken as the picker's.
            startActivityForResult(pick, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            // A multi-selection comes as ClipData, while a single pick may come only through
            // getData. When ClipData exists, getData is ignored, so no Uri is stored twice.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // A cancelled or empty pick still goes through storeImages, which then answers
        // RESULT_CANCELED and finishes.
        storeImages(this, widgetId, uris);
    }

    /** The "widgetID" extra, else the widget that last asked for a new file. */
    static int getWidgetId(Activity activity) {
        // Widget id 0 when neither the extra nor the saved id exists.
        SharedPreferences prefs = activity.getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);
        return activity.getIntent().getIntExtra("widgetID", prefs.getInt("idOfWidgetThatCalledNewFile", 0));
    }

    /**
     * Copies each image into the widget's folder with a thumbnail and fresh view settings, makes
     * the first the current image and redraws the widget (and, from the viewer, reopens it on that
     * image). The activity then answers RESULT_OK
     * (RESULT_CANCELED when nothing was stored) with the widget id, and finishes.
     */
    static void storeImages(Activity activity, int widgetId, List<Uri> uris) {
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // MyWidget skips its resize redraw while files are being stored.
        editor.putBoolean("stooringFiles", true).commit();
        File dir = new File(context.getApplicationInfo().dataDir + "/" + widgetId);
        // One call creates both the widget folder and its thumbnails folder. Its false result when
        // they already exist is ignored.
        new File(dir, "thumbnails").mkdirs();
        String first = null;
        for (Uri uri : uris) {
            try {
                // A picked name already in the folder is overwritten, and its view settings are
                // reset below.
                File file = new File(dir, getDisplayName(context, uri));
                InputStream in = context.getContentResolver().openInputStream(uri);
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } finally {
                    // Closes the input even when writing the copy fails.
                    in.close();
                }
                // A thumbnail failure reaches the catch after the copy is written. That image
                // keeps its file but gets no settings and cannot become current.
                writeThumbnail(file, new File(dir, "thumbnails/" + file.getName()));
                // The same start values MyWidget gives an image: whole image, centred.
                String key = widgetId + "_" + file.getAbsolutePath();
                editor.putFloat(key + "_Image_Zoom", 1);
                editor.putBoolean(key + "_permissionToZoomOutImage", true);
                editor.putBoolean(key + "_permissionToZoomInImage", true);
                editor.putBoolean(key + "_permissionToMoveLeftImage", false);
                editor.putBoolean(key + "_permissionToMoveRightImage", false);
                editor.putBoolean(key + "_permissionToMoveUpImage", false);
                editor.putBoolean(key + "_permissionToMoveDownImage", false);
                editor.putFloat(key + "_CenterX_image", 0);
                editor.putFloat(key + "_CenterY_image", 0);
                // The first image that copied without error becomes current, which is not
                // necessarily the first Uri.
                if (first == null) first = file.getAbsolutePath();
            } catch (IOException | RuntimeException e) {
                // One failing image is skipped; the rest are still stored.
                e.printStackTrace();
            }
        }
        if (first != null) {
            editor.putString(widgetId + "_currentPath", first);
            // A new current image brings the start button back, as "load new file" does.
            editor.putBoolean(widgetId + "startVisibility_image", true);
        }
        // The settings queued in the editor are written by this same commit, together with the
        // flag turned off.
        editor.putBoolean("stooringFiles", false).commit();
        if (first != null) {
            // The widget is redrawn only when at least one image was stored.
            new MyWidget().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
            // Opened from the full-screen viewer, which closed itself: the viewer opens again on the stored image.
            if ("FullScreenActivity".equals(activity.getIntent().getStringExtra("source_of_intent")))
                activity.startActivity(new Intent(context, FullScreenImage.class).putExtra("path", first)
                        .putExtra("widgetID", widgetId).putExtra("file_changed_from_fullscreen", true));
        }
        // The caller receives the widget id in both cases.
        activity.setResult(first != null ? RESULT_OK : RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        activity.finish();
    }

    /** The picked file's name, else the Uri's last path segment. */
    static String getDisplayName(Context context, Uri uri) {
        // Fallback when the provider gives no display name or cannot be queried.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (RuntimeException e) {
            // No name from the provider: the path segment is used.
        }
        // getName drops any folder part, so "x/y.png" is stored as "y.png" inside the widget
        // folder. With no name at all, a time-stamped one is used.
        return name == null ? "image_" + System.currentTimeMillis() : new File(name).getName();
    }

    /** Writes a copy whose shorter side is 300 px (the size ThumbnailActivity shows), as PNG or JPEG by extension. */
    static void writeThumbnail(File image, File thumbnail) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
        // An undecodable file gets no thumbnail and raises no error.
        if (bitmap == null) return;
        // Example: a 1200x900 image gives scale 300/900, so the thumbnail is 400x300. When the
        // shorter side is already 300 px or less, the image is written unscaled.
        float scale = 300f / Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            // PNG ignores the quality of 90. Every other extension is written as JPEG.
            bitmap.compress(image.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
