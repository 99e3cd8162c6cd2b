/*
 * Binds a list of FileEntry thumbnails into RecyclerView rows and overlays two check icons on each
 * row: check_on when the entry is in the shared selection set, and check_off on every bound row
 * while selection mode is on. The adapter keeps the list and the set it was given, so callers
 * change those and then notify it to rebind. Taps and long taps on a row go to optional listeners,
 * which receive the row's adapter position.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

/**
 * Adapter for the recycler view
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {
    /**
     * The constructor stores this reference, not a copy; getItemCount and onBindViewHolder read it
     * on every call.
     */
    public List<FileEntry> items;
    /**
     * Read only in onBindViewHolder, so a change shows only on rows that are bound again.
     */
    public boolean selectionMode;
    /**
     * May be null, which onBindViewHolder treats as nothing selected.
     */
    public HashSet<FileEntry> selectedItems;
    private LayoutInflater inflater;
    /**
     * Null until setOnItemClickListener is called; taps are ignored until then.
     */
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    /**
     * The context is used only to obtain the inflater for the rows.
     */
    ThumbnailAdapter(Context context, List<FileEntry> items, HashSet<FileEntry> selections, boolean selectionMode) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedItems = selections;
        this.selectionMode = selectionMode;
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        Bitmap thumb = items.get(position).thumbnail;
        holder.thumb.setImageBitmap(thumb);
        // Membership goes through FileEntry.equals/hashCode, which compare the path, so an equal
        // copy restored from saved state counts as selected too.
        if (this.selectedItems != null && this.selectedItems.contains(items.get(position))) {
            holder.checkOn.setVisibility(View.VISIBLE);
        } else {
            holder.checkOn.setVisibility(View.GONE);
        }
        // check_off shows on every bound row in selection mode, so unselected rows show an empty
        // box and selected rows also show check_on.
        if (this.selectionMode) {
            holder.checkOff.setVisibility(View.VISIBLE);
        } else {
            holder.checkOff.setVisibility(View.GONE);
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.recyclerview_row, parent, false);

        ThumbnailHolder holder = new ThumbnailHolder(view);
        return holder;
    }

    /**
     * Replaces any earlier listener; passing null turns tap handling off.
     */
    void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView thumb;
        ImageView checkOn;
        ImageView checkOff;


        ThumbnailHolder(View view) {
            super(view);
            // here we link the image views from the recycler view holder for easy control
            this.thumb = view.findViewById(R.id.thumb);
            this.checkOn = view.findViewById(R.id.check_on);
            this.checkOff = view.findViewById(R.id.check_of);
            // The whole row view takes the taps, not just the thumbnail.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read when the tap happens; RecyclerView reports NO_POSITION (-1)
                // when the holder has no current adapter position, and that value is passed on
                // unchanged.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press even with no listener set, so the same touch
            // does not also fire onClick.
            return true;
        }
    }
}
