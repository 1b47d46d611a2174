package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * The free-art canvas: empty, or with one empty picture layer per layer of a template, over a
 * full background.
 */
public class DrawingCanvas extends ItemCanvas {
    /** A background item shown smaller over the canvas before it is picked. */
    private Bitmap preview;

    public DrawingCanvas(LayerItem layout, Context context, float x, float y, float w, float h) {
        this(context, x, y, w, h);
        for (float[] layer : layout.layers) {
            BackgroundItem item = new BackgroundItem(context);
            // Example: layer {0.25, 0.25, 0.5, 0.5} on 800x600 sits at 200,150 and is 400x300.
            ItemView.place(item, layer[0] * w, layer[1] * h, layer[2] * w, layer[3] * h);
            addView(item);
        }
    }

    public DrawingCanvas(Context context, float x, float y, float w, float h) {
        super(context);
        setBackgroundColor(Color.WHITE);
        ItemView.place(this, x, y, w, h);
    }

    /** An id of -1 sets the full background; any other id previews that item. */
    public void applyBackground(Bitmap background, int id) {
        if (id == -1) {
            setBackgroundDrawable(new BitmapDrawable(getResources(), background));
            // A full background ends any preview.
            preview = null;
        } else {
            preview = background;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (preview != null) {
            // After the children, so the preview lies over the items, in the middle half: 200..600
            // by 150..450 on 800x600.
            canvas.drawBitmap(preview, null, new RectF(getWidth() / 4f, getHeight() / 4f,
                    getWidth() * 3 / 4f, getHeight() * 3 / 4f), PictureItem.PAINT);
        }
    }
}
