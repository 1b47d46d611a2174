/*
 * Stand-in for the cropper library's CropImageView, with the flips that MainEditorActivity calls
 * and the published library lacks: setImageBitmap shows an image, rotateImage rotates it,
 * flipHorizontally and flipVertically flip it, and getCroppedImage returns the part inside the
 * crop frame. The frame starts as the
 * whole image; a finger drags it from inside and resizes it from its edges.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private static final float EDGE = 40;  // touch distance that grabs an edge, view pixels
    private static final float MIN = 20;   // smallest frame side, image pixels

    private Bitmap bitmap;
    private final RectF frame = new RectF(); // in image pixels
    private final Paint paint = new Paint();
    private float scale, left, top;          // image to view
    private float lastX, lastY;
    private boolean moveLeft, moveTop, moveRight, moveBottom;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int x = Math.round(frame.left);
        int y = Math.round(frame.top);
        return Bitmap.createBitmap(bitmap, x, y, Math.round(frame.right) - x, Math.round(frame.bottom) - y);
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        transform(matrix);
    }

    public void flipHorizontally() {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        transform(matrix);
    }

    public void flipVertically() {
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        transform(matrix);
    }

    private void transform(Matrix matrix) {
        if (bitmap != null) {
            setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        fit();
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
        canvas.drawRect(left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale, paint);
    }

    /** Centres the whole image in the view. */
    private void fit() {
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        left = (getWidth() - bitmap.getWidth() * scale) / 2;
        top = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        fit();
        float x = (event.getX() - left) / scale;
        float y = (event.getY() - top) / scale;
        float edge = EDGE / scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveLeft = Math.abs(x - frame.left) < edge;
                moveRight = !moveLeft && Math.abs(x - frame.right) < edge;
                moveTop = Math.abs(y - frame.top) < edge;
                moveBottom = !moveTop && Math.abs(y - frame.bottom) < edge;
                if (!moveLeft && !moveRight && !moveTop && !moveBottom && frame.contains(x, y)) {
                    moveLeft = moveRight = moveTop = moveBottom = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY);
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** Moves the grabbed edges (all four: the whole frame) and keeps the frame on the image. */
    private void drag(float dx, float dy) {
        if (moveLeft && moveRight) {
            dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
        }
        if (moveTop && moveBottom) {
            dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
        }
        if (moveLeft) {
            frame.left = Math.max(0, moveRight ? frame.left + dx : Math.min(frame.left + dx, frame.right - MIN));
        }
        if (moveRight) {
            frame.right = Math.min(bitmap.getWidth(), moveLeft ? frame.right + dx : Math.max(frame.right + dx, frame.left + MIN));
        }
        if (moveTop) {
            frame.top = Math.max(0, moveBottom ? frame.top + dy : Math.min(frame.top + dy, frame.bottom - MIN));
        }
        if (moveBottom) {
            frame.bottom = Math.min(bitmap.getHeight(), moveTop ? frame.bottom + dy : Math.max(frame.bottom + dy, frame.top + MIN));
        }
    }
}
