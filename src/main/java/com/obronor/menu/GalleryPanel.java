package com.obronor.menu;

import android.content.Context;

import com.mylib.gallery.PictureFinder;
import com.obronor.lib.utils.AppUtils;

import java.io.File;
import java.util.List;

/**
 * The device's picture folders, then the pictures of the folder tapped. A picture is tapped to
 * pick its path, or dragged out as a Bitmap.
 */
public class GalleryPanel extends StripPanel {

    private File folder;

    public GalleryPanel(Context context, float x, float y, float w, float h) {
        super(context, x, y, w, h);
        showFolders();
    }

    public boolean canGoBack() {
        // True only while a folder's pictures are listed.
        return folder != null;
    }

    public void goBack() {
        showFolders();
        // Also makes this panel the visible one among its siblings.
        show();
    }

    private void showFolders() {
        folder = null;
        clear();
        for (File found : PictureFinder.folders()) {
            List<String> pictures = PictureFinder.pictures(found);
            // Each folder's thumbnail is its first picture, at cell size, tagged with the File so
            // a tap opens it.
            addCell(AppUtils.loadScaledBitmap(pictures.get(0), thumbSize, thumbSize), found.getName(), found);
        }
    }

    /**
     * A folder (tagged by its File) opens; a picture (tagged by its path) is picked.
     */
    @Override
    void tapped(Object tag) {
        if (tag instanceof File) {
            folder = (File) tag;
            clear();
            for (String path : PictureFinder.pictures(folder)) {
                addCell(AppUtils.loadScaledBitmap(path, thumbSize, thumbSize), null, path);
            }
            // Listeners hear of the opened folder by its path, after its cells are built.
            galleryListener.onGalleryReset(folder.getPath());
        }
        else {
            galleryListener.onImageSelected((String) tag);
        }
    }

    /**
     * A picture is dragged as a Bitmap about the screen's width; a folder is not dragged.
     */
    @Override
    Object dragItem(Object tag) {
        if (tag instanceof File) {
            return null;
        }
        // Decoded at a power-of-two reduction that still covers the screen's width both ways: a
        // 4000x3000 photo on a 1080-pixel-wide screen comes out 2000x1500.
        int width = getResources().getDisplayMetrics().widthPixels;
        return AppUtils.loadScaledBitmap((String) tag, width, width);
    }
}
