/*
 * Keeps each home-screen photo-frame widget in step with values saved in the "savedSelectedFiles"
 * preferences, and refreshes the paid-upgrade state. onUpdate runs a Play Billing check at most
 * once per weekday change, lets an expired temporary go-ahead lapse, and then redraws every widget
 * of this provider from its saved path, zoom, center, rotation, frame and filter keys.
 * onAppWidgetOptionsChanged saves the new size and redraws the one resized widget, with a
 * full-screen, reset-zoom layout when WidgetImageHelper reports it too small. onDeleted and
 * onDisabled remove saved state and cancel the refresh alarms and pending work that onUpdate and
 * onEnabled create. Drawing needs the storage permission; without it each path opens
 * DialogActivity instead.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidget extends AppWidgetProvider {
    /**
     * Working copies of one widget's saved image state, overwritten for each widget id as onUpdate
     * loops, so they only hold the values of the widget being drawn at that moment.
     */
    float imageZoom;                 //these are first loaded representing the whole widget
    float centerX;
    float centerY;
    float rotation;
    boolean goAhead;
    static String encodedPayload = "MV4pVzKCsAOL+wYuR0wtMT5DBgRzlesBLDdUABsYVSs3C4HAEFxZZxyd3jEHORQ2MEGSrEoGHlUa";

    SharedPreferences prefs;
    String currentPath;                  //this is loaded representing the whole widget
    RemoteViews views;

    /**
     * True when either the bought go-ahead or the temporary go-ahead is set; it decides whether
     * the upgrade button is shown.
     */
    boolean premium;

    int frameWidth;
    int frameColor;

    boolean goAheadTemporary;
    boolean blackAndWhite;
    boolean sepia;
    boolean useTexture;
    int textureModel;

    /**
     * Read per widget with "rectangle" as the default and passed unchanged to
     * WidgetImageHelper.applyImageState.
     */
    String frameShape;
    /**
     * Given to the BillingClient builder but ignores updates, so premium status changes only
     * through the purchase query started in onUpdate.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        }
    };
    /**
     * The product-details query and its listener are fields because the purchases callback starts
     * that query later; onUpdate assigns both before it opens the billing connection.
     */
    QueryProductDetailsParams productDetailsParams;

    ProductDetailsResponseListener productDetailsListener;

    PurchasesResponseListener purchasesListener;

    /**
     * Stores the bought-upgrade flag under "goahead" in the shared preferences file; onDisabled
     * keeps this key when it clears everything else.
     */
    protected void saveGoAhead(boolean goahead, Context context) {
//save info to disk
        SharedPreferences prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (goahead) {
            editor.putBoolean("goahead", true);
        } else {
            editor.putBoolean("goahead", false);
        }
        // commit writes synchronously, so the flag is on disk before the purchases callback starts
        // the product-details query.
        editor.commit();
    }

    /**
     * Saves the new size for this widget, then, unless files are being stored, redraws it: a
     * normal-size widget keeps its saved zoom and center, while a too-small one is reset to zoom 1
     * and center 0 in full-screen state.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        // A true "stooringFiles" flag skips the whole redraw; only the size values below are
        // saved.
        boolean storingFiles = prefs.getBoolean("stooringFiles", false);
        String appWidgetIdString = Integer.toString(appWidgetId);
        SharedPreferences.Editor editor = prefs.edit();

        int widgetWidthMin = 0, widgetHeightMin = 0, widgetWidthMax = 0, widgetHeightMax = 0;
        widgetWidthMin = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        widgetHeightMin = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        widgetHeightMax = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        widgetWidthMax = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
//  save new values to disk
        editor.putInt(appWidgetIdString + "widgetWidthMin", widgetWidthMin); // Save the last values.
        editor.putInt(appWidgetIdString + "widgetHeightMin", widgetHeightMin);
        editor.putInt(appWidgetIdString + "widgetWidthMax", widgetWidthMax);
        editor.putInt(appWidgetIdString + "widgetHeightMax", widgetHeightMax);
        // The four sizes are committed before the too-small check below runs.
        editor.commit();

        // Reads as "storingFiles is false".
        if (!storingFiles == true) {
            RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
            boolean widgetIsTooSmall = WidgetImageHelper.isWidgetTooSmall(context, appWidgetId);
            if (!widgetIsTooSmall) {
                // Before "bootTookPlace" is set nothing is drawn here; only the buttons are bound
                // and the views pushed at the end.
                if (prefs.getBoolean("bootTookPlace", false)) {
                    // "nimic" is the fallback path; a File made from it normally does not exist,
                    // so the placeholder state is shown.
                    String path = prefs.getString(appWidgetIdString + "_currentPath", "nimic");

                    // Keys join widget id, path and a suffix; for id 42 and path /p/a.jpg this is
                    // "42_/p/a.jpg_Image_Zoom", and the center keys end in lowercase "_image", so
                    // writers must match case exactly.
                    float zoom = prefs.getFloat(appWidgetIdString + "_" + path + "_Image" + "_Zoom", 1);
                    float centerY = prefs.getFloat(appWidgetIdString + "_" + path + "_CenterY" + "_image", 0);
                    // Concatenating the int id gives the same text as appWidgetIdString, so the
                    // key matches the others.
                    float centerX = prefs.getFloat(appWidgetId + "_" + path + "_CenterX" + "_image", 0);
                    float rotation = prefs.getFloat(appWidgetIdString + "_" + path + "_Rotation" + "_Image", 0);
                    goAhead = prefs.getBoolean("goahead", false);
                    goAheadTemporary = prefs.getBoolean("go_ahead_temporary", false);
                    // Non-short-circuit OR; both flags are already read, so the result equals ||.
                    premium = goAhead | goAheadTemporary;
                    frameWidth = prefs.getInt(appWidgetId + "frameWidth", 10);
                    frameColor = prefs.getInt(appWidgetId + "frameColor", Color.WHITE);
                    blackAndWhite = prefs.getBoolean(appWidgetId + "_" + path + "_b_and_w", false);
                    sepia = prefs.getBoolean(appWidgetId + "_" + path + "_sepia", false);
                    useTexture = prefs.getBoolean(appWidgetId + "use_texture", false);
                    textureModel = prefs.getInt(appWidgetId + "texture_model", R.drawable.cropped_wood058);
                    frameShape = prefs.getString(appWidgetId + "frame_shape", "rectangle");
                    // FLAG_ACTIVITY_NEW_TASK below is needed because the context here is not an
                    // Activity.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context, WidgetImageHelper.getStoragePermission()) == PackageManager.PERMISSION_GRANTED) {
                        File file = new File(path);
                        if (file.exists()) {
                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                            Bitmap bitmapOrg = BitmapFactory.decodeFile(path, bfo);
                            if (bitmapOrg != null) {
                                // Draws the image with its saved zoom, center and rotation; if
                                // decoding returns null, nothing in this block runs and the layout
                                // keeps its earlier visibility.
                                WidgetImageHelper.applyImageState(context, views, appWidgetId, zoom, centerX, centerY, rotation, bitmapOrg, premium, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                                views.setViewVisibility(R.id.full_screen_miniature_image, View.GONE);
                                views.setViewVisibility(R.id.add_layout_image, View.GONE);
                                // The upgrade button shows only when neither go-ahead flag is set.
                                if (premium) {
                                    views.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                                } else {
                                    views.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                                }
                                WidgetImageHelper.showImageState(views, appWidgetManager, appWidgetId);
                                // Records that the ad layout is hidden, the start image shown and
                                // the options hidden, so onUpdate redraws the same state.
                                editor.putBoolean(appWidgetId + "addVisibility_image", false);
                                editor.putBoolean(appWidgetIdString + "startVisibility_image", true);
                                editor.putBoolean(appWidgetIdString + "optionsVisibility_image", false);
                                editor.commit();
                            }
                        } else {
                            // A missing file shows the placeholder and records start and options
                            // as hidden.
                            WidgetImageHelper.showPlaceholderState(views, appWidgetManager, appWidgetId);
                            editor.putBoolean(appWidgetIdString + "startVisibility_image", false);
                            editor.putBoolean(appWidgetIdString + "optionsVisibility_image", false);
                            editor.commit();
                        }
                    } else {
                        Intent intent1 = new Intent(context, DialogActivity.class);
                        intent1.putExtra("permission", "storage");
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent1);
                    }
                }
            } else if (prefs.getBoolean("bootTookPlace", false)) {
                String path = prefs.getString(appWidgetIdString + "_currentPath", "nimic");
                float rotation = prefs.getFloat(appWidgetIdString + "_" + path + "_Rotation" + "_Image", 0);
                goAhead = prefs.getBoolean("goahead", false);
                goAheadTemporary = prefs.getBoolean("go_ahead_temporary", false);
                premium = goAhead | goAheadTemporary;
                frameWidth = prefs.getInt(appWidgetId + "frameWidth", 10);
                frameColor = prefs.getInt(appWidgetId + "frameColor", Color.WHITE);
                blackAndWhite = prefs.getBoolean(appWidgetId + "_" + path + "_b_and_w", false);
                sepia = prefs.getBoolean(appWidgetId + "_" + path + "_sepia", false);
                useTexture = prefs.getBoolean(appWidgetId + "use_texture", false);
                textureModel = prefs.getInt(appWidgetId + "texture_model", R.drawable.cropped_wood058);
                frameShape = prefs.getString(appWidgetId + "frame_shape", "rectangle");
                File file = new File(path);
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, WidgetImageHelper.getStoragePermission()) == PackageManager.PERMISSION_GRANTED) {
                    if (file.exists()) {
                        BitmapFactory.Options bfo = new BitmapFactory.Options();
                        Bitmap bitmapOrg = BitmapFactory.decodeFile(path, bfo);
                        if (bitmapOrg != null) {
                            // Drawn at zoom 1 and center 0; the saved values are then reset to
                            // match, so a later normal-size redraw starts from the same view.
                            WidgetImageHelper.applyImageState(context, views, appWidgetId, 1f, 0, 0, rotation, bitmapOrg, premium, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                            // After the reset, zoom in and out are allowed but moving in any
                            // direction is not, since the image is centered at full fit.
                            editor.putFloat(appWidgetIdString + "_" + path + "_Image" + "_Zoom", 1);
                            editor.putBoolean(appWidgetIdString + "_" + path + "_permissionToZoomOutImage", true);
                            editor.putBoolean(appWidgetIdString + "_" + path + "_permissionToZoomInImage", true);
                            editor.putBoolean(appWidgetIdString + "_" + path + "_permissionToMoveLeftImage", false);
                            editor.putBoolean(appWidgetIdString + "_" + path + "_permissionToMoveRightImage", false);
                            editor.putBoolean(appWidgetIdString + "_" + path + "_permissionToMoveUpImage", false);
                            editor.putBoolean(appWidgetIdString + "_" + path + "_permissionToMoveDownImage", false);
                            editor.putFloat(appWidgetIdString + "_" + path + "_CenterX" + "_image", 0);
                            editor.putFloat(appWidgetIdString + "_" + path + "_CenterY" + "_image", 0);
                            editor.commit();
                            // Full-screen state is shown only after the reset values are
                            // committed.
                            WidgetImageHelper.showFullScreenState(views, appWidgetManager, appWidgetId);
                            editor.putBoolean(appWidgetIdString + "addVisibility_image", false);
                            editor.putBoolean(appWidgetIdString + "startVisibility_image", false);
                            editor.putBoolean(appWidgetIdString + "optionsVisibility_image", false);
                            editor.commit();
                        }
                    } else {
                        // A missing file in a small widget gets the full-size placeholder instead
                        // of the normal one.
                        WidgetImageHelper.showFullPlaceholderState(views, appWidgetManager, appWidgetId);
                        editor.putBoolean(appWidgetIdString + "startVisibility_image", false);
                        editor.putBoolean(appWidgetIdString + "optionsVisibility_image", false);
                        editor.commit();
                    }
                } else {
                    Intent intent1 = new Intent(context, DialogActivity.class);
                    intent1.putExtra("permission", "storage");
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }
            }
            // Buttons are bound on every path, including permission and missing-file cases, before
            // the single update below pushes the views.
            WidgetButtonBinder.bindNavigationButtons(appWidgetId, context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Removes every saved key for each deleted widget id and hands the ids to WidgetCacheManager.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The deleted ids are stored in a static field of WidgetCacheManager before its per-id
        // cleanup runs.
        WidgetCacheManager.deletedWidgetIds = appWidgetIds;
        // the loop body runs a single time
        boolean continueLooping = true;
        int passCount = 0;
        while (continueLooping && passCount < 6000) {
            for (int id : appWidgetIds) {
                // WidgetCacheManager clears its part of the widget's data through the same editor;
                // the removes below cover the frame, texture, shape and size keys.
                WidgetCacheManager.clearWidgetData(id, editor, prefs, context);
                editor.remove(id + "frameWidth");
                editor.remove(id + "frameColor");
                editor.remove(id + "texture_model");
                editor.remove(id + "texture_model");
                editor.remove(id + "frame_shape");
                editor.remove(id + "widgetWidthMin");
                editor.remove(id + "widgetHeightMax");
                editor.remove(id + "widgetWidthMax");
                editor.remove(id + "widgetHeightMin");
                editor.remove(id + "use_texture");
                // Each id is committed on its own, so the ids before a failure stay removed.
                editor.commit();
            }
            passCount++;
            continueLooping = false;
        }
    }

    /**
     * Runs when the last widget is removed: wipes all preferences except the bought-upgrade flag
     * and cancels both alarms and the pending work.
     */
    @Override
    public void onDisabled(Context context) {
        prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Read before clear, since clear would drop it.
        boolean isGoAhead = prefs.getBoolean("goahead", false);
        // The clear is committed first, then the flag is written back in a second commit.
        editor.clear();
        editor.commit();
        editor.putBoolean("goahead", isGoAhead);
        editor.commit();
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        AlarmManager amSlide = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancel matches the alarms set in onUpdate because the PendingIntents use the same
            // request code 0, target class and flags.
            am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmRefresher.class), PendingIntent.FLAG_IMMUTABLE));
            amSlide.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, SlideShowRefresher.class), PendingIntent.FLAG_IMMUTABLE));
        }
        // Cancels the unique work enqueued by onEnabled under the same name.
        WorkManager.getInstance(context).cancelUniqueWork("always_pending_work");
    }

    /**
     * Runs when the first widget is added and enqueues a never-due one-time NavigateImageWorker
     * job.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // 5000 days is far enough ahead that the work stays pending rather than running.
        OneTimeWorkRequest alwaysRequest = new OneTimeWorkRequest.Builder(NavigateImageWorker.class)
                .setInitialDelay(5000L, TimeUnit.DAYS)
                .build();
        // KEEP leaves an existing job with this name in place, so enabling twice does not enqueue
        // a second one.
        WorkManager.getInstance(context).enqueueUniqueWork("always_pending_work", ExistingWorkPolicy.KEEP, alwaysRequest);
    }

    /**
     * Delegates to AppWidgetProvider, which sends update, options, delete, enable and disable
     * broadcasts to the methods here.
     */
    @Override
    public void onReceive(Context context, Intent intent)  {
        super.onReceive(context, intent);
    }

    /**
     * Refreshes billing data once per weekday change, lets the temporary go-ahead lapse, redraws
     * every widget, then (re)schedules the refresh and slideshow alarms.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ComponentName componentName = new ComponentName("ro.selmebex.droidEngineers.frame_widget", "ro.selmebex.droidEngineers.frame_widget.MyWidget");
        // Redraws all widgets of this provider, not only the ids passed in.
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        // Button bitmaps are loaded once before the per-widget loop binds them.
        WidgetCacheManager.loadButtonBitmaps(context);
        prefs = context.getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK is 1 to 7 and the default is 0, so the first update always queries; later it
        // queries only when the weekday differs from the saved one.
        if (prefs.getInt("saved_day", 0) != dayOfWeek) {
            editor.putInt("saved_day", dayOfWeek);
            editor.commit();
            // Billing runs as a chain of callbacks: setup finished, then purchases query, then
            // product-details query, then endConnection.
            BillingClient billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
            builder.setProductType("inapp");
            QueryPurchasesParams queryPurchasesParams = builder.build();

            // Checks only the first purchase and its first product; a PURCHASED state for the
            // premium product id sets "goahead" true, and every other case, including an empty
            // list, sets it false.
            purchasesListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    List<String> products;
                    if (list.size() > 0) {
                        Purchase purchase = list.get(0);
                        products = purchase.getProducts();
                        if (products.size() > 0) {
                            String productId = products.get(0).toString();
                            if (productId.equalsIgnoreCase("update_to_premium_13.10.2021")
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                saveGoAhead(true, context);
                            } else {
                                saveGoAhead(false, context);
                            }
                        } else {
                            saveGoAhead(false, context);
                        }
                    } else {
                        saveGoAhead(false, context);
                    }
//start checking the product detals
                    billingClient.queryProductDetailsAsync(productDetailsParams, productDetailsListener);
                }
            };

            // Asks for details of the single in-app premium product, used only to read its price.
            ArrayList<com.android.billingclient.api.QueryProductDetailsParams.Product> arrayList = new ArrayList<>();

            QueryProductDetailsParams.Product.Builder builder1 = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("update_to_premium_13.10.2021")
                    .setProductType("inapp");

            arrayList.add(builder1.build());
            QueryProductDetailsParams.Builder builder2 = QueryProductDetailsParams.newBuilder()
                    .setProductList(arrayList);
            productDetailsParams = builder2.build();
            // Saves the first product's formatted one-time price, which onUpdate later writes into
            // the ad text, and ends the billing connection whether or not a product came back.
            productDetailsListener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult builderResult, List<ProductDetails> productDetailsList) {
                    if (productDetailsList.size() > 0) {
                        ProductDetails productDetails = null;
                        productDetails = productDetailsList.get(0);
                        String s = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
//save the formatted price of the premium upgrade
                        editor.putString("formattedPrice", s);
                        editor.commit();
                    }
                    billingClient.endConnection();
                }
            };
            // Both listener fields are set above, so they exist when these callbacks fire.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // On any response code other than OK, no query runs and the saved flags stay
                    // as they were.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesListener);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
//check the time interval for "go ahead temporary" state
        boolean goAhead1 = prefs.getBoolean("goahead", false);
        // Only checked when the upgrade was not bought; a bought upgrade makes the temporary flag
        // irrelevant.
        if (goAhead1 == false) {
            long lastTimeChecking = prefs.getLong("last_time_checking_go_ahead", 0);
            boolean go_ahead_temporary = prefs.getBoolean("go_ahead_temporary", false);
            if (go_ahead_temporary == true) {
                // With the default of 0 hours, intervalMillis is 0, so any elapsed time clears the
                // flag; with 24 hours, a last check 25 hours ago (90,000,000 ms against
                // 86,400,000) clears it.
                int interval = prefs.getInt("interval_for_watermark_to_come_back_hours", 0);
                long intervalMillis = TimeUnit.HOURS.toMillis(interval);
                if (System.currentTimeMillis() - lastTimeChecking > intervalMillis) {
                    editor.putBoolean("go_ahead_temporary", false);
                    editor.commit();
                }
            }
        }

        // Each id gets its language saved and, when it has a saved path and boot has taken place,
        // its image redrawn.
        for (int appWidgetId : ids) {
            // Id 999999999 is skipped in both blocks.
            if (appWidgetId != 999999999) {
//verify and decide for the language
                Resources res = context.getResources();
                Configuration config = res.getConfiguration();
                String currentLanguage = config.locale.getDisplayLanguage();
                String languageSaved = prefs.getString(Integer.toString(appWidgetId) + "Language", "error getting the configuration language");
                // The default text never equals a display language, so each widget's language is
                // saved on its first update.
                if (!languageSaved.equalsIgnoreCase(currentLanguage)) {
                    editor.putString(appWidgetId + "Language", currentLanguage);
                    editor.commit();
                }
            }

            if (appWidgetId != 999999999) {
                // A widget with no saved path is skipped entirely, and no update is pushed for it.
                currentPath = prefs.getString(appWidgetId + "_currentPath", "nici o valoare salvata");
                if (currentPath.compareToIgnoreCase("nici o valoare salvata") == 0) continue;
                views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                WidgetButtonBinder.bindNavigationButtons(appWidgetId, context, views);
                // Before "bootTookPlace" is set the widget is skipped; the views built above are
                // not pushed.
                if (prefs.getBoolean("bootTookPlace", false) == false) {      //the boot did't took place
                    continue;
                }
                imageZoom = prefs.getFloat(appWidgetId + "_" + currentPath + "_" + "Image" + "_Zoom", 1);
                centerX = prefs.getFloat(appWidgetId + "_" + currentPath + "_" + "CenterX" + "_image", 0);
                centerY = prefs.getFloat(appWidgetId + "_" + currentPath + "_" + "CenterY" + "_image", 0);
                rotation = prefs.getFloat(appWidgetId + "_" + currentPath + "_" + "Rotation" + "_Image", 0);
                goAhead = prefs.getBoolean("goahead", false);
                goAheadTemporary = prefs.getBoolean("go_ahead_temporary", false);
                // Uses the temporary flag as just updated above, so a lapsed one already counts as
                // not premium here.
                premium = goAhead | goAheadTemporary;
                frameWidth = prefs.getInt(appWidgetId + "frameWidth", 10);
                frameColor = prefs.getInt(appWidgetId + "frameColor", Color.WHITE);
                blackAndWhite = prefs.getBoolean(appWidgetId + "_" + currentPath + "_b_and_w", false);
                sepia = prefs.getBoolean(appWidgetId + "_" + currentPath + "_sepia", false);
                useTexture = prefs.getBoolean(appWidgetId + "use_texture", false);
                textureModel = prefs.getInt(appWidgetId + "texture_model", R.drawable.cropped_wood058);
                frameShape = prefs.getString(appWidgetId + "frame_shape", "rectangle");

                // Small widgets go full-screen at zoom 1; others use the saved zoom, center and
                // option visibility.
                boolean widgetIsTooSmall = WidgetImageHelper.isWidgetTooSmall(context, appWidgetId);
                if (widgetIsTooSmall) {
                    int permissionCheckRead = androidx.core.content.ContextCompat.checkSelfPermission(context, WidgetImageHelper.getStoragePermission());
                    if (permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                        File file = new File(currentPath);
                        if (file.exists()) {
                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                            Bitmap bitmapOrg = BitmapFactory.decodeFile(currentPath, bfo);
                            // Start and options are recorded hidden before drawing, as in the
                            // small-widget branch of onAppWidgetOptionsChanged.
                            editor.putBoolean(appWidgetId + "startVisibility_image", false);
                            editor.putBoolean(appWidgetId + "optionsVisibility_image", false);
                            editor.commit();
                            WidgetImageHelper.applyImageState(context, views, appWidgetId, 1f, 0, 0, rotation, bitmapOrg, premium, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                            // The views are pushed once here and showFullScreenState is then
                            // applied for the same id.
                            views.setViewVisibility(R.id.document_in_pregatire_dupa_restart, View.GONE);
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                            WidgetImageHelper.showFullScreenState(views, appWidgetManager, appWidgetId);

                        } else {
                            // A missing file shows the full-size placeholder and records start and
                            // options as hidden.
                            WidgetImageHelper.showFullPlaceholderState(views, appWidgetManager, appWidgetId);
                            editor.putBoolean(appWidgetId + "startVisibility_image", false);
                            editor.putBoolean(appWidgetId + "optionsVisibility_image", false);
                            editor.commit();
                        }
                    } else {
// No permission for reading so start the dialog activity
                        Intent intent1 = new Intent(context, DialogActivity.class);
                        intent1.putExtra("permission", "storage");
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent1);
                    }
                } else {
                    // Normal-size widget: draws with the saved zoom, center and rotation, then
                    // applies options, upgrade, ad and start-image visibility before one update.
                    int permissionCheckRead = androidx.core.content.ContextCompat.checkSelfPermission(context, WidgetImageHelper.getStoragePermission());
                    if (permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                        File file = new File(currentPath);
                        if (file.exists()) {
                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                            Bitmap bitmapOrg = BitmapFactory.decodeFile(currentPath, bfo);
                            WidgetImageHelper.applyImageState(context, views, appWidgetId, imageZoom, centerX, centerY, rotation, bitmapOrg, premium, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                            WidgetImageHelper.showImageState(views, appWidgetManager, appWidgetId);

                            // When the options panel is open the upgrade button keeps whatever
                            // visibility the layout already has.
                            boolean showOptions = prefs.getBoolean(appWidgetId + "optionsVisibility_image", false);
                            if (showOptions) {
                                views.setViewVisibility(R.id.options_layout_image, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.options_layout_image, View.GONE);
                                if (!premium) {
                                    views.setViewVisibility(R.id.upgrade_for_dolars, View.VISIBLE);
                                } else {
                                    views.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
                                }
                            }
                            views.setViewVisibility(R.id.document_in_pregatire_dupa_restart, View.GONE);

                            // The ad depends on the bought flag alone, so a temporary go-ahead
                            // does not hide it; a bought upgrade hides it and records that.
                            if (!goAhead) {
                                // The ad is only shown on widgets WidgetImageHelper reports as
                                // large.
                                boolean bigLayout = WidgetImageHelper.isWidgetLarge(context, appWidgetId);
                                if (bigLayout) {
                                    long lastTimeShowingAdd = prefs.getLong("last_time_showing_add", 0);
                                    long timeInterval = System.currentTimeMillis() - lastTimeShowingAdd;
                                    // Shows the ad when WidgetCacheManager.expiryMillis has passed
                                    // since it was last shown, or when this widget's ad flag is
                                    // still set from before.
                                    if (timeInterval > WidgetCacheManager.expiryMillis | prefs.getBoolean(appWidgetId + "addVisibility_image", false)) {
                                        views.setViewVisibility(R.id.add_layout_image, View.VISIBLE);
                                        // "nothing" means no price has been saved yet, so the
                                        // layout's own text stays in place.
                                        String formattedPrice = prefs.getString("formattedPrice", "nothing");
                                        if (!formattedPrice.equalsIgnoreCase("nothing")) {
                                            views.setTextViewText(R.id.life_time_license_image, context.getString(R.string.for_only) + " " + formattedPrice);
                                        }
                                        views.setViewVisibility(R.id.start_image, View.GONE);
                                        views.setViewVisibility(R.id.options_layout_image, View.GONE);
                                        // Showing the ad hides the start image and options and
                                        // records that state.
                                        editor.putBoolean(appWidgetId + "addVisibility_image", true);
                                        editor.putBoolean(appWidgetId + "startVisibility_image", false);
                                        editor.putBoolean(appWidgetId + "optionsVisibility_image", false);
                                        // The timestamp is shared by all widgets, so showing the
                                        // ad on one resets the interval for every widget.
                                        editor.putLong("last_time_showing_add", System.currentTimeMillis());
                                        editor.commit();
                                    }
                                }
                            } else {
                                views.setViewVisibility(R.id.add_layout_image, View.GONE);
                                editor.putBoolean(appWidgetId + "addVisibility_image", false);
                                editor.commit();
                            }

                            // Defaults to true, so a widget with no saved choice shows the start
                            // image.
                            boolean showOnStartupImage = prefs.getBoolean(appWidgetId + "startVisibility_image", true);
                            if (showOnStartupImage) {
                                views.setViewVisibility(R.id.start_image, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.start_image, View.GONE);
                            }
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        } else {
                            // A missing file shows the normal placeholder and records start and
                            // options as hidden.
                            WidgetImageHelper.showPlaceholderState(views, appWidgetManager, appWidgetId);
                            editor.putBoolean(appWidgetId + "startVisibility_image", false);
                            editor.putBoolean(appWidgetId + "optionsVisibility_image", false);
                            editor.commit();
                        }
                    } else {
// No permission for reading so start the dialog activity
                        Intent intent1 = new Intent(context, DialogActivity.class);
                        intent1.putExtra("permission", "storage");
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent1);
                    }
                }
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmRefresher.class);
        // Request code 0 and FLAG_IMMUTABLE must match the PendingIntent cancelled in onDisabled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so each update
        // reschedules rather than adds; a trigger time of 3000 ms after boot is normally past, so
        // the first refresh comes soon.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 3000, WidgetCacheManager.refreshIntervalMillis, pendingIntent);

        // "slide" chooses between scheduling and cancelling the slideshow alarm, so turning it off
        // takes effect on the next update.
        boolean slideshowOn = prefs.getBoolean("slide", false);
        AlarmManager amSlide = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (slideshowOn) {
            // Defaults to 1,800,000 ms, which is 30 minutes.
            int interval = prefs.getInt("slide_interval", 1800000);
            Intent alarmIntentSlide = new Intent(context, SlideShowRefresher.class);
            PendingIntent pendingIntentSlide = PendingIntent.getBroadcast(context, 0, alarmIntentSlide, PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME does not wake the device, so slides advance only while it is awake
            // or at the next wake-up.
            amSlide.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 60000, interval, pendingIntentSlide);
        } else {
            Intent alarmIntentSlide = new Intent(context, SlideShowRefresher.class);
            PendingIntent pendingIntentSlide = PendingIntent.getBroadcast(context, 0, alarmIntentSlide, PendingIntent.FLAG_IMMUTABLE);
            // An equal PendingIntent is built only to match and cancel any slideshow alarm set
            // earlier.
            amSlide.cancel(pendingIntentSlide);
        }
    }
}
