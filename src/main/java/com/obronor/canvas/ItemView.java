package com.obronor.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Common base of the items on a canvas: the one last touched is CurrentSelection.selected.
 * One finger moves the item, two fingers scale it.
 */
public abstract class ItemView extends View {
    /** The edge of the selected item and of the item a drag would land on. */
    static final Paint EDGE = new Paint();

    static {
        EDGE.setStyle(Paint.Style.STROKE);
        EDGE.setStrokeWidth(4);
        EDGE.setColor(Color.rgb(255, 140, 0));
    }

    /** The action ids the item offers while selected. */
    final String[] actions;
    private boolean active = false;
    private float lastX, lastY, lastSpacing;

    public ItemView(Context context, String... actions) {
        super(context);
        this.actions = actions;
    }

    public boolean isActive() {
        return active;
    }

    /** Makes this the selected item and shows its actions on its canvas. */
    void activate() {
        // The old item is deactivated first, so only one item is active at a time.
        if (CurrentSelection.selected != null && CurrentSelection.selected != this) {
            CurrentSelection.selected.deactivate();
        }
        CurrentSelection.selected = this;
        active = true;
        // The cast below needs the item to be a child of an ItemCanvas, so activate only after
        // addView.
        invalidate();
        ((ItemCanvas) getParent()).showActions(this);
    }

    public void deactivate() {
        active = false;
        invalidate();
        // An item of a canvas already replaced has no parent any more.
        if (getParent() instanceof ItemCanvas) {
            ((ItemCanvas) getParent()).hideActions();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture: the first two-finger event only records the spacing.
            lastSpacing = 0;
            activate();
        } else if (event.getPointerCount() > 1) {
            float spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (lastSpacing > 0) {
                // Example: fingers 200 px apart, then 300, scale the item by 1.5.
                scaleBy(spacing / lastSpacing);
            }
            lastSpacing = spacing;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Back to one finger, so a later second finger starts from a fresh spacing.
            lastSpacing = 0;
            // Raw screen coordinates, since getX would shift as the item itself moves.
            moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        // Recorded on every event, so each move is the distance since the last one.
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }

    /** A free item moves on its canvas; a photo cell moves its photo instead. */
    void moveBy(float dx, float dy) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
        place(this, p.leftMargin + dx, p.topMargin + dy, p.width, p.height);
    }

    /** A free item grows or shrinks about its centre. */
    void scaleBy(float factor) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Example: width 200, factor 1.5: left moves by -50 and width becomes 300, so the centre
        // stays.
        place(this, p.leftMargin + p.width * (1 - factor) / 2, p.topMargin + p.height * (1 - factor) / 2,
                p.width * factor, p.height * factor);
    }

    abstract void drawItem(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        drawItem(canvas);
        if (active) {
            // Drawn after the item, so the edge is on top.
            canvas.drawRect(0, 0, getWidth(), getHeight(), EDGE);
        }
    }

    /** Sets v's size and its offset in its parent, keeping the parent's kind of LayoutParams. */
    static void place(View v, float x, float y, float w, float h) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // A view with no params yet gets new ones.
        if (p == null) {
            p = new ViewGroup.MarginLayoutParams(0, 0);
        }
        // Cast to int, so fractions of a pixel are dropped.
        p.width = (int) w;
        p.height = (int) h;
        p.leftMargin = (int) x;
        p.topMargin = (int) y;
        v.setLayoutParams(p);
    }
}
