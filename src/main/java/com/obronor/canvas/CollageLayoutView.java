package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * The collage grid: one PhotoItem per cell of its layout, the cells apart by the border width.
 * The borders show the layout colour, or the border pattern tiled over it.
 */
public class CollageLayoutView extends ItemCanvas {
    /** The layout numbers in picker order. */
    public static final int[] LAYOUTS = {0, 2, 6, 5, 54, 66, 70, 74, 75};
    /** For each layout, the number of cells in each of its rows; rows and cells share evenly. */
    private static final int[][] ROWS = {{1}, {1, 1}, {1, 2}, {2, 2}, {1, 3}, {2, 3}, {2, 2, 2}, {3, 1, 3}, {2, 2, 2, 2}};

    private final int         layout;
    private final PhotoItem[] slots;
    private int               borderWidth = 0, corner = 0, layoutColor;
    private Paint             borderPaint;

    /** The cells of a layout, each {left, top, width, height} as fractions of the collage. */
    public static float[][] cells(int layout) {
        int[] rows = null;
        int count = 0;
        // LAYOUTS and ROWS match by index, so both keep the same length and order. layout must be
        // one of LAYOUTS, or rows stays null.
        for (int i = 0; i < LAYOUTS.length; i++) {
            if (LAYOUTS[i] == layout) {
                rows = ROWS[i];
            }
        }
        for (int row : rows) {
            count += row;
        }
        float[][] cells = new float[count][];
        count = 0;
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r]; c++) {
                // Example: layout 6, rows {1, 2}: the right cell of the second row is {0.5, 0.5,
                // 0.5, 0.5}.
                cells[count++] = new float[]{(float) c / rows[r], (float) r / rows.length, 1f / rows[r], 1f / rows.length};
            }
        }
        return cells;
    }

    /** The new layout in the old one's place, with its border settings. */
    public CollageLayoutView(CollageLayoutView previous, int layout) {
        // Built at size 0 first; the copied layout params and placeCells below give the real size.
        this(previous.getContext(), layout, 0, 0, 0, 0);
        setLayoutParams(new MarginLayoutParams((MarginLayoutParams) previous.getLayoutParams()));
        borderWidth = previous.borderWidth;
        corner = previous.corner;
        borderPaint = previous.borderPaint;
        setLayoutColor(previous.layoutColor);
        placeCells();
    }

    public CollageLayoutView(Context context, int layout, float x, float y, float w, float h) {
        super(context);
        this.layout = layout;
        slots = new PhotoItem[cells(layout).length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PhotoItem(context);
            addView(slots[i]);
        }
        setLayoutColor(Color.WHITE);
        ItemView.place(this, x, y, w, h);
        placeCells();
    }

    /** What LayoutToolsPanel picks from: this canvas, with its layout number. */
    public CollageLayoutView getContainer() {
        return this;
    }

    public int getLayout() {
        return layout;
    }

    /** A bitmap tiled over the borders; null shows the layout colour again. */
    public void setBorderPattern(Bitmap pattern) {
        // Cleared first, so a null pattern leaves the layout colour showing.
        borderPaint = null;
        if (pattern != null) {
            borderPaint = new Paint();
            borderPaint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        invalidate();
    }

    /** The border tint is a bitmap too, and takes the pattern's place. */
    public void setBorderColor(Bitmap tint) {
        setBorderPattern(tint);
    }

    public void setBorderWidth(int px) {
        borderWidth = px;
        placeCells();
    }

    /** The saved border width and size, applied when a collage is loaded; it stays centred. */
    public void setBorderLayout(int borderWidth, int w, int h) {
        // The top margin moves before setSize, while the old height is still there: height 1000
        // going to 800 moves it down 100.
        this.borderWidth = borderWidth;
        ((MarginLayoutParams) getLayoutParams()).topMargin += (getLayoutParams().height - h) / 2;
        setSize(w, h);
    }

    public void setCorner(int px) {
        corner = px;
        placeCells();
    }

    /** The colour between the cells. */
    public void setLayoutColor(int color) {
        layoutColor = color;
        setBackgroundColor(color);
    }

    public void setViewBounds(View v, float x, float y, float w, float h) {
        ItemView.place(v, x, y, w, h);
    }

    public void setSize(int w, int h) {
        MarginLayoutParams p = (MarginLayoutParams) getLayoutParams();
        p.width = w;
        p.height = h;
        setLayoutParams(p);
        placeCells();
    }

    /** Lays the cells out over the collage's size: a border all round and between cells. */
    private void placeCells() {
        MarginLayoutParams p = (MarginLayoutParams) getLayoutParams();
        // One border comes off the size, and each cell is shifted by one border and made one
        // border smaller. Width 1000, border 10, two cells: 10..495 and 505..990, leaving 10 at
        // each edge and between.
        float w = p.width - borderWidth, h = p.height - borderWidth;
        float[][] cells = cells(layout);
        for (int i = 0; i < slots.length; i++) {
            // Set on every pass, so a new corner reaches each cell.
            slots[i].corner = corner;
            slots[i].invalidate();
            ItemView.place(slots[i], cells[i][0] * w + borderWidth, cells[i][1] * h + borderWidth,
                    cells[i][2] * w - borderWidth, cells[i][3] * h - borderWidth);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (borderPaint != null) {
            // Drawn before the cells, so the pattern covers the layout colour and shows only in
            // the gaps.
            canvas.drawPaint(borderPaint);
        }
        super.dispatchDraw(canvas);
    }
}
