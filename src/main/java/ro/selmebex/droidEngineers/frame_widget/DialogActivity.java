/*
 * Explains a missing permission, with the text chosen by the "permission" extra, and offers to
 * open this app's system settings or to close. When "registerAlarm" is 2, it also schedules the
 * refresh alarm.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		setTitle(R.string.ttl_alrt_dlg);
		TextView text=(TextView)findViewById(R.id.text);
		Intent intent=getIntent();
		if(intent!=null)
		{
			String permission = intent.getStringExtra("permission");
			// Any value other than "storage", including the "camera" that Configure sends, shows
			// the camera text.
			if(permission.equalsIgnoreCase("storage"))
				text.setText(getString(R.string.message_activity_dialog));
			else
				text.setText(getString(R.string.message_activity_dialog_camera));
			// The default of 1 means no alarm is scheduled unless a caller passes 2.
			int registerAlarm=intent.getIntExtra("registerAlarm",1);
			if(registerAlarm==2)
			{
				AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
				Intent alarmIntent= new Intent(getApplicationContext(), AlarmRefresher.class);
				PendingIntent pendingIntent;
				pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,PendingIntent.FLAG_IMMUTABLE);
				// 3000 is an absolute elapsed time since boot, so it has already passed and the
				// first run fires promptly. The matching PendingIntent replaces Configure's alarm.
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,3000,WidgetCacheManager.refreshIntervalMillis,pendingIntent);
			}
		}
		Button goToSettings=(Button)findViewById(R.id.go_to_settings);
	    goToSettings.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
    			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
			} 	
	    });
		Button cancel=(Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			} 	
		});
	}
}
