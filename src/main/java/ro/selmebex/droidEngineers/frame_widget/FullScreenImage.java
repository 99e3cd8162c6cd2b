/*
 * Shows the image files kept in one widget's private data folder in a swipeable pager, under an
 * overlay of controls that fades out after a few seconds, and pushes the page on screen back to
 * the home-screen widget when the screen is left. onCreate loads the shared preferences, starts a
 * purchase query and a banner ad for users without the premium flag, stores the overlay views in
 * static fields, and then, once storage permission is held, reads the widget id and start path and
 * calls setupListeners. setupListeners applies the premium or free layout, and either one builds
 * the pager, which decodes a window of up to three files and widens it as the user swipes. The
 * static hide timer, the two shared fade animations and the static flags tie the overlay's show
 * and hide steps together, while onPause writes the current page to the widget and re-registers
 * the refresh and slide-show alarms.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the billing client's purchases listener in onCreate. Its page items carry an index
 * into imageFiles, so every path that re-lists the folder has to keep those indexes in step.
 */
public class FullScreenImage extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Id of the widget whose folder is shown. It falls back to 999999999 when no id arrives, and
     * with that value setupListeners builds no pager and wires no buttons.
     */
    int widgetId;
    /**
     * Path the screen opened on, used to pick the starting page. onPause overwrites it with the
     * path of the page then on screen, and it is saved with the instance state.
     */
    String filePath;
    /**
     * Files, not folders, listed from dataDir/widgetId. A PageItem.page value indexes this array,
     * so it is re-listed in loadPager and after the thumbnail screen returns.
     */
    File[] imageFiles;
    /**
     * Last rotation read or written, in degrees; the rotate buttons keep the stored values at 0,
     * 90, 180 or 270.
     */
    float rotation;
    /**
     * When true, onPause skips pushing the current page to the widget.
     */
    boolean fileChangedFromFullscreen = false;
    /**
     * Both are assigned in onCreate before the billing connection starts, so they are ready when
     * the purchases callback uses them.
     */
    ProductDetailsResponseListener productDetailsListener;
    QueryProductDetailsParams productParams;
    /**
     * File "savedSelectedFiles", opened once in onCreate. The single editor is shared by every
     * listener, and each write is committed at once.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    //for pager
    final int initialPage = 0;
    /**
     * Created in onCreate, so it is set before onResume asks it about an update in progress.
     */
    AppUpdateManager appUpdateManager;
    /**
     * Created in requestReviewInfo. launchReviewFlow touches it only after reviewInfo has arrived,
     * and that can only happen after the manager exists.
     */
    private ReviewManager reviewManager;
    /**
     * Lets anonymous dialog listeners reach the activity to finish it or request permissions.
     */
    Activity activity = this;
    /**
     * Launch time stored under "time"; the first fade-out that finds no value writes the current
     * time.
     */
    long firstLaunchTime;
    /**
     * Stays null until a review-info request succeeds.
     */
    private ReviewInfo reviewInfo;

    //values to compute buttons alpha visibility
    static boolean controlsVisible = true;
    /**
     * True from restartHideTimer until the timer finishes. While it is true, showControls only
     * restarts the countdown, so a repeated call does not replay the fade-in.
     */
    static boolean timerRunning;

    /**
     * Static so the static hide timer and the shared animation listeners can reach the views. Each
     * new instance overwrites them in onCreate.
     */
    static ImageButton startButton;
    static ImageButton thumbnailButton;
    static RelativeLayout transparentBackground;

    //values to compute app update
    int minStalenessDays = 4;//days the installed version must be stale before an immediate update is requested
    /**
     * Request code passed with the update flow. onActivityResult acts only on code 1, so this
     * result goes to the superclass alone.
     */
    int updateRequestCode = 4321;


    /**
     * Compared with the wall-clock milliseconds since the last prompt, or since the first launch,
     * using a strict greater-than.
     */
    long reviewAskInterval = 1209600000;//14 days interval for asking review
    long trigger1Interval = 1814400000;//interval for event for add triger 1(21 days interval)
    /**
     * DateUtils.WEEK_IN_MILLIS equals 7 × 86,400,000 = 604,800,000 ms.
     */
    long trigger2Interval = DateUtils.WEEK_IN_MILLIS;//interval for event for add triger 2(7 days interval)
    long trigger3Interval = 1209600000;//interval for event for add triger 3(14 days interval)
    long trigger4Interval = 864000000;//interval for event for add triger 4(10 days interval)

    //Firebase Analytics
    private FirebaseAnalytics analytics;

    /**
     * A failed task leaves reviewInfo null, and launchReviewFlow then does nothing.
     */
    private void storeReviewInfo(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        }
    }

    private void requestUpdateIfAvailable(AppUpdateInfo updateInfo) {
        // An immediate update is requested only when one is available, the store reports how many
        // days the installed version has been stale, that value is at least minStalenessDays (4),
        // and the immediate type is allowed. A null staleness value skips the request.
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && updateInfo.clientVersionStalenessDays() != null
                && updateInfo.clientVersionStalenessDays() >= minStalenessDays
                && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // The result comes back to onActivityResult under updateRequestCode. If the intent
                // cannot be sent, only a stack trace is printed and the screen carries on.
                appUpdateManager.startUpdateFlowForResult(
                        updateInfo,
                        AppUpdateType.IMMEDIATE,
                        // The current activity making the update request.
                        this,
                        // Include a request code to later monitor this update request.
                        updateRequestCode);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onResume. When an update started through this flow is still running, the
     * immediate flow is opened again, so a user who returns mid-update goes back into it.
     */
    private void resumeInProgressUpdate(AppUpdateInfo updateInfo) {
        if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            try {
                appUpdateManager.startUpdateFlowForResult(
                        updateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        updateRequestCode
                );
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    private static void onReviewFlowFinished(Task<Void> task) {
        // The flow has finished. The API does not indicate whether the user
        // reviewed or not, or even whether the review dialog was shown. Thus, no
        // matter the result, we continue our app flow.
    }

    //method to show controls (bacckground and buttons(start and thumbnailview))
    static void showControls() {
        //if the view are not visible
        if (controlsVisible) {
            if (!timerRunning) {
                FullScreenImage.startButton.startAnimation(fadeIn);//start children fade in animation
                FullScreenImage.thumbnailButton.startAnimation(fadeIn);//start children fade in animation
                FullScreenImage.transparentBackground.startAnimation(fadeIn);//start children fade in animation
            }
            FullScreenImage.restartHideTimer();
        }

    }

    /**
     * Runs 4,000 ms with ticks every 1,000 ms that are ignored. Created once when the class loads
     * and shared by all instances through the static view fields.
     */
    static CountDownTimer hideTimer = new CountDownTimer(4000, 1000) {

        public void onTick(long millisUntilFinished) {
            // Do nothing.
        }

        public void onFinish() {
            // The fade-out is skipped while the options panel is open (controlsVisible false), so
            // the overlay that the start button hid stays hidden.
            if (FullScreenImage.controlsVisible) {
                FullScreenImage.startButton.startAnimation(fadeOut);//start children fade out animation
                FullScreenImage.thumbnailButton.startAnimation(fadeOut);//start children fade out animation
                FullScreenImage.transparentBackground.startAnimation(fadeOut);//start children fade out animation

            }
            // Cleared in both cases, so the next showControls plays the fade-in again.
            FullScreenImage.timerRunning = false;
        }
    };

    /**
     * cancel followed by start makes the countdown begin again from the full 4,000 ms instead of
     * running a second timer. timerRunning is set before start, so showControls sees it straight
     * away.
     */
    static void restartHideTimer() {
        if (FullScreenImage.hideTimer != null) {
            FullScreenImage.hideTimer.cancel();
            FullScreenImage.timerRunning = true;
            FullScreenImage.hideTimer.start();
        }
    }

    /**
     * Static and shared. setupListeners sets their listeners and their 1,000 ms durations. An
     * alpha animation does not change visibility by itself, so the listeners set it when each
     * animation ends.
     */
    final static Animation fadeIn = new AlphaAnimation(0, 1);
    final static Animation fadeOut = new AlphaAnimation(1, 0);

    /**
     * Asynchronous: the ReviewInfo arrives later through storeReviewInfo, so an early prompt
     * simply does nothing.
     */
    void requestReviewInfo() {

        reviewManager = ReviewManagerFactory.create(this);

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(this::storeReviewInfo);
    }

    //boolean to store temporary goAhead preference
    boolean tempUnlocked;
    /**
     * isPurchased mirrors "goahead" and tempUnlocked mirrors "go_ahead_temporary"; unlocked is
     * true if either is, and it decides the widget's look in onPause.
     */
    boolean isPurchased;
    boolean unlocked;
    int frameWidth;
    int frameColor;
    int textureModel;
    boolean blackAndWhite;
    boolean sepia;
    boolean useTexture;
    String frameShape;

    /**
     * Decodes one file, caps its size, applies grayscale or the warm filter (grayscale wins if
     * both flags are set), rotates it by its stored angle, and inserts it into the page list. An
     * indexToInsert of -1 appends the page, any other value inserts it at that index. The page
     * argument is the file's index in imageFiles.
     */
    final void loadPageImage(String filePath, int indexToInsert, ArrayList<PageItem> images, int page) {
        BitmapFactory.Options options2 = new BitmapFactory.Options();

        Bitmap bitmapTemp = BitmapFactory.decodeFile(filePath, options2);
        //resize image if it is bigger than max OpenGL texture size
        bitmapTemp = limitBitmapSize(bitmapTemp);

        // Per-file settings keys are widgetId + "_" + full path + suffix; for example, widget 7
        // and file /x/7/a.jpg give "7_/x/7/a.jpg_b_and_w".
        blackAndWhite = preferences.getBoolean(widgetId + "_" + filePath + "_b_and_w", false);
        sepia = preferences.getBoolean(widgetId + "_" + filePath + "_sepia", false);
        if (blackAndWhite) {
            bitmapTemp = WidgetImageHelper.toGrayscale(bitmapTemp);
        } else if (sepia) {
            bitmapTemp = WidgetImageHelper.applyWarmFilter(bitmapTemp);
        }
        Matrix m = new Matrix();

        rotation = preferences.getFloat(widgetId + "_" + filePath + "_Rotation_Image", 0.0f);
        m.postRotate(rotation);
        // The rotation matrix is applied over the full bitmap, so 90 or 270 degrees swaps width
        // and height; for example, 4096×3072 becomes 3072×4096.
        bitmapTemp = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), m, false);

        //extract file  name  from filePath
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

        PageItem newImage = new PageItem(bitmapTemp, page, fileName);

        //Set page index
        ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
        ImagePagerAdapter adapter = ((ImagePagerAdapter) viewPager.getAdapter());

        // The adapter is notified through post, so the change is reported after the current pager
        // callback returns; onPageSelected calls this method from inside that callback. Inserting
        // at the front shifts every later position by one, which is why the whole range is marked
        // changed.
        if (indexToInsert == -1) {
            images.add(newImage);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            images.add(indexToInsert, newImage);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }
            });
        }

    }

    /**
     * Needs the static views assigned in onCreate first, because it starts showControls and
     * attaches listeners to them. It runs from readIntentExtras, from the saved-state branch of
     * onCreate, or after the permission grant.
     */
    void setupListeners() {

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Sets visibility when the fade-in ends, so the views stay visible after the
                // animation is over.
                FullScreenImage.startButton.setVisibility(View.VISIBLE);
                FullScreenImage.thumbnailButton.setVisibility(View.VISIBLE);
                FullScreenImage.transparentBackground.setVisibility(View.VISIBLE);


            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Hides the overlay for good once the fade-out ends. The rest of this callback
                // hangs periodic checks on each hide.
                FullScreenImage.startButton.setVisibility(View.INVISIBLE);
                FullScreenImage.thumbnailButton.setVisibility(View.INVISIBLE);
                FullScreenImage.transparentBackground.setVisibility(View.INVISIBLE);

                // One analytics event per completed fade-out, named by the current purchase flag.
                if (preferences.getBoolean("goahead", false)) {//Firebase event
                    analytics.logEvent("bought_on_animation_end_image", null);
                } else {
                    analytics.logEvent("unbought_on_animation_end_image", null);
                }
                // A value of 0 means no prompt has been shown yet, and then the first launch time
                // decides. For example, with "time" at T, a fade-out at T+15 days exceeds 14 days,
                // so the current time is saved and the prompt opens; the next prompt needs another
                // 14 days after that save.
                long lastTimeAskingReview = preferences.getLong("lastTimeAskingReview", 0);
                if (lastTimeAskingReview != 0) {//not first review asking
                    long timeAmmountFromLastAskingReview = System.currentTimeMillis() - lastTimeAskingReview;
                    if (timeAmmountFromLastAskingReview > reviewAskInterval) {

                        // Save the time of this latest asking for rating
                        preferencesEditor.putLong("lastTimeAskingReview", System.currentTimeMillis());
                        preferencesEditor.commit();

                        analytics.logEvent("subsequent_review_asking", null);//Firebase event
                        // The timestamp is committed before this call, so even if reviewInfo has
                        // not arrived and nothing shows, the next attempt still waits a full
                        // interval.
                        launchReviewFlow();


                    }
                } else {//first review asking

                    firstLaunchTime = preferences.getLong("time", 0);
                    if (firstLaunchTime != 0) {
                        long timeAmmountFromFirstLaunch = System.currentTimeMillis() - firstLaunchTime;
                        if (timeAmmountFromFirstLaunch > reviewAskInterval) {
                            // Save the time of this latest asking for rating
                            preferencesEditor.putLong("lastTimeAskingReview", System.currentTimeMillis());
                            preferencesEditor.commit();

                            analytics.logEvent("first_review_asking", null);//Firebase event
                            launchReviewFlow();

                        }
                    } else {
                        //save of first launch time
                        preferencesEditor.putLong("time", System.currentTimeMillis());
                        preferencesEditor.commit();
                    }
                }
                //Track firebase events for purchasing "triger_1"
                long lastTimeLoggingEvent_1 = preferences.getLong("lastTimeLoggingEvent_1", 0);
                if (lastTimeLoggingEvent_1 != 0) {//not first event
                    long timeFromLastEvent = System.currentTimeMillis() - lastTimeLoggingEvent_1;
                    if (timeFromLastEvent > trigger1Interval) {

                        analytics.logEvent("subsequent_event_for_add_triger_1", null);//Firebase event

                        // Save the time of this latest event
                        preferencesEditor.putLong("lastTimeLoggingEvent_1", System.currentTimeMillis());
                        preferencesEditor.commit();
                    }
                } else {//first event

                    firstLaunchTime = preferences.getLong("time", 0);
                    if (firstLaunchTime != 0) {
                        long timeAmmountFromFirstLaunch = System.currentTimeMillis() - firstLaunchTime;
                        if (timeAmmountFromFirstLaunch > trigger1Interval) {

                            analytics.logEvent("first_event_for_add_triger_1", null);//Firebase event
                            // Save the time of this latest event
                            preferencesEditor.putLong("lastTimeLoggingEvent_1", System.currentTimeMillis());
                            preferencesEditor.commit();
                        }
                    }
                }

                //Track firebase events for purchasing "triger_2"
                long lastTimeLoggingEvent_2 = preferences.getLong("lastTimeLoggingEvent_2", 0);
                if (lastTimeLoggingEvent_2 != 0) {//not first event
                    long timeFromLastEvent = System.currentTimeMillis() - lastTimeLoggingEvent_2;
                    if (timeFromLastEvent > trigger2Interval) {

                        analytics.logEvent("subsequent_event_for_add_triger_2", null);//Firebase event

                        // Save the time of this latest event
                        preferencesEditor.putLong("lastTimeLoggingEvent_2", System.currentTimeMillis());
                        preferencesEditor.commit();

                    }
                } else {//first event

                    firstLaunchTime = preferences.getLong("time", 0);
                    if (firstLaunchTime != 0) {
                        long timeAmmountFromFirstLaunch = System.currentTimeMillis() - firstLaunchTime;
                        if (timeAmmountFromFirstLaunch > trigger2Interval) {

                            analytics.logEvent("first_event_for_add_triger_2", null);//Firebase event

                            // Save the time of this latest event
                            preferencesEditor.putLong("lastTimeLoggingEvent_2", System.currentTimeMillis());
                            preferencesEditor.commit();

                        }
                    }
                }

                //Track firebase events for purchasing "triger_3"
                long lastTimeLoggingEvent_3 = preferences.getLong("lastTimeLoggingEvent_3", 0);
                if (lastTimeLoggingEvent_3 != 0) {//not first event
                    long timeFromLastEvent = System.currentTimeMillis() - lastTimeLoggingEvent_3;
                    if (timeFromLastEvent > trigger3Interval) {

                        analytics.logEvent("subsequent_event_for_add_triger_3", null);//Firebase event

                        // Save the time of this latest event
                        preferencesEditor.putLong("lastTimeLoggingEvent_3", System.currentTimeMillis());
                        preferencesEditor.commit();

                    }
                } else {//first event

                    firstLaunchTime = preferences.getLong("time", 0);
                    if (firstLaunchTime != 0) {
                        long timeAmmountFromFirstLaunch = System.currentTimeMillis() - firstLaunchTime;
                        if (timeAmmountFromFirstLaunch > trigger3Interval) {

                            analytics.logEvent("first_event_for_add_triger_3", null);//Firebase event

                            // Save the time of this latest event
                            preferencesEditor.putLong("lastTimeLoggingEvent_3", System.currentTimeMillis());
                            preferencesEditor.commit();
                        }
                    }
                }

                //Track firebase events for purchasing "triger_4"
                long lastTimeLoggingEvent_4 = preferences.getLong("lastTimeLoggingEvent_4", 0);
                if (lastTimeLoggingEvent_4 != 0) {//not first event
                    long timeFromLastEvent = System.currentTimeMillis() - lastTimeLoggingEvent_4;
                    if (timeFromLastEvent > trigger4Interval) {

                        analytics.logEvent("subsequent_event_for_add_triger_4", null);//Firebase event

                        // Save the time of this latest event
                        preferencesEditor.putLong("lastTimeLoggingEvent_4", System.currentTimeMillis());
                        preferencesEditor.commit();
                    }
                } else {//first event

                    firstLaunchTime = preferences.getLong("time", 0);
                    if (firstLaunchTime != 0) {
                        long timeAmmountFromFirstLaunch = System.currentTimeMillis() - firstLaunchTime;
                        if (timeAmmountFromFirstLaunch > trigger4Interval) {

                            analytics.logEvent("first_event_for_add_triger_4", null);//Firebase event

                            // Save the time of this latest event
                            preferencesEditor.putLong("lastTimeLoggingEvent_4", System.currentTimeMillis());
                            preferencesEditor.commit();
                        }
                    }
                }
            }
        });

        // Both fades take one second, and the hide countdown starts when the fade-in starts, so
        // the controls begin to fade out four seconds after showControls is called.
        fadeIn.setDuration(1000);
        fadeOut.setDuration(1000);

        // timerRunning starts false, so this first call plays the fade-in and starts the
        // countdown.
        FullScreenImage.showControls();


        // 999999999 is the default used when no widget id arrives. In that case no layout is
        // applied, so no pager is built and none of the buttons below get listeners.
        if (widgetId != 999999999) {

            // Both layouts end in loadPager(false), which creates the adapter that the listeners
            // below read.
            if (preferences.getBoolean("goahead", false))
                applyPremiumLayout(false);
            else applyFreeLayout(false);

            //listener for start button
            FullScreenImage.startButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((RelativeLayout) findViewById(R.id.options_layout_full_screen)).setVisibility(View.VISIBLE);
                    findViewById(R.id.start_full_screen_image).setVisibility(View.GONE);
                    findViewById(R.id.thumbnail_view).setVisibility(View.GONE);
                    findViewById(R.id.transparent_background).setVisibility(View.GONE);
                    FullScreenImage.controlsVisible = false;


                }
            });
            //listener for thumbnail button
            FullScreenImage.thumbnailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Request code 1 is the only code onActivityResult handles. There the deleted
                    // files are dropped from the pager and the file list is re-read.
                    Intent intent = new Intent(FullScreenImage.this, ThumbnailActivity.class);
                    intent.putExtra("widgetID", widgetId);
                    startActivityForResult(intent, 1);
                }
            });

            ((Button) findViewById(R.id.purchs_full_screen)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the purchase screen in a new task and closes this one. The upgrade
                    // button below does the same.
                    Intent intent = new Intent(FullScreenImage.this, BuyFullVersion.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("widgetID", widgetId);
                    startActivity(intent);
                    FullScreenImage.this.finish();
                }
            });

            ((Button) findViewById(R.id.upgrade_for_dolars)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FullScreenImage.this, BuyFullVersion.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("widgetID", widgetId);
                    startActivity(intent);
                    FullScreenImage.this.finish();
                }
            });


            ((ImageView) findViewById(R.id.closeOptions_full_screen)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((RelativeLayout) findViewById(R.id.options_layout_full_screen)).setVisibility(View.GONE);

                    FullScreenImage.controlsVisible = true;
                    FullScreenImage.timerRunning = false;
                    FullScreenImage.showControls();

                }
            });

            ((RelativeLayout) findViewById(R.id.rotateLeft_image)).setOnClickListener(new View.OnClickListener() {
                // These fields are evaluated once, when the listener object is created. page indexes
                // into imageFiles, which is re-listed, and the pages re-pointed, when files are
                // removed.
                ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
                ImagePagerAdapter adapter = ((ImagePagerAdapter) viewPager.getAdapter());

                @Override
                public void onClick(View v) {
                    // page is the index into imageFiles, not the pager position. The pager
                    // holds only a window of loaded files, so position 0 can be, for example, file
                    // 3.
                    int pageToSet = adapter.images.get(viewPager.getCurrentItem()).page;
                    String resPath = imageFiles[pageToSet].getAbsolutePath();

                    // Reads the stored angle of the current file, subtracts 90 and maps negatives
                    // back into 0–270. For example, 0 becomes -90 and then 270, and 90 becomes 0.
                    // The result is saved under the same per-file key.
                    rotation = preferences.getFloat(widgetId + "_" + resPath + "_Rotation_Image", 0.0f);
                    rotation -= 90;
                    if (rotation == 360.0f | rotation == -360.0f) {
                        rotation = 0.0f;
                    }
                    if (rotation == -90.0f) {
                        rotation = 270.0f;
                    }
                    if (rotation == -180.0f) {
                        rotation = 180.0f;
                    }
                    if (rotation == -270.0f) {
                        rotation = 90.0f;
                    }

                    preferencesEditor.putFloat(widgetId + "_" + resPath + "_Rotation_Image", rotation);
                    preferencesEditor.commit();

                    // reload true re-applies the layout's visibilities and redraws only the
                    // current page with the new angle.
                    if (preferences.getBoolean("goahead", false))
                        applyPremiumLayout(true);
                    else applyFreeLayout(true);

                }
            });
            ((RelativeLayout) findViewById(R.id.rotateRight_image)).setOnClickListener(new View.OnClickListener() {
                ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
                ImagePagerAdapter adapter = ((ImagePagerAdapter) viewPager.getAdapter());

                @Override
                public void onClick(View v) {
                    // Same lookup as the left button: pager position, then PageItem.page, then
                    // imageFiles.
                    int pageToSet = adapter.images.get(viewPager.getCurrentItem()).page;
                    String resPath = imageFiles[pageToSet].getAbsolutePath();

                    rotation = preferences.getFloat(widgetId + "_" + resPath + "_Rotation_Image", 0.0f);
                    // Adds 90, so for example 270 becomes 360, which the first check turns into 0.
                    rotation += 90;
                    if (rotation == 360.0f | rotation == -360.0f) {
                        rotation = 0.0f;
                    }
                    if (rotation == -90.0f) {
                        rotation = 270.0f;
                    }
                    if (rotation == -180.0f) {
                        rotation = 180.0f;
                    }
                    if (rotation == -270.0f) {
                        rotation = 90.0f;
                    }

                    preferencesEditor.putFloat(widgetId + "_" + resPath + "_Rotation_Image", rotation);
                    preferencesEditor.commit();

                    if (preferences.getBoolean("goahead", false))
                        applyPremiumLayout(true);
                    else applyFreeLayout(true);

                }
            });

            ((RelativeLayout) findViewById(R.id.new_file)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both flags clear the task so the new-file screen starts fresh, and this
                    // screen finishes. The widget id and an origin marker go with it.
                    Intent intent = new Intent(FullScreenImage.this, NewFileActivity.class);
                    intent.putExtra("source_of_intent", "FullScreenActivity");
                    intent.putExtra("widgetID", widgetId);
                    intent.putExtra("type_of_full_screen", "img");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    FullScreenImage.this.finish();

                }
            });

            //listener for take photo button
            ((RelativeLayout) findViewById(R.id.takePhoto)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // With camera permission, opens the photo screen in a cleared task and
                    // finishes this one. Without it, a dialog screen is asked to handle the camera
                    // permission and this screen stays open.
                    if (ContextCompat.checkSelfPermission(FullScreenImage.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(FullScreenImage.this, TakePhoto.class);
                        intent.putExtra("widgetID", widgetId);
                        intent.putExtra("source_of_intent", "FullScreenActivity");
                        intent.putExtra("type_of_full_screen", "img");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        findViewById(R.id.options_layout_full_screen).setVisibility(View.GONE);
                        FullScreenImage.controlsVisible = false;
                        FullScreenImage.this.finish();
                    } else {
                        Intent intent = new Intent(FullScreenImage.this, DialogActivity.class);
                        intent.putExtra("permission", "camera");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

            ((RelativeLayout) findViewById(R.id.share_file_full_screen)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shares the file on screen, closes the options panel and brings the overlay
                    // back, restarting its countdown.
                    Intent intent = new Intent(FullScreenImage.this, ShareFile.class);
                    intent.putExtra("source_of_intent", "full_screen");
                    intent.putExtra("path_of_file", shownFilePath());
                    startActivity(intent);
                    findViewById(R.id.options_layout_full_screen).setVisibility(View.GONE);
                    FullScreenImage.controlsVisible = true;
                    FullScreenImage.timerRunning = false;
                    FullScreenImage.showControls();
                }
            });

            ((RelativeLayout) findViewById(R.id.settings_full_screen)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the settings screen for the file on screen in a cleared task and
                    // closes this screen.
                    Intent intent = new Intent(FullScreenImage.this, ColorPicker.class);
                    intent.putExtra("widgetID", widgetId);
                    intent.putExtra("path_of_file", shownFilePath());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    FullScreenImage.this.finish();
                }
            });
            ((RelativeLayout) findViewById(R.id.tell_other_full)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the share screen with the "tell_other" origin and no file path, then
                    // restores the overlay as the share button does.
                    Intent intent = new Intent(FullScreenImage.this, ShareFile.class);
                    intent.putExtra("source_of_intent", "tell_other");
                    startActivity(intent);
                    findViewById(R.id.options_layout_full_screen).setVisibility(View.GONE);
                    FullScreenImage.controlsVisible = true;
                    FullScreenImage.timerRunning = false;
                    FullScreenImage.showControls();
                }
            });

        }

    }

    /** The file on screen: a page's index points into imageFiles, as in the rotate listeners. */
    String shownFilePath() {
        // Goes from the pager position to the PageItem, then through its page index into
        // imageFiles. It relies on the indexes being re-pointed after each re-listing.
        ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
        return imageFiles[((ImagePagerAdapter) viewPager.getAdapter()).images.get(viewPager.getCurrentItem()).page].getAbsolutePath();
    }

    //Read intent extras
    void readIntentExtras() {
        // The extras fill the four fields that onSaveInstanceState also writes, then the UI is
        // wired.
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("path");
            // The 999999999 default stops setupListeners from building the pager.
            widgetId = intent.getIntExtra("widgetID", 999999999);
            rotation = intent.getFloatExtra("rotation", 0);
            fileChangedFromFullscreen = intent.getBooleanExtra("file_changed_from_fullscreen", false);
            setupListeners();
        }
    }

    /**
     * Hides the ad container, buy button, watermark and upgrade button, then loads the pager.
     */
    void applyPremiumLayout(boolean reload) {

        findViewById(R.id.adContainer).setVisibility(View.GONE);
        findViewById(R.id.purchs_full_screen).setVisibility(View.INVISIBLE);
        findViewById(R.id.watermark).setVisibility(View.GONE);
        findViewById(R.id.upgrade_for_dolars).setVisibility(View.GONE);

        loadPager(reload);

    }

    /**
     * Always shows the ads and the buy button. The watermark and upgrade button are hidden only
     * while the temporary unlock flag is set.
     */
    void applyFreeLayout(boolean reload) {
        findViewById(R.id.adContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.purchs_full_screen).setVisibility(View.VISIBLE);

        isPurchased = preferences.getBoolean("goahead", false);
        //assign value from prefereces
        tempUnlocked = preferences.getBoolean("go_ahead_temporary", false);
        unlocked = isPurchased | tempUnlocked;
        if (tempUnlocked) {
            findViewById(R.id.watermark).setVisibility(View.GONE);
            findViewById(R.id.upgrade_for_dolars).setVisibility(View.GONE);
        } else {
            findViewById(R.id.watermark).setVisibility(View.VISIBLE);
            findViewById(R.id.upgrade_for_dolars).setVisibility(View.VISIBLE);
        }

        loadPager(reload);
    }

    /**
     * With reload false it lists the folder, builds a new adapter and a window of pages around
     * filePath, and registers the swipe callback that widens the window. With reload true it only
     * rebuilds the page on screen in the existing adapter.
     */
    protected void loadPager(boolean reload) {


        File dir = new File(getApplicationInfo().dataDir + "/" + widgetId);
        // Page indexes refer to the order of this particular listing, which is why they are
        // re-pointed whenever the folder is listed again.
        imageFiles = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });

        if (!reload) {
            //search index of currently displayed image  in imageFile array
            int currentIndex = -1;
            // Compares full paths ignoring case. If no file matches, currentIndex stays -1.
            for (int index = 0; index < imageFiles.length; index++) {
                if (imageFiles[index].toString().equalsIgnoreCase(filePath)) {
                    currentIndex = index;
                    break;
                }
            }


            //List of bitmap images to display
            ArrayList<PageItem> images = new ArrayList<>();
            // setup ImagePagerAdapter
            ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(images);

            // Initialize ViewPager and set adapters
            final ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
            viewPager.setAdapter(imagePagerAdapter);

            // Set the offscreenPageLimit to 1
            viewPager.setClipToPadding(false);
            viewPager.setClipChildren(false);
            viewPager.setOffscreenPageLimit(1);

            //disable OverScroll Effects for ViewPager2
            viewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

            //initialize pages range to load
            int iterationStart = currentIndex - 1;
            int start = iterationStart;
            int currentVisiblePageIndex = 1;


            if (iterationStart < 0) {
                start = 0;
                currentVisiblePageIndex = 0;
            }
            int iterationEnd = currentIndex + 1;

            // Clamps the window at the last file; for example, index 9 of 10 loads files 8 and 9
            // with position 1 shown.
            if (iterationEnd >= imageFiles.length) {
                iterationEnd = imageFiles.length - 1;
            }

            for (int index = start; index <= iterationEnd; index++) {
                loadPageImage(imageFiles[index].getAbsolutePath(), -1, images, index);
            }

            // loadPageImage adds each page to the list at once and only posts the adapter
            // notification, so the list already holds the pages when the start position is chosen.
            viewPager.setCurrentItem(currentVisiblePageIndex, false);
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }


                @Override
                public void onPageSelected(final int position) {
                    super.onPageSelected(position);

                    int preloadDistance = 1; // how many items do you want to preload
                    int preloadPreviousPosition = position - 1;
                    int preloadPosition = position + 1;

                    // don't go beyond page 1
                    if (preloadPreviousPosition < 0) {
                        // At the front edge the neighbour is found from the file index of the
                        // selected page, not from the position.
                        int page = images.get(position).page;
                        preloadPreviousPosition = page - preloadDistance;


                        // We can then load our back of our range
                        if (preloadPreviousPosition >= 0) {

                            //load current image
                            loadPageImage(imageFiles[preloadPreviousPosition].getAbsolutePath(), 0, images, preloadPreviousPosition);
                        }
                    }

                    // don't go beyond last page
                    if (preloadPosition >= images.size()) {

                        // Position plus one is at least the list size, so the file after the
                        // selected page's file is appended, if there is one.
                        int page = images.get(position).page;
                        preloadPosition = page + preloadDistance;


                        // We can then load our front of our range
                        if (preloadPosition < imageFiles.length) {
                            //load current image
                            loadPageImage(imageFiles[preloadPosition].getAbsolutePath(), -1, images, preloadPosition);
                        }
                    }
                }
            });
        } else {
            // When using "reload" single element in Pager
            ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
            ImagePagerAdapter adapter = ((ImagePagerAdapter) viewPager.getAdapter());
            ArrayList<PageItem> images = adapter.images;
            int posToSet = viewPager.getCurrentItem();

            int pageToSet = images.get(posToSet).page;

            String resPath = imageFiles[pageToSet].getAbsolutePath();


            BitmapFactory.Options options2 = new BitmapFactory.Options();

            Bitmap bitmapTemp = BitmapFactory.decodeFile(resPath, options2);
            //resize image if it is bigger than max OpenGL texture size
            bitmapTemp = limitBitmapSize(bitmapTemp);
            blackAndWhite = preferences.getBoolean(widgetId + "_" + resPath + "_b_and_w", false);
            sepia = preferences.getBoolean(widgetId + "_" + resPath + "_sepia", false);
            if (blackAndWhite) {
                bitmapTemp = WidgetImageHelper.toGrayscale(bitmapTemp);
            } else if (sepia) {
                bitmapTemp = WidgetImageHelper.applyWarmFilter(bitmapTemp);
            }
            Matrix m = new Matrix();
            rotation = preferences.getFloat(widgetId + "_" + resPath + "_Rotation_Image", 0.0f);
            m.postRotate(rotation);
            bitmapTemp = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), m, false);

            // The title here is the full path, whereas loadPageImage stores only the name. The
            // deletion and re-pointing code compares with File.getName(), so both forms match.
            PageItem newPage = new PageItem(bitmapTemp, pageToSet, resPath);

            images.remove(posToSet);
            images.add(posToSet, newPage);

            //set the currently refreshed image as active item
            viewPager.setCurrentItem(posToSet, false);
            // Over-scroll is turned off again on the pager's inner child after the page swap.
            viewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

            adapter.notifyItemChanged(posToSet);
        }

    }

    // Method to Limit the size of Bitmap as to be smaller than max OpenGL texture Size
    protected Bitmap limitBitmapSize(Bitmap bitmapTemp) {
        // Either side above 4096 triggers scaling so the longer side becomes 4096 and the ratio is
        // kept. For example, 8000×6000 gives 6000 / (8000/4096) = 3072, so 4096×3072; 3000×5000
        // gives 2457×4096 because the int cast truncates 2457.6. Smaller bitmaps are returned
        // unchanged.
        if (bitmapTemp.getWidth() > 4096 | bitmapTemp.getHeight() > 4096) {
            if (bitmapTemp.getWidth() >= bitmapTemp.getHeight()) {
                bitmapTemp = Bitmap.createScaledBitmap(bitmapTemp, 4096, (int) (bitmapTemp.getHeight() / (((float) bitmapTemp.getWidth()) / 4096.0f)), true);
            } else {
                bitmapTemp = Bitmap.createScaledBitmap(bitmapTemp, (int) (bitmapTemp.getWidth() / (((float) bitmapTemp.getHeight()) / 4096.0f)), 4096, true);
            }
        }
        return bitmapTemp;
    }

    /**
     * Updates from the billing client are not acted on here. The stored purchase flag comes only
     * from the purchase query in onCreate.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseslist) {

    }


    //Saves purchase state in preference file as boolean under key "goahead"
    protected void savePurchaseState(boolean purchased) {
        // Same preferences file as the preferences field. commit writes synchronously, so the flag
        // is in place before the product-details query starts.
        SharedPreferences sharedPref = getSharedPreferences(
                "savedSelectedFiles", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (purchased) {
            editor.putBoolean("goahead", true);
        } else {
            editor.putBoolean("goahead", false);
        }

        editor.commit();

    }

    void launchReviewFlow() {
        // Does nothing until a ReviewInfo has arrived; the outcome of the flow is ignored.
        if (reviewInfo != null)

            reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task -> {
                onReviewFlowFinished(task);
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the thumbnail screen's request code is handled. RESULT_OK drops the deleted pages
        // and re-lists the folder; RESULT_CANCELED closes this screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                Bundle resultBundle = data.getBundleExtra("result_bundle");
                if (resultBundle != null) {
                    // The list holds file names, and every loaded page whose title names one of
                    // them, ignoring case, is dropped. Items are collected first and removed
                    // afterwards so the list is not changed while it is being iterated.
                    ArrayList<String> filesToDelete = (ArrayList<String>) resultBundle.getSerializable("resultToSendBack");
                    // Every loaded page whose name matches a returned name, ignoring case, is
                    // removed. Files outside the loaded window are picked up only by the
                    // re-listing below.
                    if (filesToDelete.size() > 0) {
                        //delete filesToDelete from viewPager
                        ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
                        ImagePagerAdapter adapter = ((ImagePagerAdapter) viewPager.getAdapter());
                        ArrayList<PageItem> imagesList = adapter.images;
                        ArrayList<PageItem> toRemove = new ArrayList<>();
                        for (String imageTitle : filesToDelete) {
                            for (PageItem image : imagesList) {
                                if (new File(image.title).getName().equalsIgnoreCase(imageTitle)) {
                                    toRemove.add(image);
                                }
                            }
                        }
                        imagesList.removeAll(toRemove);
                        adapter.notifyDataSetChanged();

                    }
                }

                //refresh imagesFiles array
                File dir = new File(getApplicationInfo().dataDir + "/" + widgetId);
                imageFiles = dir.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return !pathname.isDirectory();
                    }
                });
                // The loaded pages still hold their index in the old listing: re-point them.
                ViewPager2 pager = (ViewPager2) findViewById(R.id.viewpager);
                for (PageItem item : ((ImagePagerAdapter) pager.getAdapter()).images) {
                    // The last matching file wins, and a page whose file is gone keeps its old
                    // index.
                    for (int i = 0; i < imageFiles.length; i++) {
                        if (imageFiles[i].getName().equalsIgnoreCase(new File(item.title).getName())) {
                            item.page = i;
                        }
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                //finish the activity
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the overlay views are stored before the permission branch, because
        // setupListeners uses them and starts the fade.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_image);

        // initialize reviewInfo variable
        requestReviewInfo();

        //Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // get shared preference file
        preferences = getApplicationContext().getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);
        // The editor is created once and reused by every listener in this activity.
        preferencesEditor = preferences.edit();

        // get billing client instance

        if (!preferences.getBoolean("goahead", false)) {//Test if user has already upgraded

            // User has not upgraded
            //Initilize Mobile Ads SDK
            //Setup BillingClient
            BillingClient billingClient = BillingClient.newBuilder(FullScreenImage.this)
                    .setListener(FullScreenImage.this)
                    .enablePendingPurchases()
                    .build();
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {

                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases_list) {
                    // Only the first purchase and its first product are checked. The flag is
                    // stored as true only when that product is the premium product and its state
                    // is PURCHASED; every other case stores false.
                    if (purchases_list.size() > 0) {// There is a past purchase for this device
                        Purchase purchase = purchases_list.get(0);
                        List<String> productIDs = purchase.getProducts();
                        if (productIDs.size() > 0) {
                            if (productIDs.get(0).equalsIgnoreCase("update_to_premium_13.10.2021")
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                //There is a chance that  unsuccessful (pending) orders
                                //returned by this query can change to successful orders in the future,
                                //so only completed orders are stored here
                                savePurchaseState(true);//preference file is updated

                            } else {
                                savePurchaseState(false);
                            }
                        } else {//The purchase has an empty products list!!
                            savePurchaseState(false);
                        }
                    } else {// No past purchases were found in the devices the user is logged in:
                        // The products the user has bought are not available for purchase.
                        savePurchaseState(false);

                    }
                    //this query is executed every time the user comes to this activity

                    // query for  product  details
                    billingClient.queryProductDetailsAsync(productParams, productDetailsListener);
                }

            };
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("update_to_premium_13.10.2021")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()

            );
            productParams = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(productList)
                    .build();

            //collect the product  details
            productDetailsListener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails_list) {
                    // Stores the first product's one-time price text under "formattedPrice", then
                    // closes the connection whether or not any details came back.
                    if (productDetails_list.size() > 0) {
                        ProductDetails productDetails = productDetails_list.get(0);
                        String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        preferencesEditor.putString("formattedPrice", formattedPrice);
                        preferencesEditor.commit();
                    }
                    //Once we got the product  details
                    billingClient.endConnection();//tell the BillingClient that we are done with it
                    //we are closing play store connection to save device resources

                }
            };

            //start connection to Google Play  to query for purchases
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any response code other than OK runs no query, so the stored purchase flag
                    // keeps its previous value.
                    if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK) {
                        //connection started successfully
                        // The billing client is ready.
                        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesListener);

                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });

            // The ads SDK is initialized and the bottom banner requested only on this non-premium
            // path.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            AdView adView = findViewById(R.id.bottom_banner_full_screen_fullScreen_activity);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }//end of if which tests if user is NOT yet a premium user
        //END OF FREE USER PART


        startButton = ((ImageButton) findViewById(R.id.start_full_screen_image));
        thumbnailButton = ((ImageButton) findViewById(R.id.thumbnail_view));
        transparentBackground = ((RelativeLayout) findViewById(R.id.transparent_background));

        // Without storage permission nothing is wired yet: the request uses code 0, and a grant in
        // onRequestPermissionsResult runs readIntentExtras.
        if (ContextCompat.checkSelfPermission(this, WidgetImageHelper.getStoragePermission()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WidgetImageHelper.getStoragePermission(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        } else {

            // A restored instance takes the four values written by onSaveInstanceState in place of
            // the launching intent.
            if (savedInstanceState != null) {
                widgetId = savedInstanceState.getInt("widgetID", 999999999);
                filePath = savedInstanceState.getString("path");
                rotation = savedInstanceState.getFloat("rotation", 0);
                fileChangedFromFullscreen = savedInstanceState.getBoolean("file_changed_from_fullscreen", false);

                setupListeners();
            } else readIntentExtras();
        }


        // initialize app update variable
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Checks for an update once per creation; requestUpdateIfAvailable applies the staleness
        // and type rules.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> {
            requestUpdateIfAvailable(updateInfo);
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without storage permission the widget is not updated and the alarms are not touched.
        if (ContextCompat.checkSelfPermission(this, WidgetImageHelper.getStoragePermission()) == PackageManager.PERMISSION_GRANTED) {

            //refresh the files array
            File dir = new File(getApplicationInfo().dataDir + "/" + widgetId);
            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return !pathname.isDirectory();
                }
            });

            // The widget is pushed only when its folder exists (it does not without a widget id)
            // and lists at least one file, and the screen was not opened with
            // file_changed_from_fullscreen set.
            if (!fileChangedFromFullscreen && files != null && files.length > 0) {

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                isPurchased = preferences.getBoolean("goahead", false);
                //assign value from prefereces
                tempUnlocked = preferences.getBoolean("go_ahead_temporary", false);
                unlocked = isPurchased | tempUnlocked;//either purchased or temporarily unlocked
                ViewPager2 viewPager = (ViewPager2) findViewById(R.id.viewpager);
                ImagePagerAdapter adapter = ((ImagePagerAdapter) viewPager.getAdapter());
                // The pager's current page index is used on this fresh listing, so it picks the
                // same file only while the folder order matches the listing the page came from.
                int page = adapter.images.get(viewPager.getCurrentItem()).page;
                // A small widget gets the image with zoom 1 and centre 0,0 in its full-screen
                // state. A larger one gets the per-file zoom and centre stored under the file's
                // keys.
                if (WidgetImageHelper.isWidgetTooSmall(getApplicationContext(), widgetId)) {
                    //////////////////////////////////////////////////////////////////
                    ///////////////////////SMALL 'Micro-WIDGET'//////////////////////////////
                    //////////////////////////////////////////////////////////////////
                    filePath = files[page].getAbsolutePath();
                    //assign rotation value from prefereces
                    rotation = preferences.getFloat(widgetId + "_" + filePath + "_Rotation_Image", 0);
                    // Records which file the widget now shows under widgetId + "_currentPath".
                    preferencesEditor.putString(widgetId + "_currentPath", filePath);
                    preferencesEditor.commit();
                    // Frame defaults when unset: width 10, white colour, no texture, the wood
                    // texture drawable and a rectangle shape.
                    frameWidth = preferences.getInt(widgetId + "frameWidth", 10);
                    frameColor = preferences.getInt(widgetId + "frameColor", Color.WHITE);
                    blackAndWhite = preferences.getBoolean(widgetId + "_" + filePath + "_b_and_w", false);
                    sepia = preferences.getBoolean(widgetId + "_" + filePath + "_sepia", false);
                    useTexture = preferences.getBoolean(widgetId + "use_texture", false);
                    textureModel = preferences.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
                    frameShape = preferences.getString(widgetId + "frame_shape", "rectangle");


                    BitmapFactory.Options options2 = new BitmapFactory.Options();

                    Bitmap bitmapTemp = BitmapFactory.decodeFile(filePath, options2);
                    WidgetImageHelper.applyImageState(getApplicationContext(), views, widgetId, 1.0f, 0f, 0f, rotation, bitmapTemp, unlocked, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                    WidgetImageHelper.showFullScreenState(views, appWidgetManager, widgetId);

                    //////////////////////////////////////////////////////////////////
                    ///////////////////////SMALL 'Micro-WIDGET'//////////////////////////////
                    //////////////////////////////////////////////////////////////////

                } else {
                    ////////////////////////////////////////////////
                    ///////////////NOT SMALL 'Micro-WIDGET' /////////////////
                    ////////////////////////////////////////////////

                    //assign zoom and positioning values from prefereces
                    filePath = files[page].getAbsolutePath();
                    float imageZoom = preferences.getFloat(widgetId + "_" + filePath + "_Image_Zoom", 1.0f);
                    float CenterX = preferences.getFloat(widgetId + "_" + filePath + "_CenterX_image", 0f);
                    float CenterY = preferences.getFloat(widgetId + "_" + filePath + "_CenterY_image", 0f);
                    rotation = preferences.getFloat(widgetId + "_" + filePath + "_Rotation_Image", 0);
                    preferencesEditor.putString(widgetId + "_currentPath", filePath);
                    preferencesEditor.commit();
                    frameWidth = preferences.getInt(widgetId + "frameWidth", 10);
                    frameColor = preferences.getInt(widgetId + "frameColor", Color.WHITE);
                    blackAndWhite = preferences.getBoolean(widgetId + "_" + filePath + "_b_and_w", false);
                    sepia = preferences.getBoolean(widgetId + "_" + filePath + "_sepia", false);
                    useTexture = preferences.getBoolean(widgetId + "use_texture", false);
                    textureModel = preferences.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
                    frameShape = preferences.getString(widgetId + "frame_shape", "rectangle");


                    BitmapFactory.Options options2 = new BitmapFactory.Options();

                    Bitmap bitmapTemp = BitmapFactory.decodeFile(filePath, options2);

                    WidgetImageHelper.applyImageState(getApplicationContext(), views, widgetId, imageZoom, CenterX, CenterY,
                            rotation, bitmapTemp, unlocked, frameWidth, frameColor, blackAndWhite, sepia, useTexture, textureModel, frameShape);
                    WidgetImageHelper.showImageState(views, appWidgetManager, widgetId);


                    ////////////////////////////////////////////////
                    ///////////////NOT SMALL 'Micro-WIDGET' /////////////////
                    ////////////////////////////////////////////////
                }

                //Update
                appWidgetManager.updateAppWidget(widgetId, views);
            }

            //keep the periodic widget refresh alarm scheduled
            AlarmManager refresherAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The PendingIntent is built the same way each time (request code 0, same target), so
            // registering it again replaces the existing repeating alarm instead of adding one. A
            // trigger time of 3,000 ms after boot is already in the past, so the first refresh is
            // due at once.
            PendingIntent refresherPendingIntent = PendingIntent.getBroadcast(FullScreenImage.this,
                    0, new Intent(FullScreenImage.this, AlarmRefresher.class),
                    PendingIntent.FLAG_IMMUTABLE);
            refresherAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    3000, WidgetCacheManager.refreshIntervalMillis, refresherPendingIntent);

            //if slide show is not activated we make sure it is inactive
            boolean slideShow = preferences.getBoolean("slide", false);
            AlarmManager slideAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // With slide show on, a repeating alarm fires at the stored interval (default
            // 1,800,000 ms, that is 30 minutes), first due 60,000 ms after boot. Otherwise an
            // equal PendingIntent is built so cancel removes any alarm that was set.
            if (slideShow) {
                int interval = preferences.getInt("slide_interval", 1800000);
                PendingIntent slidePendingIntent = PendingIntent.getBroadcast(FullScreenImage.this, 0, new Intent(FullScreenImage.this, SlideShowRefresher.class), PendingIntent.FLAG_IMMUTABLE);
                slideAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, DateUtils.MINUTE_IN_MILLIS, interval, slidePendingIntent);
            } else {
                PendingIntent intentToTurnOffSlide = PendingIntent.getBroadcast(FullScreenImage.this, 0, new Intent(FullScreenImage.this, SlideShowRefresher.class), PendingIntent.FLAG_IMMUTABLE);
                slideAlarmManager.cancel(intentToTurnOffSlide);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0, the storage request, is handled. A grant wires the screen through
        // readIntentExtras.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    readIntentExtras();

                } else {
                    // If a rationale should be shown, a dialog explains and asks again with the
                    // same code. Otherwise a second dialog offers the app's settings page or
                    // cancel, and both buttons finish this screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            WidgetImageHelper.getStoragePermission())) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).create();
                        alertDialog.setTitle(getResources().getString(R.string.ttl_alrt_dlg));
                        alertDialog.setMessage(getResources().getString(R.string.message_supliment_explanation));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{WidgetImageHelper.getStoragePermission(),
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                0);
                                    }
                                });
                        alertDialog.show();
                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).create();
                        alertDialog.setTitle(R.string.ttl_alrt_dlg);
                        alertDialog.setMessage(getResources().getString(R.string.message_dont_ask_again_configuration));
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        activity.finish();
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        activity.finish();
                                    }
                                });
                        alertDialog.show();

                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so an immediate update started earlier is reopened when the user
        // comes back.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(updateInfo -> {

                    resumeInProgressUpdate(updateInfo);

                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same four values that onCreate restores when it gets a saved state.
        outState.putString("path", filePath);
        outState.putInt("widgetID", widgetId);
        outState.putFloat("rotation", rotation);
        outState.putBoolean("file_changed_from_fullscreen", fileChangedFromFullscreen);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        ContextCompat.checkSelfPermission(this, WidgetImageHelper.getStoragePermission());
    }


}
