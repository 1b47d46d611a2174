package com.mylib.gallery;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/**
 * Pick, drag and drop from the content panels of the tool panel. onDragStart always comes before
 * onDragMove and onDrop.
 */
public interface GalleryListener {
    void onImageSelected(String path);

    void onGalleryReset(String path);

    void onDragStart(Bitmap preview);

    void onDragMove(Bitmap preview, MotionEvent event);

    /**
     * Ends a drag; item is the dragged object, event the point where it was released.
     */
    void onDrop(Object item, MotionEvent event);
}
