/*
 * Keeps, in static fields, the registered candidates for each DeviceType and the one device
 * selected per type, and saves each selection as a string id in AppSettings under a key derived
 * from the type. The static block creates an empty list per type and then loads device classes by
 * name, picking sets by build flags, while the register methods append candidates to those lists.
 * prepare resolves the saved ids back into the fields and chains the warm-up of every selected
 * device into one Single. Each select method stores the new choice, saves its id, posts a
 * configuration-changed notification and starts warm-up again.
 */
package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PrintManager;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.hardware.cideasy.CidEasyCallerId;
import com.ixtavex.ypos.terminal.hardware.econduit.EConduitPinPad;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosPrinter;
import com.ixtavex.ypos.terminal.hardware.greenlight.GreenlightPinPad;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;
import com.ixtavex.ypos.terminal.hardware.paymentsense.PaymentsensePinPad;
import com.ixtavex.ypos.terminal.hardware.scale.BrecknellScale;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Single;

import static com.ixtavex.ypos.terminal.hardware.HardwareRegister.DeviceType.*;

/**
 * Static registry of available devices per DeviceType and of the one currently selected for each
 * type. Selections are saved in AppSettings and restored at login (prepare).
 */
public class HardwareRegister {
	private static final String TAG = "HardwareRegister";
	/**
	 * Settings key that marks that saved selections have been loaded once; the fiscal conflict
	 * check in loadSelectedDevices runs only while it is still unset.
	 */
	private static final String HARDWARE_REGISTER_IS_STARTED_ONCE = "HARDWARE_REGISTER_IS_STARTED_ONCE";

	/**
	 * Selected device per type, null when none is chosen; setSelectedDevice clears the fiscal
	 * printer when a fiscal payment processor is chosen, and the reverse.
	 */
	private static FiscalPaymentProcessor fiscalPaymentProcessor;
	private static FiscalPrinter fiscalPrinter;
	private static ReceiptPrinter printer;
	private static PinPadPaymentService pinPad;
	private static PinPadPaymentService pinPadSecondary;
	private static CashDrawer cashDrawer;
	private static ScalesDevice scales;
	/**
	 * Selected kitchen printers by position; a position without a printer has no entry, never a
	 * null value.
	 */
	private static Map<KitchenPrinterPosition, ReceiptPrinter> kitchenPrinters = new HashMap<>();
	private static TextDisplayDevice lcd;
	private static PluggableDevice callerId;
	/**
	 * Returned by getPaymentOptions when no fiscal payment processor is selected.
	 */
	private static PaymentOptions defaultPaymentOptions = new AlwaysAvailableDevice();
	/**
	 * Candidates per type in registration order; the static block puts a list for every DeviceType
	 * constant, so the register and get methods can call get without a null check.
	 */
	private static Map<DeviceType, List<HardwareDevice>> devicesByType = new HashMap<>();

