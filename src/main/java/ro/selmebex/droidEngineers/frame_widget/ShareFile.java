package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sends to another app either a recommendation of this app ("source_of_intent" "tell_other") or
 * the image at "path_of_file" (through the app's FileProvider, since the widget's files are
 * private), then closes.
 */
public class ShareFile extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        // Any other or missing "source_of_intent" shares the file.
        if ("tell_other".equals(getIntent().getStringExtra("source_of_intent"))) {
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_app, getPackageName()));
        } else {
            File file = new File(getIntent().getStringExtra("path_of_file"));
            send.setType("image/*");
            // The authority must match the FileProvider declared in the manifest, and the file
            // must lie under its configured paths.
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            // Lets the chosen app read the content Uri without holding a permission of its own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(send, null));
        // Finishes at once, since the chooser runs as a separate activity.
        finish();
    }
}
