/*
 * Lets the user adjust one home-screen widget's picture frame (color, width, texture, shape,
 * filter) and its slideshow timing, preview the result on a bundled sample image, and then apply
 * it. onCreate reads the widget id and photo path from the launching intent and loads the saved
 * settings from the "savedSelectedFiles" preferences into fields. It then wires every control, and
 * each handler edits a field and redraws the preview through WidgetImageHelper.renderShape.
 * Texture and shape picks and the slideshow switch are written to preferences at once; color,
 * width, filter, texture flag and interval wait for the bottom button. That button redraws the
 * widget's RemoteViews from the real photo file, schedules or cancels the SlideShowRefresher
 * alarm, and closes the activity.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import colorpicker.ColorPopup;

import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.concurrent.TimeUnit;


/**
 * Most state lives in package-private fields shared with the anonymous listeners, because the
 * listeners run later and each reads the field's value at the moment it fires rather than a copy
 * taken in onCreate.
 */
public class ColorPicker extends AppCompatActivity
{
    /**
     * Kept so onDestroy can dismiss the color popup if it is still open; null until the color
     * overlay is first tapped.
     */
    ColorPopup colorDialog;
    /**
     * Frame color as an ARGB int; restored from the saved instance bundle after a recreate,
     * otherwise from preferences, and replaced by each color pick.
     */
    int frameColor;
    /**
     * Border width, 0 to 25 from the width seek bar; the width handler draws with its progress
     * value and updates this field only at its end.
     */
    int frameWidth;
    /**
     * Drawable resource id of the frame texture, passed to every render call but used only
     * together with useTexture.
     */
    int textureModel;
    String filePath;
    /**
     * Shape name taken from the map in showShapePopUp, for example "circle", or "Unknown" for a
     * drawable the map lacks; defaults to "rectangle".
     */
    String frameShape;
    /**
     * Widget id from the "widgetID" extra, 999999999 when the extra is missing; it prefixes every
     * per-widget preference key, e.g. id 42 gives "42frameWidth".
     */
    int widgetId;
    /**
     * Filter flags as loaded in onCreate; they only choose the initial radio button, and every
     * later read uses the radio group instead.
     */
    boolean blackAndWhite;
    boolean sepia;
    boolean goAhead;
    boolean goAheadTemporary;
    /**
     * Slideshow period in minutes; converted from the stored milliseconds in onCreate and back
     * when saving, e.g. 1800000 ms is 30 minutes.
     */
    int slideIntervalMinutes;
    /**
     * True when the frame is drawn with the texture instead of the solid color; a texture pick
     * sets it and a color pick clears it.
     */
    boolean useTexture;
    AppWidgetManager appWidgetManager;
    RemoteViews remoteViews;
    /**
     * Photo placement for this widget and file, read from preferences only when the bottom button
     * is pressed and handed on to applyImageState.
     */
    float imageZoom;
    float imageCenterX;
    float imageCenterY;
    float imageRotation;
    /**
     * True when either the "goahead" or the "go_ahead_temporary" preference is true; passed to
     * applyImageState.
     */
    boolean goAheadEnabled;
    private Button bottomButton;
    RadioGroup filterGroup;
    /**
     * Most recently opened texture or shape popup; both popups assign this field, and their click
     * handlers read it when tapped, so they dismiss whichever popup is current at that moment.
     */
    Dialog dialog;

    /**
     * Shows a full-screen grid of textures from the button_resource_ids array; tapping one saves
     * its id for this widget, turns texturing on, redraws the preview with the current filter,
     * color, width and shape, and closes the popup. The view argument is not read.
     */
    private void showTexturePopUp(View view){
        // Inflate the popup content
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the view is attached to the dialog later, through
        // setContentView.
        View popUpView = inflater.inflate(R.layout.texture_pop_up, null);
        FlowLayout flowLayout = popUpView.findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.flowLayout);
        // The TypedArray stays open while the popup shows, since each tile's click handler reads
        // it; it is recycled only when the dialog is dismissed.
        TypedArray imageIds = getResources().obtainTypedArray(R.array.button_resource_ids);
        int numberOfButtons = imageIds.length();
        // Display Buttons
        for (int i = 0; i < numberOfButtons; i++) {
            ImageView imageView = new ImageView(this);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes pixels, so the gap is 8 px on every screen density.
            layoutParams.setMargins(8, 8, 8, 8);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(imageIds.getResourceId(i, -1));
            flowLayout.addView(imageView);

            // Copied into a final local because the anonymous listener can capture only
            // effectively final variables, and the loop counter keeps changing.
            final int index = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Read again at click time, which has to happen before dialog.dismiss below
                    // because dismissing recycles the TypedArray; -1 marks an entry that is not a
                    // resource and leaves everything unchanged.
                    int imageResId = imageIds.getResourceId(index, -1);
                    if (imageResId == -1) {
                        return;
                    }
                    // Here you have the selected image resource ID
                    bottomButton = findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.bottom);
                    bottomButton.setVisibility(View.VISIBLE);
                    // Apply the chosen prop and update the frame
                    useTexture = true;
                    textureModel = imageResId;

