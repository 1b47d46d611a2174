/*
 * Lets the user crop, rotate and flip one image, then either save the crop or hand it back. The
 * image comes from the static sharedBitmap when another screen set it; otherwise a picker is
 * started with action "pic.ACTION_PICK", and the file named by its "single_path" extra is loaded.
 * In onDoneCrop, a picked image is written as a JPEG to external storage by SaveTask on a
 * background thread. A handed-in image instead replaces sharedBitmap and the activity returns
 * RESULT_OK. An interstitial is requested only when StartActivity.adLoaded is true, and it is
 * shown after a save once it has loaded.
 */
package com.obronor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obronor.fotosart.StartActivity;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.photogrid.R;
import com.edmodo.cropper.CropImageView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MainEditorActivity extends Activity {
	/**
	 * Main Crop app
	 */

	public static Bitmap sharedBitmap = null;
	File outputFile = null;
	private InterstitialAd interstitialAd;
	/**
	 * Set to true by the interstitial's listener and read in showSaveResult. It is separate from
	 * StartActivity.adLoaded, which only decides whether an interstitial is requested at all.
	 */
	private boolean adLoaded = false;

	/**
	 * Set only in onCreate. It picks between saving to storage and returning to the caller in
	 * onDoneCrop, so a later onOpenGallery pick keeps the mode chosen at start.
	 */
	boolean fromGallery = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editor);

		try {
			// With no handed-in image, the picker starts with request code 0. Cancelling that
			// first pick closes the editor, since there is nothing to edit.
			if (MainEditorActivity.sharedBitmap == null) {
				fromGallery = true;
				Intent pintent = new Intent(
						"pic.ACTION_PICK");
				startActivityForResult(pintent, 0);
			} else {
				fromGallery = false;
				CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
				mImageViewMainCrop.setImageBitmap(sharedBitmap);

			}
		} catch (Exception e) {
		}

		AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));
		// When the server check did not report TRUE, interstitialAd stays null and adLoaded stays
		// false, so no ad is ever shown here.
		if (StartActivity.adLoaded) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));
			interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					adLoaded = true;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {

				}

			});
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
					.build();
			interstitialAd.loadAd(adRequest);
		}

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		try {
			// Code 0 is the first pick, so a cancel or missing data finishes the activity. Code 1,
			// from onOpenGallery, keeps the current image on cancel.
			if (resultCode == RESULT_CANCELED && requestCode == 0) {
				finish();
			} else if (requestCode == 1 || requestCode == 0) {
				if (data != null && resultCode == RESULT_OK) {
					String imgPath = data.getStringExtra("single_path");
					WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
					Display display = windowManager.getDefaultDisplay();

					// The display width is passed as both bounds. For example, a 1080-pixel-wide
					// screen gives 1080 by 1080.
					Bitmap resultBitmap = AppUtils.loadScaledBitmap(imgPath,
							display.getWidth(), display.getWidth());

					// A null bitmap means the picked file could not be loaded. The dialog cannot
					// be cancelled, and its only button closes the editor.
					if (resultBitmap != null) {
						MainEditorActivity.sharedBitmap = resultBitmap;
						CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
						mImageViewMainCrop.setImageBitmap(resultBitmap);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("Stop!");
						builder.setMessage("Can't open pictures from SD card!");
						builder.setCancelable(false).setPositiveButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										MainEditorActivity.this.finish();
									}
								});
						builder.create().show();
					}
				} else {
					if (requestCode == 0) {
						finish();
					}
				}
			}
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Saves sharedBitmap as a JPEG in the folder named by R.string.saveSdcard under external
	 * storage. The saved flag carries the outcome from the background thread to onPostExecute on
	 * the UI thread.
	 */
	private class SaveTask extends AsyncTask<String, Void, Void> {
		LoadingDialog progressDialog;
		Bitmap bitmap;
		File outputDir;
		boolean saved = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog = new LoadingDialog(MainEditorActivity.this,
						"Saving ...");
				progressDialog.show();
			} catch (Exception e) {

			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The work starts 2 seconds late, so the saving dialog stays up at least that
				// long.
				Thread.sleep(2000);
				bitmap = MainEditorActivity.sharedBitmap;
				String sdPath = Environment.getExternalStorageDirectory()
						.toString();
				outputDir = new File(sdPath + "/"
						+ getString(R.string.saveSdcard) + "/");
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}

				// The file name comes from the timestamp text. If two saves produce the same text,
				// createNewFile leaves the existing file and FileOutputStream overwrites it.
				String timeStamp = AppUtils.timestamp();
				timeStamp = AppUtils.replaceChar(timeStamp, '-');
				timeStamp = AppUtils.replaceChar(timeStamp, '_');
				timeStamp = AppUtils.replaceChar(timeStamp, ':');
				timeStamp = timeStamp.trim();

				String imageFileName = timeStamp + ".jpg";
				// This path is recorded before writing, so it is set even when the write later
				// fails.
				AppUtils.savedPath = sdPath + "/" + getString(R.string.saveSdcard)
						+ "/" + imageFileName; // remember the saved image path

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// A null crop makes compress throw. The catch then marks the save as failed, and
				// the failure toast is shown.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				bytes.close();
				File imageFile = new File(outputDir, imageFileName);
				imageFile.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(imageFile);
				// The finally block closes the file even when the write throws.
				try {
					outputStream.write(bytes.toByteArray());
				} finally {
					outputStream.close();
				}
				// let the media scanner index the new file
				String[] imagesPaths = new String[1];
				imagesPaths[0] = sdPath + "/" + getString(R.string.saveSdcard)
						+ "/" + imageFileName;
				String[] mimeTypes = new String[] { "image/*" };
				// No completion callback is given, so indexing is not waited for.
				MediaScannerConnection.scanFile(MainEditorActivity.this,
						imagesPaths, mimeTypes, null);

				saved = true;
			} catch (Exception e) {
				e.toString();
				saved = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showSaveResult(result);
		}

		/**
		 * Runs on the UI thread. The ad is shown before the toast, and any exception here is
		 * swallowed.
		 */
		protected void showSaveResult(Void result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
				// interstitialAd is non-null here, because the listener that sets adLoaded is attached
				// only after interstitialAd is created.
				if (MainEditorActivity.this.adLoaded)
					interstitialAd.show();

				if (!saved) {
					showToast("Image can't saved, Please try later");
				} else {

					showToast("Photo saved on your device.");
				}

				System.gc();
			} catch (Exception e) {

			}
		}
	}

	public void onDoneCrop(View view) {
		try {
			// For a picked image, the editor saves the crop to storage. For a handed-in image,
			// the crop replaces sharedBitmap, or the old one is kept if the crop is null, and
			// RESULT_OK is returned with no data.
			if (fromGallery) {
				// In picked mode the crop goes into sharedBitmap first, because SaveTask reads its
				// bitmap from there.
				sharedBitmap = ((CropImageView) findViewById(R.id.mImageViewMainCrop)).getCroppedImage();
				new SaveTask().execute();
			} else {
				CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
				Bitmap resultBitmap = mImageViewMainCrop.getCroppedImage();
				if (resultBitmap != null) {
					sharedBitmap = resultBitmap;
				}
				Intent intent = null;
				// Callers get no data intent and must read sharedBitmap for the result.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rotation and flips are ignored while the crop view is not visible.
	 */
	public void onRotateLeft(View view) {
		CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
		if (mImageViewMainCrop.getVisibility() == View.VISIBLE)
			mImageViewMainCrop.rotateImage(-90);

	}

	public void onRotateRight(View view) {
		CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
		if (mImageViewMainCrop.getVisibility() == View.VISIBLE)
			mImageViewMainCrop.rotateImage(90);
	}

	public void onFlip1(View view) {
		CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
		if (mImageViewMainCrop.getVisibility() == View.VISIBLE)
			mImageViewMainCrop.flipHorizontally();
	}

	public void onFlip2(View view) {
		CropImageView mImageViewMainCrop = (CropImageView) findViewById(R.id.mImageViewMainCrop);
		if (mImageViewMainCrop.getVisibility() == View.VISIBLE)
			mImageViewMainCrop.flipVertically();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * A pick made here comes back with request code 1 and replaces the shown image. The
	 * save-or-return choice still follows fromGallery.
	 */
	public void onOpenGallery(View v) {
		try {
			Intent i = new Intent("pic.ACTION_PICK");
			startActivityForResult(i, 1);

		} catch (Exception e) {

		}
	}

	/**
	 * Uses the long duration, so the save result stays on screen longer.
	 */
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
