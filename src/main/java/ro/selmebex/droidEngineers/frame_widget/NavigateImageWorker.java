/*
 * Runs one widget command per WorkManager job. It reads the command and widget id from the input
 * data and loads that widget's current image path and stored view settings from the
 * savedSelectedFiles preferences. It then either redraws the widget through WidgetImageHelper and
 * AppWidgetManager or opens an activity that handles the command. The zoom, move, rotate, next and
 * previous commands write per-image values back to the preferences (zoom, centre, rotation,
 * current path), and later runs start from those values. The zoom, move, next, previous and start
 * commands restart a 5.5 second main-thread countdown that hides the command panel, and a move
 * blocked by its stored flag shows an edge marker that a 2 second countdown hides again. Both
 * countdowns are kept in static maps of WidgetCacheManager keyed by widget id, so each run can
 * find and cancel the widget's earlier timer before starting a new one.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ConcurrentHashMap;

/*This class control the system of the widget,
 * wich means that every interaction with
 * widget is controled here*/
public class NavigateImageWorker extends Worker {
    /**
     * Assigned from AppWidgetManager.getInstance in doWork before any case runs, and assigned
     * again in many cases and in both timer callbacks on the main thread. Because doWork sets it
     * first, the move cases can call updateAppWidget on it without fetching it again.
     */
    AppWidgetManager appWidgetManager;
    /**
     * Set from the input data at the start of doWork. Both timer methods and their main-thread
     * callbacks read it, so they must only be called after doWork has set it. It holds
     * AppWidgetManager.INVALID_APPWIDGET_ID when the input carries no widget id.
     */
    int widgetId;
    /**
     * The limit-marker timer most recently built by this worker. A later run finds and cancels it
     * only through WidgetCacheManager.limitHideTimers, where it is stored under the widget id.
     */
    CountDownTimer limitHideTimer;
    /**
     * The panel-hiding timer most recently built by this worker. Later runs reach it only through
     * WidgetCacheManager.commandHideTimers, keyed by widget id.
     */
    CountDownTimer commandHideTimer;
    /**
     * Written only by the two rotate cases, from stored widget sizes keyed by activity_id. A
     * missing key falls back to 100.
     */
    int widgetWidth,widgetHeight;
    /**
     * The amount added to or subtracted from one stored centre coordinate on each arrow press. The
     * axis and the sign depend on the stored rotation. Example: centre (100, 200) at rotation 0
     * becomes (100, 140) after move_up, before computeImagePlacement adjusts it.
     */
    int moveStep = 60;
    /**
     * WorkManager builds the worker from a context and its parameters. The command and widget id
     * arrive later, through getInputData inside doWork.
     */
    public NavigateImageWorker(Context context,WorkerParameters wp)
    {
        super(context,wp);
    }
    /**
     * Restarts the countdown that hides the command panel of widgetId 5.5 seconds after the latest
     * command. The old timer is cancelled at once on the calling thread. The new one is created,
     * put in the map and started on the main thread, so a burst of presses leaves only the newest
     * timer running. Example: presses at 0 s and 3 s leave one timer, which hides the panel at
     * about 8.5 s.
     */
    void startCommandTimer()
    {

        // The map is created lazily. The main-thread runnable below writes the true flag into it
        // without a null check, so it has to exist before that runnable is posted.
        if(WidgetCacheManager.controlsShown == null)
        {
            WidgetCacheManager.controlsShown = new ConcurrentHashMap<>();
        }
        // First cancel: it stops the widget's current countdown at once, so the old timer cannot
        // hide the panel while the replacement is being set up. On the first call for any widget
        // the map may still be null, hence the check.
        if(WidgetCacheManager.commandHideTimers != null)
        {
            CountDownTimer toCancel = WidgetCacheManager.commandHideTimers.get(widgetId);
            if(toCancel != null)
            {
                toCancel.cancel();
            }
        }
        // The extra thread does nothing but post to the main Looper. CountDownTimer delivers
        // onTick and onFinish through a Handler bound to the thread that creates it. For that
        // reason the timer is built inside the posted runnable, on the main thread, where a Looper
        // is always running.
        new Thread()
        {
            @Override
            public void run() {
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The flag is true while the controls are shown. onFinish
                                // sets it back to false.
                                WidgetCacheManager.controlsShown.put(widgetId,true);
                                // The timer runs 5500 ms with 1000 ms ticks. onTick is empty, so
                                // the timer acts as a single 5.5 second delay before onFinish.
                                commandHideTimer=new CountDownTimer(5500,1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        // Only the view changes made below are sent.
                                        // partiallyUpdateAppWidget merges them into what the
                                        // widget already shows, so the image and the other views
                                        // keep their current state.
                                        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.my_widget);
                                        views.setViewVisibility(R.id.command_layout_image,View.GONE);
                                        /*show the start button again only if it is marked as visible*/
                                        SharedPreferences settings = getApplicationContext().getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
                                        // A missing key counts as visible, so a widget that never
                                        // stored its start state gets the start button back when
                                        // the panel hides.
                                        if(settings.getBoolean(widgetId + "startVisibility_image", true))
                                        {
                                            views.setViewVisibility(R.id.start_image,View.VISIBLE);
                                        }
                                        // The flag is set back to false rather than removed, so
                                        // the widget keeps an entry in the map after its first
                                        // command.
                                        WidgetCacheManager.controlsShown.put(widgetId,false);
                                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                                        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
                                    }
                                };
                                // Second cancel: put returns whatever timer was registered for the
                                // widget at this moment, whether that is the one already cancelled
                                // above or one registered since by another run. Cancelling it
                                // keeps only the timer being started here active.
                                if (WidgetCacheManager.commandHideTimers != null) {
                                    CountDownTimer toCancel = WidgetCacheManager.commandHideTimers.put(widgetId, commandHideTimer);
                                    if (toCancel != null) {
                                        toCancel.cancel();
                                    }
                                }
                                else
                                {
                                    // Covers the first timer for any widget. The map is created
                                    // here, on the main thread, next to its first entry.
                                    WidgetCacheManager.commandHideTimers = new ConcurrentHashMap<>();
                                    WidgetCacheManager.commandHideTimers.put(widgetId, commandHideTimer);
                                }
                                // Started only after it is in the map, so the map entry is the
                                // timer that the next call will cancel.
                                commandHideTimer.start();
                            }
                        }
                );
            }
        }.start();
    }
    /**
     * Restarts the 2 second countdown that hides the four edge markers of widgetId. It follows the
     * same order as startCommandTimer: cancel, post to the main thread, register, start. It uses
     * its own map, so marker hiding and panel hiding run independently. In this class it is called
     * only from the blocked branch of a move case, after one marker has been made visible.
     */
    void startLimitTimer()
    {
        // The map may be null here. Unlike startCommandTimer, nothing is created before the post;
        // the runnable creates the map itself when it is missing.
        if(WidgetCacheManager.limitHideTimers != null) {
            CountDownTimer toCancel = WidgetCacheManager.limitHideTimers.get(widgetId);
            if(toCancel != null) {
                toCancel.cancel();
            }
        }
        new Thread() {
            @Override
            public void run() {
                // As in startCommandTimer, the timer has to be created on the main thread so that
                // its callbacks have a Looper to run on.
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // 2000 ms with empty ticks, which gives a two second delay before
                                // the markers are hidden.
                                limitHideTimer = new CountDownTimer(2000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        // All four markers are hidden, not only the one that was
                                        // shown. If a press in another direction shows a second
                                        // marker within the two seconds, the restarted timer
                                        // clears both.
                                        RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                                        views.setViewVisibility(R.id.limita_left_image, View.GONE);
                                        views.setViewVisibility(R.id.limita_right_image, View.GONE);
                                        views.setViewVisibility(R.id.limita_sus_image, View.GONE);
                                        views.setViewVisibility(R.id.limita_jos_image, View.GONE);

                                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                                        // Sent with updateAppWidget, the full update call, while
                                        // the panel timer uses the partial update call.
                                        appWidgetManager.updateAppWidget(widgetId, views);
                                    }
                                };
                                // The same swap as in startCommandTimer: put returns the timer
                                // registered for the widget, if there is one, and that timer is
                                // cancelled.
                                if (WidgetCacheManager.limitHideTimers != null) {
                                    CountDownTimer toCancel = WidgetCacheManager.limitHideTimers.put(widgetId, limitHideTimer);
                                    if (toCancel != null) {
                                        toCancel.cancel();
                                    }
                                }
                                else
                                {
                                    WidgetCacheManager.limitHideTimers = new ConcurrentHashMap<>();
                                    WidgetCacheManager.limitHideTimers.put(widgetId, limitHideTimer);
                                }
                                limitHideTimer.start();
                            }
                        }
                );
            }
        }.start();
    }
    /**
     * Handles one command for one widget and returns success on every path that finishes without
     * an exception. It first reads shared values. It then requires the storage permission and an
     * existing current file before the command's case runs; otherwise it opens a permission dialog
     * or a file-not-found message instead. A command that matches no case changes nothing. The
     * command must not be null, because switching on a null String throws NullPointerException.
     */
    @Override
    public Result doWork()
    {
        // Held false while the command runs and set back to true just before the return, so other
        // code reading WidgetCacheManager.cleanupEnabled sees false while a command is in
        // progress.
        WidgetCacheManager.cleanupEnabled = false;
        // Chooses the case to run in the switch below. Each value is matched exactly, with case
        // taken into account.
        String directive=getInputData().getString("command");

        // The widget id as text, used to build preference keys. Keys built as widgetId + "_" or
        // widgetId + "startVisibility_image" produce the same text, because an int concatenated
        // with a String uses the same decimal form as Integer.toString.
        String activity_id=Integer.toString(getInputData().getInt("widgetID",AppWidgetManager.INVALID_APPWIDGET_ID));
        widgetId = getInputData().getInt("widgetID",AppWidgetManager.INVALID_APPWIDGET_ID);
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // All state for every widget lives in this one preferences file. Keys start with the
        // widget id, and per-image keys also include the full file path, so each image of each
        // widget keeps its own zoom, centre, rotation and filters.
        SharedPreferences settings3 = getApplicationContext().getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        // One editor is shared by every case. Each case calls commit, which writes synchronously;
        // doWork already runs on a WorkManager background thread, not the main thread.
        SharedPreferences.Editor editor3 = settings3.edit();

        // Absolute path of the image the widget currently shows. When nothing is stored, the
        // fallback text is used as the path, and the File.exists test below decides which branch
        // runs.
        final String file_path = settings3.getString(activity_id+"_currentPath","nici o valoare salvata");
        // Zoom defaults to 1, the lowest value the zoom cases allow, and the centre defaults to
        // (0, 0). The zoom and move cases use these values; next, previous and the rotate cases
        // read again what they need.
        final float Image_Zoom = settings3.getFloat(activity_id + '_' + file_path + "_Image_Zoom", 1);
        final float Image_CenterX = settings3.getFloat(activity_id + '_' + file_path + "_CenterX_image", 0);
        final float Image_CenterY = settings3.getFloat(activity_id + '_' + file_path + "_CenterY_image", 0);
        /*either flag hides the upgrade button*/
        boolean goahead = settings3.getBoolean("goahead", false)
                | settings3.getBoolean("go_ahead_temporary",false);
        // Frame width, frame colour, texture and shape are stored per widget, while
        // black-and-white and sepia are stored per image. The defaults are 10, white, no texture,
        // the cropped_wood058 drawable and "rectangle".
        int frameWidth = settings3.getInt(activity_id + "frameWidth", 10);
        int frameColor = settings3.getInt(activity_id + "frameColor", Color.WHITE);
        boolean b_and_w = settings3.getBoolean(widgetId+ "_" + file_path + "_b_and_w", false);
        boolean sepia = settings3.getBoolean(widgetId+ "_" + file_path + "_sepia", false);
        boolean use_texture = settings3.getBoolean(widgetId + "use_texture",false);
        int texture_model = settings3.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
        String frame_shape = settings3.getString(widgetId + "frame_shape","rectangle");

        // Storage access is checked first. Without it no case runs and only the permission dialog
        // opens. WidgetImageHelper.getStoragePermission supplies which permission is checked.
        if(androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(),WidgetImageHelper.getStoragePermission()) == PackageManager.PERMISSION_GRANTED) {
            // A missing current file blocks every command, including those that never use the
            // image, such as options or purchase_full, and leads to the placeholder branch.
            if(new File(file_path).exists()) {

                // Rotation is read only after the file check. The move cases use it to choose the
                // axis, and the rotate cases read it again from the preferences.
                float Rotation_Image = settings3.getFloat(activity_id + '_' + file_path + "_Rotation_Image", 0);
                // The button bitmaps are loaded into the shared cache once and reused by later
                // runs. The null check on the second bitmap stands for the whole set.
                if(WidgetCacheManager.arrowUpPressedBitmap == null)
                {
                    WidgetCacheManager.loadButtonBitmaps(getApplicationContext());
                }

                // Each case builds its own RemoteViews on the my_widget layout. A RemoteViews
                // records its actions in order, so a case can send the pressed button image first
                // and then, on the same object, set the normal image for the final update; for any
                // one view the later action wins.
                switch (directive) {
                    // Without the camera permission only the permission dialog opens. The widget
                    // is not redrawn and no visibility key changes.
                    case "camera":
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            Intent permission = new Intent(getApplicationContext(), DialogActivity.class);
                            permission.putExtra("permission", "camera");
                            permission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(permission);
                        } else {

                            // Returns the widget to its resting look before the camera opens:
                            // options hidden, start shown, and the upgrade button shown unless
                            // goahead or go_ahead_temporary is set.
                            RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                            boolean goahead3 = settings3.getBoolean("goahead", false);
                            boolean go_ahead_temporary3 = settings3.getBoolean("go_ahead_temporary", false);
                            if(!goahead3 & !go_ahead_temporary3)
                            {
                                views.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                            }
                            views.setViewVisibility(R.id.options_layout_image, View.GONE);
                            views.setViewVisibility(R.id.start_image, View.VISIBLE);
                            appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            appWidgetManager.updateAppWidget(widgetId, views);

                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                            // non-activity context such as this worker. FLAG_ACTIVITY_CLEAR_TASK
                            // clears any existing task of that activity before it starts.
                            Intent camera = new Intent(getApplicationContext(), TakePhoto.class);
                            camera.putExtra("widgetID", widgetId);
                            camera.putExtra("source_of_intent", "widget");
                            camera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(camera);

                            // The stored flags match what was just drawn, so the panel timer's
                            // onFinish and other readers of these keys see start shown and options
                            // hidden.
                            editor3.putBoolean(widgetId + "startVisibility_image", true);
                            editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                            editor3.commit();


                        }
                        break;
                    // The same reset as in the camera case, then NewFileActivity opens for this
                    // widget. No permission is checked beyond the storage test above.
                    case "load_new_file":
                        RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        boolean goahead9 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary9 = settings3.getBoolean("go_ahead_temporary", false);
                        if(!goahead9 & !go_ahead_temporary9)
                        {
                            views.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                        }
                        views.setViewVisibility(R.id.options_layout_image, View.GONE);
                        views.setViewVisibility(R.id.start_image, View.VISIBLE);
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views);

                        Intent newFile = new Intent(getApplicationContext(), NewFileActivity.class);
                        newFile.putExtra("source_of_intent", "widget");
                        newFile.putExtra("widgetID", widgetId);
                        newFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(newFile);

                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        // A single key shared by all widgets. It records only the widget that
                        // asked last, replacing any earlier caller.
                        editor3.putInt("idOfWidgetThatCalledNewFile", widgetId);
                        editor3.commit();

                        break;
                    // Switches the widget to the options panel. The command panel, the start
                    // button and the upgrade button are hidden, and the stored flags become start
                    // hidden, options shown.
                    case "options":
                        RemoteViews views2 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        boolean goahead2 = settings3.getBoolean("goahead", false);
                        // Only the permanent goahead flag hides purchs_image here;
                        // go_ahead_temporary on its own leaves it as the layout shows it.
                        if (goahead2) {
                            views2.setViewVisibility(R.id.purchs_image, View.GONE);
                        }
                        views2.setViewVisibility(R.id.options_layout_image, View.VISIBLE);
                        views2.setViewVisibility(R.id.command_layout_image, View.GONE);
                        views2.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                        views2.setViewVisibility(R.id.start_image, View.GONE);
                        editor3.putBoolean(widgetId + "startVisibility_image", false);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", true);
                        editor3.commit();
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views2);
                        break;
                    // The panel countdown restarts first, so the panel stays up 5.5 s after this
                    // press even when zooming is not allowed and nothing else happens.
                    case "zoom_in":
                        startCommandTimer();
                        // A missing flag counts as allowed, so an image with no stored flag can
                        // always be zoomed in on its first press.
                        boolean permisionToZoomIn = settings3.getBoolean(activity_id + '_' + file_path + "_permissionToZoomInImage", true);
                        if (permisionToZoomIn) {

                            appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            // The pressed zoom-in image is sent at once, before the slower decode
                            // and redraw below.
                            RemoteViews views1 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                            views1.setImageViewBitmap(R.id.zoomIn_image, WidgetCacheManager.zoomInPressedBitmap);
                            appWidgetManager.updateAppWidget(widgetId, views1);

                            float Image_Zoom1 = settings3.getFloat(activity_id + '_' + file_path + "_Image_Zoom", 1);
                            // Raises the zoom by 0.1 per press, capped at 3. Example: 2.5 becomes
                            // 2.6 and is stored. 2.95 becomes 3.05, which is above 3, so 3 is
                            // stored, zoom-in is turned off for this image and zoom-out is turned
                            // on.
                            Image_Zoom1 = Image_Zoom1 + 0.1f;
                            appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            // Decodes the whole file with default options. decodeFile returns null
                            // when the file cannot be decoded, and that value goes to
                            // applyImageState unchanged.
                            Bitmap myBitmap = BitmapFactory.decodeFile(file_path, new BitmapFactory.Options());

                            if (Image_Zoom1 > 3) {
                                editor3.putBoolean(activity_id + '_' + file_path + "_permissionToZoomInImage", false);
                                editor3.putBoolean(activity_id + '_' + file_path + "_permissionToZoomOutImage", true);
                                editor3.putFloat(activity_id + '_' + file_path + "_Image_Zoom", 3);
                                editor3.commit();
                                Image_Zoom1 = 3;
                                // The centre and rotation read at the start are passed unchanged;
                                // only the zoom differs from what was shown before.
                                WidgetImageHelper.applyImageState(getApplicationContext(), views1, widgetId, Image_Zoom1, Image_CenterX, Image_CenterY, Rotation_Image, myBitmap, goahead, frameWidth, frameColor, b_and_w, sepia, use_texture,texture_model,frame_shape);

                            } else {
                                // Below the cap only zoom-out is turned on. The zoom-in flag is
                                // not written, and it was true for this branch to run.
                                editor3.putFloat(activity_id + '_' + file_path + "_Image_Zoom", Image_Zoom1);
                                editor3.putBoolean(activity_id + '_' + file_path + "_permissionToZoomOutImage", true);
                                editor3.commit();
                                WidgetImageHelper.applyImageState(getApplicationContext(), views1, widgetId, Image_Zoom1, Image_CenterX, Image_CenterY, Rotation_Image, myBitmap, goahead, frameWidth, frameColor, b_and_w, sepia, use_texture,texture_model,frame_shape);

                            }
                            // The normal zoom-in image is set on the same RemoteViews, so the
                            // final update carries the new picture and the released button
                            // together.
                            views1.setImageViewBitmap(R.id.zoomIn_image, WidgetCacheManager.zoomInBitmap);
                            boolean goahead1 = settings3.getBoolean("goahead", false);
                            boolean go_ahead_temporary1 = settings3.getBoolean("go_ahead_temporary", false);
                            // The upgrade button is hidden only when goahead or go_ahead_temporary
                            // is set; otherwise this update sets no visibility for it.
                            if(goahead1 | go_ahead_temporary1)
                            {
                                views1.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                            }
                            appWidgetManager.updateAppWidget(widgetId, views1);
                        }
                        break;
                    // The mirror of zoom_in, with a lower bound of 1. Example: 1.5 becomes 1.4 and
                    // is stored. 1.05 becomes 0.95, which is below 1, so 1 is stored, zoom-out is
                    // turned off and zoom-in is turned back on.
                    case "zoom_out":
                        startCommandTimer();
                        // A missing flag counts as allowed. When the flag is false, the press only
                        // restarts the panel countdown.
                        boolean permisionToZoomOut = settings3.getBoolean(activity_id + '_' + file_path + "_permissionToZoomOutImage", true);
                        if (permisionToZoomOut) {
                            appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                            RemoteViews views13 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                            views13.setImageViewBitmap(R.id.zoomOut_image, WidgetCacheManager.zoomOutPressedBitmap);
                            appWidgetManager.updateAppWidget(widgetId, views13);
                            float Image_Zoom1 = settings3.getFloat(activity_id + '_' + file_path + "_Image_Zoom", 1);
                            Image_Zoom1 = Image_Zoom1 - 0.1f;
                            Bitmap myBitmap1 = BitmapFactory.decodeFile(file_path, new BitmapFactory.Options());

                            // Each zoom case sets only the opposite direction's flag in its
                            // ordinary branch, so a flag cleared at a bound is set again by the
                            // first press in the other direction.
                            if (Image_Zoom1 < 1) {
                                editor3.putBoolean(activity_id + '_' + file_path + "_permissionToZoomOutImage", false);
                                editor3.putBoolean(activity_id + '_' + file_path + "_permissionToZoomInImage", true);
                                editor3.putFloat(activity_id + '_' + file_path + "_Image_Zoom", 1);
                                editor3.commit();
                                Image_Zoom1 = 1;
                                WidgetImageHelper.applyImageState(getApplicationContext(), views13, widgetId, Image_Zoom1, Image_CenterX, Image_CenterY, Rotation_Image, myBitmap1, goahead, frameWidth, frameColor, b_and_w, sepia, use_texture,texture_model,frame_shape);

                            } else {
                                editor3.putFloat(activity_id + '_' + file_path + "_Image_Zoom", Image_Zoom1);
                                editor3.putBoolean(activity_id + '_' + file_path + "_permissionToZoomInImage", true);
                                editor3.putFloat(activity_id + '_' + file_path + "_Image_Zoom", Image_Zoom1);
                                editor3.commit();
                                WidgetImageHelper.applyImageState(getApplicationContext(), views13, widgetId, Image_Zoom1, Image_CenterX, Image_CenterY, Rotation_Image, myBitmap1, goahead, frameWidth, frameColor, b_and_w, sepia, use_texture,texture_model,frame_shape);

                            }
                            // Releases the zoom-out button on the same RemoteViews that already
                            // holds the redrawn picture.
                            views13.setImageViewBitmap(R.id.zoomOut_image, WidgetCacheManager.zoomOutBitmap);
                            boolean goahead13 = settings3.getBoolean("goahead", false);
                            boolean go_ahead_temporary13 = settings3.getBoolean("go_ahead_temporary", false);
                            if(goahead13 | go_ahead_temporary13)
                            {
                                views13.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                            }
                            appWidgetManager.updateAppWidget(widgetId, views13);
                        }
                        break;
                    // The move flags default to false, unlike the zoom flags. Until the flag is
                    // stored as true, a press only shows the upper edge marker.
                    case "move_up":
                        startCommandTimer();
                        RemoteViews views15 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        boolean permissionToMove = settings3.getBoolean(activity_id + '_' + file_path + "_permissionToMoveUpImage", false);
                        if (permissionToMove) {
                            views15.setImageViewBitmap(R.id.buton_up_image, WidgetCacheManager.arrowUpPressedBitmap);
                            appWidgetManager.updateAppWidget(widgetId, views15);
                            TouchState state;
                            // The stored centre moves by moveStep along whichever image axis
                            // points up on screen at the stored rotation: rotation 0 lowers y, 90
                            // lowers x, 180 raises y, 270 raises x. Example: centre (100, 200) at
                            // rotation 90 becomes (40, 200).
                            float x = Image_CenterX, y = Image_CenterY;

                            // The cast drops any fraction, and a rotation that is not one of the
                            // four right angles sends the centre to (0, 0).
                            switch ((int) Rotation_Image) {
                                case 0:
                                    y -= moveStep;
                                    break;
                                case 90:
                                    x -= moveStep;
                                    break;
                                case 180:
                                    y += moveStep;
                                    break;
                                case 270:
                                    x += moveStep;
                                    break;
                                default:
                                    x = 0;
                                    y = 0;
                                    break;
                            }
                            // computeImagePlacement draws into views15 and returns the position it
                            // settled on, plus one flag per axis saying whether that axis may be
                            // stored.
                            state = WidgetImageHelper
                                    .computeImagePlacement(
                                            getApplicationContext(),
                                            views15,
                                            file_path,
                                            widgetId,
                                            Image_Zoom,
                                            x,
                                            y,
                                            Rotation_Image,
                                            frameWidth,
                                            frameColor,
                                            goahead,
                                            b_and_w,
                                            sepia,
                                            use_texture,
                                            texture_model,
                                            frame_shape
                                    );

                            // Each axis is stored only when its flag allows it. A blocked axis
                            // keeps its earlier stored value, even if the returned position
                            // differs.
                            boolean canMoveX = state.canMoveX;
                            boolean canMoveY = state.canMoveY;
                            x = state.posX;
                            y = state.posY;

                            if (canMoveX) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterX_image", x);
                                editor3.commit();
                            }
                            if (canMoveY) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterY_image", y);
                                editor3.commit();

                            }

                            // Sends the moved picture while the pressed arrow image is still set.
                            // The arrow is released in the final update after the if/else.
                            appWidgetManager.updateAppWidget(widgetId, views15);
                        } else {

                            // Blocked press: only this edge's marker is shown, and startLimitTimer
                            // hides it again about two seconds later.
                            views15.setViewVisibility(R.id.limita_sus_image, View.VISIBLE);
                            appWidgetManager.updateAppWidget(widgetId, views15);
                            startLimitTimer();
                        }
                        // Runs in both branches, so the arrow image is reset and sent even after a
                        // blocked press that never showed the pressed image.
                        views15.setImageViewBitmap(R.id.buton_up_image, WidgetCacheManager.arrowUpBitmap);
                        boolean goahead15 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary15 = settings3.getBoolean("go_ahead_temporary", false);
                        if(goahead15 | go_ahead_temporary15)
                        {
                            views15.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                        }
                        appWidgetManager.updateAppWidget(widgetId, views15);
                        break;
                    // The same flow as move_up, using the right flag and marker. The shift per
                    // rotation is: 0 raises x, 90 lowers y, 180 lowers x, 270 raises y. Example:
                    // centre (100, 200) at rotation 180 becomes (40, 200).
                    case "move_right":
                        startCommandTimer();
                        RemoteViews views17 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        // Reuses permissionToMove, declared in the move_up case, because all cases
                        // of a switch share one scope.
                        permissionToMove = settings3.getBoolean(activity_id + '_' + file_path + "_permissionToMoveRightImage", false);
                        if (permissionToMove) {
                            views17.setImageViewBitmap(R.id.buton_right_image, WidgetCacheManager.arrowRightPressedBitmap);
                            appWidgetManager.updateAppWidget(widgetId, views17);
                            float x = Image_CenterX, y = Image_CenterY;
                            switch ((int) Rotation_Image) {
                                case 0:
                                    x += moveStep;
                                    break;
                                case 90:
                                    y -= moveStep;
                                    break;
                                case 180:
                                    x -= moveStep;
                                    break;
                                case 270:
                                    y += moveStep;
                                    break;
                                default:
                                    x = 0;
                                    y = 0;
                                    break;
                            }

                            // Declared again because the canMoveX, canMoveY and state of move_up
                            // live only inside that case's if block.
                            boolean canMoveX, canMoveY;
                            TouchState state;
                            state = WidgetImageHelper.computeImagePlacement(getApplicationContext(), views17, file_path, widgetId, Image_Zoom, x, y, Rotation_Image, frameWidth, frameColor, goahead, b_and_w, sepia, use_texture,texture_model,frame_shape);
                            canMoveX = state.canMoveX;
                            canMoveY = state.canMoveY;
                            x = state.posX;
                            y = state.posY;

                            if (canMoveX) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterX_image", x);
                                editor3.commit();
                            }
                            if (canMoveY) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterY_image", y);
                                editor3.commit();

                            }
                            appWidgetManager.updateAppWidget(widgetId, views17);
                        } else {

                            // limita_right_image is the marker for this direction. It stays
                            // visible until the limit timer's onFinish hides all four markers.
                            views17.setViewVisibility(R.id.limita_right_image, View.VISIBLE);
                            appWidgetManager.updateAppWidget(widgetId, views17);
                            startLimitTimer();
                        }
                        views17.setImageViewBitmap(R.id.buton_right_image, WidgetCacheManager.arrowRightBitmap);
                        boolean goAhead17 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary17 = settings3.getBoolean("go_ahead_temporary", false);
                        if(goAhead17 | go_ahead_temporary17)
                        {
                            views17.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                        }
                        appWidgetManager.updateAppWidget(widgetId, views17);
                        break;

                    // The same flow with the down flag and limita_jos_image. The shift per
                    // rotation is: 0 raises y, 90 raises x, 180 lowers y, 270 lowers x. Example:
                    // centre (100, 200) at rotation 0 becomes (100, 260).
                    case "move_down":
                        startCommandTimer();
                        RemoteViews views16 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        permissionToMove = settings3.getBoolean(activity_id + '_' + file_path + "_permissionToMoveDownImage", false);
                        if (permissionToMove) {
                            views16.setImageViewBitmap(R.id.buton_down_image, WidgetCacheManager.arrowDownPressedBitmap);
                            appWidgetManager.updateAppWidget(widgetId, views16);
                            float x = Image_CenterX, y = Image_CenterY;
                            switch ((int) Rotation_Image) {
                                case 0:
                                    y += moveStep;
                                    break;
                                case 90:
                                    x += moveStep;
                                    break;
                                case 180:
                                    y -= moveStep;
                                    break;
                                case 270:
                                    x -= moveStep;
                                    break;
                                default:
                                    x = 0;
                                    y = 0;
                                    break;
                            }

                            boolean canMoveX, canMoveY;
                            TouchState state;
                            // The position is settled from the shifted values and the zoom read at
                            // the start of doWork.
                            state = WidgetImageHelper.computeImagePlacement(getApplicationContext(), views16, file_path, widgetId, Image_Zoom, x, y, Rotation_Image, frameWidth, frameColor, goahead, b_and_w, sepia, use_texture,texture_model,frame_shape);
                            canMoveX = state.canMoveX;
                            canMoveY = state.canMoveY;
                            x = state.posX;
                            y = state.posY;
                            if (canMoveX) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterX_image", x);
                                editor3.commit();
                            }
                            if (canMoveY) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterY_image", y);
                                editor3.commit();

                            }
                            appWidgetManager.updateAppWidget(widgetId, views16);
                        } else {

                            views16.setViewVisibility(R.id.limita_jos_image, View.VISIBLE);
                            appWidgetManager.updateAppWidget(widgetId, views16);
                            startLimitTimer();
                        }
                        views16.setImageViewBitmap(R.id.buton_down_image, WidgetCacheManager.arrowDownBitmap);
                        boolean goahead16 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary16 = settings3.getBoolean("go_ahead_temporary", false);
                        if(goahead16 | go_ahead_temporary16)
                        {
                            views16.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                        }
                        appWidgetManager.updateAppWidget(widgetId, views16);
                        break;
                    // The same flow with the left flag and limita_left_image. The shift per
                    // rotation is: 0 lowers x, 90 raises y, 180 raises x, 270 lowers y. At every
                    // rotation this is the reverse of move_right, so right then left returns to
                    // the same centre when computeImagePlacement did not change either position.
                    case "move_left":
                        startCommandTimer();
                        RemoteViews views18 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        permissionToMove = settings3.getBoolean(activity_id + '_' + file_path + "_permissionToMoveLeftImage", false);
                        if (permissionToMove) {
                            views18.setImageViewBitmap(R.id.buton_left_image, WidgetCacheManager.arrowLeftPressedBitmap);
                            appWidgetManager.updateAppWidget(widgetId, views18);
                            float x = Image_CenterX, y = Image_CenterY;
                            switch ((int) Rotation_Image) {
                                case 0:
                                    x -= moveStep;
                                    break;
                                case 90:
                                    y += moveStep;
                                    break;
                                case 180:
                                    x += moveStep;
                                    break;
                                case 270:
                                    y -= moveStep;
                                    break;
                                default:
                                    x = 0;
                                    y = 0;
                                    break;
                            }

                            boolean canMoveX, canMoveY;
                            TouchState state;
                            state = WidgetImageHelper.computeImagePlacement(getApplicationContext(), views18, file_path, widgetId, Image_Zoom, x, y, Rotation_Image, frameWidth, frameColor, goahead, b_and_w, sepia, use_texture,texture_model,frame_shape);
                            canMoveX = state.canMoveX;
                            canMoveY = state.canMoveY;
                            x = state.posX;
                            y = state.posY;
                            if (canMoveX) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterX_image", x);
                                editor3.commit();
                            }
                            if (canMoveY) {
                                editor3.putFloat(activity_id + '_' + file_path + "_CenterY_image", y);
                                editor3.commit();

                            }
                            appWidgetManager.updateAppWidget(widgetId, views18);
                        } else {
                            views18.setViewVisibility(R.id.limita_left_image, View.VISIBLE);
                            appWidgetManager.updateAppWidget(widgetId, views18);
                            startLimitTimer();
                        }
                        views18.setImageViewBitmap(R.id.buton_left_image, WidgetCacheManager.arrowLeftBitmap);
                        boolean goAhead18 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary18 = settings3.getBoolean("go_ahead_temporary", false);
                        if(goAhead18 | go_ahead_temporary18)
                        {
                            views18.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                        }
                        appWidgetManager.updateAppWidget(widgetId, views18);
                        break;
                    // The panel countdown restarts even when the folder holds fewer than two files
                    // and nothing else happens.
                    case "next":
                        startCommandTimer();
                        {
                            // The widget's images are the plain files in a folder named after the
                            // widget id, inside the app's data directory. listFiles returns null
                            // when that folder is missing or cannot be read, and it promises no
                            // order, so next and previous follow whatever order it returns.
                            File directory = new File(getApplicationContext().getApplicationInfo().dataDir + '/' + widgetId);
                            final File[] files = directory.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return !file.isDirectory();
                                }
                            });
                            // Moving to another file only makes sense with at least two plain
                            // files in the widget's folder. With one file or none, or a folder
                            // that cannot be listed, nothing is redrawn.
                            if (files != null && files.length > 1) {
                                appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                                RemoteViews views20 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                                // The pressed next image is sent before the decode, as in the
                                // other button cases.
                                views20.setImageViewBitmap(R.id.next_image, WidgetCacheManager.nextPressedBitmap);
                                appWidgetManager.updateAppWidget(widgetId, views20);
                                // stays on the current file when it is not found in the folder
                                String nextFile = file_path;


                                // The match ignores case. Example with files [a, b, c]: on c the
                                // next file wraps to a, and on a it is b. The new path is stored
                                // only when the current one is found.
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].getAbsolutePath().equalsIgnoreCase(file_path)) {
                                        nextFile = ((i + 1) < files.length) ? files[i + 1].getAbsolutePath() : files[0].getAbsolutePath();
                                        editor3.putString(activity_id + "_currentPath", nextFile);
                                        editor3.commit();
                                        break;
                                    }
                                }

                                // Everything per image is loaded from the keys of the new file, so
                                // each image returns with its own zoom, centre, rotation and
                                // filters. Frame width and colour are per widget and taken from
                                // the values read at the start.
                                BitmapFactory.Options options = new BitmapFactory.Options();

                                Bitmap bmp = BitmapFactory.decodeFile(nextFile, options);
                                float Image_Zoom1 = settings3.getFloat(activity_id + '_' + nextFile + "_Image_Zoom", 1);
                                float newCenterX = settings3.getFloat(activity_id + '_' + nextFile + "_CenterX_image", 0);
                                float newCenterY = settings3.getFloat(activity_id + '_' + nextFile + "_CenterY_image", 0);
                                boolean newBAndW = settings3.getBoolean(widgetId + "_" + nextFile + "_b_and_w", false);
                                boolean newSepia = settings3.getBoolean(widgetId + "_" + nextFile + "_sepia", false);
                                float newRotation = settings3.getFloat(activity_id + '_' + nextFile + "_Rotation_Image", 0);
                                boolean useTexture = settings3.getBoolean(widgetId + "use_texture",false);
                                int textureModel = settings3.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
                                String frameShape = settings3.getString(widgetId + "frame_shape", "rectangle");
                                // The bitmap may be null if the new file cannot be decoded; it is
                                // passed on as is.
                                WidgetImageHelper.applyImageState(getApplicationContext(), views20, widgetId, Image_Zoom1, newCenterX, newCenterY, newRotation, bmp, goahead, frameWidth, frameColor,newBAndW,newSepia,useTexture,textureModel,frameShape);

                                views20.setImageViewBitmap(R.id.next_image, WidgetCacheManager.nextBitmap);
                                boolean goahead20 = settings3.getBoolean("goahead", false);
                                boolean go_ahead_temporary20 = settings3.getBoolean("go_ahead_temporary", false);
                                if(goahead20 | go_ahead_temporary20)
                                {
                                    views20.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                                }
                                appWidgetManager.updateAppWidget(widgetId, views20);
                            }
                        }
                        break;
                    // The mirror of next: from the first file it wraps to the last. Example with
                    // [a, b, c]: on a the previous file is c, and on b it is a. With fewer than
                    // two files only the panel countdown restarts.
                    case "previous":
                        startCommandTimer();
                        {
                            File directory = new File(getApplicationContext().getApplicationInfo().dataDir + '/' + widgetId);
                            final File[] files = directory.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return !file.isDirectory();
                                }
                            });
                            if (files != null && files.length > 1) {
                                appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                                RemoteViews views20 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                                views20.setImageViewBitmap(R.id.prw_image, WidgetCacheManager.previousPressedBitmap);
                                appWidgetManager.updateAppWidget(widgetId, views20);
                                // stays on the current file when it is not found in the folder
                                String previousFile = file_path;


                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].getAbsolutePath().equalsIgnoreCase(file_path)) {
                                        // Stored only when the current path is found in the
                                        // folder. Otherwise previousFile stays the current path
                                        // and that image is redrawn.
                                        previousFile = (i - 1) >= 0 ? files[i - 1].getAbsolutePath() : files[files.length - 1].getAbsolutePath();
                                        editor3.putString(activity_id + "_currentPath", previousFile);
                                        editor3.commit();
                                        break;
                                    }
                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();

                                Bitmap bmp = BitmapFactory.decodeFile(previousFile, options);
                                float Image_Zoom1 = settings3.getFloat(activity_id + '_' + previousFile + "_Image_Zoom", 1);
                                float newCenterX = settings3.getFloat(activity_id + '_' + previousFile + "_CenterX_image", 0);
                                float newCenterY = settings3.getFloat(activity_id + '_' + previousFile + "_CenterY_image", 0);
                                boolean newBAndW = settings3.getBoolean(widgetId + "_" + previousFile + "_b_and_w", false);
                                boolean newSepia = settings3.getBoolean(widgetId + "_" + previousFile + "_sepia", false);
                                float newRotation = settings3.getFloat(activity_id + '_' + previousFile + "_Rotation_Image", 0);
                                boolean useTexture = settings3.getBoolean(widgetId + "use_texture",false);
                                int textureModel = settings3.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
                                String frameShape = settings3.getString(widgetId + "frame_shape", "rectangle");
                                WidgetImageHelper.applyImageState(getApplicationContext(), views20, widgetId, Image_Zoom1, newCenterX, newCenterY, newRotation, bmp, goahead, frameWidth, frameColor,newBAndW,newSepia,useTexture,textureModel,frameShape);

                                // Releases the previous button on the same RemoteViews as the
                                // redrawn picture.
                                views20.setImageViewBitmap(R.id.prw_image, WidgetCacheManager.previousBitmap);
                                boolean goahead20 = settings3.getBoolean("goahead", false);
                                boolean go_ahead_temporary20 = settings3.getBoolean("go_ahead_temporary", false);
                                if(goahead20 | go_ahead_temporary20)
                                {
                                    views20.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                                }
                                appWidgetManager.updateAppWidget(widgetId, views20);
                            }
                        }
                        break;
                    // Turns the stored rotation a quarter to the right and does not restart the
                    // panel countdown. Example: 0 becomes 90, and 270 becomes 360, which is stored
                    // as 0, so stored values stay in 0, 90, 180 and 270 when they start there.
                    case "rotate_right":
                        RemoteViews views9 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        float Image_Zoom9 = settings3.getFloat(activity_id + '_' + file_path + "_Image_Zoom", 1);
                        float Rotation_Image9 = settings3.getFloat(activity_id + '_' + file_path + "_Rotation_Image", 0);
                        // Only 360 is wrapped. A stored value off the right angles, such as 45,
                        // becomes 135 and is kept.
                        Rotation_Image9 = Rotation_Image9 + 90f;
                        Rotation_Image9 = (Rotation_Image9 == 360)?0:Rotation_Image9;

                        // The width and height are chosen from the stored min/max sizes according
                        // to the orientation. Portrait and undefined use the same pair, and any other
                        // value leaves the previous field values in place.
                        if(WidgetCacheManager.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                                widgetWidth = settings3.getInt(activity_id + "widgetWidthMax", 100);
                                widgetHeight = settings3.getInt(activity_id + "widgetHeightMin", 100);

                        }
                        else if(WidgetCacheManager.orientation == Configuration.ORIENTATION_PORTRAIT)
                        {

                                widgetWidth = settings3.getInt(activity_id + "widgetWidthMin", 100);
                                widgetHeight = settings3.getInt(activity_id + "widgetHeightMax", 100);

                        }
                        else if(WidgetCacheManager.orientation == Configuration.ORIENTATION_UNDEFINED)
                        {

                                widgetWidth = settings3.getInt(activity_id + "widgetWidthMin", 100);
                                widgetHeight = settings3.getInt(activity_id + "widgetHeightMax", 100);

                        }

                        // Redraws with the new rotation, the stored zoom and the centre read at
                        // the start. The centre is not adjusted for the turn.
                        Bitmap myBitmap9 = BitmapFactory.decodeFile(file_path, new BitmapFactory.Options());
                        WidgetImageHelper.applyImageState(getApplicationContext(), views9, widgetId, Image_Zoom9, Image_CenterX, Image_CenterY, Rotation_Image9, myBitmap9, goahead, frameWidth, frameColor, b_and_w, sepia, use_texture,texture_model,frame_shape);

                        // Written with widgetId + "_", which gives the same key as activity_id +
                        // '_' used when reading, so the next rotate or move starts from this
                        // value.
                        editor3.putFloat(widgetId + "_" + file_path + "_Rotation_Image", Rotation_Image9);
                        editor3.commit();
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views9);
                        break;
                    // Reuses views9, Image_Zoom9, Rotation_Image9 and myBitmap9 from rotate_right,
                    // since every case shares the switch scope. This is a quarter turn left, with
                    // negative results mapped back into 0 to 270: 0 becomes -90 and then 270, 90
                    // becomes 0, and 180 becomes 90.
                    case "rotate_left":
                        views9 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        Image_Zoom9 = settings3.getFloat(activity_id + '_' + file_path + "_Image_Zoom", 1);
                        Rotation_Image9 = settings3.getFloat(activity_id + '_' + file_path + "_Rotation_Image", 0);
                        Rotation_Image9 = Rotation_Image9 - 90f;
                        Rotation_Image9 = (Rotation_Image9 == -360 | Rotation_Image9 == 360)?0:Rotation_Image9;
                        // The -180 and -270 checks match only when a negative value was stored,
                        // for example -90 giving -180, which becomes 180.
                        Rotation_Image9 = (Rotation_Image9 == -90)?270:Rotation_Image9;
                        Rotation_Image9 = (Rotation_Image9 == -180)?180:Rotation_Image9;
                        Rotation_Image9 = (Rotation_Image9 == -270)?90:Rotation_Image9;

                        if(WidgetCacheManager.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                                widgetWidth = settings3.getInt(activity_id + "widgetWidthMax", 100);
                                widgetHeight = settings3.getInt(activity_id + "widgetHeightMin", 100);

                        }
                        else if(WidgetCacheManager.orientation == Configuration.ORIENTATION_PORTRAIT)
                        {

                                widgetWidth = settings3.getInt(activity_id + "widgetWidthMin", 100);
                                widgetHeight = settings3.getInt(activity_id + "widgetHeightMax", 100);

                        }
                        else if(WidgetCacheManager.orientation == Configuration.ORIENTATION_UNDEFINED)
                        {

                                widgetWidth = settings3.getInt(activity_id + "widgetWidthMin", 100);
                                widgetHeight = settings3.getInt(activity_id + "widgetHeightMax", 100);

                        }

                        // The file is decoded again for this case; the bitmap from rotate_right is
                        // not reused across runs.
                        myBitmap9 = BitmapFactory.decodeFile(file_path, new BitmapFactory.Options());
                        WidgetImageHelper.applyImageState(getApplicationContext(), views9, widgetId, Image_Zoom9, Image_CenterX, Image_CenterY, Rotation_Image9, myBitmap9, goahead, frameWidth, frameColor, b_and_w, sepia, use_texture,texture_model,frame_shape);

                        // Written under the same key that was read above, so rotate_right and
                        // rotate_left work from one shared value.
                        editor3.putFloat(widgetId + "_" + file_path + "_Rotation_Image", Rotation_Image9);
                        editor3.commit();
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views9);
                        break;

                    // Resets the widget to its resting look and opens ShareFile with the source
                    // "tell_other" and no file path. The share case passes the source "widget" and
                    // the current path instead.
                    case "tell_other":
                        RemoteViews views22 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        boolean goahead22 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary22 = settings3.getBoolean("go_ahead_temporary", false);
                        if(!goahead22 & !go_ahead_temporary22)
                        {
                            views22.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                        }
                        views22.setViewVisibility(R.id.options_layout_image, View.GONE);
                        views22.setViewVisibility(R.id.start_image, View.VISIBLE);
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views22);

                        Intent tell_other = new Intent(getApplicationContext(), ShareFile.class);
                        tell_other.putExtra("widgetID", widgetId);
                        tell_other.putExtra("source_of_intent", "tell_other");
                        tell_other.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(tell_other);

                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        editor3.commit();


                        break;
                    // Reuses views22 and both flag variables declared in tell_other; only the
                    // extras given to ShareFile differ.
                    case "share":

                        views22 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        goahead22 = settings3.getBoolean("goahead", false);
                        go_ahead_temporary22 = settings3.getBoolean("go_ahead_temporary", false);
                        if(!goahead22 & !go_ahead_temporary22)
                        {
                           views22.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                        }
                        views22.setViewVisibility(R.id.options_layout_image, View.GONE);
                        views22.setViewVisibility(R.id.start_image, View.VISIBLE);
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views22);

                        Intent share = new Intent(getApplicationContext(), ShareFile.class);
                        share.putExtra("widgetID", widgetId);
                        share.putExtra("source_of_intent", "widget");
                        // ShareFile receives the current path checked by File.exists above, so it
                        // is a file that existed when this run started.
                        share.putExtra("path_of_file", file_path);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(share);

                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        editor3.commit();


                        break;
                    // Closes the add panel and shows start. Only the start and add flags are
                    // stored, and the upgrade button is not touched.
                    case "close_add":
                        RemoteViews views1 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        views1.setViewVisibility(R.id.add_layout_image, View.GONE);
                        views1.setViewVisibility(R.id.start_image, View.VISIBLE);

                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views1);

                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "addVisibility_image", false);
                        editor3.commit();

                        break;
                    // Opens the command panel. The update is sent before the countdown starts, so
                    // the 5.5 second hide is counted from after the panel appears. No visibility
                    // key is written here.
                    case "start":
                        RemoteViews views4 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);

                        views4.setViewVisibility(R.id.start_image, View.GONE);
                        views4.setViewVisibility(R.id.command_layout_image, View.VISIBLE);
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(widgetId, views4);

                        startCommandTimer();
                        break;

                    // Returns to the resting look: options hidden, start shown, and the upgrade
                    // button shown unless goahead or go_ahead_temporary is set. The flags are
                    // committed before the update is sent.
                    case "close_options":
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews views11 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);

                        views11.setViewVisibility(R.id.options_layout_image, View.GONE);
                        views11.setViewVisibility(R.id.start_image, View.VISIBLE);
                        boolean goahead111 = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary111 = settings3.getBoolean("go_ahead_temporary", false);
                        if(!goahead111 & !go_ahead_temporary111)
                        {
                            views11.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                        }
                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        editor3.commit();
                        appWidgetManager.updateAppWidget(widgetId, views11);
                        break;
                    // The same reset as close_options, then ColorPicker opens with the widget id
                    // and the current image path.
                    case "pick_color":
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews views11_ = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        boolean goahead_ = settings3.getBoolean("goahead", false);
                        boolean go_ahead_temporary_ = settings3.getBoolean("go_ahead_temporary", false);
                        if(!goahead_ & !go_ahead_temporary_)
                        {
                            views11_.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                        }
                        views11_.setViewVisibility(R.id.options_layout_image, View.GONE);
                        views11_.setViewVisibility(R.id.start_image, View.VISIBLE);

                        appWidgetManager.updateAppWidget(widgetId, views11_);

                        Intent intent = new Intent(getApplicationContext(), ColorPicker.class);
                        intent.putExtra("widgetID", widgetId);
                        intent.putExtra("path_of_file", file_path);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(intent);

                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        editor3.commit();
                        break;
                    case "full_screen":
                        // Opens the viewer on the widget's current image. The widget is not
                        // redrawn here: the viewer redraws it (start shown, options hidden) when
                        // it pauses, and the stored visibility is set to match.
                        Intent fullScreen = new Intent(getApplicationContext(), FullScreenImage.class);
                        // The viewer receives the current path under the key "path", not
                        // "path_of_file" as share and pick_color use.
                        fullScreen.putExtra("path", file_path);
                        fullScreen.putExtra("widgetID", widgetId);
                        fullScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(fullScreen);

                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        editor3.commit();
                        break;
                    // Closes both the add panel and the options panel and shows start, stores the
                    // three matching flags, then opens BuyFullVersion.
                    case "purchase_full":
                        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews views111 = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                        views111.setViewVisibility(R.id.add_layout_image, View.GONE);
                        views111.setViewVisibility(R.id.start_image, View.VISIBLE);
                        views111.setViewVisibility(R.id.options_layout_image, View.GONE);
                        appWidgetManager.updateAppWidget(widgetId, views111);

                        editor3.putBoolean(widgetId + "optionsVisibility_image", false);
                        editor3.putBoolean(widgetId + "startVisibility_image", true);
                        editor3.putBoolean(widgetId + "addVisibility_image", false);
                        editor3.commit();

                        Intent launchPurchaseFlow = new Intent(getApplicationContext(), BuyFullVersion.class);
                        // Only FLAG_ACTIVITY_NEW_TASK is set here, so an existing task of this
                        // activity is not cleared first, unlike the other launches from the
                        // widget.
                        launchPurchaseFlow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchPurchaseFlow.putExtra("widgetID",widgetId);
                        getApplicationContext().startActivity(launchPurchaseFlow);

                        break;
                }

            } else {

                // Missing file: the widget gets a placeholder, the full one when isWidgetTooSmall
                // returns true, and both start and options are stored as hidden.
                RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                if(WidgetImageHelper.isWidgetTooSmall(getApplicationContext(), widgetId)) {
                    WidgetImageHelper.showFullPlaceholderState(views, appWidgetManager, widgetId);
                    editor3.putBoolean(activity_id + "startVisibility_image", false);
                    editor3.putBoolean(activity_id + "optionsVisibility_image", false);
                    editor3.commit();
                } else {
                    WidgetImageHelper.showPlaceholderState(views, appWidgetManager, widgetId);
                    editor3.putBoolean(activity_id + "startVisibility_image", false);
                    editor3.putBoolean(activity_id + "optionsVisibility_image", false);
                    editor3.commit();
                }

                // Opened in both placeholder cases and given the missing path and the widget id.
                // The command that was asked for does not run.
                Intent fileNotFound = new Intent(getApplicationContext(), FileNotFoundExceptionMessage.class);
                fileNotFound.putExtra("file_path", file_path);
                fileNotFound.putExtra("widgetID", widgetId);
                fileNotFound.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(fileNotFound);
            }
        }
        else
        {
            // No storage permission: only the dialog opens, with "storage" as the permission to
            // request. The widget is left as it was and no preference changes.
            Intent permission = new Intent(getApplicationContext(), DialogActivity.class);
            permission.putExtra("permission", "storage");
            permission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(permission);
        }



        // Reached after every branch that does not throw. The flag goes back to true and success
        // is reported whether a command ran, a dialog opened or the file was missing.
        WidgetCacheManager.cleanupEnabled = true;
        return Result.success();

    }

}
