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

public class LayoutCanvas extends RelativeLayout {
    public LayoutCanvas(Context context, ImageLayer layer, float x, float y, float w, float h,
                        float scale) {
        super(context);
    }

    /** What LayoutPanel picks from: this canvas, with its record. */
    public LayoutCanvas getContainer() {
        return this;
    }

    public ImageLayer getLayer() {
        return null;
    }

    public void setLayerBitmap(Bitmap frame) {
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
