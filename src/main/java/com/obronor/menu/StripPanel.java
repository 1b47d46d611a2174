package com.obronor.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mylib.gallery.GalleryListener;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.CanvasItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The common part of ToolPanel's content panels: a scrolling strip of thumbnails. A tap on a cell
 * picks it; a move of the finger that is mostly vertical and passes the touch slop starts a drag,
 * which sends onDragStart, then onDragMove for each move, and onDrop on release. A horizontal move
 * scrolls the strip. The asset panels use it as it is; GalleryPanel overrides tapped and dragItem.
 */
class StripPanel extends RelativeLayout {

    /**
     * Receives the drags; it must be set before any cell is dragged.
     */
    GalleryListener      galleryListener;
    /**
     * Receives the taps of the asset panels.
     */
    ItemListener         itemListener;

    HorizontalScrollView scroll;
    LinearLayout         strip;
    int                  thumbSize;

    private int          touchSlop;
    private float        downX, downY;
    private Object       dragged;

    StripPanel(Context context, float x, float y, float w, float h) {
        super(context);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams((int) w, (int) h);
        lps.leftMargin = (int) x;
        lps.topMargin = (int) y;
        setLayoutParams(lps);

        // A square thumbnail in the upper three quarters leaves room for a label below it.
        thumbSize = (int) (h * 3 / 4);
        // The distance in pixels a finger may move before a gesture counts as a move rather than a
        // tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        scroll = new HorizontalScrollView(context);
        strip = new LinearLayout(context);
        scroll.addView(strip);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows this panel and hides the other content panels of the same ToolPanel.
     */
    public void show() {
        // Assumes the panel is attached; siblings that are not StripPanels keep their visibility.
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof StripPanel) {
                child.setVisibility(child == this ? VISIBLE : GONE);
            }
        }
    }

    public void setGalleryListener(GalleryListener listener) {
        galleryListener = listener;
    }

    public void setItemListener(ItemListener listener) {
        itemListener = listener;
    }

    /**
     * Adds a cell per png under folder in the assets, as a CanvasItem whose id is the file's
     * number. If maskFolder is given, it holds each one's overlay under the same name.
     */
    void addAssets(String folder, String maskFolder) {
        try {
            String[] names = getContext().getAssets().list(folder);
            // Sorted as strings, so 10.png comes before 2.png.
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".png")) {
                    Bitmap bitmap = loadAsset(folder + "/" + name);
                    Bitmap overlay = maskFolder == null ? null : loadAsset(maskFolder + "/" + name);
                    // Drops ".png"; a name that is not a number throws NumberFormatException.
                    int id = Integer.parseInt(name.substring(0, name.length() - 4));
                    addCell(bitmap, null, new CanvasItem(id, bitmap, overlay));
                }
            }
        }
        catch (IOException e) {
            // A missing folder or overlay ends the build with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private Bitmap loadAsset(String path) throws IOException {
        InputStream in = getContext().getAssets().open(path);
        try {
            return BitmapFactory.decodeStream(in);
        }
        finally {
            // Closed even when decoding throws.
            in.close();
        }
    }

    void clear() {
        strip.removeAllViews();
        // A refilled strip starts at its left end instead of the old scroll offset.
        scroll.scrollTo(0, 0);
    }

    /**
     * Adds a thumbnail cell, with a label under it unless label is null; tag is what a tap or drag
     * of the cell works on.
     */
    void addCell(Bitmap thumb, String label, Object tag) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        // For example a thumbnail of 96 gives 6 pixels of padding on the left, top and right.
        cell.setPadding(thumbSize / 16, thumbSize / 16, thumbSize / 16, 0);

        ImageView image = new ImageView(getContext());
        image.setImageBitmap(thumb);
        cell.addView(image, new LinearLayout.LayoutParams(thumbSize, thumbSize));

        if (label != null) {
            TextView text = new TextView(getContext());
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setSingleLine();
            cell.addView(text, new LinearLayout.LayoutParams(thumbSize,
                                                             LayoutParams.WRAP_CONTENT));
        }

        Cell handler = new Cell(tag);
        // Touch and click share one handler; onTouch decides when a click fires.
        cell.setOnTouchListener(handler);
        cell.setOnClickListener(handler);
        strip.addView(cell);
    }

    /**
     * A tap on an asset reports its CanvasItem.
     */
    void tapped(Object tag) {
        itemListener.onItemSelected(tag);
    }

    /**
     * What a drag of the cell carries to onDrop, or null if the cell cannot be dragged.
     */
    Object dragItem(Object tag) {
        return tag;
    }

    private static Bitmap preview(Object item) {
        // Gallery drags carry a Bitmap; asset drags carry a CanvasItem, previewed by its bitmap.
        return item instanceof CanvasItem ? ((CanvasItem) item).bitmap : (Bitmap) item;
    }

    private class Cell implements OnTouchListener, OnClickListener {
        private final Object tag;

        Cell(Object tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View view) {
            tapped(tag);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Measured from the last ACTION_DOWN; raw screen positions stay stable while the strip
            // scrolls under the finger.
            float dx = Math.abs(event.getRawX() - downX);
            float dy = Math.abs(event.getRawY() - downY);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Each new touch starts with no drag, whatever the last gesture did.
                    dragged = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts once, only when the move passes the slop and is more vertical
                    // than horizontal; a horizontal move is left to the scroll.
                    if (dragged == null && dy > touchSlop && dy > dx) {
                        dragged = dragItem(tag);
                        if (dragged != null) {
                            // Keeps the strip from taking the gesture over as a scroll.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            // Sent once, before the first onDragMove of this gesture.
                            galleryListener.onDragStart(preview(dragged));
                        }
                    }
                    if (dragged != null) {
                        galleryListener.onDragMove(preview(dragged), event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragged != null) {
                        // The drop gets the dragged item itself, a CanvasItem or a Bitmap, not its
                        // preview.
                        galleryListener.onDrop(dragged, event);
                    }
                    else if (dx <= touchSlop && dy <= touchSlop) {
                        // A release within the slop both ways counts as a tap; a longer horizontal
                        // move was a scroll and picks nothing.
                        view.performClick();
                    }
                    break;
            }
            // Every event is consumed, so the click comes only from performClick above.
            return true;
        }
    }
}
