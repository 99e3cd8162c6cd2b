// Stand-in for the colour-picker library's ColorPopup: a small working colour dialog built in code.
// Hue and saturation bars, a brightness bar (enableBrightness) and an alpha bar (enableAlpha), a preview
// (showIndicator) and the #AARRGGBB value (showValue). OK hands the colour to the listener; cancel hands nothing.
// Views are tagged "hue", "saturation", "brightness", "alpha", "preview", "value" for tests.
package colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPopup {

    public interface ColorListener {
        void onColorPicked(int color);
    }

    private final Context context;
    private final int initialColor;
    private final boolean brightness;
    private final boolean alpha;
    private final String okTitle;
    private final String cancelTitle;
    private final boolean showIndicator;
    private final boolean showValue;
    private AlertDialog dialog;

    private ColorPopup(Builder b) {
        context = b.context;
        initialColor = b.initialColor;
        brightness = b.brightness;
        alpha = b.alpha;
        okTitle = b.okTitle;
        cancelTitle = b.cancelTitle;
        showIndicator = b.showIndicator;
        showValue = b.showValue;
    }

    /** Opens the dialog; the anchor only gives the place it was opened from. */
    public void show(View anchor, final ColorListener listener) {
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        final View preview = new View(context);
        preview.setTag("preview");
        preview.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));
        final TextView value = new TextView(context);
        value.setTag("value");
        value.setVisibility(showValue ? View.VISIBLE : View.GONE);
        layout.addView(value);

        final SeekBar hue = addBar(layout, "hue", 360, Math.round(hsv[0]), true);
        final SeekBar sat = addBar(layout, "saturation", 100, Math.round(hsv[1] * 100), true);
        final SeekBar val = addBar(layout, "brightness", 100, Math.round(hsv[2] * 100), brightness);
        final SeekBar alp = addBar(layout, "alpha", 255, Color.alpha(initialColor), alpha);

        final int[] color = new int[1];
        Runnable update = () -> {
            float v = brightness ? val.getProgress() / 100f : 1f;
            int a = alpha ? alp.getProgress() : 255;
            color[0] = Color.HSVToColor(a, new float[] {hue.getProgress(), sat.getProgress() / 100f, v});
            preview.setBackgroundColor(color[0]);
            value.setText(String.format("#%08X", color[0]));
        };
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                update.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (SeekBar bar : new SeekBar[] {hue, sat, val, alp}) {
            bar.setOnSeekBarChangeListener(onChange);
        }
        update.run();

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(okTitle, null)
                .setNegativeButton(cancelTitle, null)
                .create();
        dialog.show();
        // Set after show() so the buttons act at once (not through the dialog's handler).
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onColorPicked(color[0]);
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private SeekBar addBar(LinearLayout layout, String name, int max, int progress, boolean shown) {
        TextView label = new TextView(context);
        label.setText(name);
        SeekBar bar = new SeekBar(context);
        bar.setTag(name);
        bar.setMax(max);
        bar.setProgress(progress);
        if (!shown) {
            label.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        }
        layout.addView(label);
        layout.addView(bar);
        return bar;
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.WHITE;
        private boolean brightness = true;
        private boolean alpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            brightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            alpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPopup build() {
            return new ColorPopup(this);
        }
    }
}
