package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.panel.TextPanel;
import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;

public class CollageLayoutView extends RelativeLayout {
    /** The layout numbers in picker order. */
    public static final int[] LAYOUTS = {};

    /** The cells of a layout, each {left, top, width, height} as fractions of the collage. */
    public static float[][] cells(int layout) {
        return new float[0][];
    }

    public CollageLayoutView(CollageLayoutView previous, int layout) {
        super(previous.getContext());
    }

    public CollageLayoutView(Context context, int layout, float x, float y, float w, float h) {
        super(context);
    }

    /** What LayoutToolsPanel picks from: this canvas, with its layout number. */
    public CollageLayoutView getContainer() {
        return this;
    }

    public int getLayout() {
        return 0;
    }

    public void setBorderPattern(Bitmap pattern) {
    }

    public void setBorderColor(Bitmap tint) {
    }

    public void setBorderWidth(int px) {
    }

    public void setBorderLayout(int borderWidth, int w, int h) {
    }

    public void setCorner(int px) {
    }

    public void setLayoutColor(int color) {
    }

    public void setViewBounds(View v, float x, float y, float w, float h) {
    }

    public void setSize(int w, int h) {
    }

    public void setCanvasListener(CanvasListener listener) {
    }

    public void setActionListener(ActionListener listener) {
    }

    public void setTextPanel(TextPanel panel) {
    }

    public void addItem(TextItem text) {
    }

    public void dropItem(CanvasItem sticker, float x, float y) {
    }

    public void addBitmap(Bitmap photo, float x, float y) {
    }

    public void dropBitmap(Bitmap photo, float x, float y) {
    }

    public void addMask(CanvasItem mask, float x, float y) {
    }

    public void dropMaskItem(CanvasItem mask, float x, float y) {
    }

    public void dropFrameItem(CanvasItem frame, float x, float y) {
    }

    public void moveDrag(float x, float y) {
    }

    public void applyEffect(Bitmap effect) {
    }

    public void release() {
    }
}
