/*
 * Runs the app's home menu: it picks a layout from StartActivity.firstLaunch, records screen scale
 * factors, loads a banner and launches each feature from its button. Image input comes from a
 * custom multi-pick action or a camera capture written to a timestamped file, and onActivityResult
 * routes the returned paths by request code to the collage or cover editor, using the API-11
 * variant where available. cameraImageFile links onOpenCamera to the camera result and is saved
 * across recreation. The back key first closes an open panel or tracker, and otherwise needs a
 * double press to exit.
 */
package com.obronor.fotosart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.tracker.AnalyticsTracker;
import com.obronor.lib.tracker.DefaultTracker;
import com.obronor.lib.utils.AppUtils;
import com.obronor.main.MainCollage11Activity;
import com.obronor.main.MainCollageActivity;
import com.obronor.main.MainCover11Activity;
import com.obronor.main.MainCoverActivity;
import com.obronor.main.MainFreArt11Activity;
import com.obronor.main.MainFreArtActivity;
import com.obronor.photogrid.R;

import java.io.File;

public class MenuActivity extends Activity {
    /**
     * Request code for the multi-pick intent, whose paths go to the collage editor; request code 0
     * is the camera capture and 2 goes to the cover editors.
     */
    public final static int FILE_CHOOSER_RESULT_CODE = 1;

    public static float scaleX = 1.0f;

    public static float scaleY = 1.0f;

    /**
     * Target of the camera capture, set by onOpenCamera before the camera starts and checked when
     * request code 0 returns.
     */
    File cameraImageFile = null;

