package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronor.lib.model.CanvasItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of square cells that scrolls sideways: pictures, swatches or words. A tap on a cell hands
 * the cell to the panel's click listener, with the cell's payload as its tag.
 */
class AssetStrip extends HorizontalScrollView {
    /** The text, shadow and layout colours the panels offer. */
    static final int[] COLORS = { Color.WHITE, Color.BLACK, Color.RED, Color.rgb(0xFF, 0x99, 0),
                                  Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
                                  Color.MAGENTA, Color.GRAY };

    final LinearLayout  row;
    final int           cellSize;
    final OnClickListener onTap;

    AssetStrip(Context context, int cellDp, OnClickListener onTap) {
        super(context);
        this.onTap = onTap;
        // dp to px, truncated: e.g. 46 dp at density 1.5 gives 69 px.
        cellSize = (int) (cellDp * context.getResources().getDisplayMetrics().density);
        row = new LinearLayout(context);
        addView(row);
    }

    View add(View cell, Object tag) {
        // The click listener reads this tag back; a colour cell's tag is a boxed Integer.
        cell.setTag(tag);
        cell.setOnClickListener(onTap);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
        // The 2 px margins are raw pixels, not scaled by density.
        params.setMargins(2, 2, 2, 2);
        row.addView(cell, params);
        return cell;
    }

    View addImage(Bitmap bitmap, Object tag) {
        ImageView cell = new ImageView(getContext());
        // FIT_CENTER keeps the picture's aspect ratio inside the square cell.
        cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.setImageBitmap(bitmap);
        return add(cell, tag);
    }

    View addText(String text, Typeface face, Object tag) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setTypeface(face);
        cell.setTextColor(Color.WHITE);
        cell.setGravity(Gravity.CENTER);
        return add(cell, tag);
    }

    void addColors(int[] colors) {
        for (int color : colors) {
            View cell = new View(getContext());
            cell.setBackgroundColor(color);
            // Autoboxed to Integer, which the colour listeners cast back.
            add(cell, color);
        }
    }

    /**
     * A preview of cells given as {left, top, width, height} fractions: light boxes on grey.
     */
    void addCells(float[][] cells, Object tag) {
        // The preview is 60 px square whatever the density; the cell then scales it.
        int size = 60;
        Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        for (float[] cell : cells) {
            // Each box is inset 2 px on every side, so neighbours show a 4 px grey gap; e.g. {0,
            // 0, .5f, 1} draws from 2,2 to 28,58.
            canvas.drawRect(cell[0] * size + 2, cell[1] * size + 2, (cell[0] + cell[2]) * size - 2,
                            (cell[1] + cell[3]) * size - 2, paint);
        }
        addImage(preview, tag);
    }

    /** Every asset file under the folder, sorted by name: its path relative to the assets. */
    static List<String> listAssets(Context context, String folder) {
        List<String> paths = new ArrayList<String>();
        // A folder that cannot be listed gives an empty list, not an error.
        try {
            String[] names = context.getAssets().list(folder);
            // Sorted so the ids from loadAssets follow name order.
            Arrays.sort(names);
            for (String name : names) {
                paths.add(folder + "/" + name);
            }
        } catch (IOException e) {
        }
        return paths;
    }

    /**
     * The pictures under an assets folder as CanvasItems: id is the index, and bitmap and overlay
     * both hold the picture.
     */
    static List<CanvasItem> loadAssets(Context context, String folder) {
        List<CanvasItem> items = new ArrayList<CanvasItem>();
        for (String path : listAssets(context, folder)) {
            try {
                InputStream in = context.getAssets().open(path);
                // decodeStream gives null for a file it cannot decode; that null still becomes an
                // item.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // items.size() is taken before the add, so ids run 0, 1, 2 over the files that
                // opened; a file that fails to open takes no id.
                items.add(new CanvasItem(items.size(), bitmap, bitmap));
            } catch (IOException e) {
            }
        }
        return items;
    }

    /** One picture cell per item; the tag is the item. */
    void addItems(List<CanvasItem> items) {
        for (CanvasItem item : items) {
            // Only the bitmap is shown in the cell.
            addImage(item.bitmap, item);
        }
    }
}
