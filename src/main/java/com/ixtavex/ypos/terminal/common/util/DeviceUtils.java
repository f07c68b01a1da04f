/*
 * Holds display facts in static fields that refreshDisplayMetrics fills from the application's
 * resources, and answers layout questions from the current configuration's dp widths. Many flags
 * are fixed values or tablet checks, offered under the several names callers use. The class also
 * converts between dp and pixels with the cached density and reads strings from the application
 * context. It runs small actions too: keyboard, services, notification ids, password hashing,
 * device info, and store or installer intents.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device and display facts the screens read (size class, density, strings), and the small
 * device actions they call (keyboard, services, store pages).
 */
public final class DeviceUtils {

    /**
     * Stays 1 until refreshDisplayMetrics runs, so dp conversions before then treat dp as pixels.
     */
    public static float density = 1f;
    /**
     * Shared and mutable; getScreenSize hands out copies, so callers cannot change it.
     */
    public static final Point displaySize = new Point();
    public static int statusBarHeight;
    public static final Interpolator interpolator = new DecelerateInterpolator(1.5f);
    /** Whether the print icons of the "bp" brand are shown. */
    public static boolean isBp;

    /**
     * The first id handed out is 1001, since incrementAndGet adds before returning.
     */
    private static final AtomicInteger notificationIds = new AtomicInteger(1000);

    private DeviceUtils() {
    }

    private static Context context() {
        return Application.getInstance();
    }

    private static Configuration configuration() {
        return context().getResources().getConfiguration();
    }