    /**
     * Event time of the last back press that showed the exit toast; it starts at 0, so a first
     * press well after boot shows the toast.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (StartActivity.firstLaunch) {
            setContentView(R.layout.activity_menu);
        } else {
            setContentView(R.layout.activity_menu_en);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scale of the screen against a 320 x 480 base, rewritten on each onCreate; a 720 x 1280
        // display gives scaleX 2.25 and scaleY about 2.67.
        MenuActivity.scaleX = ((float) dm.widthPixels) / 320f;
        MenuActivity.scaleY = ((float) dm.heightPixels) / 480f;

        // Gọi Banner của ADMOB
        LinearLayout adViewArea = (LinearLayout) this.findViewById(R.id.adViewArea);
        AppUtils.loadBanner(adViewArea);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        int keyCodes = event.getKeyCode();
        switch (keyCodes) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    // Back is handled in layers: an open panel is hidden first, then a showing
                    // tracker that is not a DefaultTracker, and the double-press exit applies only
                    // when neither is showing.
                    if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
                        PanelHolder.openPanel.hide();
                    } else if (AnalyticsTracker.instance != null && AnalyticsTracker.instance.isShowing()
                            && !(AnalyticsTracker.instance instanceof DefaultTracker)) {
                        AnalyticsTracker.instance.hide();
                    } else {
                        // Two presses must fall within 2000 ms: a press at 10000 shows the toast
                        // and stores 10000; a second with down time 11500 finishes the activity,
                        // while one at 12500 shows the toast again and stores the new time.
                        if (event.getDownTime() - lastBackPressTime < 2000) {
                            this.finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT)
                                    .show();
                            lastBackPressTime = event.getEventTime();
                        }
                        handled = true;
                    }
                }
            default:
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // All branches share one try, so any exception, such as a null cameraImageFile, is caught
        // and the menu stays open.
        try {
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {

                    // cameraImageFile is set by onOpenCamera, and kept by onSaveInstanceState if
                    // the activity is recreated while the camera is open.
                    if (cameraImageFile.exists()) {
                        // The camera wrote to the EXTRA_OUTPUT file, so its single path goes under
                        // the same all_path key the picker uses.
                        Intent intent = new Intent(this, MainCollageActivity.class);
                        intent.putExtra("all_path", new String[] {
                            cameraImageFile.getPath()
                        });
                        startActivity(intent);
                    }
                }
            }
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {

                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        // The picker returns its selection as a string array under all_path;
                        // without it a toast is shown instead of opening an editor.
                        final String[] allResultPath = data.getStringArrayExtra("all_path");
                        if (allResultPath != null) {
                            if (Build.VERSION.SDK_INT >= 11)
                            {
                                Intent intent = new Intent(MenuActivity.this, MainCollage11Activity.class);
                                intent.putExtra("all_path", allResultPath);
                                startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(MenuActivity.this, MainCollageActivity.class);
                                intent.putExtra("all_path", allResultPath);
                                startActivity(intent);
                            }
                        } else {
                            AppUtils.showToast(getBaseContext(), "Can't open pictures from SD card!");
                        }
                    }
                }
            }
            // Takes the same all_path array as the picker result but opens the cover editor chosen
            // by API level.
            if (requestCode == 2) {
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        String[] allResultPath = data.getStringArrayExtra("all_path");
                        if (allResultPath != null) {
                            if (Build.VERSION.SDK_INT >= 11)
                            {
                                Intent intent = new Intent(MenuActivity.this, MainCover11Activity.class);
                                intent.putExtra("all_path", allResultPath);
                                startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(MenuActivity.this, MainCoverActivity.class);
                                intent.putExtra("all_path", allResultPath);
                                startActivity(intent);
                            }
                            Intent intent = new Intent(this, MainCoverActivity.class);
                            intent.putExtra("all_path", allResultPath);
                            startActivity(intent);
                        } else {
                            AppUtils.showToast(getBaseContext(), "Can't open pictures from SD card!");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.toString();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImageFile != null) outState.putString("cameraImageFile", cameraImageFile.getPath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getString("cameraImageFile") != null) cameraImageFile = new File(savedInstanceState.getString("cameraImageFile"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onTapMasterCollage(View view) {

        // As in the result handlers, API level 11 and above get the 11 variant of the editor.
        if (Build.VERSION.SDK_INT >= 11)
        {
        	startActivity(new Intent(MenuActivity.this, MainFreArt11Activity.class));
        }
        else
        {
        	startActivity(new Intent(MenuActivity.this, MainFreArtActivity.class));
        }
    	
    }

    public void onTapOnlineFrames(View view) {
        // A launch failure is caught and ignored, so the tap then does nothing.
        try {
            Intent intent = new Intent(this, FramesActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void onOpenMagCover(View view) {
        try {
            startActivity(new Intent(this, MagCoverActivity.class));
        } catch (Exception ex) {
        }
    }

    public void onClickShowAbout(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        this.startActivity(intent);
    }

    public void onClickShapeCollage(View view) {
        try {
            // This and onOpenGallery send the same custom pic.ACTION_MULTIPLE_PICK action with
            // FILE_CHOOSER_RESULT_CODE; if no activity answers it, the exception is swallowed.
            final Intent galleryIntent = new Intent("pic.ACTION_MULTIPLE_PICK");
            startActivityForResult(galleryIntent, FILE_CHOOSER_RESULT_CODE);
        } catch (Exception e) {
        }
    }

    public void onOpenCamera(View v) {
        try {
            // Photos go to a Camera folder at the external storage root; mkdirs returns false when
            // the folder already exists, and that result is ignored.
            final File photoDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Camera/");
            photoDirectory.mkdirs();
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The file name is AppUtils.timestamp passed through replaceChar for '-', '_' and ':',
            // then trimmed.
            String timeStamp = AppUtils.timestamp();
            timeStamp = AppUtils.replaceChar(timeStamp, '-');
            timeStamp = AppUtils.replaceChar(timeStamp, '_');
            timeStamp = AppUtils.replaceChar(timeStamp, ':');
            timeStamp = timeStamp.trim();

            // Set before the camera starts, since request code 0 in onActivityResult reads it.
            cameraImageFile = new File(photoDirectory.toString() + "/" + timeStamp + ".jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
            startActivityForResult(intent, 0);

        } catch (Exception e) {
        }
    }

    public void onOpenGallery(View v) {
        try {
            final Intent galleryIntent = new Intent("pic.ACTION_MULTIPLE_PICK");
            startActivityForResult(galleryIntent, FILE_CHOOSER_RESULT_CODE);
        } catch (Exception e) {
        }
    }

    public void onOpenMoreApp(View v) {
        try {
            // Opens a Play Store developer page; if no app can view it, ActivityNotFoundException
            // is caught and nothing happens.
            Intent moreAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
            startActivity(moreAppIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void onOpenLikeApp(View v) {
        Intent likeAppItent;
        try {
            // The store listing address is built from this app's own package name.
            likeAppItent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
            startActivity(likeAppItent);
        } catch (ActivityNotFoundException e) {
        }

    }
}
