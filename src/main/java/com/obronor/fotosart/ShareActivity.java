/*
 * Shows the image stored at AppUtils.savedPath and offers ways to keep or send it. Saving
 * re-encodes the decoded bitmap into a new timestamped JPEG in the save directory and asks the
 * media scanner to index it; the generic share is handed to AppUtils.shareImage. App-specific
 * sharing runs in ShareTask, which filters ACTION_SEND targets by name in shareToApp and reports
 * through shareSucceeded. progressDialog is shared by the save and share flows, and leaving with
 * back deletes the file at savedPath.
 */
package com.obronor.fotosart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.photogrid.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

    /**
     * Decoded once from savedPath in onCreate; the save button compresses this copy, not the file.
     */
    Bitmap bitmap = null;
    String shareUrl;

    /**
     * Written by shareToApp on the worker thread and read in onPostExecute to decide whether to
     * show the install hint.
     */
    Boolean shareSucceeded = false;

    /**
     * Shared by the save flow and ShareTask; each replaces it with a new dialog, and onDestroy
     * dismisses whichever is current.
     */
    LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_share);

        LinearLayout adViewArea = (LinearLayout) this.findViewById(R.id.adViewArea);
        AppUtils.loadBanner(adViewArea);
        // Store listing for this package, sent as the text part of each targeted share.
        shareUrl = "https://play.google.com/store/apps/details?id=" + this.getPackageName();

        // decode image
        bitmap = AppUtils.loadBitmap(AppUtils.savedPath);

        // show bitmap to the Interface
        ImageView img = (ImageView) findViewById(R.id.imageView1);
        img.setImageBitmap(bitmap);

    }

    @Override
    public void onBackPressed() {

        try {
            // Leaving deletes the image at savedPath, and only after a successful delete is the
            // path rescanned so the media store can drop it; finish is then called instead of the
            // default back handling.
            File file = new File(AppUtils.savedPath);      
            if(file.exists()){            
                if (file.delete()){              
                    Log.i("XAO", "Image deleted.");              
                    MediaScannerConnection.scanFile(this, new String[]{AppUtils.savedPath}, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showToast(String msg) {
        Toast.makeText(ShareActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    public void ShareTwitterOnclick(View v) {
        // Twitter and Instagram are checked by package before sharing; Facebook and email rely on
        // shareToApp finding a matching target.
        if (isAppInstalled("com.twitter.android")) {
            new ShareTask().execute("twitter");
        } else {
            showToast("Install Twitter to share your image");
        }
    }

    public void ShareFbOnclick(View v) {
        new ShareTask().execute("facebook");
    }

    public void ShareIntagramOnclick(View v) {
        if (isAppInstalled("com.instagram.android")) {
            new ShareTask().execute("instagram");
        } else {
            showToast("Install Instagram to share your image");
        }
    }

    /**
     * Checks if a particular app is installed within the device
     * 
     * @param uri
     *            The package name of the app to check
     * @return a boolean to express if that app is installed or not
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // Only whether this throws matters; the returned info is not used.
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void ShareEmailOnclick(View v) {
        new ShareTask().execute("gmail");
    }

    public void SaveGalleryOnclick(View v) {
        try {
            progressDialog = new LoadingDialog(ShareActivity.this, "Saving ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {

        }

        // new Handler() binds to the UI thread, so the dialog is drawn first and the compression
        // and file write run on that thread 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                try {
                    String timeStamp = AppUtils.timestamp();

                    timeStamp = AppUtils.replaceChar(timeStamp, '-');
                    timeStamp = AppUtils.replaceChar(timeStamp, '_');
                    timeStamp = AppUtils.replaceChar(timeStamp, ':');
                    timeStamp = timeStamp.trim();
                    String imageFileName = timeStamp + ".jpg";
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 100 gives the largest JPEG, and the whole encoded image is held in
                    // memory before it is written.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                    bytes.close();

                    File imageFile = new File(AppUtils.getSaveDirectory(), imageFileName);

                    // The result is ignored; FileOutputStream truncates an existing file of the
                    // same name.
                    imageFile.createNewFile();

                    FileOutputStream outputStream = new FileOutputStream(imageFile);

                    try {
                        outputStream.write(bytes.toByteArray());
                    } finally {
                        outputStream.close();
                    }

                    // The scan path joins folder and name with no separator, so it only matches
                    // the saved file when getSaveDirectory ends with a slash.
                    String[] filePath = {
                        AppUtils.getSaveDirectory() + imageFile.getName()
                    };
                    String[] fileType = {
                        "image/*"
                    };
                    MediaScannerConnection.scanFile(ShareActivity.this, filePath, fileType, null);
                    // The message names the Environment.DIRECTORY_PICTURES constant, not the
                    // folder from getSaveDirectory.
                    showToast("Photo saved to phone storage or SD card (" + Environment.DIRECTORY_PICTURES + ")");

                } catch (Exception e) {
                    // Any failure, including a null bitmap, ends here, and the dialog is still
                    // dismissed after it.
                    showToast("Image can't share, Please try later");
                }
                progressDialog.dismiss();
            }
        }, 2000);

    }

    public void SaveMoreOnclick(View v) {

        AppUtils.shareImage(ShareActivity.this, AppUtils.savedPath);
    }

    /**
     * Lists every activity accepting an image/jpeg ACTION_SEND and keeps those whose package or
     * class name, lowercased, contains appName; for gmail, a package containing gmail is kept. The
     * first kept intent leads the chooser and the rest become EXTRA_INITIAL_INTENTS.
     */
    private void shareToApp(String appName, String imagePath, String shareUrl) {
        try {
            Intent intent;
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("image/jpeg");
                    if (info.activityInfo.packageName.toLowerCase().contains(appName)
                            || info.activityInfo.name.toLowerCase().contains(appName)) {

                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                        targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                        targetedShareIntent.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShareIntent);

                    }
                }
                // With no match the list is empty, remove(0) throws IndexOutOfBoundsException, and
                // the catch sets shareSucceeded false so onPostExecute shows the install hint.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                startActivity(chooserIntent);
                shareSucceeded = true;
            }
        } catch (Exception e) {
            shareSucceeded = false;
        }
    }

    // ASYNCTASK FOR SHARING IMAGES AFTER SAVING IT
    private class ShareTask extends AsyncTask<String, Void, Void> {
        Context context = ShareActivity.this;

        String appName;

        /**
         * Runs on the UI thread, so the dialog is up before doInBackground starts.
         */
        protected void onPreExecute() {

            super.onPreExecute();

            try {
                progressDialog = new LoadingDialog(context, "Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();

            } catch (Exception e) {
            }
        }

        /**
         * After a one-second sleep the parameter, one of twitter, gmail, instagram or facebook,
         * picks the share target, and appName keeps it for the toast.
         */
        protected Void doInBackground(String... params) {
            try {
                Thread.sleep(1000);
                if (params[0].toString().equals("twitter")) {
                    appName = "twitter";

                    shareToApp("twitter", AppUtils.savedPath.toString(), shareUrl);

                } else if (params[0].toString().equals("gmail")) {
                    appName = "gmail";
                    shareToApp("gmail", AppUtils.savedPath.toString(), shareUrl);

                } else if (params[0].toString().equals("instagram")) {
                    appName = "instagram";
                    shareToApp("instagram", AppUtils.savedPath.toString(), shareUrl);

                } else if (params[0].toString().equals("facebook")) {

                    appName = "facebook";

                    shareToApp("facebook", AppUtils.savedPath.toString(), shareUrl);
                }
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Back on the UI thread: closes the dialog and, if no chooser was started, asks the user
         * to install the app.
         */
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                progressDialog.dismiss();
                if (shareSucceeded == false) {
                    showToast("Install " + appName + " to share your image");
                }
            } catch (Exception e) {

            }
        }

    }

    @Override
    protected void onDestroy() {

        // The dialog closes with its window, so a save still waiting to run finds it closed.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
        System.gc();
    }

}
