/*
 * Lets the user set up one home-screen widget by choosing a file or taking a photo, then reports
 * the outcome to the widget host. onCreate records the widget id and screen data, then either
 * shows the two source buttons or first asks for storage and camera permissions. A click saves
 * that widget's defaults, schedules the refresh alarm and enables the boot receiver before it
 * opens the picker or camera for a result. onActivityResult passes that outcome back and closes.
 * Separately, each onPause runs a billing chain that writes "goahead" and "formattedPrice". All
 * state goes to the "savedSelectedFiles" preferences.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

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

import java.util.ArrayList;
import java.util.List;

public class Configure extends Activity implements View.OnClickListener
{    
    /**
     * Read from EXTRA_APPWIDGET_ID in onCreate, and left at 0 when the intent has no extras. It
     * prefixes every per-widget preference key and is returned in the result intent.
     */
    private int widgetId;
    final Configure context = this;
    Activity activity = this;
    
    /**
     * Concatenated in a fixed order with fragments from other classes and XOR-decoded in
     * FastPDF.buildKey, so any change here changes the decoded result.
     */
    static String encodedKey = "HARnHP3WIi8dGRglFaDgIgVHUiqJ4SSS5TUgKRc3";
    
    BillingClient billingClient;
    PurchasesResponseListener purchasesListener;
    ProductDetailsResponseListener productDetailsListener;
    QueryProductDetailsParams productDetailsParams;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    final int stateNone=0;
    final int stateFirst=1;
    final int stateSecond=2;
    /**
     * These size bounds are written for each widget by savePreferences under the keys
     * "widgetWidthMin", "widgetWidthMax", "widgetHeightMin" and "widgetHeightMax".
     */
    final int widthMin=62;
    final int widthMax=88;
    final int heightMin=58;
    final int heightMax=89;
    /**
     * Purchase updates are ignored here; the purchase state is read only through
     * queryPurchasesAsync in onPause.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener=new PurchasesUpdatedListener()
    {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
		{
		}
		
	};
    /**
     * Writes per-widget keys prefixed with widgetId, so widget 42 gets "42frameWidth" = 10 and
     * "42frame_shape" = "rectangle". Because it runs on every click, it resets that widget's frame
     * settings each time. Global keys get defaults only when they are unset or zero.
     */
    protected void savePreferences()
    {
		editor.putInt(widgetId + "widgetWidthMin", widthMin);
		editor.putInt(widgetId + "widgetHeightMax", heightMax);
		editor.putInt(widgetId + "widgetWidthMax", widthMax);
		editor.putInt(widgetId + "widgetHeightMin", heightMin);
		editor.putLong("last_time_checking_go_ahead", System.currentTimeMillis());
		editor.putLong("last_time_showing_add", System.currentTimeMillis());
		editor.putInt(widgetId+"frameWidth", 10);//initial image frame width
		editor.putInt(widgetId+"frameColor", Color.WHITE);
		editor.putInt(widgetId+"texture_model", R.drawable.cropped_wood058);
		editor.putString(widgetId+"frame_shape","rectangle");
		editor.putBoolean("go_ahead_temporary", true);
		editor.putBoolean(widgetId+"use_texture",false);
		
		// Writes back the current "slide" value, which defaults to false, so the key exists after
		// the commit.
		if(preferences.getBoolean("slide",false))
			editor.putBoolean("slide",true);
		else
			editor.putBoolean("slide",false);
		
		// 1800000 ms is 30 minutes. It is written only when the stored value is missing or 0, so a
		// value already saved is kept.
		if(preferences.getInt("slide_interval", 0)==0)
			editor.putInt("slide_interval",1800000);
		
		// The display name of the current locale's language, for example "English".
		String language = getResources().getConfiguration().locale.getDisplayLanguage();
		editor.putString(widgetId+"Language",language);
		
	    // "time" keeps the first configuration time; later calls leave it unchanged.
	    if(preferences.getLong("time", 0) == 0)
	  	  editor.putLong("time", System.currentTimeMillis());
	    
	    if(preferences.getInt("interval_for_watermark_to_come_back_hours", 0) == 0)
    	  editor.putInt("interval_for_watermark_to_come_back_hours", WidgetCacheManager.maxCachedFiles);
	    
		// commit writes synchronously, so the values are stored before the alarm fires or the next
		// activity reads them.
		editor.commit();
		
		AlarmManager alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(context, AlarmRefresher.class);
	    // The same target and request code 0 give a matching PendingIntent. Setting the alarm
	    // again therefore replaces any earlier refresh alarm, including the one DialogActivity
	    // sets, instead of adding a second one.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_IMMUTABLE);
	    // The first run is about 3 s from now on the elapsed-realtime clock, and it then repeats
	    // every refreshIntervalMillis. ELAPSED_REALTIME does not wake a sleeping device.
	    alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+3000,WidgetCacheManager.refreshIntervalMillis,pendingIntent);
	    
	    ComponentName receiver = new ComponentName(context, StartMyServiceAtBootReceiver.class);
	    PackageManager pm = context.getPackageManager();
	    // Turns on the boot receiver component; DONT_KILL_APP keeps the app process running while
	    // the state changes.
	    pm.setComponentEnabledSetting(receiver,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
    }
    /**
     * Equivalent to storing b under "goahead". The local editor hides the field of the same name.
     */
    protected void setGoAhead(boolean b)
    { 
       SharedPreferences savedFiles = getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = savedFiles.edit();

    	if(b)
    		editor.putBoolean("goahead", true);
    	else
    		editor.putBoolean("goahead", false);
    	
    	editor.commit();
    }
	
    AppWidgetManager widgetManager;
	/**
	 * Any result other than RESULT_OK, including the user backing out, sends RESULT_CANCELED,
	 * which cancels placing the widget. The widget id is sent in both cases.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK)
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId );
			setResult(Activity.RESULT_OK, resultIntent);
		}
		else
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
			setResult(Activity.RESULT_CANCELED, resultIntent);
		}
		finish();
	}
	/**
	 * Preferences are saved before the dispatch, so they are written even when the camera path
	 * stops for a missing permission. Request codes are 1 for a file and 2 for the camera, and
	 * onActivityResult treats both the same way.
	 */
	public void onClick(View v)
	{
		savePreferences();		
		
		int iid=v.getId();
		switch(iid)
		{
			case R.id.pdf_epub_image_button: 
				startActivityForResult((new Intent(this,PickFile_Api30.class)).
						putExtra("source_of_intent","Configure").
						putExtra("widgetID",widgetId), 1);
				break;
			case R.id.camera_immage_button:
			{
				// Without camera permission it opens the explanation screen with "camera" and
				// returns without a result, so this activity stays open.
				if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)
				{
					Intent intent=new Intent(this,DialogActivity.class);
					intent.putExtra("permission", "camera");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return;
				}	
				else
					startActivityForResult((new Intent(this,TakePhoto.class)).
							putExtra("widgetID",widgetId).
							putExtra("source_of_intent","Configure").
							putExtra("type_of_full_screen","Configure"), 2);	
				break;
			}
		}
	}
	@Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		preferences=getSharedPreferences("savedSelectedFiles", Context.MODE_PRIVATE);
		editor = preferences.edit();
		
		widgetManager = AppWidgetManager.getInstance(this);
		
		WidgetCacheManager.loadButtonBitmaps(context);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
		{
		   widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		                                AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Assumes four bytes per pixel. For example, 1080 × 2340 × 4 = 10,108,800.
		int maximumDisplayBites=dm.widthPixels*dm.heightPixels*4;
		editor.putInt("maximumDisplayBites",maximumDisplayBites);
		editor.putInt("idOfWidgetThatCalledNewFile",widgetId);
		editor.putBoolean("bootTookPlace", true);
		editor.commit();
		
		// Only the storage permission is checked, but all three permissions are requested under
		// code 0. Returning here leaves the screen without a layout until
		// onRequestPermissionsResult runs.
		if(ActivityCompat.checkSelfPermission(this, WidgetImageHelper.getStoragePermission()) != PackageManager.PERMISSION_GRANTED)
		{
		       ActivityCompat.requestPermissions(this,new String[]{WidgetImageHelper.getStoragePermission(),Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA }, 0); 
		       return;
		}
		else
		{
			setContentView(R.layout.type_of_file);
			
	        RelativeLayout fileSelectButton = (RelativeLayout)findViewById(R.id.pdf_epub_image_button);
	        RelativeLayout cameraButton = (RelativeLayout)findViewById(R.id.camera_immage_button);
	        
			fileSelectButton.setOnClickListener(this);
			cameraButton.setOnClickListener(this);
		}
    }
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		billingClient.endConnection();
	}
	/**
	 * Builds a new client on every pause. The params and listeners are set up before
	 * startConnection because its callbacks use them. The order is connect, then query purchases,
	 * then store "goahead", then query product details, then store the price.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		billingClient = BillingClient.newBuilder(context)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();
		QueryPurchasesParams.Builder builderParams=QueryPurchasesParams.newBuilder();
		builderParams.setProductType(BillingClient.ProductType.INAPP);
		final QueryPurchasesParams params=builderParams.build();
		purchasesListener=new PurchasesResponseListener()
		{
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
			{
				// Only the first purchase and its first product are checked. "goahead" is true
				// only when that product id matches and the state is PURCHASED; every other case,
				// including an empty list, writes false.
				if(list.size()>0)
				{
					List<String> products= list.get(0).getProducts();
					if(products.size()>0)
					{
						if(products.get(0).equalsIgnoreCase("update_to_premium_13.10.2021")
								&& list.get(0).getPurchaseState()==Purchase.PurchaseState.PURCHASED)
							setGoAhead(true);
						else
							setGoAhead(false);
					}
					else
						setGoAhead(false);
				}
				else
					setGoAhead(false);
				
				
				// Product details are requested after "goahead" is written, whatever the outcome.
				billingClient.queryProductDetailsAsync(productDetailsParams,productDetailsListener);
			}
		};
		List<QueryProductDetailsParams.Product> productsList = new ArrayList<>();
		QueryProductDetailsParams.Product.Builder productBuilder=QueryProductDetailsParams.Product.newBuilder();
		productBuilder.setProductId("update_to_premium_13.10.2021").setProductType(BillingClient.ProductType.INAPP);
		productsList.add(productBuilder.build());
		QueryProductDetailsParams.Builder productDetailsBuilder =QueryProductDetailsParams.newBuilder();
		productDetailsBuilder.setProductList(productsList);
		productDetailsParams=productDetailsBuilder.build();
		
		productDetailsListener=new ProductDetailsResponseListener()
		{
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list)
			{
				if(list.size()>0)
				{
					// The price of the one-time offer, already formatted in the store currency,
					// saved under "formattedPrice".
					String s=list.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice();
					editor.putString("formattedPrice", s);
					editor.commit();
				}
			}
		};
		
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				// Only OK continues the chain. Other codes, and a disconnect with no retry, leave
				// "goahead" at its previous value.
				switch(billingResult.getResponseCode())
				{
					case BillingClient.BillingResponseCode.OK:
						billingClient.queryPurchasesAsync(params, purchasesListener);
				}
			}
			@Override
			public void onBillingServiceDisconnected()
			{}
		});

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	       switch (requestCode) 
	       {
	           case 0: 
	        	   // grantResults[0] is the storage permission because it comes first in the
	        	   // request; the write and camera results are not checked.
	        	   if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
	        	   {
	        			setContentView(R.layout.type_of_file);
	        	        RelativeLayout fileSelectButton = (RelativeLayout)findViewById(R.id.pdf_epub_image_button);
	        	        RelativeLayout cameraButton = (RelativeLayout)findViewById(R.id.camera_immage_button);
	        			fileSelectButton.setOnClickListener(this);
	        			cameraButton.setOnClickListener(this);
	        	   }
	        	   else// is not granted
	        	   {   
	        		   AlertDialog dialog;
	        		   // True when the user denied the permission earlier but not permanently. OK
	        		   // then asks again, this time for storage and write only.
	        		   if(ActivityCompat.shouldShowRequestPermissionRationale(this, WidgetImageHelper.getStoragePermission()))
	        		   {
	        			   dialog=new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_NoActionBar).create();
	        			   dialog.setTitle(R.string.ttl_alrt_dlg);
	        			   dialog.setMessage(getResources().getString(R.string.message_supliment_explanation));
	        			   dialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
	        			   {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
						        ActivityCompat.requestPermissions(activity,new String[]{WidgetImageHelper.getStoragePermission(),Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);  
							}
	        			   });
	        		   }
	        		   else
	        		   {
	        			   dialog=new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_NoActionBar).create();
	        			   dialog.setTitle(R.string.ttl_alrt_dlg);
	        			   dialog.setMessage(getResources().getString(R.string.message_dont_ask_again_configuration));
	        			   dialog.setButton(Dialog.BUTTON_NEUTRAL, getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener()
	        			   {
	        	                public void onClick(DialogInterface dialog, int which)
	        	                {
	        	                    dialog.dismiss();
	        	                    // The activity finishes before it opens settings, and no
	        	                    // result has been set, so the host gets the default
	        	                    // RESULT_CANCELED.
	        	                    activity.finish();
	        						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	                                Uri.fromParts("package", getPackageName(), null));
	                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                startActivity(intent);
	        	                }
	        			   });
	        			   dialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
	        			   {
	        	                public void onClick(DialogInterface dialog, int which)
	        	                {
	        	                    dialog.dismiss();
	        	                    activity.finish();
	        	                }
	        			   });
	        		   }
	        		   dialog.show();
        		   }
	        	   break;
	       }
	}
}