	static {
		// The lists are created before any class is loaded, so every register call made after this
		// point finds a list for its type.
		for (DeviceType deviceType : DeviceType.values()) {
			devicesByType.put(deviceType, new ArrayList<>(3));
		}

		// Build flags choose which vendor classes are loaded; in builds without the first flag,
		// the Sunmi flag then switches between one printer class and three other classes.
		if (BuildFlags.isBleu()) {
			Utilities.loadClass("com.taldetra.terminal.hardware.exadigm.N5PinPad");
			Utilities.loadClass("com.taldetra.terminal.hardware.dejavoo.Z1PinPad");
			Utilities.loadClass("com.taldetra.terminal.hardware.mirelor.MBWPinPad");
		} else {
			Utilities.loadClass("com.ixtavex.ypos.terminal.evotor.EvotorPaymentProcessor");
			Utilities.loadClass("com.ixtavex.ypos.terminal.atol.AtolFiscalPrinter");
			Utilities.loadClass("com.ixtavex.ypos.terminal.indiamtp.IndiaMatePrinter");
			Utilities.loadClass("com.ixtavex.ypos.terminal.imin.IMinPrinter");
			Utilities.loadClass("com.ixtavex.ypos.terminal.imin.IMinCashDrawer");
			if (BuildFlags.isSunmi()) Utilities.loadClass("com.ixtavex.ypos.terminal.sunmi.SunmiPrinter");
			else {
				Utilities.loadClass("com.ixtavex.ypos.terminal.mspos.MsPosFiscalPrinter");
				Utilities.loadClass("com.ixtavex.ypos.terminal.mspos.MsPosLCD");
				Utilities.loadClass("com.ixtavex.ypos.terminal.mypos.MyPosWaker");
			}
		}

		registerPaxDevices();

		Utilities.loadClass("com.taldetra.terminal.hardware.elo.EloClient");
		Utilities.loadClass("com.ixtavex.ypos.terminal.star.StarPrinter");
		Utilities.loadClass(EscPosPrinter.class.getName());
		Utilities.loadClass(PaymentsensePinPad.class.getName());
		Utilities.loadClass(BrecknellScale.class.getName());
		Utilities.loadClass(EConduitPinPad.class.getName());
		Utilities.loadClass(GreenlightPinPad.class.getName());
		Utilities.loadClass("com.ixtavex.ypos.terminal.hardware.tyro.TyroPinPad");
		Utilities.loadClass("com.ixtavex.ypos.terminal.hardware.sb.SBPinPad");

		// Test and virtual devices are loaded only in beta-enabled builds.
		if (BuildFlags.isBetaEnabled()) {
			Utilities.loadClass("com.ixtavex.ypos.terminal.hardware.LogcatAlertPrinter");
			Utilities.loadClass("com.ixtavex.ypos.terminal.hardware.AlertPinPad");
			Utilities.loadClass(AlertCashDrawer.class.getName());
			Utilities.loadClass(VirtualScales.class.getName());
		}

		Utilities.loadClass("com.ixtavex.ypos.terminal.hardware.ActivityPinPadClient");

		Utilities.loadClass("com.ixtavex.ypos.terminal.hardware.massakscales.MassaKScales");
		Utilities.loadClass(CidEasyCallerId.class.getName());
		Utilities.loadClass(IgnorePrinter.class.getName());

		Utilities.loadClass("com.ixtavex.ypos.terminal.mspos.skytech.SkyTechPinPad");
		Utilities.loadClass("com.ixtavex.ypos.terminal.belvino.BelvinoPinPad");
		Utilities.loadClass("com.ixtavex.ypos.terminal.belvino.BelvinoPrinter");
		Utilities.loadClass("com.ixtavex.ypos.terminal.zalsavel.ZalsaVelPinPad");
	}

	/**
	 * Loads the PAX pin pad, cash drawer and printer classes; the static block calls this in every
	 * build.
	 */
	private static void registerPaxDevices() {
		     Utilities.loadClass("com.taldetra.terminal.hardware.pax.PAXPinPad");
		     Utilities.loadClass("com.taldetra.terminal.hardware.pax.PAXCashDrawer");
		     Utilities.loadClass("com.taldetra.terminal.hardware.pax.PAXPrinter");
	}

