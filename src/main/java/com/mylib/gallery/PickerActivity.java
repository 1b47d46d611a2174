/*
 * Shows every picture that PictureFinder lists in one grid, then hands the pick back to the caller
 * through setResult and finish. onCreate fills pictures, sizes the cells and builds a vertical
 * column: a Done button in multiple mode, then the grid. The grid's adapter is backed by pictures,
 * so a click position is also an index into it. Clicks, the Done button and the adapter all share
 * chosen: clicks change it, Done reads it, and every cell bind repaints from it.
 */
package com.mylib.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obronor.lib.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the device's pictures. For "pic.ACTION_PICK" one tap returns its path in the extra
 * "single_path". For "pic.ACTION_MULTIPLE_PICK" taps tick and untick pictures, and Done returns the
 * ticked paths, in the order ticked, in the extra "all_path". Back, or Done with nothing ticked,
 * returns RESULT_CANCELED.
 */
public class PickerActivity extends Activity {

    /**
     * The cell padding leaves this colour visible as a frame around a ticked thumbnail.
     */
    private static final int TICKED   = Color.rgb(0x4f, 0x8f, 0xbf);

    /**
     * Holds paths in folder order, and by name within each folder; it is the adapter's backing
     * list.
     */
    private List<String>     pictures = new ArrayList<String>();
    /**
     * Holds each path at most once, because a path is added only after remove has failed to find
     * it.
     */
    private List<String>     chosen   = new ArrayList<String>();
    private int              cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no pictures found, the grid is simply empty.
        for (File folder : PictureFinder.folders()) {
            pictures.addAll(PictureFinder.pictures(folder));
        }
        // Converts 100 dp to pixels, so a density of 2 gives 200 px for both the column width and
        // the cell side.
        cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                                                   getResources().getDisplayMetrics());
        // Any other action, or none, means single pick.
        final boolean multiple = "pic.ACTION_MULTIPLE_PICK".equals(getIntent().getAction());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (multiple) {
            Button done = new Button(this);
            done.setText("Done");
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When nothing is ticked, no result is set, so the caller gets the default
                    // RESULT_CANCELED.
                    if (!chosen.isEmpty()) {
                        setResult(RESULT_OK,
                                  new Intent().putExtra("all_path",
                                                        chosen.toArray(new String[chosen.size()])));
                    }
                    finish();
                }
            });
            root.addView(done);
        }

        GridView grid = new GridView(this);
        grid.setColumnWidth(cellSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new PictureAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = pictures.get(position);
                if (!multiple) {
                    setResult(RESULT_OK, new Intent().putExtra("single_path", path));
                    finish();
                }
                else if (chosen.remove(path)) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                else {
                    chosen.add(path);
                    view.setBackgroundColor(TICKED);
                }
            }
        });
        // A height of 0 with weight 1 gives the grid all the space below the Done button.
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                         0, 1));
        setContentView(root);
    }

    /**
     * A thumbnail per picture, on the tick colour while ticked.
     */
    private class PictureAdapter extends ArrayAdapter<String> {
        PictureAdapter() {
            super(PickerActivity.this, 0, pictures);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the size, scale type and padding set when they were first made.
            ImageView cell = (ImageView) convertView;
            if (cell == null) {
                cell = new ImageView(PickerActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Pads each side by a sixteenth of the cell, for example 12 px on a 200 px cell.
                cell.setPadding(cellSize / 16, cellSize / 16, cellSize / 16, cellSize / 16);
            }
            String path = getItem(position);
            cell.setImageBitmap(AppUtils.loadScaledBitmap(path, cellSize, cellSize));
            // Always resets the background, because a recycled cell may still show another path's
            // tick.
            cell.setBackgroundColor(chosen.contains(path) ? TICKED : Color.TRANSPARENT);
            return cell;
        }
    }
}
