/*
 * Plain holder pairing a bitmap with a page number and a title; ImagePagerAdapter displays only
 * the bitmap.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.graphics.Bitmap;

public class PageItem {
    Bitmap bitmap;
    int page;
    String title;

    public PageItem(Bitmap bitmap, int page, String title){
        this.bitmap = bitmap;
        this.page = page;
        this.title = title;
    }
}
