package ro.selmebex.droidEngineers.frame_widget;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Serializable, but Bitmap is not, so serializing an entry with a non-null thumbnail throws
 * NotSerializableException.
 */
public class FileEntry implements Serializable { Bitmap thumbnail;
    String path, name;

    public FileEntry(Bitmap thumbnail, String path, String name){
        this.thumbnail = thumbnail;
        this.path = path;
        this.name = name;
    }
}
