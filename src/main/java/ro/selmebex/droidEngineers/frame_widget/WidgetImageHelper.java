/*
 * Builds the bitmap a home-screen widget shows from an image file, and switches the widget's
 * layouts between placeholder, image and full-screen views. computeImagePlacement decodes the
 * file, raises negative pan coordinates to 0 and calls applyImageState. That method sizes the
 * image to the widget's saved dimensions for the current orientation, writes per-image pan and
 * zoom flags to the "savedSelectedFiles" preferences, rotates and crops a window of viewport/zoom
 * pixels, runs toGrayscale, applyWarmFilter and renderShape, and sets the result on the
 * RemoteViews. The static targetWidth, targetHeight and currentBitmap carry this work, so each
 * call overwrites the last call's values. Only the show methods push views to AppWidgetManager;
 * image rendering leaves that to the caller.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

//   Holds static methods for bitmap manipulation, navigation UI
//   state management, and widget size helpers.
abstract class WidgetImageHelper {

    /**
     * Viewport width in dp, set by applyImageState from the saved widget size for the current
     * orientation. When the orientation matches none of its cases, the value from the previous
     * call stays in use.
     */
    static int targetWidth;
    /**
     * Viewport height in dp, set together with targetWidth and kept from the previous call in the
     * same way.
     */
    static int targetHeight;
    /**
     * Working bitmap of applyImageState. Scaling, the byte-limit shrink, rotation, cropping and
     * the filters each replace it, and renderShape reads the last one. Being static, it holds the
     * result of whichever call ran last.
     */
    static Bitmap currentBitmap;
    static String encodedData =
            "FQ8gWw8mLyNECWie1DIHODQmMDZUHz0krqkjUUYcKaKyQDBHWhc1EY7RFDglIRGVwjE=";

    // Converts a dp value to pixels using the device display density.
    public static float dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi / 160 is the number of pixels per dp, 160 dpi being Android's baseline
        // density. For example, 283 dp at 320 dpi gives 283 × 2 = 566 px. The result is a float,
        // and callers truncate it with an int cast where they need whole pixels.
        return valueInDp * (metrics.densityDpi / 160F);
    }

    // Creates a cropped bitmap from the source, returning the source unchanged
    // if the requested dimensions are out of range.
    static Bitmap cropBitmapSafe(Bitmap source, int x, int y,
                         int width, int height, Matrix matrix, boolean filter) {
        // createBitmap throws IllegalArgumentException when the rectangle leaves the source or has
        // a width or height of 0 or less, e.g. x = 900 with width 283 on a 1000-pixel-wide bitmap.
        // Catching it here gives the caller the whole uncropped source instead of an exception.
        try {
            return Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return source;
        }
    }

    // Clips the source bitmap to the selected shape (rectangle, ellipse, heart, etc.)
    // and draws a border around it, either in the given color or with a tiled texture.
    // A watermark is drawn unless it was removed.
    public static Bitmap renderShape(Bitmap sourceBitmap,
                              int strokeColor,
                              int cornerRadius,
                              int strokeWidth,
                              Context context,
                              float zoomFactor,
                              boolean watermarkRemoved,
                              boolean useTexture,
                              int textureResId,
                              String shapeName) {

        // The output matches the source size and uses ARGB_8888, so everything outside the drawn
        // shape stays transparent rather than black.
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);

        // Border width and corner radius arrive in dp and become whole pixels here. The int cast
        // truncates, so 3 dp at density 2.625 gives 7.875 and then 7 px.
        int strokePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                strokeWidth, context.getResources().getDisplayMetrics());
        int cornerRadiusPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                cornerRadius, context.getResources().getDisplayMetrics());

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The white fill only serves as an alpha mask. The shape is painted opaque first, and the
        // SRC_IN step that follows keeps source pixels only where this mask has alpha.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Drawing with alpha 0 leaves the newly created bitmap fully transparent before the mask
        // is drawn.
        canvas.drawARGB(0, 0, 0, 0);

        // Each case follows the same order: fill the shape as a mask, draw the source through
        // SRC_IN, then stroke the same outline as a border. A name that matches no case skips all
        // of them and leaves only the transparent output plus any watermark. A null name throws
        // NullPointerException from the string switch.
        switch (shapeName) {
            case "romboid": {
                float left = rectF.left;
                float top = rectF.top;
                float right = rectF.right;
                float bottom = rectF.bottom;

                float width = rectF.width();
                float height = rectF.height();
                float centerX = rectF.centerX();
                float centerY = rectF.centerY();

                // Control points sit one twentieth of the shorter side away from each vertex, so
                // every edge leaves and meets its vertex along the bounding box's edge, which
                // rounds the four tips. A 200 × 100 bitmap gives an offset of 5 and vertices at
                // (100, 0), (200, 50), (100, 100) and (0, 50).
                float controlPointOffset = Math.min(width, height) / 20;
                Path romboidPath = new Path();

                romboidPath.moveTo(centerX, top);
                romboidPath.cubicTo(centerX + controlPointOffset, top,
                        right, centerY - controlPointOffset,
                        right, centerY);
                romboidPath.cubicTo(right, centerY + controlPointOffset,
                        centerX + controlPointOffset, bottom,
                        centerX, bottom);
                romboidPath.cubicTo(centerX - controlPointOffset, bottom,
                        left, centerY + controlPointOffset,
                        left, centerY);
                romboidPath.cubicTo(left, centerY - controlPointOffset,
                        centerX - controlPointOffset, top,
                        centerX, top);
                romboidPath.close();

                canvas.drawPath(romboidPath, paint);
                // SRC_IN keeps the source only where the mask already has alpha, which clips the
                // image to the shape. The mode stays set on this paint, so the border stroked
                // below also lands only on pixels inside the shape, and just the inner half of the
                // stroke shows.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    // The texture is decoded from resources on every call and tiled with REPEAT in
                    // both directions from the bitmap's origin, so the border shows whatever part
                    // of the pattern falls under it.
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    // With a shader set, the shader supplies the stroke's colours in place of the
                    // paint colour, so strokeColor plays no part on this path.
                    paint.setShader(shader);
                } else {
                    paint.setColor(strokeColor);
                }
                paint.setStyle(Paint.Style.STROKE);
                // Dividing by zoomFactor scales the border with the crop, which applyImageState
                // makes 1/zoom of the viewport: 4 dp at density 2 is 8 px, and at zoom 2 the
                // stroke is 4 px. A Paint stroke is centred on the path, so half of it lies
                // outside the shape.
                paint.setStrokeWidth(strokePixels / zoomFactor);
                canvas.drawPath(romboidPath, paint);
                break;
            }

            case "quatrefoil": {
                float centerX = rectF.left + rectF.width() / 2;
                float centerY = rectF.top + rectF.height() / 2;
                // A quarter of the shorter side makes each lobe reach two radii from the centre,
                // touching the nearer edges. A 200 × 200 bitmap gives a radius of 50 and lobes out
                // to 100 in each direction.
                float radius = Math.min(rectF.width(), rectF.height()) / 4;

                Path quatrefoilPath = new Path();
                // Four lobes: the outer half of a circle of this radius on each side of the centre,
                // joined at the corners of the inner square, so the outline is one closed shape.
                quatrefoilPath.moveTo(centerX - radius, centerY - radius);
                quatrefoilPath.arcTo(new RectF(centerX - radius, centerY - 2 * radius, centerX + radius, centerY), 180, 180);
                quatrefoilPath.arcTo(new RectF(centerX, centerY - radius, centerX + 2 * radius, centerY + radius), 270, 180);
                quatrefoilPath.arcTo(new RectF(centerX - radius, centerY, centerX + radius, centerY + 2 * radius), 0, 180);
                quatrefoilPath.arcTo(new RectF(centerX - 2 * radius, centerY - radius, centerX, centerY + radius), 90, 180);
                quatrefoilPath.close();

                canvas.drawPath(quatrefoilPath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                } else {
                    paint.setColor(strokeColor);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokePixels / zoomFactor);
                canvas.drawPath(quatrefoilPath, paint);
                break;
            }

            case "circle": {
                float centerX = rectF.left + rectF.width() / 2;
                float centerY = rectF.top + rectF.height() / 2;
                // Half the shorter side fits the circle inside the bitmap. On a 300 × 200 bitmap
                // the radius is 100, so strips 50 px wide on the left and right stay transparent.
                float radius = Math.min(rectF.width(), rectF.height()) / 2;

                Path circlePath = new Path();
                circlePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
                canvas.drawPath(circlePath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                } else {
                    paint.setColor(strokeColor);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokePixels / zoomFactor);
                canvas.drawPath(circlePath, paint);
                break;
            }

            case "ellipse": {
                Path ellipsePath = new Path();
                // The oval fills the whole bitmap rectangle, so a non-square image keeps its full
                // width and height instead of being cut to a circle.
                ellipsePath.addOval(rectF, Path.Direction.CW);
                canvas.drawPath(ellipsePath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                } else {
                    paint.setColor(strokeColor);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokePixels / zoomFactor);
                canvas.drawPath(ellipsePath, paint);
                break;
            }

            case "hexagon": {
                float centerX = rectF.left + rectF.width() / 2;
                float centerY = rectF.top + rectF.height() / 2;
                // side is the distance from the centre to each vertex, half the shorter side. The
                // first vertex lies at angle 0 on the right, which gives a hexagon with flat top
                // and bottom edges.
                float side = Math.min(rectF.width() / 2, rectF.height() / 2);

                Path hexagonPath = new Path();
                hexagonPath.moveTo(centerX + side, centerY);
                // Steps of π/3 visit the other vertices, and i = 6 lands back on the starting
                // point. For a 200 × 100 bitmap, side = 50 and the vertices run (150, 50), (125,
                // 93.3), (75, 93.3), (50, 50), (75, 6.7) and (125, 6.7).
                for (int i = 1; i <= 6; i++) {
                    float angle = (float) (i * (Math.PI / 3));
                    float x = (float) Math.cos(angle) * side + centerX;
                    float y = (float) Math.sin(angle) * side + centerY;
                    hexagonPath.lineTo(x, y);
                }
                hexagonPath.close();

                canvas.drawPath(hexagonPath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokePixels / zoomFactor);
                    canvas.drawPath(hexagonPath, paint);
                } else {
                    paint.setColor(strokeColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokePixels / zoomFactor);
                    canvas.drawPath(hexagonPath, paint);
                }
                break;
            }

            case "hypocycloid": {
                float maxRadius = rectF.width() <= rectF.height()
                        ? rectF.width() / 2 : rectF.height() / 2;

                // The rolling circle is one twentieth of maxRadius, so k = (maxRadius − r) / r is
                // 19. The standard hypocycloid equations then trace 20 cusps on the circle of
                // maxRadius, and the arcs between them dip in to maxRadius − 2r. For a 200 × 100
                // bitmap: maxRadius 50, r 2.5, cusps at radius 50, arcs down to 45.
                float smallCircleRadius = maxRadius / 20;
                float circumferenceScale = maxRadius - smallCircleRadius;

                float centerX = rectF.centerX();
                float centerY = rectF.centerY();

                float k = circumferenceScale / smallCircleRadius;
                Path hypocyclePath = new Path();
                float theta = 0;
                // At theta 0 both cosines are 1 and both sines are 0, so the path starts at the
                // cusp maxRadius to the right of the centre.
                float x = (float) Math.cos(0) * circumferenceScale
                        + (float) Math.cos(k * 0) * smallCircleRadius;
                float y = (float) Math.sin(0) * circumferenceScale
                        - (float) Math.sin(k * 0) * smallCircleRadius;
                hypocyclePath.moveTo(x + centerX, y + centerY);

                // theta runs up to 6π in steps of 0.01, about 1885 segments, tracing the closed
                // curve three times over.
                while (theta <= 3 * Math.PI * 2) {
                    x = (float) Math.cos(theta) * circumferenceScale
                            + (float) Math.cos(k * theta) * smallCircleRadius;
                    y = (float) Math.sin(theta) * circumferenceScale
                            - (float) Math.sin(k * theta) * smallCircleRadius;

                    hypocyclePath.lineTo(x + centerX, y + centerY);
                    theta = (float) (theta + 0.01);
                }

                canvas.drawPath(hypocyclePath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                } else {
                    paint.setColor(strokeColor);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokePixels / zoomFactor);
                canvas.drawPath(hypocyclePath, paint);
                break;
            }

            case "rectangle": {
                // applyImageState passes 20 dp for the corner radius. At density 2 that is 40 px,
                // and zoom 2 halves it to 20 px, so the corner shrinks with the crop just as the
                // border does.
                float radius = cornerRadiusPixels / zoomFactor;
                canvas.drawRoundRect(rectF, radius, radius, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                } else {
                    paint.setColor(strokeColor);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokePixels / zoomFactor);
                canvas.drawRoundRect(rectF, radius, radius, paint);
                break;
            }

            case "inima": {
                Path heartPath = new Path();
                // The heart equations span x from −16 to 16, so dividing the shorter side by 32
                // makes the heart as wide as that side. On a 320 × 320 bitmap the scale is 10 and
                // x covers 0 to 320.
                float scale = Math.min(rectF.width(), rectF.height()) / 32;

                // Angles step by 0.01 from 0 to 2π, about 629 points. Before scaling, the point at
                // angle 0 is (0, 5), and the point at π is (0, −17), the heart's tip.
                for (float angle = 0; angle <= 2 * Math.PI; angle = (float) (angle + 0.01)) {
                    float x = (float) Math.pow(Math.sin(angle), 3) * 16;
                    float y = (float) Math.cos(angle) * 13
                            - (float) Math.cos(2 * angle) * 5
                            - (float) Math.cos(3 * angle) * 2
                            - (float) Math.cos(4 * angle);
                    x = x * scale + rectF.centerX();
                    y = y * scale + rectF.centerY();

                    // The counter starts at exactly 0, so only the first point passes this float
                    // comparison and starts the path; every later point extends it.
                    if (angle == 0) {
                        heartPath.moveTo(x, y);
                    } else {
                        heartPath.lineTo(x, y);
                    }
                }

                // Canvas y grows downward, so the curve comes out with its tip at the top. Turning
                // it 180° about the centre puts the tip at the bottom, 17 × scale below the
                // centre.
                Matrix matrix = new Matrix();
                matrix.postRotate(180, rectF.centerX(), rectF.centerY());
                heartPath.transform(matrix);

                canvas.drawPath(heartPath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);

                if (useTexture) {
                    Bitmap textureBitmap = BitmapFactory.decodeResource(
                            context.getResources(), textureResId);
                    BitmapShader shader = new BitmapShader(textureBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokePixels / zoomFactor);
                    canvas.drawPath(heartPath, paint);
                } else {
                    paint.setColor(strokeColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokePixels / zoomFactor);
                    canvas.drawPath(heartPath, paint);
                }
                break;
            }
        }

        // Draw watermark strings along the bitmap unless the watermark was removed.
        if (!watermarkRemoved) {
            // The text has its own paint, so the SRC_IN mode and shader left on the shape paint do
            // not apply to it, and it draws in Paint's default black.
            Paint watermarkPaint = new Paint();
            paint.setColor(Color.BLACK);
            // Text size, left margin and row spacing are all divided by zoomFactor, so the
            // watermark scales with the crop like the border does.
            watermarkPaint.setTextSize(25 / zoomFactor);
            watermarkPaint.setLinearText(true);
            watermarkPaint.setAntiAlias(true);
            watermarkPaint.setFakeBoldText(true);
            watermarkPaint.setUnderlineText(false);

            // Rows start at 60/zoom and repeat every 100/zoom pixels, truncated, while they stay
            // more than 30 px above the bottom. At zoom 2 on a 300-pixel-high bitmap, the rows
            // fall at 30, 80, 130, 180 and 230.
            for (int startY = (int) (60 / zoomFactor);
                 startY < (sourceBitmap.getHeight() - 30);
                 startY += (int) (100 / zoomFactor)) {
                canvas.drawText(
                        context.getResources().getString(R.string.remove_watermark),
                        20 / zoomFactor,
                        startY,
                        watermarkPaint);
            }
        }
        // The result is a new bitmap; the source is only read, through the canvas draw.
        return output;
    }

    // Returns the correct storage permission string for the current API level.
    static String getStoragePermission() {
        // READ_MEDIA_IMAGES exists from API 33 (TIRAMISU); older releases use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_IMAGES
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    // Returns true if the widget is wide/tall enough to show the full image view.
    static boolean isWidgetLarge(Context context, int appWidgetId) {
        // The sizes are saved per widget id under keys such as "7widgetWidthMin" for widget 7. All
        // four must reach their thresholds, and a missing key reads as 0, so a widget with no
        // saved sizes is never large.
        String id = Integer.toString(appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(
                "savedSelectedFiles", Context.MODE_PRIVATE);
        return prefs.getInt(id + "widgetWidthMin", 0) >= 224
                && prefs.getInt(id + "widgetHeightMin", 0) >= 206
                && prefs.getInt(id + "widgetWidthMax", 0) >= 302
                && prefs.getInt(id + "widgetHeightMax", 0) >= 284;
    }

    // Returns true if the widget is too small to show the image viewer.
    static boolean isWidgetTooSmall(Context context, int appWidgetId) {
        // Any one size below its threshold is enough, and unsaved sizes read as 0, so a widget
        // with no saved size counts as too small. The two checks leave a middle band: a minimum
        // width of 150 is neither too small (at least 119) nor large (under 224).
        String id = Integer.toString(appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(
                "savedSelectedFiles", Context.MODE_PRIVATE);
        int minWidth  = prefs.getInt(id + "widgetWidthMin",  0);
        int minHeight = prefs.getInt(id + "widgetHeightMin", 0);
        int maxWidth  = prefs.getInt(id + "widgetWidthMax",  0);
        int maxHeight = prefs.getInt(id + "widgetHeightMax", 0);
        return minWidth < 119 || minHeight < 131 || maxWidth < 119 || maxHeight < 183;
    }

    // Converts a bitmap to grayscale using a desaturating color matrix.
    public static Bitmap toGrayscale(Bitmap input) {
        int height = input.getHeight();
        int width = input.getWidth();

        // The output is a new ARGB_8888 bitmap of the same size, so the input bitmap is only read.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        Paint paint = new Paint();

        ColorMatrix colorMatrix = new ColorMatrix();
        // setSaturation(0) maps each pixel to its luminance, with weights of about 0.213, 0.715
        // and 0.072 for red, green and blue, and leaves alpha as it is. (100, 150, 200) becomes
        // about 143 on all three channels.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(input, 0, 0, paint);

        return output;
    }

    // Applies a warm sepia-toned filter by averaging color channels
    // and boosting red and green to create a vintage look.
    public static Bitmap applyWarmFilter(Bitmap originalBitmap) {
        int height = originalBitmap.getHeight();
        int width = originalBitmap.getWidth();

        Bitmap filteredBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // One int per pixel, read row by row with a stride equal to the width, so index i is pixel
        // (i % width, i / width).
        int[] allPixels = new int[height * width];

        originalBitmap.getPixels(allPixels, 0, width, 0, 0, width, height);

        // Each pixel becomes the truncated channel average in blue, the average + 20 in green and
        // the average + 40 in red, capped at 255. (100, 150, 200) averages 150 and becomes (190,
        // 170, 150), while an average of 240 gives (255, 255, 240).
        for (int i = 0; i < allPixels.length; i++) {
            int clrColour = allPixels[i];
            int red   = (clrColour >> 16) & 0xFF;
            int green = (clrColour >> 8) & 0xFF;
            int blue  = clrColour & 0xFF;

            int grayVal   = (red + green + blue) / 3;
            int redVal    = (grayVal + 40 > 255) ? 255 : grayVal + 40;
            int greenVal  = (grayVal + 20 > 255) ? 255 : grayVal + 20;
            // Alpha is forced to 0xFF, so transparent pixels come out opaque: a fully transparent
            // black pixel averages 0 and becomes opaque (40, 20, 0).
            int newColor  = (0xFF << 24)
                    | (redVal << 16)
                    | (greenVal << 8)
                    | grayVal;
            allPixels[i]  = newColor;
        }

        // The new pixels go into the separate filteredBitmap; originalBitmap keeps its pixels.
        filteredBitmap.setPixels(allPixels, 0, width, 0, 0, width, height);
        return filteredBitmap;
    }

    // Places and crops the bitmap to fit the widget at the given scroll
    // position and zoom level, then applies optional grayscale, warm filter,
    // and shape/border rendering before pushing the result to the RemoteViews.
    // Returns the movement permissions and the clamped center, or null if the
    // zoom level is outside [1, 3].
    static TouchState computeImagePlacement(
            Context context, RemoteViews views, String filePath,
            int appWidgetId, float zoomLevel,
            float centerX, float centerY,
            float rotationDegrees,
            int borderThickness, int borderColor,
            boolean watermarkRemoved, boolean grayscaleState, boolean warmFilterState,
            boolean useTexture, int backgroundTextureId, String selectedShape) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // decodeFile returns null rather than throwing when the file is missing or cannot be
        // decoded, and the check below relies on that.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        // A file that cannot be decoded is not drawn, and nothing may move.
        if (bitmap == null) return new TouchState(false, false, centerX, centerY);
        int imageWidth  = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // The key comes from comparing the centre with half the image size, using integer halves.
        // For a 1000 × 800 image and centre (600, −20), 600 > 500 and −20 ≤ 400 give
        // "dreapta_sus". A negative coordinate always compares as at most half, so it always
        // reaches a case that raises it to 0.
        String cornerKey = (centerX <= imageWidth / 2 ? "stanga_" : "dreapta_")
                + (centerY <= imageHeight / 2 ? "sus" : "jos");

        // The zoom range is checked only after decoding. A zoom outside [1, 3], or NaN, falls
        // through to null, while a failed decode returns a TouchState, so callers must handle both
        // results.
        if (zoomLevel >= 1f && zoomLevel <= 3f) {
            // The four cases differ only in which coordinates they clamp, and all pass the same
            // arguments to applyImageState. It enforces the upper limits and writes them to
            // preferences but returns only the two flags, so the centre in the returned TouchState
            // carries just the lower clamp.
            switch (cornerKey) {
                case "stanga_sus":
                    if (centerX < 0) centerX = 0;
                    if (centerY < 0) centerY = 0;
                    boolean[] permissionsStangaSus = applyImageState(
                            context, views, appWidgetId, zoomLevel, centerX, centerY,
                            rotationDegrees, bitmap, watermarkRemoved, borderThickness,
                            borderColor, grayscaleState, warmFilterState,
                            useTexture, backgroundTextureId, selectedShape);
                    return new TouchState(
                            permissionsStangaSus[0],
                            permissionsStangaSus[1],
                            centerX, centerY);
                case "stanga_jos":
                    if (centerX < 0) centerX = 0;
                    boolean[] permissionsStangaJos = applyImageState(
                            context, views, appWidgetId, zoomLevel, centerX, centerY,
                            rotationDegrees, bitmap, watermarkRemoved, borderThickness,
                            borderColor, grayscaleState, warmFilterState,
                            useTexture, backgroundTextureId, selectedShape);
                    return new TouchState(
                            permissionsStangaJos[0],
                            permissionsStangaJos[1],
                            centerX, centerY);
                case "dreapta_sus":
                    if (centerY < 0) centerY = 0;
                    boolean[] permissionsDreaptaSus = applyImageState(
                            context, views, appWidgetId, zoomLevel, centerX, centerY,
                            rotationDegrees, bitmap, watermarkRemoved, borderThickness,
                            borderColor, grayscaleState, warmFilterState,
                            useTexture, backgroundTextureId, selectedShape);
                    return new TouchState(
                            permissionsDreaptaSus[0],
                            permissionsDreaptaSus[1],
                            centerX, centerY);
                // Both coordinates are above half the image here, so neither can be negative and
                // nothing is clamped.
                case "dreapta_jos":
                    boolean[] permissionsDreaptaJos = applyImageState(
                            context, views, appWidgetId, zoomLevel, centerX, centerY,
                            rotationDegrees, bitmap, watermarkRemoved, borderThickness,
                            borderColor, grayscaleState, warmFilterState,
                            useTexture, backgroundTextureId, selectedShape);
                    return new TouchState(
                            permissionsDreaptaJos[0],
                            permissionsDreaptaJos[1],
                            centerX, centerY);
            }
        }
        return null;
    }

    // Applies all render parameters to the bitmap: scales it to the widget
    // viewport, clamps the scroll position, rotates and crops it, applies
    // filters, and sets the final bitmap on the RemoteViews. Returns whether
    // the image may move along the centerX and the centerY axis.
    public static boolean[] applyImageState(
            Context context, RemoteViews views, int appWidgetId,
            float zoomLevel, float centerX, float centerY,
            float rotationDegrees, Bitmap bitmap,
            boolean watermarkRemoved, int borderThickness, int borderColor,
            boolean grayscaleState, boolean warmFilterState,
            boolean useTexture, int backgroundTextureId, String selectedShape) {

        String id = Integer.toString(appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(
                "savedSelectedFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keys for pan and zoom state are built from the widget id and the path saved under
        // "<id>_currentPath", not from the file the bitmap came from. When no path is saved, the
        // literal "no path found" becomes part of every key, e.g. "7_no path found_Image_Zoom".
        String currentPath = prefs.getString(id + "_currentPath", "no path found");
        // Both flags start false and only the rotation cases set them, so a rotation that matches
        // none of those cases returns {false, false}.
        boolean isMoveOnXPermitted = false;
        boolean isMoveOnYPermitted = false;
        Matrix matrix = new Matrix();
        // As in MyWidget, a file that could not be decoded leaves the widget's image as it is.
        if (bitmap == null) return new boolean[]{false, false};

        // An exact 1 becomes 1.0001, which still passes the range check below and is the value
        // stored. Every crop size (int)(px / zoom) then comes out one pixel short of the viewport,
        // e.g. 566 / 1.0001 truncates to 565.
        if (zoomLevel == 1) zoomLevel = 1.0001f;

        // orientation picks which saved bounds define the viewport. Undefined and portrait use the
        // minimum width and maximum height, and landscape uses the maximum width and minimum height.
        // Defaults apply when no size was saved. Any other value keeps the sizes from the previous
        // call in the static fields.
        switch (WidgetCacheManager.orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                targetWidth  = prefs.getInt(id + "widgetWidthMin",  283);
                targetHeight = prefs.getInt(id + "widgetHeightMax", 398);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                targetWidth  = prefs.getInt(id + "widgetWidthMin",  283);
                targetHeight = prefs.getInt(id + "widgetHeightMax", 398);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                targetWidth  = prefs.getInt(id + "widgetWidthMax",  380);
                targetHeight = prefs.getInt(id + "widgetHeightMin", 292);
                break;
        }

        // Clamp the zoom level to [1, 3] and store it.
        if (zoomLevel >= 1f && zoomLevel <= 3f) {
            editor.putFloat(id + "_" + currentPath + "_Image_Zoom", zoomLevel);
            editor.commit();
        } else if (zoomLevel < 1f) {
            editor.putFloat(id + "_" + currentPath + "_Image_Zoom", 1f);
            zoomLevel = 1f;
        } else {
            editor.putFloat(id + "_" + currentPath + "_Image_Zoom", 3f);
            zoomLevel = 3f;
        }

        // Viewport size in pixels. For example, 283 × 398 dp at 320 dpi gives 566 × 796 px, the
        // numbers used in the examples below.
        float targetWidthPixels  = dpToPx(targetWidth,  context);
        float targetHeightPixels = dpToPx(targetHeight, context);
        Bitmap scaledBitmap = null;

        // Scale the bitmap so it fits within the widget viewport.
        if (bitmap.getWidth() > targetWidthPixels | bitmap.getHeight() > targetHeightPixels) {
            // If only the width exceeds, the height ratio is below 1 and dividing by it enlarges
            // the image until its height matches: 1000 × 400 becomes about 1990 × 796.
            float ratio = (bitmap.getWidth() > targetWidthPixels
                    & bitmap.getHeight() > targetHeightPixels)
                    ? (bitmap.getWidth() / targetWidthPixels  >= bitmap.getHeight() / targetHeightPixels)
                    ? bitmap.getHeight() / targetHeightPixels
                    : bitmap.getWidth()  / targetWidthPixels
                    : bitmap.getWidth()  > targetWidthPixels
                    ? bitmap.getHeight() / targetHeightPixels
                    : bitmap.getWidth()  / targetWidthPixels;
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth()  / ratio),
                    (int) (bitmap.getHeight() / ratio), false);
        } else {
            // A bitmap that fits on both sides is enlarged by the smaller factor instead, so it
            // fits inside the viewport with one side matching. 200 × 100 gets factors 2.83 and
            // 7.96 and becomes 566 × 283.
            float ratio = (targetWidthPixels  / bitmap.getWidth()
                    > targetHeightPixels / bitmap.getHeight())
                    ? (targetHeightPixels / bitmap.getHeight())
                    : (targetWidthPixels  / bitmap.getWidth());
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth()  * ratio),
                    (int) (bitmap.getHeight() * ratio), false);
        }

        // The copy goes into the static field, which every later step replaces. The local
        // scaledBitmap stays as the fixed source for the byte-limit loop below.
        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(scaledBitmap);
        int scaledBitmapByteCount = scaledBitmap.getAllocationByteCount();
        // The byte limit is a single preference for all widgets; its key holds no widget id.
        int maxDisplayBytes = prefs.getInt("maximumDisplayBites", 0);

        // A bitmap of at least twice the allowed display byte count is shrunk until it fits it.
        // A smaller one is kept: the crop below leaves no more than the viewport, which fits.
        if ((scaledBitmapByteCount / maxDisplayBytes) > 1) {
            float scaleFactor = 1.1f;
            // Each pass rescales the unshrunk scaledBitmap by 1/1.1, 1/1.2 and so on, rather than
            // shrinking the previous result again. At 4 bytes per pixel a 1592 × 796 bitmap uses
            // 5,068,928 bytes. With a limit of 2,000,000 the passes run to a factor of about 1.6,
            // giving 995 × 497 at 1,978,060 bytes.
            while (scaledBitmapByteCount > maxDisplayBytes) {
                WidgetImageHelper.currentBitmap = Bitmap.createScaledBitmap(scaledBitmap,
                        (int) (scaledBitmap.getWidth()  / scaleFactor),
                        (int) (scaledBitmap.getHeight() / scaleFactor), false);
                scaledBitmapByteCount = WidgetImageHelper.currentBitmap.getAllocationByteCount();
                scaleFactor += 0.1f;
            }
        }

        // Ratio between the original width and the displayed bitmap width.
        int diff = bitmap.getWidth() / WidgetImageHelper.currentBitmap.getWidth();
        // An upscaled image is narrower than its display copy and the division gives 0, e.g. 200 /
        // 566. Using 1 keeps the later divisions by diff defined.
        if (diff <= 0) diff = 1;

        // The angle is truncated to int before matching, so 90.7 counts as 90. Any other angle
        // leaves currentBitmap scaled but unrotated and uncropped, and writes no movement flags.
        switch ((int) rotationDegrees) {
            case 270:
                // A 270° turn makes the image's x axis run up the screen, so x is checked against
                // the viewport height over zoom and sets the down and up flags.
                if (centerX <= 0) {
                    editor.putFloat(id + "_" + currentPath + "_CenterX_image", 0);
                    // At the start edge, the flag for moving further back is cleared and the
                    // centre is saved as 0. Whether the other direction opens depends only on
                    // whether the image is longer than the window.
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", false);
                    if (WidgetImageHelper.currentBitmap.getWidth()
                            > (int) (dpToPx(targetHeight, context) / zoomLevel)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                        isMoveOnXPermitted = true;
                        centerX = 0;
                    } else {
                        centerX = 0;
                        isMoveOnXPermitted = false;
                    }
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                    // If a window starting at centerX/diff still fits inside the width, panning
                    // can go on. Otherwise centerX is pulled back to the last start that fits, in
                    // original-image units, and saved. With width 995, window 398 (796 px at zoom
                    // 2), diff 2 and centerX 1400, 700 + 398 ≥ 995, so centerX becomes (995 − 398)
                    // × 2 − 1 = 1193, and 596 + 398 = 994 then fits.
                    if (WidgetImageHelper.currentBitmap.getWidth()
                            > ((int) (centerX / diff) + (int) (dpToPx(targetHeight, context) / zoomLevel))) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                        isMoveOnXPermitted = true;
                    } else {
                        centerX = ((WidgetImageHelper.currentBitmap.getWidth()
                                - (int) (dpToPx(targetHeight, context) / zoomLevel))) * diff - 1;
                        editor.putFloat(id + "_" + currentPath + "_CenterX_image", centerX);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", false);
                        isMoveOnXPermitted = false;
                    }
                }

                // The y checks mirror the x checks. They use the viewport width over zoom because
                // after the 270° turn the image's y axis runs across the screen, and they set the
                // left and right flags.
                if (centerY <= 0) {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", false);
                    if (WidgetImageHelper.currentBitmap.getHeight()
                            > (int) (dpToPx(targetWidth, context) / zoomLevel)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                        isMoveOnYPermitted = true;
                        centerY = 0;
                    } else {
                        centerY = 0;
                        isMoveOnYPermitted = false;
                    }
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                    if (WidgetImageHelper.currentBitmap.getHeight()
                            > ((int) (centerY / diff) + (int) (dpToPx(targetWidth, context) / zoomLevel))) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                        isMoveOnYPermitted = true;
                    } else {
                        centerY = (int) ((WidgetImageHelper.currentBitmap.getHeight()
                                - dpToPx(targetWidth, context) / zoomLevel) * diff) - 1;
                        editor.putFloat(id + "_" + currentPath + "_CenterY_image", centerY);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", false);
                        isMoveOnYPermitted = false;
                    }
                }
                // One commit writes all the flags and clamped centres put above.
                editor.commit();
                // postRotate(270) turns the bitmap a quarter turn anticlockwise, and createBitmap
                // with this matrix returns a new bitmap with width and height swapped, e.g. 995 ×
                // 497 becomes 497 × 995.
                matrix.postRotate(rotationDegrees);
                WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                        WidgetImageHelper.currentBitmap.getWidth(), WidgetImageHelper.currentBitmap.getHeight(),
                        matrix, false);
                // If the rotated bitmap is smaller than the crop window on either side, it cannot
                // be cropped to full size on that side. When both sides fall short the whole
                // bitmap is kept; when only one does, that side is kept whole and the other is
                // cropped.
                if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0)
                        | (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel < 0)) {
                    if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel <= 0)
                            & (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel <= 0)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", false);
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                                WidgetImageHelper.currentBitmap.getWidth(),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    } else if (WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0) {
                        // After a 270° turn, original x runs upward from the bottom edge, so the
                        // window's top is the height minus centerX/diff minus the window height.
                        // With height 995, centerX/diff 300 and a 398 window, y is 297.
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0,
                                (int) (WidgetImageHelper.currentBitmap.getHeight() - centerX / diff
                                        - dpToPx(targetHeight, context) / zoomLevel),
                                WidgetImageHelper.currentBitmap.getWidth(),
                                (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                    } else {
                        // At 270°, original y maps to rotated x unchanged, so the window's left
                        // edge is centerY/diff.
                        WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                                (int) (centerY / diff), 0,
                                (int) (dpToPx(targetWidth, context) / zoomLevel),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    }
                } else {
                    // Full crop window: x comes from centerY and y is counted up from the bottom
                    // by centerX, both in display pixels. A window that runs past an edge leaves
                    // the rotated bitmap uncropped.
                    WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                            (int) (centerY / diff),
                            (int) (WidgetImageHelper.currentBitmap.getHeight() - centerX / diff
                                    - dpToPx(targetHeight, context) / zoomLevel),
                            (int) (dpToPx(targetWidth, context) / zoomLevel),
                            (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                }
                break;

            case 90:
                // A 90° turn makes the image's x axis run down the screen, so x is again checked
                // against the viewport height, with the roles of the up and down flags swapped
                // relative to 270°. y is checked against the width and sets the right and left
                // flags.
                if (centerX <= 0) {
                    editor.putFloat(id + "_" + currentPath + "_CenterX_image", 0);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", false);
                    if (WidgetImageHelper.currentBitmap.getWidth()
                            > (int) (dpToPx(targetHeight, context) / zoomLevel)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                        isMoveOnXPermitted = true;
                        centerX = 0;
                    } else {
                        centerX = 0;
                        isMoveOnXPermitted = false;
                    }
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                    if (WidgetImageHelper.currentBitmap.getWidth()
                            > ((int) (centerX / diff) + (int) (dpToPx(targetHeight, context) / zoomLevel))) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                        isMoveOnXPermitted = true;
                    } else {
                        centerX = ((WidgetImageHelper.currentBitmap.getWidth()
                                - (int) (dpToPx(targetHeight, context) / zoomLevel))) * diff - 1;
                        editor.putFloat(id + "_" + currentPath + "_CenterX_image", centerX);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", false);
                        isMoveOnXPermitted = false;
                    }
                }

                if (centerY <= 0) {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", false);
                    if (WidgetImageHelper.currentBitmap.getHeight()
                            > (int) (dpToPx(targetWidth, context) / zoomLevel)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                        isMoveOnYPermitted = true;
                        centerY = 0;
                    } else {
                        centerY = 0;
                        isMoveOnYPermitted = false;
                    }
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                    if (WidgetImageHelper.currentBitmap.getHeight()
                            > ((int) (centerY / diff) + (int) (dpToPx(targetWidth, context) / zoomLevel))) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                        isMoveOnYPermitted = true;
                    } else {
                        centerY = (int) ((WidgetImageHelper.currentBitmap.getHeight()
                                - dpToPx(targetWidth, context) / zoomLevel) * diff) - 1;
                        editor.putFloat(id + "_" + currentPath + "_CenterY_image", centerY);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", false);
                        isMoveOnYPermitted = false;
                    }
                }
                editor.commit();
                // At 90° the matrix turns the bitmap a quarter turn clockwise, again swapping
                // width and height.
                matrix.postRotate(rotationDegrees);
                WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                        WidgetImageHelper.currentBitmap.getWidth(), WidgetImageHelper.currentBitmap.getHeight(),
                        matrix, false);
                if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0)
                        | (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel < 0)) {
                    if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel <= 0)
                            & (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel <= 0)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", false);
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                                WidgetImageHelper.currentBitmap.getWidth(),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    } else if (WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0) {
                        // At 90°, original x maps to rotated y unchanged, so the window's top is
                        // centerX/diff.
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0,
                                (int) (centerX / diff),
                                WidgetImageHelper.currentBitmap.getWidth(),
                                (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                    } else {
                        // Original y runs leftward after a 90° turn, so the window's left edge is
                        // the width minus centerY/diff minus the window width.
                        WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                                (int) (WidgetImageHelper.currentBitmap.getWidth() - centerY / diff
                                        - dpToPx(targetWidth, context) / zoomLevel),
                                0,
                                (int) (dpToPx(targetWidth, context) / zoomLevel),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    }
                } else {
                    WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                            (int) (WidgetImageHelper.currentBitmap.getWidth() - centerY / diff
                                    - dpToPx(targetWidth, context) / zoomLevel),
                            (int) (centerX / diff),
                            (int) (dpToPx(targetWidth, context) / zoomLevel),
                            (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                }
                break;

            case 180:
                // A half turn keeps the axes but reverses them, so x is checked against the
                // viewport width with the right and left flags, and y against the height with the
                // down and up flags.
                if (centerX <= 0) {
                    editor.putFloat(id + "_" + currentPath + "_CenterX_image", 0);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", false);
                    if (WidgetImageHelper.currentBitmap.getWidth()
                            > (int) (dpToPx(targetWidth, context) / zoomLevel)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                        isMoveOnXPermitted = true;
                        centerX = 0;
                    } else {
                        centerX = 0;
                        isMoveOnXPermitted = false;
                    }
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                    if (WidgetImageHelper.currentBitmap.getWidth()
                            > ((int) (centerX / diff) + (int) (dpToPx(targetWidth, context) / zoomLevel))) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                        isMoveOnXPermitted = true;
                    } else {
                        centerX = ((WidgetImageHelper.currentBitmap.getWidth()
                                - (int) (dpToPx(targetWidth, context) / zoomLevel))) * diff - 1;
                        editor.putFloat(id + "_" + currentPath + "_CenterX_image", centerX);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", false);
                        isMoveOnXPermitted = false;
                    }
                }

                if (centerY <= 0) {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", false);
                    if (WidgetImageHelper.currentBitmap.getHeight()
                            > (int) (dpToPx(targetHeight, context) / zoomLevel)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                        isMoveOnYPermitted = true;
                        centerY = 0;
                    } else {
                        centerY = 0;
                        isMoveOnYPermitted = false;
                    }
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                    if (WidgetImageHelper.currentBitmap.getHeight()
                            > ((int) (centerY / diff) + (int) (dpToPx(targetHeight, context) / zoomLevel))) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                        isMoveOnYPermitted = true;
                    } else {
                        centerY = ((WidgetImageHelper.currentBitmap.getHeight()
                                - (int) (dpToPx(targetHeight, context) / zoomLevel))) * diff - 1;
                        editor.putFloat(id + "_" + currentPath + "_CenterY_image", centerY);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", false);
                        isMoveOnYPermitted = false;
                    }
                }
                editor.commit();
                // postRotate(180) flips both axes and keeps the size, so crop offsets are measured
                // from the right and bottom edges.
                matrix.postRotate(rotationDegrees);
                WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                        WidgetImageHelper.currentBitmap.getWidth(), WidgetImageHelper.currentBitmap.getHeight(),
                        matrix, false);
                if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0)
                        | (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel < 0)) {
                    if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel <= 0)
                            & (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel < 0)) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", false);
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                                WidgetImageHelper.currentBitmap.getWidth(),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    } else if (WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0) {
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0,
                                (int) (WidgetImageHelper.currentBitmap.getHeight() - centerY / diff
                                        - (int) (dpToPx(targetHeight, context) / zoomLevel)),
                                WidgetImageHelper.currentBitmap.getWidth(),
                                (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                    } else {
                        WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                                (int) (WidgetImageHelper.currentBitmap.getWidth() - centerX / diff
                                        - (int) (dpToPx(targetWidth, context) / zoomLevel)),
                                0,
                                (int) (dpToPx(targetWidth, context) / zoomLevel),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    }
                } else {
                    // With diff 1, a 995 × 497 bitmap, a 283 × 398 window and centre (400, 50)
                    // give x = 995 − 400 − 283 = 312 and y = 497 − 50 − 398 = 49.
                    WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                            (int) (WidgetImageHelper.currentBitmap.getWidth() - centerX / diff
                                    - (int) (dpToPx(targetWidth, context) / zoomLevel)),
                            WidgetImageHelper.currentBitmap.getHeight()
                                    - (int) (centerY / diff)
                                    - (int) (dpToPx(targetHeight, context) / zoomLevel),
                            (int) (dpToPx(targetWidth, context) / zoomLevel),
                            (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                }
                break;

            case 0:
                boolean canMoveOnX;
                // Before the edge checks, each axis is marked fully movable or fixed, depending on
                // whether the bitmap is larger than the window on that axis. Both blocks write
                // zoom-out and commit it, so the stored value follows the height test, which runs
                // second.
                if (WidgetImageHelper.currentBitmap.getWidth() <= (int) (dpToPx(targetWidth, context) / zoomLevel)) {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", false);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", false);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", false);
                    editor.commit();
                    canMoveOnX = false;
                    isMoveOnXPermitted = false;
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", true);
                    editor.commit();
                    canMoveOnX = true;
                    isMoveOnXPermitted = true;
                }

                boolean canMoveOnY;
                if (WidgetImageHelper.currentBitmap.getHeight() <= (int) (dpToPx(targetHeight, context) / zoomLevel)) {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", false);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", false);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", false);
                    editor.commit();
                    canMoveOnY = false;
                    isMoveOnYPermitted = false;
                } else {
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                    editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", true);
                    editor.commit();
                    canMoveOnY = true;
                    isMoveOnYPermitted = true;
                }

                // Only a movable axis gets the edge checks, which narrow its flags to one
                // direction at either end. On a fixed axis the centre is left as passed in.
                if (canMoveOnX) {
                    if (centerX <= 0) {
                        editor.putFloat(id + "_" + currentPath + "_CenterX_image", 0);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", false);
                        if (WidgetImageHelper.currentBitmap.getWidth()
                                > (int) (dpToPx(targetWidth, context) / zoomLevel)) {
                            editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                            isMoveOnXPermitted = true;
                            centerX = 0;
                        } else {
                            centerX = 0;
                            isMoveOnXPermitted = false;
                        }
                    } else {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveLeftImage", true);
                        if (WidgetImageHelper.currentBitmap.getWidth()
                                > ((int) (centerX / diff) + (int) (dpToPx(targetWidth, context) / zoomLevel))) {
                            editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", true);
                            isMoveOnXPermitted = true;
                        } else {
                            // The centre is pulled back to the last window start inside the width.
                            // With a 1592-wide bitmap, a 283 window and diff 1, centerX becomes
                            // 1592 − 283 − 1 = 1308.
                            centerX = (WidgetImageHelper.currentBitmap.getWidth()
                                    - (int) (dpToPx(targetWidth, context) / zoomLevel)) * diff - 1;
                            editor.putFloat(id + "_" + currentPath + "_CenterX_image", centerX);
                            editor.putBoolean(id + "_" + currentPath + "_permissionToMoveRightImage", false);
                            isMoveOnXPermitted = false;
                        }
                    }
                }

                if (canMoveOnY) {
                    if (centerY <= 0) {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", false);
                        if (WidgetImageHelper.currentBitmap.getHeight()
                                > (int) (dpToPx(targetHeight, context) / zoomLevel)) {
                            editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                            isMoveOnYPermitted = true;
                            centerY = 0;
                        } else {
                            centerY = 0;
                            isMoveOnYPermitted = false;
                        }
                    } else {
                        editor.putBoolean(id + "_" + currentPath + "_permissionToMoveUpImage", true);
                        if (WidgetImageHelper.currentBitmap.getHeight()
                                > ((int) (centerY / diff) + (int) (dpToPx(targetHeight, context) / zoomLevel))) {
                            editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", true);
                            isMoveOnYPermitted = true;
                        } else {
                            centerY = (WidgetImageHelper.currentBitmap.getHeight()
                                    - (int) (dpToPx(targetHeight, context) / zoomLevel)) * diff - 1;
                            editor.putFloat(id + "_" + currentPath + "_CenterY_image", centerY);
                            editor.putBoolean(id + "_" + currentPath + "_permissionToMoveDownImage", false);
                            isMoveOnYPermitted = false;
                        }
                    }
                }
                editor.commit();
                // At 0° the matrix is the identity, so this step keeps size and axes, and the crop
                // offsets come straight from centerX and centerY.
                matrix.postRotate(rotationDegrees);
                WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                        WidgetImageHelper.currentBitmap.getWidth(), WidgetImageHelper.currentBitmap.getHeight(),
                        matrix, false);
                if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0)
                        | (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel < 0)) {
                    if ((WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel <= 0)
                            & (WidgetImageHelper.currentBitmap.getHeight() - dpToPx(targetHeight, context) / zoomLevel <= 0)) {
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0, 0,
                                WidgetImageHelper.currentBitmap.getWidth(),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                        editor.putBoolean(id + "_" + currentPath + "_permissionToZoomOutImage", false);
                    } else if (WidgetImageHelper.currentBitmap.getWidth() - dpToPx(targetWidth, context) / zoomLevel < 0) {
                        // Only the height is cropped here, starting at centerY/diff, and the full
                        // width is kept.
                        WidgetImageHelper.currentBitmap = Bitmap.createBitmap(WidgetImageHelper.currentBitmap, 0,
                                (int) (centerY / diff),
                                WidgetImageHelper.currentBitmap.getWidth(),
                                (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                    } else {
                        WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                                (int) (centerX / diff), 0,
                                (int) (dpToPx(targetWidth, context) / zoomLevel),
                                WidgetImageHelper.currentBitmap.getHeight(), null, false);
                    }
                } else {
                    // This is the window of viewport/zoom pixels at the panned position, e.g. 283
                    // × 398 starting at (500, 200) when diff is 1. If it runs past an edge,
                    // cropBitmapSafe keeps the bitmap whole.
                    WidgetImageHelper.currentBitmap = cropBitmapSafe(WidgetImageHelper.currentBitmap,
                            (int) (centerX / diff),
                            (int) (centerY / diff),
                            (int) (dpToPx(targetWidth, context) / zoomLevel),
                            (int) (dpToPx(targetHeight, context) / zoomLevel), null, false);
                }
                break;
        }

        WidgetImageHelper.currentBitmap.reconfigure(
                WidgetImageHelper.currentBitmap.getWidth(),
                WidgetImageHelper.currentBitmap.getHeight(),
                Bitmap.Config.ARGB_4444);

        // Apply optional grayscale and warm filters.
        if (grayscaleState) {
            // Grayscale runs before the warm filter. With both on, the warm filter averages
            // channels that are already equal, so (100, 150, 200) becomes about 143 and then about
            // (183, 163, 143), against (190, 170, 150) from the warm filter alone.
            WidgetImageHelper.currentBitmap = toGrayscale(WidgetImageHelper.currentBitmap);
        }
        if (warmFilterState) {
            WidgetImageHelper.currentBitmap = applyWarmFilter(WidgetImageHelper.currentBitmap);
        }

        // The corner radius is fixed at 20 dp. The shape is cut from the cropped bitmap, so its
        // outline fits the visible window rather than the whole image.
        Bitmap finalBitmap = renderShape(
                WidgetImageHelper.currentBitmap, borderColor,
                20, borderThickness,
                context.getApplicationContext(),
                zoomLevel, watermarkRemoved,
                useTexture, backgroundTextureId, selectedShape);

        // Only the RemoteViews is changed here; nothing calls AppWidgetManager, so the caller must
        // push the views for the new bitmap to appear.
        views.setImageViewBitmap(R.id.bitmap, finalBitmap);
        // Index 0 is the x flag and index 1 the y flag, the order in which computeImagePlacement
        // reads them.
        return new boolean[]{isMoveOnXPermitted, isMoveOnYPermitted};
    }

    // Shows the "no document selected" placeholder and hides the image.
    static void showPlaceholderState(
            RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Views not named here, such as big_layout_image and add_layout_image, keep whatever
        // visibility earlier actions on this RemoteViews gave them.
        views.setViewVisibility(R.id.imageViewer, View.VISIBLE);
        views.setViewVisibility(R.id.bitmap, View.GONE);
        views.setViewVisibility(R.id.start_image, View.GONE);
        views.setViewVisibility(R.id.options_layout_image, View.GONE);
        views.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
        views.setViewVisibility(R.id.document_neselectat_layout_image, View.VISIBLE);
        // updateAppWidget sends the whole RemoteViews, so every visibility change set on this
        // object so far reaches the widget in one update.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Shows the image view with its start button and hides the placeholder,
    // options and preparing layouts.
    static void showImageState(
            RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // upgrade_for_dolars, add_layout_image and full_screen_miniature_image are not touched, so
        // they stay as earlier calls left them.
        views.setViewVisibility(R.id.imageViewer, View.VISIBLE);
        views.setViewVisibility(R.id.bitmap, View.VISIBLE);
        views.setViewVisibility(R.id.big_layout_image, View.VISIBLE);
        views.setViewVisibility(R.id.document_neselectat_layout_image, View.GONE);
        views.setViewVisibility(R.id.options_layout_image, View.GONE);
        views.setViewVisibility(R.id.start_image, View.VISIBLE);
        views.setViewVisibility(R.id.document_in_pregatire_dupa_restart, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Shows the "no document selected" placeholder with every other layout hidden.
    static void showFullPlaceholderState(
            RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Unlike showPlaceholderState, this method also hides big_layout_image,
        // full_screen_miniature_image and add_layout_image; document_in_pregatire_dupa_restart is
        // not changed.
        views.setViewVisibility(R.id.imageViewer, View.VISIBLE);
        views.setViewVisibility(R.id.bitmap, View.GONE);
        views.setViewVisibility(R.id.start_image, View.GONE);
        views.setViewVisibility(R.id.options_layout_image, View.GONE);
        views.setViewVisibility(R.id.document_neselectat_layout_image, View.VISIBLE);
        views.setViewVisibility(R.id.big_layout_image, View.GONE);
        views.setViewVisibility(R.id.options_layout_image, View.GONE);
        views.setViewVisibility(R.id.full_screen_miniature_image, View.GONE);
        views.setViewVisibility(R.id.add_layout_image, View.GONE);
        views.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Shows the full-screen image view and hides the other layouts.
    static void showFullScreenState(
            RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        // options_layout_image is the one layout that the other states change and this method
        // leaves as it is.
        views.setViewVisibility(R.id.imageViewer, View.VISIBLE);
        views.setViewVisibility(R.id.full_screen_miniature_image, View.VISIBLE);
        views.setViewVisibility(R.id.bitmap, View.VISIBLE);
        views.setViewVisibility(R.id.big_layout_image, View.GONE);
        views.setViewVisibility(R.id.document_neselectat_layout_image, View.GONE);
        views.setViewVisibility(R.id.document_in_pregatire_dupa_restart, View.GONE);
        views.setViewVisibility(R.id.add_layout_image, View.GONE);
        views.setViewVisibility(R.id.start_image, View.GONE);
        views.setViewVisibility(R.id.upgrade_for_dolars, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
