/*
 * Bridges the terminal's order and tender calculations to the native calculator in OfflineNative,
 * sending and receiving JSON strings. Each calculation first calls loadMenu, which sends the menu
 * from the context's menu cache tree only when its local id differs from the last one loaded. It
 * then serializes the order or tender request, parses the native reply and throws PosFailThrowable
 * for a nonzero error_code. All public entry points are synchronized on the one shared instance,
 * so native calls never overlap, and the other methods can call loadMenu because Java monitors are
 * reentrant.
 */
package com.ixtavex.ypos.terminal.core.offline;

import android.os.SystemClock;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.NativeCalcRenderResult;
import com.ixtavex.ypos.terminal.core.models.NativeCalcTenderFeesOut;
import com.ixtavex.ypos.terminal.core.models.NativeCalcTenderFeesRequest;
import com.ixtavex.ypos.terminal.core.models.NativeCalcTenderParamsOut;
import com.ixtavex.ypos.terminal.core.models.NativeCalcTenderParamsRequest;
import com.ixtavex.ypos.terminal.core.models.NativeMenu;
import com.ixtavex.ypos.terminal.core.models.NativeOrderIn;
import com.ixtavex.ypos.terminal.core.models.NativeOrderOut;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.TenderFee;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTreeHelper;

import java.math.BigDecimal;
import java.util.List;

public class OfflineCalculator
{
	/**
	 * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
	 * an instance.
	 */
	private static OfflineCalculator instance;

	/**
	 * Local id of the menu the native side last accepted. It stays null until a load succeeds, and
	 * loadMenu reads it to avoid resending the same menu.
	 */
	private volatile String loadedMenuId;

	private final OfflineNative nativeCalc = new OfflineNative();

	public static OfflineCalculator getInstance()
	{
		OfflineCalculator localInstance = instance;
		if (localInstance == null)
		{
			// Rechecks under the class lock, so two threads that both saw null still create only
			// one instance.
			synchronized (OfflineCalculator.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new OfflineCalculator();
				}
			}
		}

