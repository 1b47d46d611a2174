package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.panel.TextPanel;
import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;

/**
 * What the three canvases share: their items, the action buttons of the selected item, the
 * drops from the tool panels and the effect drawn over everything. Items sit at their margins,
 * in canvas pixels: a FrameLayout keeps their size where a RelativeLayout would shrink an item
 * that reaches past its edge.
 */
abstract class ItemCanvas extends FrameLayout {
    private CanvasListener canvasListener;
    private ActionListener actionListener;
    private TextPanel      textPanel;
    private LinearLayout   actionBar;
    private Bitmap         effect;
    /** The item a drop would land on while something is dragged. */
    private PictureItem    dragTarget;

    /** A new canvas replaces the editor's old one, whose items are no longer to be picked. */
    ItemCanvas(Context context) {
        super(context);
        // CurrentSelection is static, so an item of the old canvas would stay selected without
        // this.
        if (CurrentSelection.selected != null) {
            CurrentSelection.selected.deactivate();
        }
        CurrentSelection.selected = null;
    }

    public void setCanvasListener(CanvasListener listener) {
        canvasListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setTextPanel(TextPanel panel) {
        textPanel = panel;
    }

    public void addItem(TextItem text) {
        addView(text);
        // After addView: activate reaches its canvas through getParent.
        text.activate();
    }

    /** The sticker as a new item at the point. */
    public void dropItem(CanvasItem sticker, float x, float y) {
        newItem(sticker.bitmap, x, y);
    }

    public void addBitmap(Bitmap photo, float x, float y) {
        newItem(photo, x, y);
    }

    /** A new free item centred at the point, half the canvas's shorter side wide, selected. */
    private BackgroundItem newItem(Bitmap picture, float x, float y) {
        BackgroundItem item = new BackgroundItem(getContext());
        // Example: on an 800x600 canvas w is 300; a 400x200 picture makes h 150. Without a picture
        // the item is square.
        float w = Math.min(getWidth(), getHeight()) / 2f;
        float h = picture == null ? w : w * picture.getHeight() / picture.getWidth();
        // Centred on the point, the item may reach past the canvas's edges.
        ItemView.place(item, x - w / 2, y - h / 2, w, h);
        item.setBitmap(picture);
        addView(item);
        item.activate();
        return item;
    }

    /** The picture fills the item under the point; off every item it becomes a new one. */
    public void dropBitmap(Bitmap photo, float x, float y) {
        PictureItem item = pictureAt(x, y);
        if (item == null) {
            newItem(photo, x, y);
        } else {
            item.setBitmap(photo);
            item.activate();
        }
    }

    public void addMask(CanvasItem mask, float x, float y) {
        applyLayers(mask.id, null, mask.bitmap, x, y);
    }

    public void dropMaskItem(CanvasItem mask, float x, float y) {
        addMask(mask, x, y);
    }

    public void dropFrameItem(CanvasItem frame, float x, float y) {
        applyLayers(frame.id, frame.bitmap, frame.overlay, x, y);
    }

    /** The frame and mask go on the item under the point, or on a new empty item there. */
    private void applyLayers(int id, Bitmap frame, Bitmap mask, float x, float y) {
        PictureItem item = pictureAt(x, y);
        // A new empty item shows the grey area until a picture is dropped on it.
        if (item == null) {
            item = newItem(null, x, y);
        }
        item.setLayers(id, frame, mask);
    }

    /** Outlines the item a drop at this point would land on; y is not yet less getTop(). */
    public void moveDrag(float x, float y) {
        // The caller's y counts from the parent's top, pictureAt's from this canvas's.
        dragTarget = pictureAt(x, y - getTop());
        invalidate();
    }

    /** The topmost picture item under the point, in canvas pixels. It ends any drag outline. */
    PictureItem pictureAt(float x, float y) {
        // Every lookup, and so every drop, also clears the outline.
        dragTarget = null;
        invalidate();
        // From the last child down, so the item drawn on top wins. The action bar is skipped, as
        // it is no PictureItem.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof PictureItem && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return (PictureItem) child;
            }
        }
        return null;
    }

    /** An overlay drawn over the whole canvas; null clears it. */
    public void applyEffect(Bitmap effect) {
        this.effect = effect;
        invalidate();
    }

    /** Drops the items, the effect and the listeners before the editor finishes. */
    public void release() {
        removeAllViews();
        actionBar = null;
        effect = null;
        dragTarget = null;
        canvasListener = null;
        actionListener = null;
        textPanel = null;
        // The static selection would otherwise keep an item of this canvas after it is gone.
        CurrentSelection.selected = null;
    }

    /** One small button with a word for each action of the item. */
    void showActions(ItemView item) {
        if (actionBar == null) {
            actionBar = new LinearLayout(getContext());
            // Added once as a child of the canvas, then reused for every selection.
            addView(actionBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        actionBar.removeAllViews();
        for (final String action : item.actions) {
            Button button = new Button(getContext());
            // SHOWFILTER shows as FILTER and EDITCROP as CROP; CAMERA stays as it is.
            button.setText(action.replaceFirst("SHOW|EDIT", ""));
            button.setTextSize(10);
            // The TextView minimums and the View minimums are separate, so both are zeroed to let
            // the button shrink to its word.
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAction(action);
                    }
                }
            });
            actionBar.addView(button);
        }
        actionBar.setVisibility(VISIBLE);
        // Items added after the bar would otherwise draw over it.
        actionBar.bringToFront();
        if (item instanceof TextItem && textPanel != null) {
            textPanel.bindTextItem((TextItem) item);
        }
    }

    void hideActions() {
        if (actionBar != null) {
            actionBar.setVisibility(GONE);
        }
    }

    /** A touch on the canvas itself, off every item, ends the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (canvasListener != null) {
                canvasListener.onCanvasTouched();
            }
            if (CurrentSelection.selected != null) {
                CurrentSelection.selected.deactivate();
            }
            CurrentSelection.selected = null;
        }
        // Always true, so the canvas gets the rest of the gesture. Items return true as well, so
        // only touches off every item reach here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // After the children, so the effect lies over every item and the drag outline over the
        // effect.
        if (effect != null) {
            canvas.drawBitmap(effect, null, new Rect(0, 0, getWidth(), getHeight()), PictureItem.PAINT);
        }
        if (dragTarget != null) {
            canvas.drawRect(dragTarget.getLeft(), dragTarget.getTop(), dragTarget.getRight(), dragTarget.getBottom(), ItemView.EDGE);
        }
    }

}
