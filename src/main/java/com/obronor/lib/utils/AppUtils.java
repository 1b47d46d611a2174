package com.obronor.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers of the screens: banner, toast, names, bitmap decoding, the save folder and
 * sharing.
 */
public final class AppUtils {
    /** The image the editors saved last; ShareActivity shows, shares and deletes it. */
    public static String savedPath;

    public static void loadBanner(LinearLayout area) {
        // The banner goes at the end of the area's children.
        area.addView(new AdView(area.getContext()));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** For example 2024-05-01_13:45:10; callers strip '-', '_' and ':' to make a file name. */
    public static String timestamp() {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(new Date());
    }

    /** Removes every c from s. */
    public static String replaceChar(String s, char c) {
        // Every occurrence is removed, not only the first.
        return s.replace(String.valueOf(c), "");
    }

    /** Decodes the file at a power-of-two reduction that still covers reqWidth x reqHeight. */
    public static Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        sampleSize(options, reqWidth, reqHeight);
        // The same options, now with inSampleSize set and bounds-only off, decode the pixels.
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeBitmap(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        sampleSize(options, width, height);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** Turns bounds-only options into decoding ones with the largest fitting inSampleSize. */
    private static void sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        // Doubles while both halved sides still reach the request: 4000x3000 for 1000x1000 gives
        // 2, a 2000x1500 bitmap, since 4 would leave 750 rows.
        while (options.outWidth / (sample * 2) >= reqWidth
                && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
    }

    /** The app's folder in the public Pictures directory, created if missing; ends with '/'. */
    public static String getSaveDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PhotoGrid");
        dir.mkdirs();
        // The trailing '/' lets callers append a file name directly.
        return dir.getPath() + "/";
    }

    /** Offers the image to every app that takes one. */
    public static void shareImage(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Declared as JPEG whatever the file holds.
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, "Share image"));
    }
}