		return localInstance;
	}

	private OfflineCalculator()
	{
	}

	public synchronized void calcOrder(CachedOrderContext context)
	{
		long time0 = SystemClock.elapsedRealtime();

		boolean wasError = false;

		final long startTimeAll = SystemClock.elapsedRealtime();

		CachedOrder order = context.order;

		// An order with no items is settled by applyEmptyOrder without loading the menu or calling
		// native code, and priceIncludesTax is left untouched on this path.
		if (Utilities.isEmptyCollection(order.order.orderItems))
		{
			order.applyEmptyOrder();
			return;
		}

		// Must come before the native calcOrder call, which receives only the order JSON and
		// relies on the menu already loaded.
		loadMenu(context, time0);

		time0 = markTime(time0, "calcOrder: loadMenu");

		NativeOrderIn nativeOrderIn = new NativeOrderIn(context.menuCacheTree, order);

		time0 = markTime(time0, "calcOrder: construct nativeOrderIn");

		String menuJson = JsonUtils.toJson(nativeOrderIn);

		time0 = markTime(time0, "calcOrder: nativeOrderIn to json");

		String answer = nativeCalc.calcOrder(menuJson);

		time0 = markTime(time0, "calcOrder: calcOrder");

		NativeOrderOut answerObj = JsonUtils.fromJson(answer, NativeOrderOut.class);

		time0 = markTime(time0, "calcOrder: answer to object");

		// Any nonzero error_code counts as failure; zero is the only success value.
		if (answerObj.error_code != 0)
			wasError = true;

		// On failure applyNativeOrder is skipped, so the order is not changed before the exception
		// is thrown.
		if (!wasError)
			order.applyNativeOrder(answerObj, context.menuCacheTree);

		markTime(startTimeAll, "calcOrder: <whole calcOrder>");

		if (wasError)
		{
			throw new PosFailThrowable(PosFail.fromNative(answerObj.error_code));
		}

		// Reached only after a successful native result; copies the tax-inclusive flag from the
		// menu cache onto the order.
		order.priceIncludesTax = context.menuCacheTree.menuCache.priceIncludesTax;
	}

	/**
	 * time0 is the caller's start time, so the logged load time also counts work the caller did
	 * before this call.
	 */
	public synchronized void loadMenu(CachedOrderContext context, long time0)
	{
		final String tag = "OfflineNative";

		long startTimeAll = SystemClock.elapsedRealtime();

		String menuId = context.menuCacheTree.menuCache.localId;

		boolean wasError = false;
		int errorCode = 0;

		// equals against a null loadedMenuId returns false, so the first call always loads. A
		// later call with the same menu id only logs and returns.
		if (!menuId.equals(loadedMenuId))
		{
			NativeMenu nativeMenu = new NativeMenu(context.menuCacheTree);

			// With the alternative menu sync setting, the menu is flagged mode1 and a garbage
			// collection is requested before the JSON is built.
			if (AppSettings.isAlternativeMenuSync())
			{
				nativeMenu.mode1 = true;
				System.gc();
			}

			startTimeAll = markTime(startTimeAll, "loadMenu: create nativeMenu");

			String menuJson = JsonUtils.toJson(nativeMenu);

			startTimeAll = markTime(startTimeAll, "loadMenu: nativeMenu to json");

			String answer = nativeCalc.loadMenu(menuJson);

			startTimeAll = markTime(startTimeAll, "loadMenu: json to calc lib");

			NativeOrderOut answerObj = JsonUtils.fromJson(answer, NativeOrderOut.class);

			startTimeAll = markTime(startTimeAll, "loadMenu: answer to object");

			if (answerObj.error_code != 0)
			{
				wasError = true;
				errorCode = answerObj.error_code;
			}
			// Throwing here leaves loadedMenuId unchanged, so the next calculation tries the load
			// again.
			if (wasError)
				throw new PosFailThrowable(PosFail.fromNative(errorCode));

			//// mark as loaded. Not loaded in case of exception.

			loadedMenuId = menuId;

			AppLogger.logDebug(tag, "loadMenu: time " + (SystemClock.elapsedRealtime() - time0) + "ms ");
		}
		else
			AppLogger.logDebug(tag, "loadMenu: loadMenu is skipped " + menuId);
	}

	public synchronized List<TenderFee> calcTenderFees(CachedOrderContext context, NativeCalcTenderFeesRequest request)
	{
		// When tender fee calculation is disabled, empty fees are returned, built from
		// request.amount as converted by AmountConverter.fromMinorUnits. Neither the menu nor
		// native code is touched on this path.
		if (AppSettings.isDisableTenderFeeCalculation()) // this adds an ability to disable call to native C methods leaving empty response
			return MenuCacheTreeHelper.INSTANCE.constructEmptyTenderFees(context, AmountConverter.fromMinorUnits(request.amount));

		final String tag = "OfflineNative";

		long startTimeAll = SystemClock.elapsedRealtime();

		// Only labels the log line; the same native calculateTenderParams call runs in both cases.
		String methodName = (request.calculate_extra_charges) ? "calculate_extra_charges_included_to_amount_and_recalculate_amount" : "calculate_tenders_params";

		loadMenu(context, startTimeAll);

		// Reset after loadMenu so the logged total covers only serialization, the native call and
		// parsing.
		startTimeAll = SystemClock.elapsedRealtime();

		// call calculate

		String requestJson = JsonUtils.toJson(request);

		String answer = nativeCalc.calculateTenderParams(requestJson);

		NativeCalcTenderFeesOut answerObj = JsonUtils.fromJson(answer, NativeCalcTenderFeesOut.class);

		boolean wasError = answerObj.error_code != 0;

		AppLogger.logDebug(tag, methodName + " total time " + (SystemClock.elapsedRealtime() - startTimeAll) + "ms ");

		if (wasError)
		{
			throw new PosFailThrowable(PosFail.fromNative(answerObj.error_code));
		}

		return answerObj.constructFees(context.menuCacheTree, request);
	}

	public synchronized NativeCalcRenderResult calcTenderParams(CachedOrderContext context, BigDecimal amount, List<RequestTransaction.TenderParams> tendersInput, boolean includingTax, boolean adjustAmountToMatch1Dollar, boolean withTaxReverse)
	{
		final String tag = "OfflineNative";

		long startTimeAll = SystemClock.elapsedRealtime();

		loadMenu(context, startTimeAll);

		startTimeAll = SystemClock.elapsedRealtime();

		// call calculate

		NativeCalcTenderParamsRequest request = new NativeCalcTenderParamsRequest(context, amount, tendersInput, includingTax, adjustAmountToMatch1Dollar, withTaxReverse);

		// The request is built from the context, amount, tenders and the three flags, then sent to
		// validateTenderParams. constructResult maps the answer back onto tendersInput.
		String requestJson = JsonUtils.toJson(request);

		String answer = nativeCalc.validateTenderParams(requestJson);

		NativeCalcTenderParamsOut answerObj = JsonUtils.fromJson(answer, NativeCalcTenderParamsOut.class);

		boolean wasError = answerObj.error_code != 0;

		long totalTime = SystemClock.elapsedRealtime() - startTimeAll;

		AppLogger.logDebug(tag, "calculateTenderParams total time " + totalTime + "ms ");

		if (wasError)
		{
			throw new PosFailThrowable(PosFail.fromNative(answerObj.error_code));
		}

		return answerObj.constructResult(tendersInput);
	}

	public synchronized String runNativeTest()
	{
		// Returns the native reply unchanged and does not load a menu first.
		return nativeCalc.calcTest("EFJOEWPFJPEWOJFPOJEWFPOWEPJOFEWOPJFJOPEFWOPJEWOFPJOPJEFWFEWOJOPO#E#(R#R");
	}

	// timing hook: returns the given time unchanged
	private long markTime(long timeFrom, String info)
	{
		return timeFrom;
	}
}
