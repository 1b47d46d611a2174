package com.mylib.gallery;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the device's pictures (jpg and png files) under external storage, for the tool panel's
 * gallery and for PickerActivity.
 */
public final class PictureFinder {

    private PictureFinder() {
    }

    /**
     * The folders that hold pictures, each before its subfolders. Hidden folders (such as
     * .thumbnails) are skipped.
     */
    public static List<File> folders() {
        List<File> found = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), found);
        return found;
    }

    private static void collect(File folder, List<File> found) {
        // A folder is listed only when it holds a picture itself; its subfolders are searched
        // either way.
        if (!pictures(folder).isEmpty()) {
            found.add(folder);
        }
        for (File file : sorted(folder)) {
            // A folder whose name starts with a dot is skipped, together with everything below it.
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                collect(file, found);
            }
        }
    }

    /**
     * The paths of the pictures in one folder, by name.
     */
    public static List<String> pictures(File folder) {
        List<String> paths = new ArrayList<String>();
        for (File file : sorted(folder)) {
            // Lower-cased so .JPG and .Png match too.
            String name = file.getName().toLowerCase();
            if (file.isFile()
                && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable path or a non-folder; both count as empty.
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
