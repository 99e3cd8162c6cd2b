package ro.selmebex.droidEngineers.frame_widget;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Serializable without its thumbnail (Bitmap is not), so a selection can be saved with the
 * screen's state. Entries are equal when they name the same thumbnail path, so a restored
 * selection matches the entries of the rebuilt grid.
 */
public class FileEntry implements Serializable { transient Bitmap thumbnail;
    String path, name;

    public FileEntry(Bitmap thumbnail, String path, String name){
        this.thumbnail = thumbnail;
        this.path = path;
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileEntry && path.equals(((FileEntry) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