    public static void refreshDisplayMetrics() {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    /** Applies the configuration's density to the display facts (the app's UI scale is in it). */
    public static void applyDisplayScaling(Context context, Configuration configuration) {
        // Applies the configuration to the given context's resources. refreshDisplayMetrics then
        // reads the application's resources, so the cached fields follow the application context.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        refreshDisplayMetrics();
    }

    public static void syncWindowState() {
        refreshDisplayMetrics();
    }

    public static Point getScreenSize() {
        // Refreshes first, so each call reflects the current rotation.
        refreshDisplayMetrics();
        return new Point(displaySize);
    }

    public static Point getDisplaySize() {
        return getScreenSize();
    }

    public static int screenWidthDp() {
        return configuration().screenWidthDp;
    }

    public static boolean isTablet() {
        // smallestScreenWidthDp does not change with rotation, so a 600 by 960 dp device counts as
        // a tablet in both orientations.
        return configuration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTabletLayout() {
        return isTablet();
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean isLargeScreen() {
        return configuration().smallestScreenWidthDp >= 720;
    }

    public static boolean isWideScreen() {
        // screenWidthDp follows the current orientation: an 800 by 1280 dp tablet is wide in
        // landscape (1280) but not in portrait (800).
        return configuration().screenWidthDp >= 960;
    }

    public static boolean isWideLayout() {
        return isWideScreen();
    }

    public static boolean isCompactScreen() {
        return configuration().screenWidthDp < 360;
    }

    public static boolean isRtl() {
        return configuration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRightToLeft() {
        return isRtl();
    }

    public static boolean isRegion(String country) {
        // Compares with the default locale's country ignoring case, so "gb" matches GB; country
        // must not be null.
        return country.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /** Kiosk devices are the kiosk builds. */
    public static boolean isKioskDevice() {
        return BuildFlags.isKiosk();
    }

    /** The screens have no toolbar (main_a_without_toolbar, a NoActionBar theme): DrawerActivity sets the drawer up itself. */
    public static boolean isActionBarDisabled() {
        return true;
    }

    public static boolean isDrawerStatusDisabled() {
        return BuildFlags.isKiosk();
    }

    public static boolean isVersionLabelTilted() {
        return isPhone();
    }

    public static boolean isNewUi() {
        return isTablet();
    }

    public static boolean isChangeDisplayEnabled() {
        return isTablet();
    }

    public static boolean isRetailSupported() {
        return true;
    }

    public static boolean isMetaInfoEnabled() {
        return ThreadUtils.isDebugMode();
    }

    public static boolean showReportMetaInfo() {
        return isMetaInfoEnabled();
    }

    public static boolean showDescriptions() {
        return isTablet();
    }

    public static boolean shouldShowQuantityPrefix() {
        return isPhone();
    }

    public static boolean canEditQuantityInline() {
        return isTablet();
    }

    public static boolean shouldHideSoftInput() {
        return isTablet();
    }

    public static boolean shouldAskPaymentType() {
        return false;
    }

    public static boolean hasScanner() {
        // Any camera, front or back, counts as a scanner.
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isLocationAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static boolean isMapAvailable(Context context) {
        // A null context gives false without asking AmountConverter.
        return context != null && AmountConverter.isGooglePlayAvailable(context);
    }

    public static boolean hasMapSupport(Context context) {
        return isMapAvailable(context);
    }

    public static int dpToPx(float dp) {
        // Rounds up so small sizes never vanish: at density 1.5, 10 dp is 15 px and 11 dp (16.5)
        // becomes 17.
        return (int) Math.ceil(dp * density);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dpToPixels(float dp) {
        return dpToPx(dp);
    }

    public static float dpToPxFloat(float dp) {
        return dp * density;
    }

    public static int pxToDp(int px) {
        // Truncates: at density 1.5, 17 px gives 11 dp (11.33 cut down).
        return (int) (px / density);
    }

    public static String getString(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static String getStringResource(int resId) {
        return context().getString(resId);
    }

    public static String getPlainString(int resId) {
        return context().getString(resId);
    }

    public static String getNameString(int resId) {
        // Resource id 0 gives an empty string instead of a resource lookup failure.
        return resId == 0 ? "" : context().getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static void applyTextStyle(TextView view, float letterSpacing, int style) {
        // Takes the spacing in tenths of an em, so 0.5 becomes 0.05 em.
        view.setLetterSpacing(letterSpacing / 10f);
        // Keeps the view's current typeface and applies only the style bits.
        view.setTypeface(view.getTypeface(), style);
    }

    public static void showKeyboard(View view) {
        // Focus comes first because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Works from the window token, so it hides the keyboard whichever view in that window
        // holds focus.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void startService(Class<?> service) {
        // Uses the application context, so the service is not tied to a screen.
        context().startService(new Intent(context(), service));
    }

    public static void stopService(Class<?> service) {
        context().stopService(new Intent(context(), service));
    }

    public static int nextNotificationId() {
        // A shared atomic counter, so ids stay distinct across threads for the life of the
        // process.
        return notificationIds.incrementAndGet();
    }

    public static int generateNotificationId() {
        return nextNotificationId();
    }

    /** The password as the offline login store keeps it: SHA-256, hex. */
    public static String encodePassword(String password) {
        try {
            // The UTF-8 bytes of the password are hashed; a null password throws.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lower-case hex digits per byte, so the 32-byte digest always gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on Java platforms, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceInfo(boolean withMemory) {
        StringBuilder info = new StringBuilder(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(", ").append(screenWidthDp()).append("dp");
        if (withMemory) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            // availMem is in bytes; integer division gives whole megabytes, so 1610612736 bytes
            // reads 1536 MB.
            info.append(", free memory ").append(memory.availMem / 1024 / 1024).append(" MB");
        }
        return info.toString();
    }

    /** Opens the APK at the URL for the system installer (the debug dialog's install command). */
    public static void install(Activity activity, String url, String login) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The login travels as an extra to whichever app handles the view intent.
        intent.putExtra(Intent.EXTRA_USER, login);
        activity.startActivity(intent);
    }

    public static void openGooglePlay(Context context) {
        openAppUpdate(context);
    }

    public static void openAppUpdate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // The new-task flag lets a non-activity context, such as the application, start the store
        // page. With no app for market links, startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
