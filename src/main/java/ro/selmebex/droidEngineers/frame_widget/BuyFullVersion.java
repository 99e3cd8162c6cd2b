/*
 * Presents a paid-upgrade screen for a home-screen image widget and, when the user picks an
 * option, redraws that widget from its saved settings. onCreate builds a BillingManager for one
 * non-consumable product. Its listener writes the fetched price and a purchased flag into the
 * shared "savedSelectedFiles" preferences. onCreate reads that same file back to fill the
 * on-screen texts, so a price fetched once appears at once on later openings. A native ad is
 * loaded into a template view. The cancel button, and the buy button when a network is up, call
 * refreshWidget with the widget id from the launching intent; both buttons then close the
 * activity.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import billing.BillingListener;
import billing.BillingManager;
import billingmodels.BillingResponse;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;
import billingtypes.ErrorType;
import billingtypes.ProductType;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BuyFullVersion extends Activity
{
    /**
     * Created in onCreate and used by the buy button's click handler to start the purchase flow
     * for the single product id.
     */
    BillingManager billingClient;
    /**
     * Written by onProductsFetched; onCreate declares a local variable of the same name, which
     * hides this field inside that method.
     */
    String formattedPrice;
    static String encodedConfig = "YXMMIXSSiQ+Kgc3BRI5Ig";

    /**
     * Assigned before the null-intent check, so it is set whenever the billing callbacks or button
     * handlers later log events.
     */
    private FirebaseAnalytics analytics;

    /**
     * Returns true only when a ConnectivityManager exists, it reports an active network, and that
     * network says it is connected; a missing service or no active network both give false.
     */
    private boolean hasNetworkConnection()
    {
        Object localObject = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(localObject!=null) {
            localObject = ((ConnectivityManager) localObject).getActiveNetworkInfo();
        }
        else{
            localObject=null;
        }
        return (localObject != null) && (((NetworkInfo) localObject).isConnected());
    }

    /**
     * Grants a temporary pass, adjusts the watermark interval, then rebuilds the widget's
     * RemoteViews from the per-widget and per-image preference keys and hands them to
     * WidgetImageHelper, which picks the layout state and pushes it through appWidgetManager.
     */
    protected void refreshWidget(int appWidgetId , AppWidgetManager appWidgetManager)
    {
        final SharedPreferences savedFilesInfo = getSharedPreferences("savedSelectedFiles", 0);
        SharedPreferences.Editor editor = savedFilesInfo.edit();
        // The temporary flag is set on every call, whichever button triggered the refresh.
        editor.putBoolean("go_ahead_temporary", true);

        int hours = savedFilesInfo.getInt("interval_for_watermark_to_come_back_hours", 0);
        long savedLastTimeCheckingGoAhead = savedFilesInfo.getLong("last_time_checking_go_ahead", 0L);
        long millisToCheckForWatermark = TimeUnit.HOURS.toMillis(hours);

        long millisSinceLastCheck = System.currentTimeMillis() - savedLastTimeCheckingGoAhead;

        // Example: with a stored interval of 3 hours and a last check 4 hours ago, 4h > 3h, so the
        // time is reset to now and the interval drops to 2. With both preferences unset (0 hours,
        // time 0), the elapsed time always exceeds 0, and the interval is clamped up to 1.
        if(millisSinceLastCheck > millisToCheckForWatermark)
        {
            editor.putLong("last_time_checking_go_ahead", System.currentTimeMillis());
            hours = hours -1;  // scad o ora din interval, dar nu sub 1
            if(hours<1) hours = 1;
            editor.putInt("interval_for_watermark_to_come_back_hours", hours);// salvez noua valoare in prefs
        }
        // The interval and flag changes are saved before any drawing, so they persist even if
        // image decoding or layout work below fails.
        editor.commit();


        // The key is the widget id followed by "_currentPath". The fallback text is not a real
        // file path, so a widget with no saved image goes to a placeholder branch below.
        String current_path = savedFilesInfo.getString(appWidgetId + "_currentPath", "nici o valoare salvata");

        File currentImg = new File(current_path);

        RemoteViews updateViews = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);

        // Hidden in every branch, before the widget is redrawn.
        updateViews.setViewVisibility(R.id.upgrade_for_dolars , View.GONE);

        // The small-widget branch draws without the saved pan offsets and marks the add, start and
        // options controls hidden; the normal-size branch below applies the full saved transform.
        if (WidgetImageHelper.isWidgetTooSmall(getApplicationContext() , appWidgetId))
        {
            if(currentImg.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(current_path, new BitmapFactory.Options());

                // Zoom, rotation and colour-filter keys combine widget id and image path, so the
                // same image can carry different settings in different widgets. Frame and texture
                // keys use only the widget id.
                float savedImageZoom = savedFilesInfo.getFloat(appWidgetId + "_" + current_path +"_Image_Zoom", 1.0F);
                float savedImageRotation = savedFilesInfo.getFloat(appWidgetId + "_" + current_path +"_Rotation_Image", 0.0F);

                int frameWidthValue = savedFilesInfo.getInt(appWidgetId + "frameWidth",0);  // default e pe 0
                int saved_frame_color =savedFilesInfo.getInt(appWidgetId + "frameColor" ,Color.WHITE );

                boolean isBlackAndWhite = savedFilesInfo.getBoolean(appWidgetId + "_" + current_path + "_b_and_w" , false);
                boolean isSepia = savedFilesInfo.getBoolean(appWidgetId + "_" + current_path + "_sepia" , false);

                boolean is_there_a_texture_used = savedFilesInfo.getBoolean(appWidgetId + "use_texture" ,false );
                int savedModel = savedFilesInfo.getInt(appWidgetId + "texture_model",R.drawable.cropped_wood058);
                String frame_shape = savedFilesInfo.getString(appWidgetId + "frame_shape", "rectangle");

                // Centre offsets are passed as 0 and 0, so a small widget always shows the image
                // unpanned, whatever offsets were saved for it.
                WidgetImageHelper.applyImageState(
                        getApplicationContext(),
                        updateViews,
                        appWidgetId,
                        savedImageZoom,
                        0,
                        0,
                        savedImageRotation,
                        myBitmap,
                        true,
                        frameWidthValue,
                        saved_frame_color ,
                        isBlackAndWhite,
                        isSepia,
                        is_there_a_texture_used,
                        savedModel,
                        frame_shape
                );
                // The visibility flags written below keep later widget updates consistent with the
                // full-screen state just shown.
                WidgetImageHelper.showFullScreenState(updateViews, appWidgetManager, appWidgetId);
                editor.putBoolean(appWidgetId + "addVisibility_image", false);
                editor.putBoolean(appWidgetId + "startVisibility_image", false);
            }
            else
            {
                // The saved path points to no existing file, so a placeholder replaces the image
                // and the start control is marked hidden.
                WidgetImageHelper.showFullPlaceholderState(updateViews, appWidgetManager, appWidgetId);
                editor.putBoolean(appWidgetId + "startVisibility_image", false);
            }
            editor.putBoolean(appWidgetId + "optionsVisibility_image", false);
            // A second commit is needed because these visibility flags were added after the first
            // commit.
            editor.commit();
        }
        else
        {
            if (currentImg.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(current_path, new BitmapFactory.Options());

                // Unlike the small branch, the saved centre X and Y are read here and used as the
                // image offsets.
                float savedImageZoom = savedFilesInfo.getFloat(appWidgetId + "_" + current_path + "_Image_Zoom", 1.0F);
                float savedImageCenterX = savedFilesInfo.getFloat(appWidgetId + "_" + current_path + "_CenterX_image", 0.0F);
                float savedImageCenterY = savedFilesInfo.getFloat(appWidgetId + "_" + current_path + "_CenterY_image", 0.0F);
                float savedImageRotation = savedFilesInfo.getFloat(appWidgetId + "_" + current_path + "_Rotation_Image", 0.0F);

                int frameWidthValue = savedFilesInfo.getInt(appWidgetId + "frameWidth", 0);  // default e pe 0
                int saved_frame_color =savedFilesInfo.getInt(appWidgetId + "frameColor" ,Color.WHITE );

                boolean isBlackAndWhite = savedFilesInfo.getBoolean(appWidgetId + "_" + current_path + "_b_and_w" , false);
                boolean isSepia = savedFilesInfo.getBoolean(appWidgetId + "_" + current_path + "_sepia" , false);

                //textures
                boolean is_there_a_texture_used = savedFilesInfo.getBoolean(appWidgetId + "use_texture" ,false );
                int savedModel = savedFilesInfo.getInt(appWidgetId + "texture_model",R.drawable.cropped_wood058);
                String frame_shape = savedFilesInfo.getString(appWidgetId + "frame_shape","rectangle");

                WidgetImageHelper.applyImageState(
                        getApplicationContext(),
                        updateViews,
                        appWidgetId,
                        savedImageZoom,
                        savedImageCenterX,
                        savedImageCenterY,
                        savedImageRotation,
                        myBitmap,
                        true,
                        frameWidthValue,
                        saved_frame_color,
                        isBlackAndWhite ,
                        isSepia ,
                        is_there_a_texture_used,
                        savedModel,
                        frame_shape
                );
                // No visibility flags are written in this branch, so the preferences keep whatever
                // controls were already recorded for this widget.
                WidgetImageHelper.showImageState(updateViews, appWidgetManager, appWidgetId);
            }
            else
            {
                // daca nu exista fisierul dar mai exista pathul in shared
                WidgetImageHelper.showPlaceholderState(updateViews, appWidgetManager, appWidgetId);
                editor.putBoolean(appWidgetId + "startVisibility_image", false);
                editor.putBoolean(appWidgetId + "optionsVisibility_image", false);
                // Commits the two hidden-control flags written just above for the placeholder
                // case.
                editor.commit();
            }
        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        this.analytics = FirebaseAnalytics.getInstance(this);

        if(intent==null) return;

        // If the launching intent lacks the "widgetID" extra, this fixed fallback is used as the
        // id passed to refreshWidget.
        final int widgetId = intent.getIntExtra("widgetID", 999999999);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BuyFullVersion.this);

        List<String> skuList = new ArrayList<>();
        // The same product id string is passed to purchase() in the buy handler; both must match
        // the product configured in the store.
        skuList.add("update_to_premium_13.10.2021");

        // Builder chain: this product is registered as non-consumable, purchases are acknowledged
        // automatically, logging is on, and the connection starts before the listener is attached
        // below.
        billingClient = new BillingManager(this , FastPDF.buildKey())
                .setNonConsumableIds(skuList).autoAcknowledge().enableLogging().connect();

        billingClient.setBillingEventListener(new BillingListener() {
            @Override
            public void onBillingError(BillingManager base, BillingResponse result) {
                ErrorType resultCode = result.getErrorType();
                // Every case, USER_CANCELED included, only breaks, so billing errors change
                // neither the screen nor the preferences.
                switch (resultCode){
                    case CLIENT_NOT_READY:
                        break;
                    case CLIENT_DISCONNECTED:
                        break;
                    case PRODUCT_NOT_EXIST:
                        break;
                    case CONSUME_ERROR:
                        break;
                    case CONSUME_WARNING:
                        break;
                    case ACKNOWLEDGE_ERROR:
                        break;
                    case ACKNOWLEDGE_WARNING:
                        break;
                    case FETCH_PURCHASED_PRODUCTS_ERROR:
                        break;
                    case BILLING_ERROR:
                        break;
                    case USER_CANCELED:
                        break;
                    case SERVICE_UNAVAILABLE:
                        break;
                    case BILLING_UNAVAILABLE:
                        break;
                    case ITEM_UNAVAILABLE:
                        break;
                    case DEVELOPER_ERROR:
                        break;
                    case ERROR:
                        break;
                    case ITEM_ALREADY_OWNED:
                        break;
                    case ITEM_NOT_OWNED:
                        break;
                    default:
                        break;
                }

            }


            @Override
            public void onPurchasedProductsFetched(ProductType productType, List<PurchaseInfo> skuDetailsList) {
                }

            @Override
            public void onProductsPurchased(List<PurchaseInfo> skuDetailsList)
            {
                // Sets the "goahead" preference to true; onPurchaseAcknowledged writes the same
                // value, so receiving both callbacks leaves the same result.
                SharedPreferences.Editor editor = getSharedPreferences("savedSelectedFiles", 0).edit();
                editor.putBoolean("goahead", true);
                editor.commit();
                analytics.logEvent("product_was_purchased", null);
            }

                @Override
                public void onProductsFetched(List<ProductInfo> purchases)
                {
                    for (ProductInfo purchase : purchases)
                    {
                        // Only one-time ("inapp") products are used, since only they carry the
                        // one-time offer details read next.
                        if (purchase.getProductType().equals("inapp"))
                        {

                            ProductDetails.OneTimePurchaseOfferDetails offerDetails = purchase.getProductDetails().getOneTimePurchaseOfferDetails();


                            // Store prices are in micro-units. For example, 4990000 divided by 1E6
                            // is 4.99, and "#.##" gives "4.99 USD"; 5000000 becomes "5 USD"
                            // because the pattern drops trailing zeros.
                            long priceMillis = offerDetails.getPriceAmountMicros();
                            String currency = offerDetails.getPriceCurrencyCode();

                            DecimalFormat df = new DecimalFormat("#.##");
                            formattedPrice = df.format(priceMillis / 1E6) + " " + currency;

                            // Saving the price lets onCreate show it on the next opening before
                            // billing answers.
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("savedSelectedFiles", 0).edit();
                            editor.putString("formattedPrice"  ,formattedPrice);
                            editor.commit();

                            // Both texts are set again here so the price label updates in place
                            // while the screen is open.
                            final Spanned long_description = Html.fromHtml(getString(R.string.Choose) + " " + "<b>" + getString(R.string.PREMIUM) + "</b>  " +
                                    getString(R.string.remove_for_life), Html.FROM_HTML_MODE_LEGACY);

                            ((TextView) findViewById(R.id.text_premium)).setText(long_description);

                            final Spanned price_text = Html.fromHtml(getString(R.string.for_only) + " " + "<b>" + formattedPrice + "</b>", Html.FROM_HTML_MODE_LEGACY);
                            ((TextView) findViewById(R.id.one_time_fee)).setText(price_text);

                        }
                    }
                }

            @Override
            public void onPurchaseConsumed( PurchaseInfo p)
            {
            }

            @Override
            public void onPurchaseAcknowledged( PurchaseInfo purchase)
            {
                SharedPreferences.Editor editor = getSharedPreferences("savedSelectedFiles", 0).edit();
                editor.putBoolean("goahead", true);
                editor.commit();
                // Logs a separate analytics event from the purchase callback, so the two paths can
                // be told apart.
                analytics.logEvent("product_was_aknowledged", null);
            }

        });


        // The ad template and the text views are looked up by id below, so the layout must be set
        // before those lookups.
        setContentView(R.layout.activity_buy_full);
        setTitle(R.string.remove_watermark_title);


        // start ---- AD MOB NATIVE ADVANCED CODE

        MobileAds.initialize(this);
        // Once the ad loads, the callback places it in the template view with default styling.
        new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd)
                    {
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());

        // end ---- AD MOB NATIVE ADVANCED CODE


        TextView text_premium = (TextView) findViewById(R.id.text_premium);
        TextView text_temporary = (TextView) findViewById(R.id.text_temporary);

        SharedPreferences savedFilesInfo = getSharedPreferences("savedSelectedFiles", 0);

        // Read before either button calls refreshWidget, so the text shows the interval as it
        // stood when the screen opened, not the reduced value.
        int hours = savedFilesInfo.getInt("interval_for_watermark_to_come_back_hours", 0);


        final String temporaryHtml = getString(R.string.Choose) + " " + getString(R.string.TEMPORARY) + " " + getString(R.string.to_remove_the_watermark_for)+ " "+"<b>"+hours+"</b>" + " " + getString(R.string.hours);


        final Spanned long_description = Html.fromHtml(getString(R.string.Choose) + " " + "<b>" + getString(R.string.PREMIUM) + "</b>  " +
                getString(R.string.remove_for_life), Html.FROM_HTML_MODE_LEGACY);

        final Spanned short_description = Html.fromHtml(temporaryHtml, Html.FROM_HTML_MODE_LEGACY);

        text_premium.setText(long_description);
        text_temporary.setText(short_description);



        // This local hides the field of the same name; it holds the price saved by an earlier
        // onProductsFetched, or the default "nothing".
        String formattedPrice = savedFilesInfo.getString("formattedPrice" ,"nothing");

        // When no price has been saved yet, the layout's own price text is left in place until
        // onProductsFetched fills it.
        if(formattedPrice.equalsIgnoreCase("nothing") ) {}
        else
        {
            final Spanned price_text = Html.fromHtml(getString(R.string.for_only) + " " + "<b>" + formattedPrice + "</b>", Html.FROM_HTML_MODE_LEGACY);
            ((TextView) findViewById(R.id.one_time_fee)).setText(price_text);
        }


        final Button buy = (Button) findViewById(R.id.prchs_full_activity);
        buy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a network, no purchase is started and the widget is not refreshed; only
                // a toast is shown.
                if (hasNetworkConnection())
                {
                    billingClient.purchase( BuyFullVersion.this , "update_to_premium_13.10.2021" );
                    // The widget redraw starts right after the purchase flow is launched, without
                    // waiting for any purchase callback.
                    refreshWidget(widgetId, appWidgetManager);
                    analytics.logEvent("PREMIUM_from_buying_window_pressed", null);
                }
                else
                {
                    Toast.makeText(BuyFullVersion.this, getString(R.string.activate_internet)  , Toast.LENGTH_LONG).show();
                }

                // The activity closes in both paths, whether or not a purchase flow was started.
                finish();
            }
        });

        final Button cancel = (Button) findViewById(R.id.cancel_prchs_full);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling still grants the temporary pass and shortens the interval through
                // refreshWidget before the window closes.
                refreshWidget(widgetId, appWidgetManager);
                analytics.logEvent("TEMPORARY_from_buying_window_pressed", null);
                finish();
            }
        });
    }

    /**
     * Adds no cleanup of its own; the billing client and ad are not released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
