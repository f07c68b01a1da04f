/*
 * Runs a camera barcode-scanning dialog and hands each scanned code to a lookup function. start
 * asks for the camera permission on the main thread. Once it is granted, setupScanner builds a
 * ZXing or ZBar view, an overlay status label and, when there are several cameras, a switch
 * button, then shows the dialog, which starts the camera once visible. Each scanned code shows the
 * label and runs the lookup: a hit closes the dialog, while a miss or an error can resume the
 * preview later. Closing, cancelling or dismissing the dialog stops the camera and drops the
 * refresh subscription.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanCodeDialogShower
        implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler,
                   ZBarScannerView.ResultHandler {
    /**
     * CLOSE_DELAY is the wait passed to ThreadUtils.runDelayed before resuming after a lookup that
     * found nothing. FAIL_DELAY is the wait after a lookup error.
     */
    private static final int CLOSE_DELAY = 800;
    private static final int FAIL_DELAY = 1500;

    private final BaseFragment host;
    private final Context context;
    private final boolean useAltScanner;
    /**
     * Maps a scanned code to an asynchronous result. A true result closes the dialog.
     */
    private rx.functions.Func1<String, rx.Single<Boolean>> codeLookup;

    /**
     * Each emission resumes the preview. It is subscribed in setupScanner, so it must be set
     * before start.
     */
    public rx.Observable<Object> refreshSignal;
    private rx.Subscription refreshSubscription;
    /**
     * When true, a lookup that returns false resumes scanning after CLOSE_DELAY. Otherwise the
     * preview stays paused until refreshSignal emits or resumeCameraPreview is called directly.
     */
    public boolean resumeOnFailure;

    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Index used by switchCamera. The first start in onShown calls startCamera without an index.
     */
    private int cameraIndex = 0;
    private int cameraCount;
    private TextView statusLabel;
    private ImageView switchCameraButton;
    private BarcodeScannerView scannerView;
    /**
     * Set when a code arrives. resumeCameraPreview does nothing unless it is set, so repeated
     * refreshes or timers resume at most once per code.
     */
    private boolean resultPending;

    public ScanCodeDialogShower(final BaseFragment host,
                                boolean useAltScanner,
                                rx.functions.Func1<String, rx.Single<Boolean>> codeLookup) {
        this.host = host;
        this.context = host.getContext();
        this.useAltScanner = useAltScanner;
        this.codeLookup = codeLookup;
    }

    public void start() {
        // A denied permission is turned into a PosFailThrowable in doOnSuccess, so it reaches
        // handleError and never onPermissionResult.
        Application
                .getInstance()
                .getPermissionHelper()
                .requestPermissions("android.permission.CAMERA")
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .take(1)
                .toSingle()
                .doOnSuccess((granted) -> {
                    if (!granted) {
                        throw new PosFailThrowable(PosFail.fromString(
                                Application.getInstance().getString(R.string.camera_permission_is_not_granted)));
                    }
                })
                .subscribe(
                        (granted) -> this.onPermissionResult(granted),
                        (err) -> handleError(err)
                );
    }

    /**
     * Reached only with granted set to true, because a denial becomes an error first.
     */
    private void onPermissionResult(Boolean granted) {
        this.setupScanner();
    }

    private static void handleError(Throwable err) {
        AppLogger.logException(err);
        ErrorHandler.createErrorDialog(err);
    }

    private void setupScanner() {
        // The refresh subscription is made before the camera check. If no camera exists,
        // releaseScanner drops it again.
        if (this.refreshSignal != null) {
            this.refreshSubscription = this.refreshSignal.subscribe((_ignore) -> this.onRefresh(_ignore));
        }

        ViewGroup container = new PosAlertFrameLayout(this.context);
        this.cameraCount = Camera.getNumberOfCameras();
        // With no camera, a toast is shown instead of the dialog and nothing else is built.
        if (this.cameraCount == 0) {
            Toaster.showToast(host.getActivity(), R.string.no_camera_found);
            this.releaseScanner();
            return;
        }
        // useAltScanner selects ZXing, otherwise ZBar. Each reports back to this object through
        // its matching handleResult overload.
        this.scannerView = useAltScanner?
                new me.dm7.barcodescanner.zxing.ZXingScannerView(this.context) :
                new ZBarScannerView(this.context);
        this.scannerView.setShouldScaleToFill(false);
        this.scannerView.setLaserEnabled(false);
        container.addView(scannerView, LayoutParamsFactory.createParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Overlay label centered on the preview and hidden until a code is scanned.
        this.statusLabel = (TextView) android.view.LayoutInflater.from(container.getContext()).inflate(R.layout.loading_ui_label_only, container, false);
        this.statusLabel.setTextColor(Color.WHITE);
        this.statusLabel.setVisibility(View.GONE);
        container.addView(this.statusLabel, LayoutParamsFactory.createParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // switchCameraButton is created only here, so it stays null on devices with a single
        // camera.
        if (this.cameraCount > 1) {
            this.switchCameraButton = new ImageView(this.context);
            this.switchCameraButton.setImageResource(R.drawable.ic_switch_camera_white_36);
            this.switchCameraButton.setScaleType(ImageView.ScaleType.CENTER);
            this.switchCameraButton.setBackgroundResource(ViewResources.getThemeResourceId(
                    this.context, R.attr.selectableItemBackgroundBorderless));
            this.switchCameraButton.setOnClickListener((view) -> this.onSwitchClicked(view));
            container.addView(this.switchCameraButton, LayoutParamsFactory.createParams(
                    56, 56, Gravity.TOP | Gravity.RIGHT, 0f, 20f, 20f, 0f));
        }
        // Registers this object as the result handler for whichever scanner type was built.
        if (scannerView instanceof ZBarScannerView) {
            ((ZBarScannerView) this.scannerView).setResultHandler(this);
        } else if (scannerView instanceof me.dm7.barcodescanner.zxing.ZXingScannerView) {
            ((me.dm7.barcodescanner.zxing.ZXingScannerView) this.scannerView).setResultHandler(this);
        } else {
            PosFail fs = PosFail.fromString("Unexpected internal error: corrupted barcode-ui state");
            AppLogger.logException(new PosFailThrowable(fs));
            ErrorHandler.createFailDialog(fs);
        }
        int titleId = BuildFlags.isKiosk()?
                        R.string.scan_code : R.string.scan_qr_code;
        DialogHelper.DialogBuilder dialogBuilder = new DialogHelper.DialogBuilder(this.context);
        // Close, cancel and dismiss all route to releaseScanner. It nulls what it releases, so
        // when Close also triggers dismiss the camera is only stopped once.
        this.dialog = dialogBuilder
                .setTitleResId(titleId)
                .setCustomView(container)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.close, (dialogInterface, which)
                                   -> this.onCloseClicked(dialogInterface, which))
                .setOnCancelListener((dialogInterface)
                                     -> this.onCancelled(dialogInterface))
                .setOnDismissListener((dialogInterface)
                                      -> this.onDismissed(dialogInterface))
                .create();
        // Starting the camera waits for the show callback, so the scanner view is laid out inside
        // the visible dialog first.
        this.dialog.setOnShowListener((dialogInterface)
                                      -> this.onShown(container, dialogInterface));
        this.dialog.show();
    }

    private void onRefresh(Object _ignore) {
        this.resumeCameraPreview();
    }

    private void onSwitchClicked(View _ignore) {
        this.switchCamera();
    }

    private void onCloseClicked(DialogInterface _ignore, int _ig2) {
        this.releaseScanner();
    }

    private void onCancelled(DialogInterface _ignore) {
        this.releaseScanner();
    }

    private void onDismissed(DialogInterface _ignore) {
        this.releaseScanner();
    }

    private void onShown(ViewGroup container, DialogInterface _ignore) {
        container.requestLayout();
        this.scannerView.forceLayout();
        this.scannerView.startCamera();
    }

    /**
     * Cycles through the camera indexes; with three cameras the order is 0 → 1 → 2 → 0. The
     * current camera is stopped before the next one starts.
     */
    private void switchCamera() {
        this.scannerView.stopCamera();
        cameraIndex++;
        if (cameraIndex == cameraCount) {
            cameraIndex = 0;
        }
        this.scannerView.startCamera(cameraIndex);
    }

    /**
     * Stops the camera and unsubscribes from refreshSignal. Both fields are nulled, so a later
     * call does nothing.
     */
    private void releaseScanner() {
        if (this.scannerView != null) {
            this.scannerView.stopCamera();
            this.scannerView = null;
        }
        if (this.refreshSubscription != null) {
            this.refreshSubscription.unsubscribe();
            this.refreshSubscription = null;
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        this.onCodeScanned(rawResult.getContents());
    }

    /**
     * The status label fades in from alpha 0 and stays up until resumeCameraPreview fades it out.
     */
    private void onCodeScanned(String code) {
        this.statusLabel.setVisibility(View.VISIBLE);
        this.statusLabel.setAlpha(0f);
        this.statusLabel.animate().alpha(1f).start();
        // The code is marked pending before the lookup, so that one resume triggered by its
        // outcome is allowed.
        this.resultPending = true;
        // The lookup outcome decides what happens next: a value goes to onScanStateChanged and an
        // error goes to onScanFailed. The subscription is handed to the host's addSub.
        this.host.addSub(
                this.codeLookup
                .call(code)
                .subscribe(
                        (found) -> {
                            this.onScanStateChanged(found);
                        },
                        (err) -> {
                            this.onScanFailed(err);
                        }
                )
        );
    }

    /**
     * A true result closes the dialog, which in turn releases the scanner through onDismissed. A
     * false result resumes scanning only when resumeOnFailure is set. Neither branch acts once the
     * dialog is gone.
     */
    private void onScanStateChanged(Boolean hasResult) {
        if (hasResult && this.dialog.isShowing()) {
            this.dialog.dismiss();
        } else if (this.resumeOnFailure && this.dialog.isShowing()) {
            ThreadUtils.runDelayed(() -> this.resumeCameraPreview(), CLOSE_DELAY);
        }
    }

    /**
     * While the dialog is open, scanning resumes after the longer FAIL_DELAY. An error dialog is
     * shown whether or not the dialog is still open.
     */
    private void onScanFailed(Throwable err) {
        if (this.dialog.isShowing()) {
            ThreadUtils.runDelayed(() -> this.resumeCameraPreview(), FAIL_DELAY);
        }
        AppLogger.logException(err);
        ErrorHandler.createErrorDialog(err, this.host, true);
    }

    /**
     * Clearing resultPending after resuming means a delayed resume and a refresh emission for the
     * same code resume the preview once. The scanner view gets this object again as its result
     * handler, and the label fades out and is hidden when the fade ends.
     */
    public void resumeCameraPreview() {
        if (this.dialog != null && this.dialog.isShowing() && this.resultPending) {
            if (scannerView instanceof ZBarScannerView) {
                ((ZBarScannerView) this.scannerView).resumeCameraPreview(this);
            } else if (scannerView instanceof me.dm7.barcodescanner.zxing.ZXingScannerView) {
                ((me.dm7.barcodescanner.zxing.ZXingScannerView) this.scannerView).resumeCameraPreview(this);
            } else {
                PosFail fs = PosFail.fromString("Unexpected internal error: corrupted barcode-ui state");
                AppLogger.logException(new PosFailThrowable(fs));
                ErrorHandler.createFailDialog(fs);
            }
            this.resultPending = false;
            this.statusLabel.animate().alpha(0f).withEndAction(
                    () -> this.hideStatus()).start();
        }
    }

    private void hideStatus() {
        this.statusLabel.setVisibility(View.GONE);
    }

    /**
     * ZXing results arrive here and ZBar results arrive in the other overload. Both pass the
     * decoded text to onCodeScanned.
     */
    @Override
    public void handleResult(com.google.zxing.Result result) {
        this.onCodeScanned(result.getText());
    }
}
