package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a photo with the camera app for widget "widgetID" and stores it like a picked image
 * (photo_<time>.jpg in the widget's folder), makes it current and redraws the widget. The camera
 * app writes the full photo into a cache file that it gets through the app's FileProvider.
 */
public class TakePhoto extends Activity {
    int widgetId;
    /**
     * Lives in the cache folder and is deleted once stored.
     */
    File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = PickFile_Api30.getWidgetId(this);
        // A recreated activity keeps the file that the open camera app writes to.
        photoFile = new File(getCacheDir(), savedInstanceState == null
                ? "photo_" + System.currentTimeMillis() + ".jpg" : savedInstanceState.getString("photo_file"));
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
            // The camera app writes the photo through this Uri, so it needs the write grant as
            // well as read.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(capture, 2);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name is saved; onCreate rebuilds the path in the cache folder from it.
        outState.putString("photo_file", photoFile.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Uri> uris = new ArrayList<>();
        // The picker's code copies the photo into the widget's folder under the same name.
        if (resultCode == RESULT_OK && photoFile.length() > 0)
            uris.add(Uri.fromFile(photoFile));
        PickFile_Api30.storeImages(this, widgetId, uris);
        // storeImages has already called finish, but finish takes effect only after this method
        // returns, so the cache file is still deleted once copied.
        photoFile.delete();
    }
}
