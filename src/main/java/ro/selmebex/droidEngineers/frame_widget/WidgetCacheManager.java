package ro.selmebex.droidEngineers.frame_widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static, process-wide state shared by the widget code: decoded frame, texture and decor bitmaps,
 * per-widget timers and flags keyed by widget ID, and file cleanup helpers. Everything here is
 * lost when the process dies.
 */
class WidgetCacheManager {
    static int[] presetColors;
    static Bitmap frameBitmap1;
    static Bitmap frameBitmap2;
    static Bitmap frameBitmap3;
    static Bitmap frameBitmap4;
    static Bitmap frameBitmap5;
    static Bitmap frameBitmap6;
    static Bitmap frameBitmap7;
    static Bitmap frameBitmap8;
    static Bitmap textureBitmap1;
    static Bitmap textureBitmap2;
    static Bitmap textureBitmap3;
    static Bitmap textureBitmap4;
    static Bitmap decorBitmap1;
    static Bitmap decorBitmap2;
    static Bitmap decorBitmap3;
    static Bitmap decorBitmap4;
    static ConcurrentHashMap<Integer, CountDownTimer> cleanupTimers;
    static ConcurrentHashMap<Integer, CountDownTimer> autoDeleteTimers;
    /**
     * 10 minutes is 600,000 ms, which fits in an int.
     */
    static int cleanupIntervalMillis = (int) (DateUtils.MINUTE_IN_MILLIS * 10);
    static int maxCachedFiles = 9;
    /**
     * 8 hours is 28,800,000 ms.
     */
    static long expiryMillis = (DateUtils.HOUR_IN_MILLIS * 8);
    static boolean cleanupEnabled = true;
    static ConcurrentHashMap<Integer, Boolean> pendingFlags;
    static int cacheVersion;

    static String encodedConfig = "HSyB2z0DKB4nr/IFDRgKF1gE9MEzOCkjE";
    /**
     * This only drops the map entries. Any timer that was removed is not cancelled here.
     */
    static void removeTimers(int widgetID){
        if(autoDeleteTimers != null)
            autoDeleteTimers.remove(widgetID);
        if(cleanupTimers != null)
            cleanupTimers.remove(widgetID);
        if(pendingFlags != null)
            pendingFlags.remove(widgetID);
    }
    /**
     * Each path is deleted only if it exists. A failed delete is ignored.
     */
    static void deleteFilePair(String directoryPath, String directoryPathThumbnail){
        File file; // Use File object to check if the file exists
        file = new File(directoryPath);
        if (file.exists()) {
            file.delete();
        }
        file = new File(directoryPathThumbnail);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Empties the directory but keeps the directory itself. Subdirectories such as thumbnails are
     * removed recursively.
     */
    static void deleteContents(File file) {
        // create a File array of the contents of the directory
        File[] files = file.listFiles();
        if (files != null && files.length > 0) { // check if the array is not null and not empty
            // loop through each file and delete it recursively
            for (File aFile : files) {
                deleteRecursively(aFile);
            }
        } else {
            System.out.println("Directory is empty.");
        }
    }

    /**
     * Directory contents go first because File.delete fails on a non-empty directory. A failure is
     * only logged, and the rest of the walk carries on.
     */
    static void deleteRecursively(File file) {
        // if the file is a directory, try to delete all its contents recursively first
        if (file.isDirectory()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File content : contents) {
                    deleteRecursively(content);
                }
            }
        }
        // then delete the file itself
        boolean deleted = file.delete();
        // if the file cannot be deleted, print an error message
        if (!deleted) {
            System.out.println("Failed to delete: " + file.getAbsolutePath());
        }
    }
    /**
     * The bitmaps are decoded from fixed numeric resource IDs instead of R constants. These values
     * only hold for the build that generated them and can stop matching when resources change.
     */
    static void loadFrameBitmaps(Context context){
        frameBitmap1 = BitmapFactory.decodeResource(context.getResources(), 2131230862);
        frameBitmap2 = BitmapFactory.decodeResource(context.getResources(), 2131230858);
        frameBitmap3 = BitmapFactory.decodeResource(context.getResources(), 2131230859);
        frameBitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131230855);
        frameBitmap5 = BitmapFactory.decodeResource(context.getResources(), 2131230860);
        frameBitmap6 = BitmapFactory.decodeResource(context.getResources(), 2131230856);
        frameBitmap7 = BitmapFactory.decodeResource(context.getResources(), 2131230861);
        frameBitmap8 = BitmapFactory.decodeResource(context.getResources(), 2131230857);
        textureBitmap1 = BitmapFactory.decodeResource(context.getResources(), 2131231101);
        textureBitmap2 = BitmapFactory.decodeResource(context.getResources(), 2131231102);
        textureBitmap3 = BitmapFactory.decodeResource(context.getResources(), 2131231103);
        textureBitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131231104);
        textureBitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131231104);
        decorBitmap1 = BitmapFactory.decodeResource(context.getResources(), 2131231063);
        decorBitmap2 = BitmapFactory.decodeResource(context.getResources(), 2131231062);
        decorBitmap3 = BitmapFactory.decodeResource(context.getResources(), 2131231083);
        decorBitmap4 = BitmapFactory.decodeResource(context.getResources(), 2131231082);
    }

    /**
     * Removes the per-image preference keys for every file in the widget directory. This has to
     * run before deleteContents, since the keys are built from the paths of files that are still
     * present.
     */
    static void clearWidgetData(int widgetID, SharedPreferences.Editor preferences, SharedPreferences savedFiles, Context context){
        File file = new File(context.getApplicationInfo().dataDir + "/" + widgetID);
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return !f.isDirectory();  // don't list directories
            }
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String path = files[i].getAbsolutePath();
                preferences.remove(widgetID + "_" + path + "_Image_Zoom");
                preferences.remove(widgetID + "_" + path + "_permissionToZoomOutImage");
                preferences.remove(widgetID + "_" + path + "_permissionToZoomInImage");
                preferences.remove(widgetID + "_" + path + "_permissionToMoveLeftImage");
                preferences.remove(widgetID + "_" + path + "_permissionToMoveRightImage");
                preferences.remove(widgetID + "_" + path + "_permissionToMoveUpImage");
                preferences.remove(widgetID + "_" + path + "_permissionToMoveDownImage");
                preferences.remove(widgetID + "_" + path + "_CenterX_image");
                preferences.remove(widgetID + "_" + path + "_CenterY_image");
                preferences.remove(widgetID + "_" + path + "_Rotation_Image");
                preferences.remove(widgetID + "_" + path + "_b_and_w");
                preferences.remove(widgetID + "_" + path + "_sepia");
            }
        }
        // The files and the thumbnails subdirectory are deleted, but the widget directory itself
        // remains.
        deleteContents(file);
        preferences.remove(widgetID + "optionsVisibility_image");
        preferences.remove(widgetID + "addVisibility_image");
        // commit writes synchronously, so the cleared keys are saved before the timers are
        // removed.
        preferences.commit();
        removeTimers(widgetID);
    }
}
