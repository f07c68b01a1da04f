package me.dm7.barcodescanner.a;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;

public class a_2 extends BarcodeScannerView {

    private MultiFormatReader b;
    private List<BarcodeFormat> c;
    private a_3 d;

    public static final List<BarcodeFormat> a = new ArrayList<BarcodeFormat>();

    /* Formats used when no format list has been set */
    static {
        a.add(BarcodeFormat.AZTEC);
        a.add(BarcodeFormat.CODABAR);
        a.add(BarcodeFormat.CODE_39);
        a.add(BarcodeFormat.CODE_93);
        a.add(BarcodeFormat.CODE_128);
        a.add(BarcodeFormat.DATA_MATRIX);
        a.add(BarcodeFormat.EAN_8);
        a.add(BarcodeFormat.EAN_13);
        a.add(BarcodeFormat.ITF);
        a.add(BarcodeFormat.MAXICODE);
        a.add(BarcodeFormat.PDF_417);
        a.add(BarcodeFormat.QR_CODE);
        a.add(BarcodeFormat.RSS_14);
        a.add(BarcodeFormat.RSS_EXPANDED);
        a.add(BarcodeFormat.UPC_A);
        a.add(BarcodeFormat.UPC_E);
        a.add(BarcodeFormat.UPC_EAN_EXTENSION);
    }

    public a_2(Context context) {
        super(context);
        a();
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.c = formats;
        a();
    }

    public void setResultHandler(a_3 resultHandler) {
        this.d = resultHandler;
    }

    /**
     * Get the format list.
     * @return List of barcode formats. By default, all supported formats returned by this class
     */
    public Collection<BarcodeFormat> getFormats() {
        if(c == null) {
            return a;
        }
        return c;
    }

    private void a() {
        Map<DecodeHintType, Collection<BarcodeFormat>> hints = new EnumMap<DecodeHintType, Collection<BarcodeFormat>>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        b = new MultiFormatReader();
        b.setHints(hints);
    }

    @Override
    /**
     * Every frame from the camera flows in here and is decoded; the result handler
     * is notified on the main thread when a result is found.
     */
    public void onPreviewFrame(byte[] data, final Camera camera) {
        /* If the result handler is not defined, we don't need to continue the work of decoding the frame */
        if(d == null) {
            return;
        }

        // Pass the data to ZXing
        try {
            Result rawResult = null;

            Camera.Size imageSize = camera.getParameters().getPreviewSize();
            int width = imageSize.width;
            int height = imageSize.height;

            if(DisplayUtils.getScreenOrientation(getContext()) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                int rotationCount = getRotationCount();
                /* Swap width and height if the orientation of the screen is portrait */
                if(rotationCount == 1 || rotationCount == 3) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                /* Compute angle and rotate if it is adjustment needed */
                data = getRotatedData(data, camera);
            }

            PlanarYUVLuminanceSource source = a(data, width, height);
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    rawResult = b.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } catch (NullPointerException npe) {

                } catch (ArrayIndexOutOfBoundsException aoe) {

                } finally {
                    b.reset();
                }

                if (rawResult == null) {
                    LuminanceSource invertedSource = source.invert();
                    BinaryBitmap invertedBitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                    try {
                        rawResult = b.decodeWithState(invertedBitmap);
                    } catch (NotFoundException e) {
                        // continue
                    } finally {
                        b.reset();
                    }
                }
            }

            if (rawResult != null) {
                final Result finalRawResult = rawResult;
                /* Deliver the result on the main thread */
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /* Clear the result handler so the result is delivered only once */
                        a_3 tmpResultHandler = d;
                        d = null;

                        /* Stop the camera preview */
                        stopCameraPreview();

                        /* Notify the listener */
                        if (tmpResultHandler != null) {
                            tmpResultHandler.a(finalRawResult);
                        }
                    }
                });
            } else {
                /* No result has been found: request another frame to decode */
                camera.setOneShotPreviewCallback(this);
            }
        } catch(RuntimeException e) {
            Log.e("ZXingScannerView", e.toString(), e);
        }
    }

    public void a(a_3 resultHandler) {
        this.d = resultHandler;
        super.resumeCameraPreview();
    }

    public PlanarYUVLuminanceSource a(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);

        if (rect == null) {
            return null;
        }

        // Go ahead and assume it's YUV rather than die.
        PlanarYUVLuminanceSource source = null;
        try {
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        } catch (Exception e) {
            // continue
        }

        return source;
    }

    public interface a_3 {
        void a(Result rawResult);
    }
}
