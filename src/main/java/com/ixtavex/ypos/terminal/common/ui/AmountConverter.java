/*
 * Groups unrelated static helpers: dp-to-pixel conversion, a lazily built shared OkHttp client
 * that trusts certificates read from raw resources, a Play services check, conversion between
 * decimal amounts and whole hundredths, and creation of a silent notification channel. The HTTP
 * client is built once under a lock and kept in a volatile field, so callers of getHttpClient
 * share the one instance that was created.
 */
package com.ixtavex.ypos.terminal.common.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.TlsVersion;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.AdditionalKeyStoresSSLSocketFactory;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AmountConverter {

    /**
     * Factor between an amount and its hundredths, used by both conversions.
     */
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * A null context gives 0. Otherwise dp is scaled by the display density, so 16 dp at density 2
     * is 32 px.
     */
    public static float dpToPixels(Context context, int dp) {
        if (context == null) return 0;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
    }


    private static volatile OkHttpClient httpClient;

    private static Lock lock = new ReentrantLock();
    /**
     * Double-checked creation. The unlocked null test skips the lock once the client exists, and
     * the second test inside the lock stops a thread that waited from building a second client. If
     * initHttpClient fails, the field stays null, so this returns null and the next call tries
     * again.
     */
    public static OkHttpClient getHttpClient() {
        if(httpClient == null) {
            lock.lock();
            if(httpClient !=null) {
                lock.unlock();
                return httpClient;
            }
            initHttpClient();
            lock.unlock();
        }
        return httpClient;
    }

    /**
     * Builds a fresh key store with seven certificate entries under fixed aliases and hands it to
     * AdditionalKeyStoresSSLSocketFactory. Any exception is logged and leaves httpClient
     * unchanged.
     */
    public static void initHttpClient() {
        try {
            KeyStore keyStoreGlobalRoot = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, which must happen before
            // entries can be added.
            keyStoreGlobalRoot.load(null, null);
            keyStoreGlobalRoot.setCertificateEntry("digi_ca",loadCertificate(R.raw.digi_cert_global_root_ca));
            keyStoreGlobalRoot.setCertificateEntry("digi_g2",loadCertificate(R.raw.digi_cert_global_root_g2));
            keyStoreGlobalRoot.setCertificateEntry("digi_g3",loadCertificate(R.raw.digi_cert_global_root_g3));

            keyStoreGlobalRoot.setCertificateEntry("ob_ca",loadCertificate(R.raw.ob_ca));
            keyStoreGlobalRoot.setCertificateEntry("ob_validation_ca",loadCertificate(R.raw.ob_validation_ca));
            keyStoreGlobalRoot.setCertificateEntry("ob_host",loadCertificate(R.raw.ob_host));

            keyStoreGlobalRoot.setCertificateEntry("staging_ypos",loadCertificate(R.raw.staging_ypos));



            OkHttpClient okClient = new OkHttpClient();
            okClient.setSslSocketFactory(new AdditionalKeyStoresSSLSocketFactory(keyStoreGlobalRoot));

            // Two connection specs: the modern cipher set limited to TLS 1.2, and the compatible
            // spec with its default TLS versions.
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(
                    new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build());
            specs.add(new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).build());
            okClient.setConnectionSpecs(specs);
            AppLogger.logDebug("Utils"," DONE SSL SETUP");
            // Assigned last, so other threads see either null or a fully configured client.
            httpClient =okClient;

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(" ERROR SSL SETUP " + e);
        }
    }
    /**
     * Reads one X.509 certificate from a raw resource. The stream is closed even when parsing
     * throws, and any failure is logged and gives null.
     */
    private static X509Certificate loadCertificate(int raw) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(Application.getInstance().getResources().openRawResource(raw));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            return (X509Certificate)ca;
        } catch (Exception e) {
            e.printStackTrace();;
            AppLogger.logError("getCertificate e: " + e);
        }
        return null;
    }


    public static boolean isGooglePlayAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }



    /**
     * Multiplies by 100 and keeps the integer part, so extra decimals are dropped, not rounded:
     * 12.349 gives 1234. A null amount gives 0.
     */
    public static int toMinorUnits(BigDecimal bigDecimal) {
        if (bigDecimal == null) return 0;
        BigDecimal bd = bigDecimal.multiply(HUNDRED);
        return bd.intValue();
    }

    /**
     * Dividing an int by 100 at scale 2 is always exact, so the rounding mode never applies: 1234
     * gives 12.34 and -5 gives -0.05.
     */
    public static BigDecimal fromMinorUnits(int amount) {
        BigDecimal bigDecimal = new BigDecimal(amount);
        return bigDecimal.divide(HUNDRED, 2 , BigDecimal.ROUND_HALF_DOWN);
    }

    /**
     * Notification channels exist only from Android O, so earlier versions return at once. The
     * channel has id "default", importance NONE, and no sound, badge, lights or vibration.
     */
    public static void createNotificationChannel(Context c) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        int imp = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel nChannel = new NotificationChannel("default", DeviceUtils.getString(R.string.yp_app_name),imp );
        nChannel.setDescription("...");
        nChannel.setSound(null,null);
        nChannel.setShowBadge(false);
        nChannel.enableLights(false);
        nChannel.enableVibration(false);
        nm.createNotificationChannel(nChannel);
    }
}
