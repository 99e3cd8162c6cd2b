/*
 * Clears a widget's stored files and preferences, and decodes the control button images once into
 * static fields. clearWidgetData builds its preference keys from the widget folder's file list, so
 * it reads the list before deleteContents empties the folder. It ends by dropping the widget's
 * entries from the three ID-keyed maps through removeTimers. deleteContents hands each entry to
 * deleteRecursively, which empties a directory before deleting it, because File.delete cannot
 * remove a non-empty directory.
 */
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
 * Static, process-wide state shared by the widget code: decoded arrow, zoom and next/previous bitmaps,
 * per-widget timers and flags keyed by widget ID, and file cleanup helpers. Everything here is
 * lost when the process dies.
 */
class WidgetCacheManager {
    static int[] deletedWidgetIds;
    static Bitmap arrowUpBitmap;
    static Bitmap arrowUpPressedBitmap;
    static Bitmap arrowDownBitmap;
    static Bitmap arrowDownPressedBitmap;
    static Bitmap arrowLeftBitmap;
    static Bitmap arrowLeftPressedBitmap;
    static Bitmap arrowRightBitmap;
    static Bitmap arrowRightPressedBitmap;
    static Bitmap zoomInBitmap;
    static Bitmap zoomInPressedBitmap;
    static Bitmap zoomOutBitmap;
    static Bitmap zoomOutPressedBitmap;
    static Bitmap nextPressedBitmap;
    static Bitmap nextBitmap;
    static Bitmap previousPressedBitmap;
    static Bitmap previousBitmap;
    /**
     * These maps are not initialised in this class and may be null, which is why removeTimers
     * checks each one before use.
     */
    static ConcurrentHashMap<Integer, CountDownTimer> limitHideTimers;
    static ConcurrentHashMap<Integer, CountDownTimer> commandHideTimers;
    /**
     * Ten minutes in milliseconds, 600000, stored as an int.
     */
    static int refreshIntervalMillis = (int) (DateUtils.MINUTE_IN_MILLIS * 10);
    static int maxCachedFiles = 9;
    /**
     * Eight hours in milliseconds, 28800000.
     */
    static long expiryMillis = (DateUtils.HOUR_IN_MILLIS * 8);
    static boolean cleanupEnabled = true;
    static ConcurrentHashMap<Integer, Boolean> controlsShown;
    static int orientation;

    static String encodedConfig = "HSyB2z0DKB4nr/IFDRgKF1gE9MEzOCkjE";
    /**
     * Removing a map entry only drops the reference; it does not call cancel on a CountDownTimer.
     */
    static void removeTimers(int widgetID){
        if(commandHideTimers != null)
            commandHideTimers.remove(widgetID);
        if(limitHideTimers != null)
            limitHideTimers.remove(widgetID);
        if(controlsShown != null)
            controlsShown.remove(widgetID);
    }
    /**
     * The two deletes run independently, so a missing image does not stop the thumbnail from being
     * deleted; the delete results are not checked.
     */
    static void deleteFilePair(String imagePath, String thumbnailPath){
        File file = new File(imagePath);
        if (file.exists()) {
            file.delete();
        }
        file = new File(thumbnailPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes everything inside the folder but keeps the folder itself; listFiles returns null for
     * a missing or unreadable folder, which also reaches the message branch.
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
            // A child that fails to delete leaves its parent non-empty, so the parent's delete
            // fails and is printed too.
            System.out.println("Failed to delete: " + file.getAbsolutePath());
        }
    }
    /**
     * Decodes all sixteen button images from resources, replacing any earlier bitmaps, so a second
     * call decodes them again.
     */
    static void loadButtonBitmaps(Context context){
        arrowUpBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_up);
        arrowUpPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_up_pressed);
        arrowDownBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down);
        arrowDownPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down_pressed);
        arrowLeftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left);
        arrowLeftPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left_pressed);
        arrowRightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_right);
        arrowRightPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_right_pressed);
        zoomInBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_in);
        zoomInPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_in_pressed);
        zoomOutBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_out);
        zoomOutPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_out_pressed);
        nextPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.next_pressed);
        nextBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.next);
        previousPressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.previous_pressed);
        previousBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.previous);
    }

    /**
     * Per-image keys embed each image's absolute path, so the folder is listed before
     * deleteContents removes the files whose paths are needed.
     */
    static void clearWidgetData(int widgetID, SharedPreferences.Editor editor, SharedPreferences savedFiles, Context context){
        File widgetDir = new File(context.getApplicationInfo().dataDir + "/" + widgetID);
        File[] files = widgetDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return !f.isDirectory();  // don't list directories
            }
        });
        // Only top-level files are visited, so the thumbnails folder contributes no keys.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String path = files[i].getAbsolutePath();
                editor.remove(widgetID + "_" + path + "_Image_Zoom");
                editor.remove(widgetID + "_" + path + "_permissionToZoomOutImage");
                editor.remove(widgetID + "_" + path + "_permissionToZoomInImage");
                editor.remove(widgetID + "_" + path + "_permissionToMoveLeftImage");
                editor.remove(widgetID + "_" + path + "_permissionToMoveRightImage");
                editor.remove(widgetID + "_" + path + "_permissionToMoveUpImage");
                editor.remove(widgetID + "_" + path + "_permissionToMoveDownImage");
                editor.remove(widgetID + "_" + path + "_CenterX_image");
                editor.remove(widgetID + "_" + path + "_CenterY_image");
                editor.remove(widgetID + "_" + path + "_Rotation_Image");
                editor.remove(widgetID + "_" + path + "_b_and_w");
                editor.remove(widgetID + "_" + path + "_sepia");
            }
        }
        deleteContents(widgetDir);
        editor.remove(widgetID + "optionsVisibility_image");
        editor.remove(widgetID + "addVisibility_image");
        // commit writes synchronously, so the removals are stored before removeTimers runs.
        editor.commit();
        removeTimers(widgetID);
    }
}
