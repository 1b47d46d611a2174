/*
 * Shows a photo over a background image and lets the user rub the photo away with a finger.
 * DrawView turns touch events into a smoothed Path, kept in the activity's path field, and each
 * redraw paints the background, copies the photo into an off-screen buffer, clears the path's
 * stroke out of it and draws the buffer on top. After the first redraw the photo reference points
 * at the buffer, so erased areas carry over from one stroke to the next. onCreate builds the view
 * and adds it to the layout container.
 */
package com.az.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obronor.lib.utils.AppUtils;
import com.obronor.photogrid.R;

public class MainActivity extends Activity {

    class DrawView extends View {

        int        gridSizeX        = 100;
        int        gridSizeY        = 100;

        Bitmap     backgroundBitmap = AppUtils.decodeBitmap(getResources(), R.drawable.demo2, 640, 960);
        Bitmap     photoBitmap      = AppUtils.decodeBitmap(getResources(), R.drawable.demo, 640, 960);

        /**
         * Same size as the photo and ARGB_8888, so pixels cleared by the eraser become fully
         * transparent and let the background show through.
         */
        Bitmap     drawBuffer       = Bitmap.createBitmap(photoBitmap.getWidth(),
                                                photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas     bufferCanvas     = new Canvas(drawBuffer);
        Paint      eraserPaint;
        private float lastY;
        private float lastX;

        public DrawView(Context context) {
            super(context);
            // path is the activity's field, shared by the touch handlers and onDraw.
            path = new Path();
            eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLEAR mode zeroes every pixel the stroke covers instead of painting a colour; the 40
            // px stroke with a 10 px normal blur gives the cut a soft edge.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setColor(Color.TRANSPARENT);
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setStrokeWidth(40);
            eraserPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        }

        private void touchDown(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        private void touchMove(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            // Moves under 4 px on both axes are skipped, which keeps tiny jitters out of the path.
            if (dx >= 4 || dy >= 4) {
                // The previous point is the control point and the midpoint is the end, which
                // smooths the curve: from (0,0), a move to (10,6) ends the curve at (5,3).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
            }
        }

        private void touchUp() {
            path.lineTo(lastX, lastY);
            // Reset right after the line, so between strokes the path is empty and the next redraw
            // clears nothing new.
            path.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDown(x, y);
                    invalidate();

                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    invalidate();

                    break;
                case MotionEvent.ACTION_UP:
                    touchUp();
                    invalidate();
                    break;

                default:
                    break;
            }
            // Returning true for every event keeps the MOVE and UP events of the gesture coming to
            // this view.
            return true;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            // Erase the current path out of the photo layer, then show it over the background
            bufferCanvas.drawBitmap(photoBitmap, 0, 0, null);
            bufferCanvas.drawPath(path, eraserPaint);
            canvas.drawBitmap(drawBuffer, 0, 0, null);
            // From here on the buffer is copied onto itself each frame, so what earlier strokes
            // erased is never restored.
            photoBitmap = drawBuffer;
        }

    }

    private Path path;
    private Paint paint;
    DrawView     drawView;
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // DrawView's constructor assigns the activity's path field, so the view must exist before
        // any touch or draw uses it.
        drawView = new DrawView(this);
        container = (RelativeLayout) findViewById(R.id.Rel);
        container.addView(drawView);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(android.R.color.holo_green_dark));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);
    }

}