	private static void loadSelectedDevices() {
		// The flag is set at once, so the check below sees a first load only once per stored
		// settings.
		boolean isStartedOnce = AppSettings.getBooleanSetting(HARDWARE_REGISTER_IS_STARTED_ONCE, false);

		if (!isStartedOnce)
			AppSettings.setBooleanSetting(HARDWARE_REGISTER_IS_STARTED_ONCE, true);

		// Each selection is resolved into a local first; a saved id that matches no candidate
		// comes back as null and has its setting cleared.
		FiscalPaymentProcessor fiscalPaymentProcessor = loadSelectedDevice(FISCAL_PAYMENT_PROCESSOR, null);
		FiscalPrinter fiscalPrinter = loadSelectedDevice(FISCAL_PRINTER, null);
		ReceiptPrinter printer = loadSelectedDevice(PRINTER, null);
		CashDrawer cashDrawer = loadSelectedDevice(DeviceType.CASH_DRAWER, null);
		PinPadPaymentService pinPad = loadSelectedDevice(PIN_PAD, null);
		PinPadPaymentService pinPadSecondary = loadSelectedDevice(PIN_PAD_SECONDARY, null);
		TextDisplayDevice lcd = loadSelectedDevice(LCD, null);
		PluggableDevice callerId = loadSelectedDevice(CALLER_ID, null);
		ScalesDevice scales = loadSelectedDevice(DeviceType.SCALES, null);

		// On the first load only, if both fiscal devices were saved, the pair is logged and the
		// fiscal printer's saved id is cleared, and its field is left unassigned; on later loads
		// both fields are assigned as loaded.
		if (!isStartedOnce && (fiscalPaymentProcessor != null) && (fiscalPrinter != null)) {
			AppLogger.logException(new PosFailThrowable("Hardware Register: simultaneously selected both Fiscal Payment Printer" +
					" and Fiscal Printer " + fiscalPaymentProcessor.getId() + " id: " + fiscalPrinter.getId()));
			saveSelectedId(DeviceType.FISCAL_PRINTER, null, null);
		} else {
			HardwareRegister.fiscalPrinter = fiscalPrinter;
		}

		HardwareRegister.fiscalPaymentProcessor = fiscalPaymentProcessor;

		HardwareRegister.printer = printer;
		HardwareRegister.cashDrawer = cashDrawer;
		// The kitchen map is replaced by a new map built with one lookup per
		// KitchenPrinterPosition.
		HardwareRegister.kitchenPrinters = loadKitchenPrinters();
		HardwareRegister.pinPad = pinPad;
		HardwareRegister.pinPadSecondary = pinPadSecondary;
		HardwareRegister.lcd = lcd;
		HardwareRegister.callerId = callerId;
		HardwareRegister.scales = scales;
		warmUpAll();
	}

	private static Map<KitchenPrinterPosition, ReceiptPrinter> loadKitchenPrinters() {
		// Only positions whose saved id resolved to a device get an entry.
		final Map<KitchenPrinterPosition, ReceiptPrinter> result = new HashMap<>();

		for (KitchenPrinterPosition kitchenPrinterPosition : KitchenPrinterPosition.values()) {
			HardwareDevice kitchenPrinter = loadSelectedDevice(DeviceType.KITCHEN_PRINTER, kitchenPrinterPosition);
			if (kitchenPrinter != null) result.put(kitchenPrinterPosition, ((ReceiptPrinter) kitchenPrinter));
		}
		return result;
	}

