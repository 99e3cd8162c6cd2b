/*
 * The launch screen. It runs StartupHelper, plays the intro video in a loop and opens a
 * legal-notice web page when its button is pressed.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import startup.StartupHelper;

 @SuppressWarnings("deprecation")
  public class MainActivity extends AppCompatActivity {                                     
    	/**
    	 * Another fragment that FastPDF.buildKey concatenates in a fixed order.
    	 */
    	static String encodedPart ="ygQ0GQcSGR2Q8R8hLjUphfpAjrACUz0FeQ1yNgAmcYjCfzIAKS9LFi5AAjCyrxgvDRxSqelfXRch";
		   protected void onCreate(Bundle savedInstanceState)
		   {
		        super.onCreate(savedInstanceState);
		        	                     
		        // A failure in StartupHelper.init is only printed, so the screen still appears.
		        try
		        {
		        	StartupHelper.init(getApplicationContext());
		        }
		        catch(Exception e)
		        {
					e.printStackTrace();
				}
		        
		        setContentView(R.layout.activity_main);
		         
		        VideoView videoView = (VideoView)findViewById(R.id.start_video);
		         
		         
		        // An android.resource URI made from the package name and the raw resource id of
		        // the intro video.
		        videoView.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.intro));
		        videoView.start();
		        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		        {
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						 // Restarting on completion makes the video loop.
						 mp.start(); 
					}
		        	
		        });
		         
		        Button legalNotice = (Button) findViewById(R.id.legal_notice);
		        legalNotice.setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v)
					{
						 // ACTION_VIEW hands the link to whichever app handles web pages.
						 startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://app-maker.example/legal-notice-frame-widget")));  
					}
		        });
        }
	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	    }
	    protected void onResume()
	    {
	    	super.onResume();
  	    }
}
