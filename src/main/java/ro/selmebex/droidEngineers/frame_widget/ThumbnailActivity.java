/*
 * Shows the thumbnails stored in the widget's folder as a grid. A tap opens the full image, and a
 * long-press starts a multi-select mode whose delete button removes the chosen image and thumbnail
 * pairs. selectedItems and selectionActive hold the selection, and the adapter shares the same set
 * by reference along with its own mode flag. A popup holding the delete button slides in and out
 * through two animations, and their start callback flips its visibility. If the image the widget
 * currently shows is deleted, the first remaining file becomes current and the widget is redrawn
 * from stored settings; if none remain, it gets a placeholder and the screen closes. Back leaves
 * selection mode first, and a later back returns the deleted names as the activity result.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as its own tap, long-press and animation listener, so one instance gets both the
 * adapter's events and the popup animation callbacks.
 */
public class ThumbnailActivity extends AppCompatActivity implements ThumbnailAdapter.OnItemClickListener, ThumbnailAdapter.OnItemLongClickListener
        , Animation.AnimationListener
{

    /**
     * Grid data in directory-listing order; adapter positions index into this list, and deletions
     * remove from it before the adapter is notified.
     */
    List<FileEntry> items;
    RecyclerView recyclerView;
    ThumbnailAdapter adapter;
    /**
     * Selects the folder dataDir/<widgetId>; it takes the default from onCreate when the launching
     * intent has no "widgetID" extra.
     */
    int widgetId;

    /**
     * File names deleted during this visit, added to on every delete press and sent back on exit;
     * null until the first delete or back.
     */
    ArrayList<String> deletedNames;
    boolean selectionActive = false;

    /**
     * These three frame settings are read from preferences only inside the delete handler, when
     * the displayed image was removed.
     */
    boolean useTexture;
    int textureModel;
    String frameShape;

    private Animation showAnimation;
    private Animation hideAnimation;
    private LinearLayout popUpLayout;

    /**
     * The same set instance is handed to the adapter, so changes here are visible to it without
     * copying; membership relies on FileEntry equality.
     */
    HashSet<FileEntry> selectedItems ;

    /**
     * In selection mode a tap toggles the check mark on the tapped view and the set membership,
     * with no adapter refresh; otherwise it opens the full-size image matching the thumbnail.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Handle the item click event
        if (selectionActive) {
            boolean selected = selectedItems.contains(items.get(position));
            View icon = view.findViewById(R.id.check_on);
            if (selected) {
                icon.setVisibility(View.GONE);
                selectedItems.remove(items.get(position));
            } else{
                icon.setVisibility(View.VISIBLE);
                selectedItems.add(items.get(position));
            }

        }else{
            String path = items.get(position).path;
            // The thumbnail and the full image share a file name, e.g.
            // dataDir/<id>/thumbnails/a.jpg maps to dataDir/<id>/a.jpg.
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            String filePath = getApplicationInfo().dataDir + "/" + widgetId + "/" + fileName;

            Intent intent = new Intent(getApplicationContext(), FullScreenImage.class);
            // NEW_TASK is needed because the start goes through the application context, not this
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("path", filePath);
            intent.putExtra("widgetID", widgetId);
            getApplicationContext().startActivity(intent);
        }
    }
    /**
     * While selecting, a long-press toggles like a tap; otherwise it enters selection with the
     * pressed item already chosen and redraws every cell so check marks can show.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (selectionActive) {
            boolean selected = selectedItems.contains(items.get(position));
            View icon = view.findViewById(R.id.check_on);
            if (selected) {
                icon.setVisibility(View.GONE);
                selectedItems.remove(items.get(position));
            } else{
                icon.setVisibility(View.VISIBLE);
                selectedItems.add(items.get(position));
            }
        }else{
            // The set is null after a restore that happened outside selection mode, so it is
            // created here on first use.
            if (selectedItems == null)
            selectedItems = new HashSet<>();
            selectedItems.add(items.get(position));
            selectionActive = true;
            adapter.selectedItems = selectedItems;
            adapter.selectionMode = true;
            adapter.notifyDataSetChanged();
            // Skips the show animation when the popup is already visible, as after a restore
            // during selection.
            if(popUpLayout.getVisibility() == View.GONE)
                popUpLayout.startAnimation(showAnimation);
        }
    }
    @Override
    public void onAnimationStart(final Animation animation) {
        // Visibility flips when an animation starts, so the getVisibility checks elsewhere see the
        // new state at once.
        if(animation.equals(showAnimation)){
            popUpLayout.setVisibility(View.VISIBLE);
        }else if(animation.equals(hideAnimation)){
            popUpLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void onAnimationEnd(final Animation animation) {}
    @Override
    public void onAnimationRepeat(final Animation animation) { }

    /**
     * The first back only ends selection; a later back finishes with RESULT_OK and a
     * "result_bundle" whose "resultToSendBack" list is empty, never null, when nothing was
     * deleted.
     */
    @Override
    public void onBackPressed() {
        if(selectionActive){
            selectionActive = false;
            selectedItems.clear();
            if(popUpLayout.getVisibility() == View.VISIBLE)
                popUpLayout.startAnimation(hideAnimation);
            adapter.selectionMode = false;
            adapter.notifyDataSetChanged();
        }else {
            Intent intent;
            Bundle args;
            if (deletedNames != null) {
                intent = new Intent();
                args = new Bundle();
                args.putSerializable("resultToSendBack", deletedNames);
            } else {
                intent = new Intent();
                args = new Bundle();
                deletedNames = new ArrayList<>();
                args.putSerializable("resultToSendBack", deletedNames);
            }
            intent.putExtra("result_bundle", args);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thumbnail);

        Intent intent = getIntent();
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
        showAnimation.setAnimationListener(this);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
        hideAnimation.setAnimationListener(this);
        popUpLayout = (LinearLayout)findViewById(R.id.linearLayoutPopUp);
        // The popup starts hidden and appears only through the show animation or a restored
        // selection below.
        popUpLayout.setVisibility(View.GONE);

        if (intent != null) {
            widgetId = intent.getIntExtra("widgetID", 999999999);
        }
        // A saved set is reused only when selection was active at save time; otherwise
        // selectedItems stays null until a long-press.
        if (savedInstanceState != null) {
            selectionActive = savedInstanceState.getBoolean("selectionActive");
            if (selectionActive) {
                selectedItems = (HashSet<FileEntry>) savedInstanceState.getSerializable("selectedItems");
                if(popUpLayout.getVisibility() == View.GONE)
                    popUpLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            selectedItems = new HashSet<>();
            selectionActive = false;
        }

        items = new ArrayList<>();
        // Initialize the grid of ImageView images

        File dir = new File(getApplicationInfo().dataDir + "/" + widgetId +"/thumbnails");
        // Covers both the thumbnails subfolder and each file in it.
        File[] fileList = dir.listFiles();
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        for (int i = 0; i < fileList.length; i++) {
            String path = fileList[i].getAbsolutePath();
            Bitmap source = BitmapFactory.decodeFile(path, bmpFactoryOptions);
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            // Each file is decoded at full size, then cropped and scaled to 300x300 by
            // ThumbnailUtils; the entry keeps the absolute thumbnail path and the bare file name.
            items.add(new FileEntry(ThumbnailUtils.extractThumbnail(source, 300, 300), path, fileName));
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Calculate the number of items per row
        int itemsPerRow = (int) (displayMetrics.widthPixels / displayMetrics.density / 150.0f);
        recyclerView = findViewById(R.id.rvAnimals);
        recyclerView.setLayoutManager(new GridLayoutManager(this, itemsPerRow));
        adapter = new ThumbnailAdapter(this, items, selectedItems, selectionActive);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // Set the adapter to the RecyclerView
        recyclerView.setAdapter(adapter);
        ImageButton delete = findViewById(R.id.delete_selected);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result list holds the names from every delete of this visit.
                if (deletedNames == null)
                    deletedNames = new ArrayList<>();

                // Default returned when no current path is stored for this widget.
                String nothing = "nimic";
                // Names are recorded before the files go; they are thumbnail names, which equal
                // the image names in the widget folder.
                for (FileEntry item : selectedItems) {
                    String currentPath = item.name;
                    deletedNames.add(currentPath);
                }

                Boolean currentImageDeleted = false;
                SharedPreferences savedFiles = getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);
                // The widget's displayed image is stored under the key "<widgetId>_currentPath" as
                // an absolute image path.
                String checkCurrentPath = savedFiles.getString(widgetId + "_currentPath", nothing);
                for (FileEntry item : selectedItems) {
                    String thumbnailPath = item.path;
                    String fileName = thumbnailPath.substring(thumbnailPath.lastIndexOf("/") + 1);
                    String imagePath = getApplicationInfo().dataDir + "/" + widgetId + "/" + fileName;

                    // Removes the full image and its thumbnail together, so the folder and the
                    // thumbnails subfolder stay in step.
                    WidgetCacheManager.deleteFilePair(imagePath, thumbnailPath);

                    // The comparison ignores case.
                    if (checkCurrentPath.equalsIgnoreCase(imagePath))
                        currentImageDeleted = true;
                }
                // Removes entries by FileEntry equality before refreshing, so the grid drops the
                // deleted cells.
                items.removeAll(selectedItems);
                adapter.notifyDataSetChanged();
                // Only a deleted displayed image forces the widget to pick and draw a new one.
                if(currentImageDeleted){
                    //Aici trebuie aplicate setarile noi in setarile widg
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(ThumbnailActivity.this);
                    RemoteViews views = new RemoteViews("ro.selmebex.droidEngineers.frame_widget", R.layout.my_widget);
                    SharedPreferences.Editor preferences = savedFiles.edit();

                    File dir = new File(getApplicationInfo().dataDir + "/" + widgetId);
                    // Lists only plain files, so the thumbnails subfolder is skipped; after the
                    // deletions this holds just the remaining images.
                    File[] files = dir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            return !f.isDirectory();  // don't list directories
                        }
                    });
                    if (files != null) {
                        if(files.length > 0) {
                            // The first file becomes current; File.listFiles guarantees no order,
                            // so which remaining image is chosen may vary.
                            preferences.putString(widgetId + "_currentPath", files[0].getAbsolutePath());
                            preferences.commit();
                            //Aici trebuie aplicate setarile noi in setarile widg
                            String mCurrentPath = files[0].getAbsolutePath();
                            float scaleFactor;
                            float centerPointX;
                            float centerPointY;
                            float rotationfactor;
                            boolean bAndW;
                            boolean sepia;


                            int frameWidth;
                            int frameColor;

                            boolean temphold1 = savedFiles.getBoolean("goahead", false);
                            boolean temphold2 = savedFiles.getBoolean("go_ahead_temporary", false);
                            // The combined flag passed to applyImageState is true if either stored
                            // flag is set; a missing key counts as false.
                            boolean temphold3 = temphold1 | temphold2;


                            // A widget that is too small gets fixed zoom and centre values (1.0,
                            // 0, 0), a widget-wide frame width and the frame shape from
                            // preferences. The larger layout uses per-image zoom and centre, and the
                            // widget-wide frame width and frame shape.
                            if (WidgetImageHelper.isWidgetTooSmall(getApplicationContext(), widgetId)) {
                                // Per-image keys take the form "<id>_<path>_<suffix>", the same
                                // form clearWidgetData removes, while frame keys are
                                // "<id><suffix>" with no separator.
                                rotationfactor = savedFiles.getFloat(widgetId + "_" + mCurrentPath + "_Rotation_Image", 0);
                                frameWidth = savedFiles.getInt(widgetId + "frameWidth", 10);
                                frameColor = savedFiles.getInt(widgetId + "frameColor", Color.WHITE);
                                bAndW = savedFiles.getBoolean(widgetId + "_" + mCurrentPath + "_b_and_w", false);
                                sepia = savedFiles.getBoolean(widgetId + "_" + mCurrentPath + "_sepia", false);
                                useTexture = savedFiles.getBoolean(widgetId + "use_texture", false);
                                textureModel = savedFiles.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
                                frameShape = savedFiles.getString(widgetId + "frame_shape", "rectangle");
                                Bitmap currentBitmap = BitmapFactory.decodeFile(mCurrentPath, new BitmapFactory.Options());
                                WidgetImageHelper.applyImageState(getApplicationContext(), views, widgetId, 1.0f, 0.0f, 0.0f, rotationfactor, currentBitmap, temphold3, frameWidth, frameColor, bAndW, sepia, useTexture, textureModel, frameShape);
                                WidgetImageHelper.showFullScreenState(views, widgetManager, widgetId);

                            } else {
                                scaleFactor = savedFiles.getFloat(widgetId + "_" + mCurrentPath + "_Image_Zoom", 1.0f);
                                centerPointX = savedFiles.getFloat(widgetId + "_" + mCurrentPath + "_CenterX_image", 0.0f);
                                centerPointY = savedFiles.getFloat(widgetId + "_" + mCurrentPath + "_CenterY_image", 0.0f);
                                rotationfactor = savedFiles.getFloat(widgetId + "_" + mCurrentPath + "_Rotation_Image", 0);
                                frameWidth = savedFiles.getInt(widgetId + "frameWidth", 10);
                                frameColor = savedFiles.getInt(widgetId + "frameColor", Color.WHITE);
                                bAndW = savedFiles.getBoolean(widgetId + "_" + mCurrentPath + "_b_and_w", false);
                                sepia = savedFiles.getBoolean(widgetId + "_" + mCurrentPath + "_sepia", false);
                                useTexture = savedFiles.getBoolean(widgetId + "use_texture", false);
                                textureModel = savedFiles.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
                                frameShape = savedFiles.getString(widgetId + "frame_shape", "rectangle");

                                Bitmap currentBitmap = BitmapFactory.decodeFile(mCurrentPath, new BitmapFactory.Options());
                                WidgetImageHelper.applyImageState(getApplicationContext(), views, widgetId, scaleFactor, centerPointX, centerPointY, rotationfactor, currentBitmap, temphold3, frameWidth, frameColor, bAndW, sepia, useTexture, textureModel, frameShape);
                                WidgetImageHelper.showImageState(views, widgetManager, widgetId);
                            }
                            // Both branches only build RemoteViews; this call pushes them to the
                            // widget.
                            widgetManager.updateAppWidget(widgetId, views);
                        } else {
                            // With no images left, the widget shows its placeholder, both
                            // visibility flags are stored as false, and the screen closes because
                            // there is nothing to list.
                            if (WidgetImageHelper.isWidgetTooSmall(getApplicationContext(), widgetId)) {
                                WidgetImageHelper.showFullPlaceholderState(views, widgetManager, widgetId);
                                preferences.putBoolean(widgetId + "startVisibility_image", false);
                                preferences.putBoolean(widgetId + "optionsVisibility_image", false);
                                preferences.commit();
                            } else {
                                WidgetImageHelper.showPlaceholderState(views, widgetManager, widgetId);
                                preferences.putBoolean(widgetId + "startVisibility_image", false);
                                preferences.putBoolean(widgetId + "optionsVisibility_image", false);
                                preferences.commit();
                            }
                            finish();
                        }
                    }
                    else{
                            // listFiles returns null when the folder is missing or unreadable;
                            // this case is handled the same as an empty folder.
                            if (WidgetImageHelper.isWidgetTooSmall(getApplicationContext(), widgetId)) {
                                WidgetImageHelper.showFullPlaceholderState(views, widgetManager, widgetId);
                                preferences.putBoolean(widgetId + "startVisibility_image", false);
                                preferences.putBoolean(widgetId + "optionsVisibility_image", false);
                                preferences.commit();
                            } else {
                                WidgetImageHelper.showPlaceholderState(views, widgetManager, widgetId);
                                preferences.putBoolean(widgetId + "startVisibility_image", false);
                                preferences.putBoolean(widgetId + "optionsVisibility_image", false);
                                preferences.commit();
                            }
                            finish();
                        }

                }
                // Every delete ends selection and hides the popup; this still runs after finish()
                // above, which only schedules the close.
                selectionActive = false;
                selectedItems.clear();
                if(popUpLayout.getVisibility() == View.VISIBLE)
                    popUpLayout.startAnimation(hideAnimation);
                adapter.selectionMode = false;
                adapter.notifyDataSetChanged();

            }
        });

    }
    @Override
    protected void onPause()
    {
        super.onPause();

        // Not set after a restore outside of selection mode. A selection in progress is kept
        // for the user's return and for the saved state.
        if (selectedItems != null && !selectionActive)
            selectedItems.clear();
    }
    /**
     * The set is saved only while selecting, and onCreate reads it back under the same flag, as a
     * serialized HashSet.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectionActive) {
            outState.putBoolean("selectionActive", true);
            outState.putSerializable("selectedItems", selectedItems);
        } else {
            outState.putBoolean("selectionActive", false);
        }
    }
}
