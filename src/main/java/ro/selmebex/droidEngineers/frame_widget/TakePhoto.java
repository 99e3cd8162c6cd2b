package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a photo with the camera app for widget "widgetID" and stores it like a picked image
 * (photo_<time>.jpg in the widget's folder), makes it current and redraws the widget. Only the
 * picture the camera returns in the result is used, so no file has to be shared with the camera.
 */
public class TakePhoto extends Activity {
    int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = PickFile_Api30.getWidgetId(this);
        if (savedInstanceState == null)
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = (resultCode == RESULT_OK && data != null) ? (Bitmap) data.getParcelableExtra("data") : null;
        List<Uri> uris = new ArrayList<>();
        // The photo is written to the cache first and then stored through the picker's code,
        // which copies it under the same name.
        File photoFile = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        if (photo != null) {
            try (OutputStream out = new FileOutputStream(photoFile)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
                uris.add(Uri.fromFile(photoFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        PickFile_Api30.storeImages(this, widgetId, uris);
        photoFile.delete();
    }
}
