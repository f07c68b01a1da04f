/*
 * Lets the user crop an image to a square and returns it to the hosting activity. The activity's
 * intent supplies the source under source_uri, which is downloaded first if it resolves to a URL,
 * and the destination file under output_uri. The image is decoded and rotated on a computation
 * thread, then shown as a preview scaled to the screen while the full-size bitmap is kept for the
 * crop. The crop button crops and writes a JPEG on a background thread, then finishes the activity
 * with RESULT_OK, or with RESULT_CANCELED if anything fails. The views bound in onViewBind must
 * already be set when onViewCreated runs, because it configures cropImageView and builds the state
 * controller from them.
 */
package com.ixtavex.ypos.terminal.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.ui.ContentUtils;
import com.ixtavex.ypos.terminal.common.ui.PhotoUtils;
import com.ixtavex.ypos.terminal.common.ui.UriUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.views.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CropPhotoFragment extends BaseFragment {

	AppCompatButton cropButton;

	CropImageView cropImageView;

	View loadingUi;

	View contentUi;

	View errorUi;

	TextView errorLabel;

	private UiStateController stateSwitcher;

	public static CropPhotoFragment newInstance() {
		CropPhotoFragment fragment = new CropPhotoFragment();
		Bundle args = new Bundle();
		args.putInt("layoutIdArg", R.layout.cropphoto_f);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onViewBind(View rootView) {
		super.onViewBind(rootView);
		cropButton = (AppCompatButton) findView(R.id.crop_button);
		cropImageView = (CropImageView) findView(R.id.cropImageView);
		loadingUi = findView(R.id.loading_ui);
		contentUi = findView(R.id.content_ui);
		errorUi = findView(R.id.error_ui);
		errorLabel = (TextView) findView(R.id.error_label);
		// Cropping and "try again" are the only user actions; the error view's button just leaves
		// the screen via goBack.
		onClick(R.id.crop_button, this::onCropButtonClick);

		onClick(R.id.try_again_button, this::onTryAgainClick);
	}

	private void onCropButtonClick(View view) {
		this.saveCroppedImage();
	}

	private void onTryAgainClick(View view) {
		this.goBack();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// RATIO_1_1 fixes the crop frame to a square, so every saved image has equal width and
		// height.
		cropImageView.setCropMode(CropImageView.CropMode.RATIO_1_1);

		// Switches between the loading, error and content views; every later step reports its
		// progress through this controller.
		stateSwitcher = new UiStateController.Builder()
				.setLoadingView(loadingUi)
				.setErrorView(errorUi)
				.setContentView(contentUi)
				.setFadeIn(R.anim.fade_in)
				.setFadeOut(R.anim.fade_out)
				.build();

		// Input comes from the hosting activity's intent, not from the fragment arguments.
		Uri inputUri = getActivity().getIntent().getParcelableExtra("source_uri");

		String inputPath = UriUtils.getPath(getActivity(), inputUri);
		// A remote path is downloaded first, and the downloaded file's path then goes through the
		// same local handling as a file already on the device.
		if (ContentUtils.isUrl(inputPath)) {
			stateSwitcher.showLoading();
			ContentUtils.downloadFileAsync(
					inputPath,
					this::handleLocalImage,
					this::onDownloadError);
		} else {
			handleLocalImage(inputPath);
		}
	}

	/**
	 * Also used for failures while decoding the local bitmap, so both download and decode errors
	 * end on the error view, where the user can only go back.
	 */
	private void onDownloadError(Throwable throwable) {
		AppLogger.logError("CropPhotoFragment error in download image " + throwable);
		stateSwitcher.showError();
	}

	/**
	 * A missing or empty path cannot be recovered, so the activity is closed at once rather than
	 * showing the error view.
	 */
	private void handleLocalImage(String imagePath) {
		stateSwitcher.showLoading();
		AppLogger.logDebug("CropPhotoFragment handleLocalImage - imagePath " + imagePath);
		if (TextUtils.isEmpty(imagePath)) {
			abortWithError();
			return;
		}

		final File inputFile = new File(imagePath);
		if (!inputFile.exists()) {
			abortWithError();
			return;
		}

		// Screen size is read on the main thread before the decode starts and is captured by the
		// callback that scales the preview.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Decoding runs on the computation scheduler and the result is delivered on the main
		// thread, because only that thread may touch the views.
		PhotoUtils.getRotatedBitmapObservable(inputFile, 1)
				.subscribeOn(Schedulers.computation())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(bitmap -> showScaledBitmap(displayMetrics, bitmap), this::onDownloadError);
	}

	/**
	 * A null bitmap shows the error view and a toast but keeps the activity open.
	 */
	private void showScaledBitmap(DisplayMetrics displayMetrics, Bitmap bitmap) {
		if (bitmap == null) {
			stateSwitcher.showError();
			Toaster.show(getActivity(), R.string.error);
			return;
		}

		// The preview is scaled down to fit the screen, the original is kept for cropping
		Bitmap tempBitmap = bitmap;
		// Only one dimension is fitted: width first, else height. Example: a 2000x1500 bitmap on a
		// 1080-pixel-wide screen gives k = 0.75 and a 1080x810 preview.
		if (tempBitmap.getWidth() > displayMetrics.widthPixels) {
			float k = tempBitmap.getHeight() * 1.0f / tempBitmap.getWidth();
			tempBitmap = Bitmap.createScaledBitmap(bitmap,
					displayMetrics.widthPixels,
					(int) (k * displayMetrics.widthPixels),
					true);
		} else if (tempBitmap.getHeight() > displayMetrics.heightPixels) {
			float k = tempBitmap.getWidth() * 1.0f / tempBitmap.getHeight();
			tempBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (k * displayMetrics.heightPixels),
					displayMetrics.heightPixels,
					true);
		}
		cropImageView.setImageBitmap(tempBitmap);
		cropImageView.setOriginalImageBitmap(bitmap);
		stateSwitcher.showContent();
	}

	/**
	 * Disables cropping before finishing so the button cannot start a save while the activity
	 * closes.
	 */
	private void abortWithError() {
		cropButton.setEnabled(false);
		Toaster.show(getActivity(), R.string.error);
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	/**
	 * The destination comes from the same intent extra that is later returned to the caller.
	 */
	public void saveCroppedImage() {
		final Uri outputUri = getActivity().getIntent().getParcelableExtra("output_uri");
		final File outputFile = UriUtils.getFile(getActivity(), outputUri);

		stateSwitcher.showLoading();

		createSaveObservable(outputUri, outputFile)
				.subscribeOn(Schedulers.computation())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(uri -> finishWithResult(outputUri, uri),
						this::onSaveError);
	}

	/**
	 * The caller receives the output URI it supplied; the image itself is already written to that
	 * file.
	 */
	private void finishWithResult(Uri outputUri, Uri imageUri) {
		Intent result = new Intent();
		result.putExtra("output_uri", outputUri);
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	private void onSaveError(Throwable throwable) {
		throwable.printStackTrace();
		Toaster.show(getActivity(), R.string.error);
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	private Observable<Uri> createSaveObservable(final Uri outputUri, File outputFile) {
		return rx.Observable.create(subscriber -> writeCroppedBitmap(outputFile, outputUri, subscriber));
	}

	/**
	 * Runs on the computation thread. A full-resolution crop can exhaust memory, so
	 * OutOfMemoryError is caught and the crop falls back to the scaled preview.
	 */
	private void writeCroppedBitmap(File outputFile, Uri outputUri, Subscriber subscriber) {
		Bitmap bitmap = null;
		try {
			bitmap = cropImageView.getOriginalCroppedBitmap();
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
			AppLogger.logException(new RuntimeException("CropPhotoFragment error getOriginalCroppedBitmap " + e));
			// Fall back to cropping the scaled preview
			try {
				bitmap = cropImageView.getCroppedBitmap();
			} catch (OutOfMemoryError | Exception e1) {
				e1.printStackTrace();
				AppLogger.logException(new RuntimeException("CropPhotoFragment error getCroppedBitmap " + e1));
				// UI changes must happen on the main thread, so the error view is posted through a
				// view instead of being set here.
				errorLabel.post(() -> {
					stateSwitcher.showError();
					errorLabel.setText(R.string.error);
				});
			}
		}

		// When both crops fail, this error goes to onSaveError, which cancels and closes the
		// activity.
		if (null == bitmap) {
			subscriber.onError(new RuntimeException("CropPhotoFragment Cropped bitmap is null"));
			return;
		}

		try {
			final FileOutputStream out = new FileOutputStream(outputFile);
			// The crop is written as a JPEG at quality 90, replacing any existing file at the
			// output path.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// Only onNext is emitted; the subscriber finishes the activity on that first item.
			subscriber.onNext(outputUri);
		} catch (Exception e1) {
			subscriber.onError(e1);
		}
	}

	/**
	 * Leaves the screen through the activity's normal back handling.
	 */
	void goBack() {
		getActivity().onBackPressed();
	}

	@Override
	public String getLogTag() {
		return "CropPhotoFragment";
	}
}
