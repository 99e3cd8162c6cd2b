/*
 * Refreshes the frame widgets each time the broadcast arrives, using state kept in the
 * "savedSelectedFiles" preferences. It first expires a time-limited premium grant, then walks the
 * widget ids of MyWidget, recording each widget's display language and, once "bootTookPlace" is
 * set, reading the widget's saved image path, zoom, centre, rotation, frame and filter settings.
 * Those values and the decoded bitmap go to WidgetImageHelper, and the per-widget visibility flags
 * are read back or rewritten so the start, options, upgrade and ad layouts match stored state. One
 * editor is shared by the whole pass and committed synchronously after each group of changes.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Handles scheduled image refresh/update logic for widgets.
 */
public class AlarmRefresher extends BroadcastReceiver {
    /**
     * These fields are reassigned inside the loop, so they only hold the values of the widget
     * currently being drawn; the image values are read only when the boot flag is set.
     */
    String currentPath;
    RemoteViews widgetViews;
    float imageZoom;
    float imageCenterX, imageCenterY, imageRotation;
    @SuppressLint("ApplySharedPref")
    @Override
    public void onReceive(Context context, Intent intent) {

        // Per-widget keys are built by prefixing the widget id, and per-image keys also add "_"
        // plus the image path, so the same image in two widgets keeps separate zoom and filter
        // settings.
        SharedPreferences settings = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new android.content.ComponentName("ro.selmebex.droidEngineers.frame_widget",
                "ro.selmebex.droidEngineers.frame_widget.MyWidget");
        // An empty array makes the loop below do nothing.
        int allWidgetIds[] = appWidgetManager.getAppWidgetIds(thisWidget);

        // When the permanent flag is set, the temporary grant is not checked or expired here.
        boolean goAhead = settings.getBoolean("goahead", false);

        if (!goAhead) {
            //we check if go ahead temporary is still early enough
            long last_time = settings.getLong("last_time_checking_go_ahead", 0);
            boolean go_ahead_temporary = settings.getBoolean("go_ahead_temporary", false);


            if (go_ahead_temporary) {
                //we check if the period is still ok and we have gon ahed for the interval
                int interval_for_watermark_to_come_back_hours = settings.getInt("interval_for_watermark_to_come_back_hours", 0);
                // Example: an interval of 24 hours becomes 86,400,000 ms.
                long interval_for_watermark_to_come_back = TimeUnit.HOURS.toMillis(interval_for_watermark_to_come_back_hours);
                // With the default timestamp of 0 the elapsed time is the whole epoch time, so an
                // unset timestamp always expires the grant; with the default interval of 0, any
                // positive elapsed time expires it too.
                if (System.currentTimeMillis() - last_time > interval_for_watermark_to_come_back) {
                    editor.putBoolean("go_ahead_temporary", false);
                    // commit is synchronous, so the later read of go_ahead_temporary inside the
                    // loop already sees false.
                    editor.commit();
                }

            }
        }

        for (int i = 0; i < allWidgetIds.length; ++i) {

            int appWidgetId = allWidgetIds[i];

            // The id 999999999 is left out of both the language bookkeeping and the redraw.
            if (appWidgetId != 999999999) {
                Configuration systemConfig = context.getResources().getConfiguration();
                String language = systemConfig.locale.getDisplayLanguage();
                // The default text is not a display language name, so the first pass for a new
                // widget always stores its language.
                String languageSaved = settings.getString(Integer.toString(appWidgetId) + "Language", "error getting the configuration language");
                if (!languageSaved.equalsIgnoreCase(language)) {
                    editor.putString(Integer.toString(appWidgetId) + "Language", language);
                    editor.commit();
                }

            }

            if (appWidgetId != 999999999) {
                // The default string acts as a "nothing saved" marker; a widget without a saved
                // path is skipped and no views are built for it.
                currentPath = settings.getString(Integer.toString(appWidgetId) + "_currentPath", "nici o valoare salvata");
                if (currentPath.compareToIgnoreCase("nici o valoare salvata") != 0) {
                    // Fresh views are built for each widget, and the navigation buttons are bound
                    // on them before any image state is applied.
                    widgetViews = new RemoteViews("ro.selmebex.droidEngineers.frame_widget",
                            R.layout.my_widget);

                    WidgetButtonBinder.bindNavigationButtons(appWidgetId, context, widgetViews);

                    // Until this flag is set, no widget is drawn by this receiver.
                    if (settings.getBoolean("bootTookPlace", false)) {
                        //we take the values for the image
                        imageZoom = settings.getFloat(Integer.toString(appWidgetId) + "_" + currentPath + "_Image_Zoom", (float) 1.0);
                        imageCenterX = settings.getFloat(Integer.toString(appWidgetId) + "_" + currentPath + "_CenterX_image", 0);
                        imageCenterY = settings.getFloat(Integer.toString(appWidgetId) + "_" + currentPath + "_CenterY_image", 0);
                        imageRotation = settings.getFloat(Integer.toString(appWidgetId) + "_" + currentPath + "_Rotation_Image", 0);
                        goAhead = settings.getBoolean("goahead", false);
                        // Non-short-circuit OR of the permanent and temporary grants; this
                        // combined value drives the image rendering and the upgrade button, while
                        // the ad branch below checks only the permanent flag.
                        goAhead = goAhead | settings.getBoolean("go_ahead_temporary", false);



                        // Defaults when nothing is stored: frame width 10, white frame, rectangle
                        // shape and the wood texture resource.
                        int frameWidth = settings.getInt(Integer.toString(appWidgetId) + "frameWidth", 10);
                        int frameColor = settings.getInt(Integer.toString(appWidgetId) + "frameColor", Color.WHITE);
                        boolean blackAndWhite = settings.getBoolean(Integer.toString(appWidgetId) + "_" + currentPath + "_b_and_w", false);
                        boolean sepia = settings.getBoolean(Integer.toString(appWidgetId) + "_" + currentPath + "_sepia", false);

                        //texture for the frame-> Wood frame
                        boolean useTexture = settings.getBoolean(Integer.toString(appWidgetId) + "use_texture", false);

                        // The int-plus-string concatenation gives the same key text as the
                        // Integer.toString prefix used elsewhere.
                        int textureModel = settings.getInt(appWidgetId + "texture_model", R.drawable.cropped_wood058);

                        String frameShape = settings.getString(Integer.toString(appWidgetId) + "frame_shape", "rectangle");

                        if (WidgetImageHelper.isWidgetTooSmall(context, appWidgetId)) {

                            if ((ContextCompat.checkSelfPermission(context, WidgetImageHelper.getStoragePermission()) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {

                                File imgFile = new File(currentPath);
                                if (imgFile.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();

                                    // decodeFile returns null when the file cannot be decoded, and
                                    // that null is passed on as it is.
                                    Bitmap bitmap = BitmapFactory.decodeFile(currentPath, options);



                                    // The start and options flags are stored as hidden, so a later
                                    // full-size redraw begins with both hidden.
                                    editor.putBoolean(Integer.toString(appWidgetId) + "startVisibility_image", false);
                                    editor.putBoolean(Integer.toString(appWidgetId) + "optionsVisibility_image", false);
                                    editor.commit();

                                    // Zoom 1.0 and centre 0,0 replace the stored values here; only
                                    // rotation and the frame and filter settings carry over.
                                    WidgetImageHelper.applyImageState(context, widgetViews, appWidgetId, 1.0f, 0.0f, 0.0f, imageRotation, bitmap, goAhead, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                                    //we hide the "prepearing the document after restart" message
                                    widgetViews.setViewVisibility(R.id.document_in_pregatire_dupa_restart, View.GONE);
                                    appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

                                    WidgetImageHelper.showFullScreenState(widgetViews, appWidgetManager, appWidgetId);

                                } else {

                                    // below is the condition when the image file does not exist
                                    WidgetImageHelper.showFullPlaceholderState(widgetViews, appWidgetManager, appWidgetId);
                                    // Without the image file, the placeholder is shown and both
                                    // visibility flags are cleared, as in the existing-file case.
                                    editor.putBoolean(Integer.toString(appWidgetId) + "startVisibility_image", false);
                                    editor.putBoolean(Integer.toString(appWidgetId) + "optionsVisibility_image", false);
                                    editor.commit();
                                }

                            } else {
                                Intent dialogIntent = new Intent(context, DialogActivity.class);
                                // NEW_TASK is needed because the activity is started from a
                                // receiver context, not from an activity.
                                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dialogIntent.putExtra("permission", "storage");
                                // This runs once for each widget that reaches it, so several
                                // widgets without permission start the dialog several times.
                                context.startActivity(dialogIntent);
                            }


                        } else {// the widget is not too small
                            if ((ContextCompat.checkSelfPermission(context, WidgetImageHelper.getStoragePermission()) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                                File imgFile = new File(currentPath);
                                if (imgFile.exists()) {

                                    if (!settings.getBoolean("goahead", false)) {//if we do not have the premium we change the visibility of the add part
                                        // The ad is considered only for widgets that
                                        // WidgetImageHelper reports as large.
                                        if (WidgetImageHelper.isWidgetLarge(context, appWidgetId)) {

                                            long last_time = settings.getLong("last_time_showing_add", 0);

                                            // Shows the ad when the last showing is older than
                                            // WidgetCacheManager.expiryMillis or when the widget's
                                            // ad flag is already set; the timestamp is one global
                                            // key, so showing the ad in one widget restarts the
                                            // wait for all of them.
                                            if (((System.currentTimeMillis() - last_time) > WidgetCacheManager.expiryMillis) | (settings.getBoolean(Integer.toString(appWidgetId) + "addVisibility_image", false))) {
                                                //show the add layout

                                                widgetViews.setViewVisibility(R.id.add_layout_image, View.VISIBLE);
                                                String formattedPrice = settings.getString("formattedPrice", "nothing");
                                                // The price text is replaced only when a price has
                                                // been saved; otherwise the layout's own text stays.
                                                if (!formattedPrice.equalsIgnoreCase("nothing")) {
                                                    widgetViews.setTextViewText(R.id.life_time_license_image, context.getString(R.string.for_only) + " " + formattedPrice);
                                                }
                                                widgetViews.setViewVisibility(R.id.start_image, View.GONE);
                                                widgetViews.setViewVisibility(R.id.options_layout_image, View.GONE);

                                                editor.putBoolean(Integer.toString(appWidgetId) + "addVisibility_image", true);
                                                editor.putBoolean(Integer.toString(appWidgetId) + "startVisibility_image", false);
                                                editor.putBoolean(Integer.toString(appWidgetId) + "optionsVisibility_image", false);
                                                // The timestamp is refreshed even when the ad was
                                                // shown only because of the existing flag.
                                                editor.putLong("last_time_showing_add", System.currentTimeMillis());
                                                editor.commit();


                                            }
                                        }


                                    } else {//the go ahead is true

                                        // With the permanent grant the ad is hidden and its flag
                                        // cleared, so the ad check further down does not show it
                                        // again.
                                        widgetViews.setViewVisibility(R.id.add_layout_image, View.GONE);
                                        editor.putBoolean(Integer.toString(appWidgetId) + "addVisibility_image", false);


                                        editor.commit();


                                    }

                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    Bitmap bitmap = BitmapFactory.decodeFile(currentPath, options);

                                    // Unlike the small-widget path, the stored zoom and centre are
                                    // used.
                                    WidgetImageHelper.applyImageState(context, widgetViews, appWidgetId, imageZoom, imageCenterX, imageCenterY, imageRotation, bitmap, goAhead, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);

                                    WidgetImageHelper.showImageState(widgetViews, appWidgetManager, appWidgetId);


                                    // Options visibility is restored from its flag; when options
                                    // are hidden, the upgrade button follows the combined grant
                                    // value.
                                    if (settings.getBoolean(Integer.toString(appWidgetId) + "optionsVisibility_image", false)) {

                                        widgetViews.setViewVisibility(R.id.options_layout_image, View.VISIBLE);
                                    } else {
                                        //we hide the options
                                        widgetViews.setViewVisibility(R.id.options_layout_image, View.GONE);
                                        //if we do not already have the premium we want to show the upgrade option
                                        if (!goAhead) {
                                            widgetViews.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                                        } else {
                                            widgetViews.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                                        }
                                    }

                                    //if the boot took place
                                    widgetViews.setViewVisibility(R.id.document_in_pregatire_dupa_restart, View.GONE);

                                    // The default is true, so a widget with no recorded state
                                    // shows the start view.
                                    if (settings.getBoolean(Integer.toString(appWidgetId) + "startVisibility_image", true)) {

                                        widgetViews.setViewVisibility(R.id.start_image, View.VISIBLE);

                                    } else {

                                        widgetViews.setViewVisibility(R.id.start_image, View.GONE);

                                    }
                                    // This runs after the start and options steps, so a set ad
                                    // flag wins and hides both again.
                                    if (settings.getBoolean(Integer.toString(appWidgetId) + "addVisibility_image", false)) {

                                        widgetViews.setViewVisibility(R.id.add_layout_image, View.VISIBLE);
                                        String formattedPrice = settings.getString("formattedPrice", "nothing");
                                        if (!formattedPrice.equalsIgnoreCase("nothing")) {
                                            widgetViews.setTextViewText(R.id.life_time_license_image, context.getString(R.string.for_only) + " " + formattedPrice);
                                        }
                                        widgetViews.setViewVisibility(R.id.start_image, View.GONE);
                                        widgetViews.setViewVisibility(R.id.options_layout_image, View.GONE);
                                    }

                                    // One update pushes every visibility and text change made
                                    // after showImageState.
                                    appWidgetManager.updateAppWidget(appWidgetId, widgetViews);


                                } else {
                                    //the file does not exist
                                    WidgetImageHelper.showPlaceholderState(widgetViews, appWidgetManager, appWidgetId);
                                    // Same handling as the small-widget case: placeholder shown
                                    // and both flags cleared.
                                    editor.putBoolean(Integer.toString(appWidgetId) + "startVisibility_image", false);
                                    editor.putBoolean(Integer.toString(appWidgetId) + "optionsVisibility_image", false);
                                    editor.commit();
                                }
                            } else {
                                //we do not have permission for the storage
                                Intent dialogIntent = new Intent(context, DialogActivity.class);
                                // The same permission dialog as the small-widget path, with the
                                // extra and flag set in the other order.
                                dialogIntent.putExtra("permission", "storage");
                                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(dialogIntent);
                            }

                        } // end of the else condition when the widget is not too small



                    }



                }
            }
        }

    }



}
