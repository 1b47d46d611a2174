package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.CanvasItem;

/**
 * A strip of filter previews: the plain filters (a tap sends the filter id, an Integer) and the
 * overlays under assets/filters (a tap sends the overlay Bitmap).
 */
public class FilterPanel extends PanelHolder {
    /** Colour matrices of the plain filters, by filter id: grey, sepia, invert, brighten. */
    static final float[][] FILTERS = {
        { .299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0,
          0, 0, 0, 1, 0 },
        { .393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0,
          0, 0, 0, 1, 0 },
        { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 },
        { 1, 0, 0, 0, 60, 0, 1, 0, 0, 60, 0, 0, 1, 0, 60, 0, 0, 0, 1, 0 } };

    public FilterPanel(Context context, RelativeLayout host, final ItemListener listener) {
        super(context, host);
        // Preview cells are 110 dp square.
        AssetStrip previews = new AssetStrip(context, 110, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(v.getTag());
            }
        });
        // A 5x2 bitmap of the ten swatch colours, stretched to 50x20 without filtering, so each
        // colour becomes a sharp 10x10 block.
        Bitmap sample = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(AssetStrip.COLORS, 5, 2, Bitmap.Config.ARGB_8888), 50, 20, false);
        for (int id = 0; id < FILTERS.length; id++) {
            // The tag is the filter id as a boxed Integer, the index into FILTERS.
            previews.addImage(applyFilter(id, sample), id);
        }
        for (CanvasItem overlay : AssetStrip.loadAssets(context, "filters")) {
            // The tag is the Bitmap itself, so a listener tells overlays from filters by the tag's
            // type.
            previews.addImage(overlay.bitmap, overlay.bitmap);
        }
        root.addView(previews);
    }

    /** A new bitmap: base multiplied by overlay stretched over it. */
    public Bitmap blend(Bitmap base, Bitmap overlay) {
        Paint paint = new Paint();
        // MULTIPLY darkens: a white overlay leaves base as it is, a black one gives black.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return draw(base, overlay, paint);
    }

    /** A new bitmap: base through the colour matrix of filterId, in place of base. */
    public Bitmap applyFilter(int filterId, Bitmap base) {
        Paint paint = new Paint();
        // Each matrix is 4x5, row-major, applied to (R, G, B, A, 1); e.g. invert maps red 200 to
        // 55, brighten maps 220 to 255 after clamping, grey maps (100, 150, 200) to about 141. An
        // id outside 0 to 3 throws.
        paint.setColorFilter(new ColorMatrixColorFilter(FILTERS[filterId]));
        // SRC replaces what draw has already painted, so the result is the filtered base alone,
        // not laid over the unfiltered one.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        return draw(base, base, paint);
    }

    /** Draws base, then top over it with paint, into a new bitmap of base's size. */
    private static Bitmap draw(Bitmap base, Bitmap top, Paint paint) {
        // A null base gives null.
        if (base == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(),
                                            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        // A null source rect takes all of top, stretched to base's size.
        canvas.drawBitmap(top, null, new Rect(0, 0, base.getWidth(), base.getHeight()), paint);
        return result;
    }
}
