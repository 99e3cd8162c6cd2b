/*
 * Supplies a RecyclerView with zoomable PhotoView pages, one for each PageItem in the list, each
 * showing that item's bitmap. The adapter keeps the list it is given, so callers change that list
 * and then notify the adapter. Each bound page listens for changes to its display matrix, as
 * happens on zoom or pan, and calls the static FullScreenImage.showControls on every change.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import uk.co.senab.photoview.PhotoView;

import java.util.ArrayList;

public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.PageHolder> {

    /**
     * The constructor stores this reference, not a copy; getItemCount and onBindViewHolder read it
     * on every call.
     */
    ArrayList<PageItem> images;
    public ImagePagerAdapter(ArrayList<PageItem> images){
        this.images = images;
    }
    public class PageHolder extends RecyclerView.ViewHolder{
        PhotoView photo;
        public PageHolder(View v) {
            super(v);
            // The cast holds only if viewpager_item's photo_view element is a PhotoView.
            photo = (PhotoView)v.findViewById(R.id.photo_view);
        }
    }

    @Override
    public ImagePagerAdapter.PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; parent is passed only
        // so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewpager_item,parent,false);
        ImagePagerAdapter.PageHolder holder = new ImagePagerAdapter.PageHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ImagePagerAdapter.PageHolder holder, int position) {
        // Only the bitmap is shown; the item's page and title are not read here.
        PageItem item = images.get(position);
        holder.photo.setImageBitmap(item.bitmap);
        // Binding a recycled holder sets a new listener, which replaces the one from its previous
        // position.
        holder.photo.setOnMatrixChangeListener(new OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                FullScreenImage.showControls();
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

}
