/*
 * Shows an error naming the file from "file_path". Its open button starts NewFileActivity for the
 * same widget so another file can be chosen; both buttons close this screen.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import helpers.AppSettings;

public class FileNotFoundExceptionMessage extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// With no intent, no layout is set and the screen stays empty.
		if(intent!=null)
		{
			String fileToOpen=intent.getStringExtra("file_path");
		    // 999999999 is used when the caller passes no widget id.
		    final int widgetId=intent.getIntExtra("widgetID",999999999);
			String name=AppSettings.getFileName(fileToOpen);
			setContentView(R.layout.file_not_found);
			TextView textFnf=((TextView)findViewById(R.id.text_fnf));
			textFnf.setText(getString(R.string.File)+" \""+name+"\" " + getString(R.string.text_eroare));
			Button openBrowser=(Button)findViewById(R.id.open_browser_fnf);
			openBrowser.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(FileNotFoundExceptionMessage.this,NewFileActivity.class).
							putExtra("source_of_intent","FileNotFoundExceptionMessage").
							putExtra("widgetID",widgetId));
					finish();
				}
			});
			Button cancel=(Button)findViewById(R.id.cancel_action_fnf);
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
}