	private static void warmUpAll() {

		// Kitchen builds skip warm-up entirely, and this also applies to the call made by every
		// select method.
		if (BuildFlags.isKitchen()) {
			AppLogger.logDebug(TAG, "Warm up cancelled because it is kitchen");
			return;
		}
		AppLogger.logDebug(TAG, "START warm up");

		// Builds one sequential chain: each flatMap starts the next device's warmUp only after the
		// previous Single succeeds, and the first error skips the rest and goes to onWarmUpError.
		// Example: with only a printer and a pin pad selected, the chain is just(ignoreToken),
		// then printer.warmUp, then pinPad.warmUp.
		Single<Object> warmUpJob = Single.just(Utilities.ignoreToken);

		if (fiscalPaymentProcessor != null) {
			// The step reads the static field when it runs, not when it is queued, so it warms
			// whatever is selected at that moment.
			warmUpJob = warmUpJob.flatMap(o -> warmUpFiscalPaymentProcessor(o));
			AppLogger.logDebug(TAG, "added FISCAL_PAYMENT_PROCESSOR to warm up queue");
		}
		if (fiscalPrinter != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpFiscalPrinter(o));
			AppLogger.logDebug(TAG, "added FISCAL_PRINTER to warm up queue");
		}
		if (printer != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpPrinter(o));
			AppLogger.logDebug(TAG, "added PRINTER to warm up queue");
		}
		if (cashDrawer != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpCashDrawer(o));
			AppLogger.logDebug(TAG, "added CASH_DRAWER to warm up queue");
		}
		if (lcd != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpLcd(o));
			AppLogger.logDebug(TAG, "added LCD to warm up queue");
		}
		if (callerId != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpCallerId(o));
			AppLogger.logDebug(TAG, "added Caller Id to warm up queue");
		}
		if (scales != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpScales(o));
			AppLogger.logDebug(TAG, "added SCALES to warm up queue");
		}
		if (pinPad != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpPinPad(o));
			AppLogger.logDebug(TAG, "added PIN_PAD to warm up queue");
		}
		if (pinPadSecondary != null) {
			warmUpJob = warmUpJob.flatMap(o -> warmUpPinPadSecondary(o));
			AppLogger.logDebug(TAG, "added PIN_PAD_SECONDARY to warm up queue");
		}

		// Subscribing starts the chain. The subscription is not kept, so a new call from a select
		// method starts another chain alongside any that is still running.
		warmUpJob
				.subscribe(HardwareRegister::onWarmUpDone, HardwareRegister::onWarmUpError);

	}

	/**
	 * Chain steps for warmUpAll; each one ignores the value passed on by the previous step.
	 */
	private static Single<Object> warmUpFiscalPaymentProcessor(Object o) {
		return fiscalPaymentProcessor.warmUp();
	}
	private static Single<Object> warmUpFiscalPrinter(Object o) {
		return fiscalPrinter.warmUp();
	}
	private static Single<Object> warmUpPrinter(Object o) {
		return printer.warmUp();
	}
	private static Single<Object> warmUpCashDrawer(Object o) {
		return cashDrawer.warmUp();
	}
	private static Single<Object> warmUpLcd(Object o) {
		return lcd.warmUp();
	}
	private static Single<Object> warmUpCallerId(Object o) {
		return callerId.warmUp();
	}
	private static Single<Object> warmUpScales(Object o) {
		return scales.warmUp();
	}
	private static Single<Object> warmUpPinPad(Object o) {
		return pinPad.warmUp();
	}
	private static Single<Object> warmUpPinPadSecondary(Object o) {
		return pinPadSecondary.warmUp();
	}

	private static void onWarmUpDone(Object r) {
		AppLogger.logDebug(TAG, "DONE warm up");
	}

	/**
	 * Every warm-up failure is logged; only a HARDWARE_IS_NOT_CONFIGURED failure is also shown, as
	 * a dialog on the current activity.
	 */
	private static void onWarmUpError(Throwable e) {
		AppLogger.logException(e);
		PosFail fail = PosFail.fromThrowable(e);
		if (fail.isType(PosFailType.HARDWARE_IS_NOT_CONFIGURED)) {
			PrintManager.createErrorDialog(Application.getInstance().getCurrentActivity(), fail);
		}
	}

	/**
	 * Sets the field for the type, saves the device id under the type's key (null clears it) and
	 * posts hardwareConfigurationChanged. The cast in each case requires the device to implement
	 * that type's interface.
	 */
	private static void setSelectedDevice(DeviceType type, HardwareDevice device, KitchenPrinterPosition kitchenPrinterPosition) {
		switch (type) {
			// Choosing either fiscal type clears the other's field and saved id, even when the new
			// device is null.
			case FISCAL_PRINTER:
				fiscalPrinter = (FiscalPrinter) device;
				fiscalPaymentProcessor = null;
				saveSelectedId(DeviceType.FISCAL_PAYMENT_PROCESSOR, null, null);
				break;
			case PRINTER:
				printer = (ReceiptPrinter) device;
				break;
			case CASH_DRAWER:
				cashDrawer = (CashDrawer) device;
				break;
			case FISCAL_PAYMENT_PROCESSOR:
				fiscalPaymentProcessor = (FiscalPaymentProcessor) device;
				fiscalPrinter = null;
				saveSelectedId(DeviceType.FISCAL_PRINTER, null, null);
				break;
			case KITCHEN_PRINTER:
				// A null device removes the position's entry, so the map keeps no null values.
				if (device == null) kitchenPrinters.remove(kitchenPrinterPosition);
				else kitchenPrinters.put(kitchenPrinterPosition, (ReceiptPrinter) device);
				break;
			case PIN_PAD:
				pinPad = (PinPadPaymentService) device;
				break;
			case PIN_PAD_SECONDARY:
				pinPadSecondary = (PinPadPaymentService) device;
				break;
			case LCD:
				lcd = (TextDisplayDevice) device;
				break;
			case CALLER_ID:
				// Listeners receive the previous caller id when it is replaced by another instance
				// or removed; a first selection, made when none was set, posts nothing.
				PluggableDevice prevCallerId = callerId;
				HardwareRegister.callerId = (PluggableDevice) device;
				if (prevCallerId != null && prevCallerId != callerId) {
					Notifications.postNotification(NotificationCenter.CALLER_ID_DEVICE_CHANGED, prevCallerId);
				}
				break;
			case SCALES:
				scales = (ScalesDevice) device;
				break;
		}
		// Only KITCHEN_PRINTER puts the position into the key; other types pass null for it.
		saveSelectedId(type, device != null ? device.getId() : null, kitchenPrinterPosition);
		Notifications.postNotification(NotificationCenter.hardwareConfigurationChanged);
	}

	private static void saveSelectedId(DeviceType type, String id, KitchenPrinterPosition kitchenPrinterPosition) {
		String key = type.getSelectedSharedPrefsKey(kitchenPrinterPosition);
		AppSettings.setStringSetting(key, id);
	}

	/**
	 * The generic return is unchecked, so the type of the caller's variable decides the cast, and
	 * a mismatch fails only where the value is used.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends HardwareDevice> T loadSelectedDevice(DeviceType type, KitchenPrinterPosition kitchenPrinterPosition) {
		String sharedPrefsKey = type.getSelectedSharedPrefsKey(kitchenPrinterPosition);
		String savedId = AppSettings.getStringSetting(sharedPrefsKey, null);

		if (savedId == null) return null;

		// Candidates are asked in registration order. A non-null tryLoad result wins first;
		// otherwise a candidate whose getId equals the saved id is returned as it is.
		for (HardwareDevice device : devicesByType.get(type)) {
			HardwareDevice loadedDevice = device.tryLoad(savedId, type);

			if (loadedDevice != null) {
				return (T) loadedDevice;
			} else if (device.getId().equals(savedId)) {
				return (T) device;
			}
		}

		// ESC_POS_ ids that no candidate claimed are rebuilt by EscPosPrinter rather than being
		// looked up in the list.
		if (savedId.startsWith("ESC_POS_")) return (T) EscPosPrinter.loadPrinter(savedId);

		AppLogger.logException(new PosFailThrowable("Hardware Register: Not found selected device "
				+ type + " id: " + savedId));

		// Any other unmatched id is logged and then cleared, so the next load does not look for it
		// again.
		AppSettings.setStringSetting(sharedPrefsKey, null);
		return null;
	}

	@Deprecated
	public static boolean hasFiscalPaymentProcessor() {
		return fiscalPaymentProcessor != null;
	}

	public static FiscalPaymentProcessor getFiscalPaymentProcessor() {
		return fiscalPaymentProcessor;
	}

	public static boolean hasFiscalPrinter() {
		return fiscalPrinter != null;
	}

	public static FiscalPrinter getFiscalPrinter() {
		return fiscalPrinter;
	}

	@Deprecated
	public static PaymentOptions getPaymentOptions() {
		FiscalPaymentProcessor processor = getFiscalPaymentProcessor();
		return processor != null ? processor.getPaymentOptions() : defaultPaymentOptions;
	}

	/**
	 * Offers the result to selected devices in a fixed order and stops at the first one that
	 * returns true; returns false if none claims it. Scales and caller id are never asked.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {

		if (hasFiscalPaymentProcessor() && fiscalPaymentProcessor.onActivityResult(requestCode, resultCode, activity, data))
			return true;

		if (hasFiscalPrinter() && fiscalPrinter.onActivityResult(requestCode, resultCode, activity, data))
			return true;

		if (hasCashDrawer() && cashDrawer.onActivityResult(requestCode, resultCode, activity, data))
			return true;

		if (hasPrinter() && printer.onActivityResult(requestCode, resultCode, activity, data))
			return true;

		// Kitchen printers are asked in HashMap iteration order, which has no set sequence.
		if (!Utilities.isEmptyMap(kitchenPrinters)) {
			for (ReceiptPrinter kitchenPrinter : kitchenPrinters.values()) {
				if (kitchenPrinter.onActivityResult(requestCode, resultCode, activity, data))
					return true;
			}
		}

		if (hasPinPad() && pinPad.onActivityResult(requestCode, resultCode, activity, data))
			return true;

		// The secondary pin pad is consulted whenever it is selected, since payment may fall back to it.
		if (pinPadSecondary != null && pinPadSecondary.onActivityResult(requestCode, resultCode, activity, data))
			return true;

		return hasLcd() && lcd.onActivityResult(requestCode, resultCode, activity, data);
	}

	private static boolean hasLcd() {
		return lcd != null;
	}

	public static boolean hasPinPad() {
		return pinPad != null;
	}

	private static boolean hasCashDrawer() {
		return cashDrawer != null;
	}

	/**
	 * Restores the saved selections and warms them up, at each logged-in entry. Runs after the
	 * static block because loadSelectedDevice only matches devices already in devicesByType. A
	 * saved id with no match is cleared, so the order of that block decides which selections
	 * survive.
	 */
	public static void prepare() {
		loadSelectedDevices();
	}

	/**
	 * Unlike registerPrinter, registerKitchenPrinter, registerLcd and registerCallerId, this does
	 * not skip duplicates, so one instance registered twice appears twice; registerPinPad,
	 * registerPinPadSecondary, registerCashDrawer and registerScales behave the same way.
	 */
	public static void registerFiscalPrinter(FiscalPrinter fiscalPrinter) {
		List<HardwareDevice> fiscalPrinters = devicesByType.get(FISCAL_PRINTER);
		fiscalPrinters.add(fiscalPrinter);
	}

	public static void registerPinPad(PinPadPaymentService pinPad) {
		List<HardwareDevice> pinPads = devicesByType.get(PIN_PAD);
		pinPads.add(pinPad);
	}
	public static void registerPinPadSecondary(PinPadPaymentService pinPad) {
		List<HardwareDevice> devices = devicesByType.get(PIN_PAD_SECONDARY);
		devices.add(pinPad);
	}

	public static void registerCashDrawer(CashDrawer cashDrawer) {
		List<HardwareDevice> cashDrawers = devicesByType.get(CASH_DRAWER);
		cashDrawers.add(cashDrawer);
	}

	/**
	 * Uses context when it is a BaseActivity and the application's current activity otherwise;
	 * with neither available it logs the problem and returns without showing anything.
	 */
	public static void openSettings(Context context, DeviceType deviceType) {
		BaseActivity activity;
		if (!(context instanceof BaseActivity)) {
			activity = Application.getInstance().getCurrentActivity();
			if (activity == null) {
				AppLogger.logException(new PosFailThrowable("Unable to achieve activity in HardwareRegister.openSettings"));
				return;
			}
		} else {
			activity = (BaseActivity) context;
		}

		// Kitchen printers need a position to find their saved id, and this method takes none.
		if (deviceType == KITCHEN_PRINTER) {
			ErrorHandler.createFailDialog(PosFail.fromString("Please configure " + deviceType + " from settings screen"), context);
			return;
		}
		// Resolves from settings instead of the selected field, so an unmatched saved id is
		// cleared here too and the not-selected dialog is shown.
		HardwareDevice hardwareDevice = loadSelectedDevice(deviceType,null);
		if (hardwareDevice != null) {
			hardwareDevice.openConfiguration(activity);
		} else {
			ErrorHandler.createFailDialog(PosFail.fromString(deviceType + " is not selected!"), context);
		}
	}

	public static boolean hasPrinter() {
		return printer != null;
	}

	public static ReceiptPrinter getPrinter() {
		return printer;
	}

	/**
	 * Falls back to the fiscal printer, which is also a ReceiptPrinter; returns null when neither
	 * is selected.
	 */
	public static ReceiptPrinter getPrinterOrFiscalPrinter() {
		return printer == null ? fiscalPrinter : printer;
	}

	public static void registerPrinter(ReceiptPrinter printer) {
		List<HardwareDevice> printers = devicesByType.get(DeviceType.PRINTER);
		if (!printers.contains(printer)) {
			printers.add(printer);
		}
	}

	/**
	 * Fiscal printers come first, then fiscal payment processors, with hidden devices removed.
	 */
	public static List<HardwareDevice> getFiscalDevices() {
		List<HardwareDevice> result = new ArrayList<>(devicesByType.get(FISCAL_PRINTER));
		result.addAll(devicesByType.get(FISCAL_PAYMENT_PROCESSOR));

		return filterVisible(result);
	}

	public static HardwareDevice getFiscalDevice() {
		// When both are set, the processor is returned.
		return fiscalPaymentProcessor != null ? fiscalPaymentProcessor : fiscalPrinter;
	}

	public static List<HardwareDevice> getPrinters() {
		return filterVisible(devicesByType.get(PRINTER));
	}

	public static List<HardwareDevice> getKitchenPrinters() {
		return filterVisible(devicesByType.get(KITCHEN_PRINTER));
	}

	public static void selectPrinter(HardwareDevice printer) {
		// A null argument clears the selection; otherwise the result of onUserSelect is stored,
		// which may be a different instance from the one listed.
		HardwareDevice deviceToLoad = null;
		if (printer != null)
			deviceToLoad = printer.onUserSelect();
		setSelectedDevice(PRINTER, deviceToLoad, null);
		warmUpAll();
	}

	public static void selectFiscalDevice(HardwareDevice fiscalDevice) {
		// Stores the device as given, without onUserSelect. Anything that is not a FiscalPrinter,
		// null included, is treated as a fiscal payment processor, so passing null clears both
		// fiscal selections.
		DeviceType deviceType = (fiscalDevice instanceof FiscalPrinter) ? FISCAL_PRINTER : FISCAL_PAYMENT_PROCESSOR;
		setSelectedDevice(deviceType, fiscalDevice, null);
		warmUpAll();
	}

	public static List<HardwareDevice> getCashDrawers() {
		return filterVisible(devicesByType.get(DeviceType.CASH_DRAWER));
	}

	public static CashDrawer getCashDrawer() {
		return cashDrawer;
	}

	public static void selectCashDrawer(HardwareDevice cashDrawer) {
		HardwareDevice deviceToLoad = null;
		if (cashDrawer != null)
			deviceToLoad = cashDrawer.onUserSelect();
		setSelectedDevice(DeviceType.CASH_DRAWER, deviceToLoad, null);
		warmUpAll();
	}

	public static Map<KitchenPrinterPosition, ReceiptPrinter> getKitchenPrinterMap() {
		// Returns a copy, so callers cannot change the selection map through it.
		return new HashMap<>(kitchenPrinters);
	}

	public static void registerKitchenPrinter(ReceiptPrinter printer) {
		List<HardwareDevice> printers = devicesByType.get(DeviceType.KITCHEN_PRINTER);
		if (!printers.contains(printer)) {
			printers.add(printer);
		}
	}

	public static void selectKitchenPrinter(HardwareDevice printer, KitchenPrinterPosition kitchenPrinterPosition) {
		HardwareDevice deviceToLoad = null;
		if (printer != null)
			deviceToLoad = printer.onUserSelect();
		setSelectedDevice(KITCHEN_PRINTER, deviceToLoad, kitchenPrinterPosition);
		warmUpAll();
	}

	public static List<HardwareDevice> getPinPads() {
		return filterVisible(devicesByType.get(PIN_PAD));
	}

	public static List<HardwareDevice> getPinPadsSecondary() {
		return filterVisible(devicesByType.get(PIN_PAD_SECONDARY));
	}

	public static PinPadPaymentService getPinPad() {
		return pinPad;
	}

	public static void selectPinPad(HardwareDevice pinPad) {
		HardwareDevice device = null;
		if (pinPad != null)
			device = pinPad.onUserSelect();
		setSelectedDevice(PIN_PAD, device, null);
		warmUpAll();
	}

	public static PinPadPaymentService getPinPadSecondary() {
		return pinPadSecondary;
	}

	public static void selectPinPadSecondary(HardwareDevice pinPad) {
		HardwareDevice device = null;
		if (pinPad != null)
			device = pinPad.onUserSelect();
		setSelectedDevice(PIN_PAD_SECONDARY, device, null);
		warmUpAll();
	}

	public static void selectLcd(HardwareDevice lcd) {
		// Stores the device as given, without onUserSelect.
		setSelectedDevice(DeviceType.LCD, lcd, null);
		warmUpAll();
	}

	public static void registerLcd(TextDisplayDevice lcd) {
		List<HardwareDevice> lcds = devicesByType.get(LCD);
		if (!lcds.contains(lcd)) lcds.add(lcd);
	}

	public static List<HardwareDevice> getLcds() {
		return filterVisible(devicesByType.get(LCD));
	}

	public static PluggableDevice getCallerId() {
		return callerId;
	}

	public static void selectCallerId(HardwareDevice callerId) {
		HardwareDevice deviceToLoad = callerId;
		if (callerId != null)
			deviceToLoad = callerId.onUserSelect();
		setSelectedDevice(CALLER_ID, deviceToLoad, null);
		warmUpAll();
	}

	public static void registerCallerId(PluggableDevice callerId) {
		List<HardwareDevice> callerIds = devicesByType.get(CALLER_ID);
		if (!callerIds.contains(callerId)) callerIds.add(callerId);
	}

	public static List<HardwareDevice> getCallerIds() {
		return filterVisible(devicesByType.get(CALLER_ID));
	}

	/**
	 * Keeps the devices that are not hidden for the currently selected server endpoint, in a new
	 * list, so callers never get the registered lists.
	 */
	public static List<HardwareDevice> filterVisible(List<HardwareDevice> unfiltered) {
		List<HardwareDevice> result = new ArrayList<>();
		for (int i = 0; i < unfiltered.size(); i++) {
			HardwareDevice item = unfiltered.get(i);
			if (!item.isHidden(ServerEndpoints.getSelected())) {
				result.add(item);
			}
		}

		return result;
	}

	public static TextDisplayDevice getLcd() {
		return lcd;
	}

	public static void registerScales(ScalesDevice scales) {
		List<HardwareDevice> scales2 = devicesByType.get(DeviceType.SCALES);
		scales2.add(scales);
	}

	public static List<HardwareDevice> getVisibleScales() {
		return filterVisible(devicesByType.get(DeviceType.SCALES));
	}

	public static ScalesDevice getScales() {
		return scales;
	}

	public static void selectScales(HardwareDevice scales) {
		HardwareDevice device = null;
		if (scales != null)
			device = scales.onUserSelect();
		setSelectedDevice(DeviceType.SCALES, device, null);
		warmUpAll();

	}

	/**
	 * The secondary is returned first only when it is preferred and both are set; otherwise the
	 * primary, or the secondary when it is the only one, or null. Example: preferred=true with
	 * only the secondary set falls to the else branch and still returns the secondary.
	 */
	public static PinPadPaymentService getPinPadPreferred(boolean isSecondaryPreferred) {
		if (isSecondaryPreferred && pinPad != null && pinPadSecondary != null) return pinPadSecondary;
		else
			return pinPad != null ? pinPad : pinPadSecondary;
	}

	public static boolean hasPinPads() {
		// True only when both pin pads are selected, not when just one of them is.
		return pinPad != null && pinPadSecondary != null;
	}

	/**
	 * Constant names form the saved settings keys, so renaming a constant loses that type's saved
	 * selection.
	 */
	public enum DeviceType {
		FISCAL_PRINTER,
		PRINTER,
		CASH_DRAWER,
		FISCAL_PAYMENT_PROCESSOR,
		KITCHEN_PRINTER,
		PIN_PAD,
		PIN_PAD_SECONDARY,
		LCD,
		CALLER_ID,
		SCALES,;

		/**
		 * Key is the constant name plus _SELECTED, and kitchen printers add the position ordinal,
		 * for example KITCHEN_PRINTER_SELECTED_0 for the first position. For KITCHEN_PRINTER the
		 * position must not be null, and reordering the positions moves saved selections between
		 * them.
		 */
		public String getSelectedSharedPrefsKey(KitchenPrinterPosition kitchenPrinterPosition) {
			String sharedPrefsKey = toString() + "_SELECTED";

			if (this == KITCHEN_PRINTER)
				sharedPrefsKey += "_" + kitchenPrinterPosition.ordinal();

			return sharedPrefsKey;
		}
	}
}