                    SharedPreferences.Editor editor = getApplicationContext().
                            getSharedPreferences("savedSelectedFiles", MODE_PRIVATE).edit();
                    // Saved at once under the widget-prefixed key, e.g. widget 42 writes
                    // "42texture_model"; the use_texture flag itself is saved only by the bottom
                    // button.
                    editor.putInt(widgetId + "texture_model", imageResId);
                    // commit writes synchronously, so the value is stored before the popup closes.
                    editor.commit();

                    // Retrieve the original image and apply the necessary transformations:
                    Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.mipmap.mona);

                    // Apply filters based on the selected radio button.
                    int checkedId = filterGroup.getCheckedRadioButtonId();
                    // The filter comes from the radio group, not from the blackAndWhite and sepia
                    // fields, so an unsaved radio change is honoured; any other selection leaves
                    // the sample image unfiltered.
                    if (checkedId == findViewById(R.id.radio_b_and_w).getId()) {
                        image = WidgetImageHelper.toGrayscale(image);
                    } else if (checkedId == findViewById(R.id.radio_sepia).getId()) {
                        image = WidgetImageHelper.applyWarmFilter(image);
                    }
                    // The preview always frames the bundled sample image rather than the photo at
                    // filePath, with the same fixed arguments as every other preview in this
                    // class.
                    Bitmap shapeFrameBitmap = WidgetImageHelper.renderShape(image, frameColor, 12, frameWidth,
                            getApplicationContext(), 1.0f, true, useTexture, textureModel, frameShape);

                    // Set the frame onto the ImageView and display the button.
                    ImageView iv = findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.monalisa);
                    iv.setImageBitmap(shapeFrameBitmap);
                    bottomButton = findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.bottom);
                    bottomButton.setVisibility(View.VISIBLE);
                    // Dismissing comes last because it recycles imageIds through the dismiss
                    // listener, after which no TypedArray read may follow.
                    dialog.dismiss();
                }
            });
        }

        // Create and show the popup dialog
        dialog = new Dialog(this);
        dialog.setContentView(popUpView);
        // Stretched to fill the screen in both directions; the shape popup uses a fixed 1500 px
        // height instead.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Returns the TypedArray to the resource pool on every close path, whether a tile
                // tap, the close button or back, which is why the tile handlers read it before
                // dismissing.
                imageIds.recycle();
            }
        });
        dialog.show();

        // Handle close button
        Button closeButton = popUpView.findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.button_close);
        // Only dismisses; nothing is saved or applied.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as the texture popup but for frame outlines from shape_resource_ids: a tap maps
     * the tile's drawable id to a shape name, saves it for this widget and redraws the preview,
     * leaving the texture and color choices as they are. The view argument is not read.
     */
    private void showShapePopUp(View view){

        // Inflate the popup content
        LayoutInflater inflater = LayoutInflater.from(this);
        View popUpView = inflater.inflate(R.layout.shape_pop_up, null);
        FlowLayout flowLayout = popUpView.findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.flowLayout);
        // Recycled by the dismiss listener, so it must not be read after the popup closes.
        TypedArray imageIds = getResources().obtainTypedArray(R.array.shape_resource_ids);
        int numberOfButtons = imageIds.length();

        // build the map: drawable id -> frame shape name
        SparseArray<String> shapeMap = new SparseArray<>();
        // Only these seven drawables have names; a shape_resource_ids entry pointing at any other
        // drawable yields "Unknown".
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.inima, "inima");
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.rectangle, "rectangle");
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.circle, "circle");
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.ellipse, "ellipse");
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.hexagon, "hexagon");
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.hypocycloid, "hypocycloid");
        shapeMap.put(ro.selmebex.droidEngineers.frame_widget.R.drawable.romboid, "romboid");

        // Display shape frames
        for (int i = 0; i < numberOfButtons; i++) {
            ImageView imageView = new ImageView(this);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(8, 8, 8, 8);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(imageIds.getResourceId(i, -1));
            flowLayout.addView(imageView);

            // Final copy of the loop index for the listener, as in the texture popup.
            final int index = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    int imageResId = imageIds.getResourceId(index, -1);
                    if (imageResId == -1) {
                        return;
                    }
                    // Here you have the selected image resource ID
                    bottomButton = findViewById(R.id.bottom);
                    bottomButton.setVisibility(View.VISIBLE);
                    // Apply the chosen prop and update the frame
                    // map the drawable resource id to an internal shape name using a SparseArray.
                    frameShape = shapeMap.get(imageResId, "Unknown");

                    // Persist the selected shape name for this widget.
                    SharedPreferences.Editor editor = getApplicationContext().
                            getSharedPreferences("savedSelectedFiles", MODE_PRIVATE).edit();

                    // Stored as a string under e.g. "42frame_shape" and read back in onCreate with
                    // "rectangle" as default; "Unknown" is stored as is when the map has no entry.
                    editor.putString(widgetId + "frame_shape", frameShape);
                    editor.commit();

                    // Retrieve the original image and apply the necessary transformations:
                    Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.mipmap.mona);

                    // Apply filters based on the selected radio button.
                    int checkedId = filterGroup.getCheckedRadioButtonId();
                    if (checkedId == findViewById(R.id.radio_b_and_w).getId()) {
                        image = WidgetImageHelper.toGrayscale(image);
                    } else if (checkedId == findViewById(R.id.radio_sepia).getId()) {
                        image = WidgetImageHelper.applyWarmFilter(image);
                    }
                    // Uses the new frameShape with the current color or texture, so only the
                    // outline changes in the preview.
                    Bitmap shapeFrameBitmap = WidgetImageHelper.renderShape(image, frameColor, 12, frameWidth,
                            getApplicationContext(), 1.0f, true, useTexture, textureModel, frameShape);

                    // Set the frame onto the ImageView and display the button.
                    ImageView iv = findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.monalisa);
                    iv.setImageBitmap(shapeFrameBitmap);
                    bottomButton = findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.bottom);
                    bottomButton.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
        }

        // Create and show the popup dialog
        dialog = new Dialog(this);
        dialog.setContentView(popUpView);
        // Fixed height of 1500 pixels rather than full screen, so the share of the screen it
        // covers varies by device.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1500
        );

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Same cleanup as the texture popup: after this, the tile handlers cannot read
                // imageIds.
                imageIds.recycle();
            }
        });
        dialog.show();

        // Handle close button
        Button closeButton = popUpView.findViewById(ro.selmebex.droidEngineers.frame_widget.R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Redraws the preview from the current radio selection and frame fields and reveals the bottom
     * button; it saves nothing, so the filter is stored only when the bottom button is pressed.
     * The view argument is not read.
     */
    public void checkButton(View view)
    {
        // select the filter
        bottomButton = findViewById(R.id.bottom);
        bottomButton.setVisibility(View.VISIBLE);

        Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                R.mipmap.mona);

        // Apply filters based on the selected radio button.
        int checkedId = filterGroup.getCheckedRadioButtonId();
        if (checkedId == findViewById(R.id.radio_b_and_w).getId()) {
            image = WidgetImageHelper.toGrayscale(image);
        } else if (checkedId == findViewById(R.id.radio_sepia).getId()) {
            image = WidgetImageHelper.applyWarmFilter(image);
        }
        Bitmap shapeFrameBitmap = WidgetImageHelper.renderShape(image, frameColor, 12, frameWidth,
                getApplicationContext(), 1.0f, true, useTexture, textureModel, frameShape);

        // Set the frame onto the ImageView and display the button.
        ImageView iv = findViewById(R.id.monalisa);
        iv.setImageBitmap(shapeFrameBitmap);
    }

    /**
     * Restores settings, draws the first preview and wires all controls. Each listener is attached
     * after its control's initial value is set, so restoring values does not fire handlers that
     * would reveal the bottom button, rewrite preferences or schedule alarms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // get inside the method the widget initial color
        if (savedInstanceState != null) {
            // Red is used only if the bundle lacks the key.
            frameColor = savedInstanceState.getInt("choosenColor", Color.RED);
        } else {
            SharedPreferences settings = getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);
            frameColor = settings.getInt(widgetId + "frameColor", Color.WHITE);
        }

        // get inside the method the widget id
        Intent intent = getIntent();
        // Every view lookup and listener sits inside this check; only the bottom button is wired
        // outside it.
        if (intent != null) {

            setContentView(R.layout.color_picker);

            filterGroup = (RadioGroup) findViewById(R.id.radioGroup);

            // 999999999 is the fallback when the extra is absent; it then keys its own set of
            // preferences like any other id.
            widgetId = intent.getIntExtra("widgetID", 999999999);
            // get inside the method the file path
            filePath = intent.getStringExtra("path_of_file");

            // the widget remembers its width and color and last gallery photo
            Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.mipmap.mona);
            // Settings for all widgets share the "savedSelectedFiles" file; per-widget keys start
            // with the widget id, and filter keys also include the file path, e.g.
            // "42_/sdcard/a.jpg_sepia".
            SharedPreferences settings = getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);

            // Defaults to 10 when no width was saved, which lies inside the 0 to 25 seek bar
            // range.
            frameWidth = settings.getInt(widgetId + "frameWidth", 10);
            // After a recreate the color restored from savedInstanceState, the unsaved pick, is
            // kept.
            if (savedInstanceState == null)
                frameColor = settings.getInt(widgetId + "frameColor", Color.WHITE);
            blackAndWhite = settings.getBoolean(widgetId + "_" + filePath + "_b_and_w", false);
            sepia = settings.getBoolean(widgetId + "_" + filePath + "_sepia", false);
            useTexture = settings.getBoolean(widgetId + "use_texture", false);
            textureModel = settings.getInt(widgetId + "texture_model", R.drawable.cropped_wood058);
            frameShape = settings.getString(widgetId + "frame_shape", "rectangle");

            // If both flags were stored true, black-and-white wins and sepia is ignored; with
            // neither, the none button is checked, so the radio group starts with a selection.
            if (blackAndWhite) {
                // prezintă imaginea în alb și negru
                filterGroup.check(findViewById(R.id.radio_b_and_w).getId());
                image = WidgetImageHelper.toGrayscale(image);
            } else if (sepia) {
                // apply sepia filter
                filterGroup.check(findViewById(R.id.radio_sepia).getId());
                image = WidgetImageHelper.applyWarmFilter(image);
            } else {
                filterGroup.check(findViewById(R.id.radio_none).getId());
            }

            // Both flags are global, not per widget.
            goAhead = settings.getBoolean("goahead", false);
            goAheadTemporary = settings.getBoolean("go_ahead_temporary", false);
            // The non-short-circuit | evaluates both booleans; for plain booleans the result
            // equals that of ||.
            boolean goAheadChoosen = (goAheadTemporary | goAhead);
            if(goAheadChoosen){
                goAheadEnabled = true;
            } else {
                goAheadEnabled = false;
            }

            // First preview, drawn before any listener exists.
            Bitmap shapeFrameBitmap = WidgetImageHelper.renderShape(image, frameColor, 12, frameWidth,
                    getApplicationContext(), 1.0f, true, useTexture, textureModel, frameShape);
            ImageView iv = findViewById(R.id.monalisa);
            iv.setImageBitmap(shapeFrameBitmap);

            // The texture, shape and color overlays are separate clickable views, each opening its
            // own picker.
            final View textureClickOverlay = findViewById(R.id.texture_click_overlay);

            textureClickOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showTexturePopUp(v);
                }
            });

            final View shapeClickOverlay = findViewById(R.id.shape_click_overlay);

            shapeClickOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showShapePopUp(v);
                }
            });

            final View clickOverlay = findViewById(R.id.click_overlay);

            clickOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The popup starts from the current frameColor and allows alpha, so a picked
                    // color may be translucent.
                    colorDialog = new ColorPopup.Builder(ColorPicker.this)
                            .initialColor(frameColor)
                            .enableBrightness(true).enableAlpha(true)
                            .okTitle(getResources().getString(R.string.Choose))
                            .cancelTitle(getResources().getString(R.string.cancel))
                            .showIndicator(true)
                            .showValue(false)
                            .build();
                    // The picked color only changes the preview here; it reaches preferences when
                    // the bottom button is pressed.
                    colorDialog.show(v, new ColorPopup.ColorListener() {
                        @Override
                        public void onColorPicked(int choosenColour) {

                            // selected color and frame width
                            frameColor = choosenColour;
                            useTexture = false;  // if the user chose a color, the texture is not used

                            Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                    R.mipmap.mona);

                            // Apply filters based on the selected radio button.
                            int checkedId = filterGroup.getCheckedRadioButtonId();
                            if (checkedId == findViewById(R.id.radio_b_and_w).getId()) {
                                image = WidgetImageHelper.toGrayscale(image);
                            } else if (checkedId == findViewById(R.id.radio_sepia).getId()) {
                                image = WidgetImageHelper.applyWarmFilter(image);
                            }

                            // Use the frame shape saved previously
                            Bitmap shapeFrameBitmap = WidgetImageHelper.renderShape(image, frameColor, 12, frameWidth,
                                    getApplicationContext(), 1.0f, true, useTexture, textureModel, frameShape);
                            ImageView iv = findViewById(R.id.monalisa);
                            iv.setImageBitmap(shapeFrameBitmap);
                            bottomButton = findViewById(R.id.bottom);
                            bottomButton.setVisibility(View.VISIBLE);

                        }
                    });
                }
            });

            // the seekbar code
            SeekBar seekbar = findViewById(R.id.seekBar);
            // Width range 0 to 25; the progress value is used as the frame width unchanged.
            seekbar.setMin(0);
            seekbar.setMax(25);
            // Set before the listener below is attached, so the initial value does not redraw the
            // preview or reveal the bottom button.
            seekbar.setProgress(frameWidth);
            //actualizam dimensiunea chenarului
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // apply seekbar changes
                    Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.mipmap.mona);

                    // Apply filters based on the selected radio button.
                    int checkedId = filterGroup.getCheckedRadioButtonId();
                    if (checkedId == findViewById(R.id.radio_b_and_w).getId()) {
                        image = WidgetImageHelper.toGrayscale(image);
                    } else if (checkedId == findViewById(R.id.radio_sepia).getId()) {
                        image = WidgetImageHelper.applyWarmFilter(image);
                    }
                    // Draws with progress rather than frameWidth, which is updated only at the end
                    // of this handler.
                    Bitmap shapeFrameBitmap = WidgetImageHelper.renderShape(image, frameColor, 12, progress,
                            getApplicationContext(), 1.0f, true, useTexture, textureModel, frameShape);
                    ImageView iv = findViewById(R.id.monalisa);
                    iv.setImageBitmap(shapeFrameBitmap);

                    // Any width change, by finger or by code, reveals the bottom button; fromUser
                    // is not checked.
                    bottomButton = findViewById(R.id.bottom);
                    bottomButton.setVisibility(View.VISIBLE);
                    frameWidth = progress;

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }

            });

            // code for the slideshow interval
            SwitchCompat slide_prop = findViewById(R.id.switch1);
            // The slideshow flag is global and defaults to on when it was never saved.
            boolean slide = settings.getBoolean("slide", true);
            // Set before the switch listener is attached, so restoring the state does not rewrite
            // preferences or touch the alarm.
            slide_prop.setChecked(slide);
            SeekBar seekbarTime = findViewById(R.id.seekBarTime);
            TextView interval = findViewById(R.id.interval);
            TextView intervalValue = findViewById(R.id.set_interval);
            int slideInterval = settings.getInt("slide_interval", 1800000);//slide interval in milliseconds
            // The default 1800000 ms becomes 30; toMinutes drops any leftover seconds.
            slideIntervalMinutes = (int)TimeUnit.MILLISECONDS.toMinutes(slideInterval);
            if (slide)              // if slideShow is activated
            {
                // apply ui slideshow changes
                seekbarTime.setVisibility(View.VISIBLE);
                interval.setText(R.string.interval);
                intervalValue.setVisibility(View.VISIBLE);
                intervalValue.setText(Integer.toString(slideIntervalMinutes));
            } else
            {
                // apply ui slideshow changes
                interval.setText(R.string.turn_on_for_slideshow);
            }
            // Interval range 5 to 180 minutes; the seek bar clamps a stored value outside it for
            // display, while slideIntervalMinutes keeps the stored value until the bar moves.
            seekbarTime.setMin(5);
            seekbarTime.setMax(180);
            // Set before the listener below is attached, so the restored value does not fire the
            // handler.
            seekbarTime.setProgress(slideIntervalMinutes);
            seekbarTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onProgressChanged(SeekBar seekBarTime, int progress, boolean fromUser)
                {
                    // apply ui slideshow changes
                    intervalValue.setText(Integer.toString(progress));

                    bottomButton = findViewById(R.id.bottom);
                    bottomButton.setVisibility(View.VISIBLE);
                    // Only the field changes here; the milliseconds are written when the bottom
                    // button is pressed.
                    slideIntervalMinutes = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            slide_prop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        // apply ui slideshow changes
                        seekbarTime.setProgress(30);
                        // The setProgress above fires the interval handler only when the bar was
                        // not already at 30, making slideIntervalMinutes 30 and revealing the
                        // bottom button; this line sets the text in either case.
                        intervalValue.setText(Integer.toString(30));
                        seekbarTime.setVisibility(View.VISIBLE);
                        interval.setText(R.string.interval);
                        intervalValue.setVisibility(View.VISIBLE);

                        // apply sharedPreferences changes
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("slide", true);
                        // Turning the switch on resets the stored interval to 1800000 ms, 30
                        // minutes, matching the bar.
                        editor.putInt("slide_interval", 1800000);
                        //slideShow is managed by our AlarmManager
                        editor.commit();
                        // Scheduled right away at a fixed half-hour interval without the bottom
                        // button; pressing that button later reschedules with the chosen minutes.
                        AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(ColorPicker.this,
                                SlideShowRefresher.class);
                        // Request code 0 and this same intent are used at every schedule and
                        // cancel site, so they all address one alarm: a new schedule replaces the
                        // old one and cancel removes it.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(ColorPicker.this,
                                0, intent, PendingIntent.FLAG_IMMUTABLE);
                        // With ELAPSED_REALTIME the 60000 ms first trigger is counted from boot,
                        // not from now.
                        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 60000,
                                AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                    } else
                    {
                        // apply ui slideshow changes
                        seekbarTime.setVisibility(View.INVISIBLE);
                        interval.setText(R.string.turn_on_for_slideshow);
                        intervalValue.setVisibility(View.INVISIBLE);

                        // apply sharedPreferences changes
                        SharedPreferences.Editor editor = settings.edit();
                        // Only the flag is cleared; the stored interval stays for the next time
                        // the switch is turned on.
                        editor.putBoolean("slide", false);
                        editor.commit();
                        AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(ColorPicker.this,
                                SlideShowRefresher.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(ColorPicker.this,
                                0, intent, PendingIntent.FLAG_IMMUTABLE);
                        // Cancels the alarm registered with the matching PendingIntent; the switch
                        // change takes effect without the bottom button.
                        alarms.cancel(pendingIntent);

                    }
                }
            });
        }

        // The bottom button commits all pending choices and updates the widget; any edit on this
        // screen reveals it.
        bottomButton = findViewById(R.id.bottom);
        bottomButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The RemoteViews is built fresh from my_widget on each press, so only what the
                // calls below set on it reaches the widget.
                appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                remoteViews = new RemoteViews("ro.selmebex.droidEngineers.frame_widget",
                        R.layout.my_widget);

                SharedPreferences settings = getSharedPreferences("savedSelectedFiles", MODE_PRIVATE);
                // Placement keys combine widget id and file path, e.g.
                // "42_/sdcard/a.jpg_Image_Zoom"; missing values default to zoom 1 and zero offsets
                // and rotation.
                imageZoom = settings.getFloat(widgetId + "_" + filePath + "_Image_Zoom", 1.0f);
                imageCenterX = settings.getFloat(widgetId + "_" + filePath + "_CenterX_image", 0.0f);
                imageCenterY = settings.getFloat(widgetId + "_" + filePath + "_CenterY_image", 0.0f);
                imageRotation = settings.getFloat(widgetId + "_" + filePath + "_Rotation_Image", 0.0f);

                // aici salvez starea de culoare si de width
                int checkedId = filterGroup.getCheckedRadioButtonId();
                SharedPreferences.Editor editor = settings.edit();
                boolean blackAndWhiteChecked = false;
                boolean sepiaChecked = false;
                // Any checked id other than the none and black-and-white buttons is saved as
                // sepia; both flags are always written as a pair, so at most one is true.
                if (checkedId == findViewById(R.id.radio_none).getId()) {
                    editor.putBoolean(widgetId + "_" + filePath + "_b_and_w", false);
                    editor.putBoolean(widgetId + "_" + filePath + "_sepia", false);
                } else if (checkedId == findViewById(R.id.radio_b_and_w).getId()) {
                    blackAndWhiteChecked = true;
                    editor.putBoolean(widgetId + "_" + filePath + "_b_and_w", true);
                    editor.putBoolean(widgetId + "_" + filePath + "_sepia", false);
                } else {
                    sepiaChecked = true;
                    editor.putBoolean(widgetId + "_" + filePath + "_b_and_w", false);
                    editor.putBoolean(widgetId + "_" + filePath + "_sepia", true);
                }

                // Width, color and texture flag are per widget, while slide_interval is one global
                // value shared by all widgets.
                editor.putInt(widgetId + "frameWidth", frameWidth);
                editor.putInt(widgetId + "frameColor", frameColor);

                // For example 45 minutes becomes 2700000 ms.
                int slideMills = (int)TimeUnit.MINUTES.toMillis(slideIntervalMinutes);
                editor.putInt("slide_interval", slideMills);

                editor.putBoolean(widgetId + "use_texture", useTexture);

                // Committed before the permission check, so the settings are kept even when the
                // widget is not redrawn.
                editor.commit();
                // Check if the storage permission has already been granted
                if (ContextCompat.checkSelfPermission(getApplicationContext(), WidgetImageHelper.getStoragePermission()) != PackageManager.PERMISSION_GRANTED)
                {
                    // launch the side-activity for the storage permission
                    Intent permissionIntent = new Intent(getApplicationContext(), DialogActivity.class);
                    // DialogActivity is asked for the "storage" permission; the widget is not
                    // updated on this path, and the activity still finishes below.
                    permissionIntent.putExtra("permission", "storage");
                    // Needed because the activity is started from the application context, which
                    // has no task of its own.
                    permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(permissionIntent);
                } else
                {
                    // The photo at filePath is loaded only here; all previews above used the
                    // bundled sample.
                    File drawnImageFile = new File(filePath);

                    // Small widgets get the full-screen layouts and larger ones the image layouts;
                    // in each case a missing file falls back to a placeholder.
                    if (WidgetImageHelper.isWidgetTooSmall(getApplicationContext(), widgetId))
                    {
                        if (drawnImageFile.exists())
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // decodeFile returns null when the file cannot be decoded; the Options
                            // object keeps its defaults.
                            Bitmap image = BitmapFactory.decodeFile(filePath, options);
                            WidgetImageHelper.applyImageState(getApplicationContext(), remoteViews, widgetId,
                                    imageZoom, imageCenterX, imageCenterY, imageRotation, image, goAheadEnabled,
                                    frameWidth, frameColor, blackAndWhiteChecked, sepiaChecked, useTexture, textureModel, frameShape);
                            // show the picture immediately
                            WidgetImageHelper.showFullScreenState(remoteViews, appWidgetManager, widgetId);
                            // Clears the stored add, start and options visibility flags for this
                            // widget.
                            editor.putBoolean(widgetId + "addVisibility_image", false);
                            editor.putBoolean(widgetId + "startVisibility_image", false);
                            editor.putBoolean(widgetId + "optionsVisibility_image", false);
                            editor.commit();

                            // update the widget autochange
                            if (settings.getBoolean("slide", true))
                            {
                                // Reschedules the one shared alarm at the chosen interval, e.g. 45
                                // minutes gives a period of 2700000 ms.
                                AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(ColorPicker.this,
                                        SlideShowRefresher.class);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(ColorPicker.this,
                                        0, intent, PendingIntent.FLAG_IMMUTABLE);
                                alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                        60000,
                                        (int)TimeUnit.MINUTES.toMillis(slideIntervalMinutes),
                                        pendingIntent);
                            } else
                            {
                                AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(ColorPicker.this,
                                        SlideShowRefresher.class);
                                alarms.cancel(PendingIntent.getBroadcast(ColorPicker.this,
                                        0, intent, PendingIntent.FLAG_IMMUTABLE));
                            }
                        } else
                        {
                            // No photo file: a placeholder is shown and the start and options
                            // flags are cleared, while addVisibility_image keeps its value.
                            WidgetImageHelper.showFullPlaceholderState(remoteViews, appWidgetManager, widgetId);
                            editor.putBoolean(widgetId + "startVisibility_image", false);
                            editor.putBoolean(widgetId + "optionsVisibility_image", false);
                            editor.commit();
                        }
                    } else
                    {
                        if (drawnImageFile.exists())
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap image = BitmapFactory.decodeFile(filePath, options);
                            WidgetImageHelper.applyImageState(getApplicationContext(), remoteViews, widgetId,
                                    imageZoom, imageCenterX, imageCenterY, imageRotation, image, goAheadEnabled,
                                    frameWidth, frameColor, blackAndWhiteChecked, sepiaChecked, useTexture, textureModel, frameShape);
                            WidgetImageHelper.showImageState(remoteViews, appWidgetManager, widgetId);
                            // When the add flag is set for this widget, the add layout is shown
                            // and the start and options views are hidden.
                            if (settings.getBoolean(widgetId + "addVisibility_image", false))
                            {
                                remoteViews.setViewVisibility(R.id.add_layout_image, View.VISIBLE);
                                // "nothing" is the stored sentinel for an unknown price, in which
                                // case the layout's own text stays.
                                String formattedPrice = settings.getString("formattedPrice", "nothing");
                                if (!formattedPrice.equalsIgnoreCase("nothing"))
                                {
                                    remoteViews.setTextViewText(R.id.life_time_license_image,
                                            ColorPicker.this.getString(R.string.for_only) + " " + formattedPrice);
                                }
                                remoteViews.setViewVisibility(R.id.start_image, View.GONE);
                                remoteViews.setViewVisibility(R.id.options_layout_image, View.GONE);
                            }
                            if (settings.getBoolean("slide", true))
                            {
                                AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(ColorPicker.this,
                                        SlideShowRefresher.class);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(ColorPicker.this,
                                        0, intent, PendingIntent.FLAG_IMMUTABLE);
                                alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                        60000,
                                        (int)TimeUnit.MINUTES.toMillis(slideIntervalMinutes),
                                        pendingIntent);
                            } else
                            {
                                AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(ColorPicker.this,
                                        SlideShowRefresher.class);
                                alarms.cancel(PendingIntent.getBroadcast(ColorPicker.this,
                                        0, intent, PendingIntent.FLAG_IMMUTABLE));
                            }
                            // Pushes the RemoteViews after the overlay changes above, which were
                            // applied to it after showImageState.
                            appWidgetManager.updateAppWidget(widgetId, remoteViews);

                        } else
                        {
                            WidgetImageHelper.showPlaceholderState(remoteViews, appWidgetManager, widgetId);
                            editor.putBoolean(widgetId + "startVisibility_image", false);
                            editor.putBoolean(widgetId + "optionsVisibility_image", false);
                            editor.commit();
                        }
                    }
                }
                // Runs on every path, the permission request included, so the activity closes
                // after one press.
                finish();
            }
        });
    }


    /**
     * Dismisses any popup still open, since a dialog showing when its activity is destroyed leaks
     * its window; of the texture and shape popups only the last one assigned to dialog is reached.
     */
    @Override
    protected void onDestroy(){
        if(colorDialog != null){
            colorDialog.dismiss();
        }
        if(dialog != null){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Adds nothing to the default behaviour.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Adds nothing to the default behaviour.
     */
    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Only the frame color survives a recreate, under "choosenColor", which onCreate reads back;
     * the other fields are reloaded from preferences, so unsaved width or texture changes return
     * to their stored values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("choosenColor", frameColor);
    }
}
