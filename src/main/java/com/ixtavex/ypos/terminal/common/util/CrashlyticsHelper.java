/*
 * Sends diagnostics to Firebase Crashlytics: exceptions with their stack trace and device info,
 * plus custom keys for the device, tenant, terminal, store, employee and the last few fragment
 * titles. Each sender returns early unless both the feature flag and the application's setting
 * allow reporting. Each key setter overwrites the previous value under the same key. The memory
 * and CPU-core helpers only read system data and return a string or a count.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.core.models.Employee;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helper class to log exceptions to Crashlytics with additional details
 */
public class CrashlyticsHelper {
	public static void logException(Exception ex) {
		if (ex == null)
			return;

		// This local log line is written before the enabled check, so it appears even when
		// reporting is off.
		AppLogger.logError("CrashlyticsHelper", "logException: " + ex.getLocalizedMessage());

		if (!isEnabled())
			return;

		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String stacktrace = sw.toString();

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		// The stack trace and device info are logged before the exception is recorded, so they go
		// along with the exception that recordException sends.
		crashlytics.log(stacktrace + '\n' + DeviceUtils.getDeviceInfo(false));
		crashlytics.recordException(ex);
	}

	public static String memoryStats() {
		String result;
		try {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) Application.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memoryInfo);

			// Byte counts are divided by 1048576 and give whole MB, so a totalMem of 3221225472
			// reads "Total: 3072MB". The percentage is availMem over totalMem, with two decimals.
			result = "Total: " + memoryInfo.totalMem / 1048576L + "MB; Available: " + memoryInfo.availMem / 1048576L + "MB; percentAvailable: " +
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? String.format(Locale.US, "%.2f", memoryInfo.availMem * 100f / memoryInfo.totalMem) : "") + "%; memoryClass: "
					+ activityManager.getMemoryClass() + "MB memoryLargeClass: " + activityManager.getLargeMemoryClass() + "MB";
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure is reported inside the returned text rather than thrown, so callers always
			// get a string.
			result = "Failed to get memory stats " + ex;
		}
		return result;
	}

	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 *
	 * @return The number of cores, or 1 if failed to get result
	 */
	public static int countCpuCores() {
		// If the directory can't be listed, listFiles yields null and files.length throws, which
		// the catch turns into 1. A listing with no matching entries returns 0.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					//Check if filename is "cpu", followed by digits
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			});

			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/**
	 * Holds at most five titles, oldest first, and is shared by all callers. It only grows while
	 * reporting is enabled.
	 */
	private static List<String> recentFragments = new ArrayList<>(6);
	public static void logFragment(String fragmentTitle) {
		if (!isEnabled())
			return;

		recentFragments.add(fragmentTitle);
		// Adding a sixth title drops the oldest, so titles A to F leave B C D E F.
		if (recentFragments.size() == 6)
			recentFragments.remove(0);

		StringBuilder list = new StringBuilder();
		for (int i = 0; i < recentFragments.size(); i++) {
			list.append(recentFragments.get(i)).append(" ");
		}

		// The value is every title followed by a space, such as "B C D E F ".
		FirebaseCrashlytics.getInstance().setCustomKey("Fragments", list.toString());
	}

	private static boolean isEnabled() {
		return FeatureFlags.crashlyticsAvailable && Application.getInstance().crashlyticsEnabled;
	}

	public static void logDeviceUuid() {
		if (!isEnabled())
			return;

		FirebaseCrashlytics.getInstance().setCustomKey("Device UUID", AppSettings.getDeviceUuid());
	}

	public static void logCredentials(Credentials credentials) {
		if (!isEnabled())
			return;

		FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
		// credentials itself is dereferenced without a check, so it must not be null. A missing
		// field, or missing terminal or store info, is written as "-".
		crashReporter.setCustomKey("Tenant", Utilities.firstNonNull(credentials.tenant, "-"));
		boolean hasTerminal = credentials.terminalInfo != null;
		crashReporter.setCustomKey("Terminal UUID", hasTerminal ? Utilities.firstNonNull(credentials.terminalInfo.terminalId, "-") : "-");
		crashReporter.setCustomKey("Terminal Name", hasTerminal ? Utilities.firstNonNull(credentials.terminalInfo.getNameSafe(), "-") : "-");
		crashReporter.setCustomKey("Store UUID", hasTerminal ? Utilities.firstNonNull(credentials.terminalInfo.storeId, "-") : "-");
		crashReporter.setCustomKey("Store Name", credentials.storeInfo != null ? Utilities.firstNonNull(credentials.storeInfo.getNameSafe(), "-") : "-");
	}

	public static void logEmployee(Employee employee) {
		if (!isEnabled())
			return;

		FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
		// A null employee writes "-" to both keys, which replaces any earlier employee's values.
		crashReporter.setCustomKey("Employee UUID", employee != null ? Utilities.firstNonNull(employee.userId, "-") : "-");
		crashReporter.setCustomKey("Employee Name", employee != null ? Utilities.firstNonNull(employee.getFullNameSafe(), "-") : "-");
	}
}
