package com.obronor.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

public final class AppUtils {
    public static String savedPath;

    public static void loadBanner(LinearLayout area) {
    }

    public static void showToast(Context context, String msg) {
    }

    public static String timestamp() {
        return null;
    }

    public static String replaceChar(String s, char c) {
        return null;
    }

    public static Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
        return null;
    }

    public static Bitmap loadBitmap(String path) {
        return null;
    }

    public static Bitmap decodeBitmap(Resources res, int resId, int width, int height) {
        return null;
    }

    public static String getSaveDirectory() {
        return null;
    }

    public static void shareImage(Context context, String path) {
    }
}
