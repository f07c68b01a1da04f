/*
 * Runs the cashier shift flows as RxJava 1 Singles against the terminal API from the session's
 * core data module. closeShift reads the cash drawer totals and then calls startShift with the
 * reported balance. On success it optionally caches the cashier shift and releases the payment
 * module. endShift runs under an OperationStage step named "endShift" and builds a longer chain.
 * It may close an open cashier, runs pin pad end-of-shift hooks and preloads sales reports into
 * Ref holders. It then reads totals and calls endShift with that balance, and finally prints the
 * fiscal Z report, the preloaded reports and the latest Z report. Which steps are added depends on
 * settings and registered hardware at the moment endShift() is called.
 */
package com.ixtavex.ypos.terminal.core;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.LanguageManager;
import com.ixtavex.ypos.terminal.common.util.ThrowableUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.FilteredCashDrawerItems;
import com.ixtavex.ypos.terminal.core.models.ReportRequest;
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersReport;
import com.ixtavex.ypos.terminal.core.models.SalesByMenuItemReport;
import com.ixtavex.ypos.terminal.core.models.XReport;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.core.responses.CashDrawerInfoResponse;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.hardware.FiscalPrinter;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;

import retrofit2.Call;

public class ShiftManager {

    private final PosSession posSession;
    /**
     * Runs each end of shift as a named operation, with a removal token.
     */
    private       OperationStage      clock          = new OperationStage();
    /**
     * Captured once from the session. In kitchen builds getCoreModule returns null, so every API
     * call here needs a non-kitchen build.
     */
    private final DataRepository      coreModule;

    public ShiftManager(PosSession posSession) {
        this.posSession    = posSession;
        this.coreModule = posSession.getCoreModule();
    }

    /**
     * Wrapped in a supplier lambda at each use, so every subscription builds a new Retrofit Call,
     * which can run only once.
     */
    private Call requestShiftReport() {
        return coreModule.getTerminalApi().getCashDrawerInfoTotalResponse();
    }

    public rx.Single<BaseResponse<Object>> closeShift() {
        // The totals response feeds setBalanceAsync, which sends startShift with its balance.
        // doOnSuccess runs only after startShift succeeds, and errors from either call pass
        // through unchanged.
        return ApiCallback.observe(() -> requestShiftReport()).flatMap(
                (rx.functions.Func1) (rx.functions.Func1<CashDrawerInfoResponse, rx.Single>) response -> setBalanceAsync(response)).doOnSuccess(
                response -> onShiftClosedByLoadingReport((BaseResponse) response));
    }

    private Call requestShiftSummary() {
        return coreModule.getTerminalApi().getCashDrawerInfoTotalResponse();
    }

    private rx.Single setBalanceAsync(CashDrawerInfoResponse response) {
        return ApiCallback.observe(() -> setBalanceCall(response));
    }

    private Call setBalanceCall(CashDrawerInfoResponse response) {
        // Sends back the balance exactly as the server reported it in the totals response.
        java.math.BigDecimal balance = response.value.balance;
        return coreModule.getTerminalApi().startShift(balance);
    }

    private rx.Single endShiftWithBalanceAsync(CashDrawerInfoResponse response) {
        return ApiCallback.observe(() -> endShiftWithBalanceCall(response));
    }

    private Call endShiftWithBalanceCall(CashDrawerInfoResponse response) {
        java.math.BigDecimal balance = response.value.balance;
        return coreModule.getTerminalApi().endShift(balance);
    }

    private void onShiftClosedByLoadingReport(BaseResponse response) {
        // Caching is fire-and-forget: its errors are only logged and do not fail closeShift.
        // release() runs at once, without waiting for the cache result.
        if (FeatureFlags.cacheCashierShift) {
            coreModule.getCashierShift()
                    .subscribe(ShiftManager::logShiftCached, (rx.functions.Action1<Throwable>) AppLogger::logException);
        }

        posSession.getPaymentModule().release();
    }

    private static void logShiftCached(CashierShift cashierShift) {
        AppLogger.logDebug("ShiftManager", "succeed cache new shift");
    }


    public rx.Single<Object> endShift() {
        // Removal is scheduled with zero delay in doOnUnsubscribe at the end of the chain.
        OperationStage.DelayedRemover token = new OperationStage.DelayedRemover();
        rx.Single obs = clock.runAsSingle("endShift", token);

        // In waiter mode or kiosk builds, the first cashier state is taken. If the drawer is open,
        // cashierOut(0.0) runs; otherwise false is passed on. If the state stream completes
        // without a value, toSingle fails the chain.
        if (AppSettings.isWaiterMode() || BuildFlags.isKiosk()) {
            obs = obs.flatMap((rx.functions.Func1<Object, rx.Single>) token1 -> {
                return posSession.getCashDrawerModule().cashierStateChanges().take(1).toSingle();
            }).flatMap((rx.functions.Func1<Boolean, rx.Single>) cashDrawerOpened -> {
                if (cashDrawerOpened) {
                    return posSession.getCashDrawerModule().cashierOut(0.0);
                }
                return rx.Single.just(cashDrawerOpened);
            });
        }

        // Filled by the report fetches before the endShift API call, and read by the print steps
        // after it. A holder stays null if its fetch failed.
        final Ref menuItemsHolder = new Ref<>();
        final Ref categoryReportHolder = new Ref<>();

        return obs.compose((rx.Single.Transformer<Object, Object>) in -> {
            rx.Single steps = in;

            // Hardware is looked up when endShift() is called, not when the Single is subscribed.
            PinPadPaymentService pinPad = HardwareRegister.getPinPad();
            if (pinPad != null) {
                steps = steps.flatMap((rx.functions.Func1<Object, rx.Single>) in1 -> {
                    // A pin pad failure is logged and turned into a value, so ending the shift
                    // continues.
                    return pinPad.onEndShift().onErrorReturn(Utilities.logErrorHandler);
                });
            }

            PinPadPaymentService pinPadSecondary = HardwareRegister.getPinPadSecondary();
            if (pinPadSecondary != null) {
                steps = steps.flatMap((rx.functions.Func1<Object, rx.Single>) in12 -> {
                    return pinPadSecondary.onEndShift().onErrorReturn(Utilities.logErrorHandler);
                });
            }

            // Preloading needs the setting and either a receipt or a fiscal printer. Failures
            // remaining after the retry handler are logged and swallowed, leaving the holder
            // empty.
            if (AppSettings.isPrintSalesReportAfterShift() && HardwareRegister.getPrinterOrFiscalPrinter() != null) {
                TerminalApi terminalModule = posSession.getCoreModule().getTerminalApi();
                steps = steps.flatMap((rx.functions.Func1<Object, rx.Single>) in13 -> {
                    return RxHelper.runWithErrorHandling(
                            () -> menuItemsReportCall(terminalModule, menuItemsHolder),
                            PrintManager.createRetryErrorHandler(
                                    null, false, false, false, null),
                            "EndShiftPrintSale", rx.android.schedulers.AndroidSchedulers.mainThread()).cast(Object.class)
                            .onErrorReturn(Utilities.logErrorHandler);
                });
            }

            if (AppSettings.isPrintSoldItemsCategoriesAfterShift()
                    && HardwareRegister.getPrinterOrFiscalPrinter() != null) {
                TerminalApi terminalModule = posSession.getCoreModule().getTerminalApi();
                steps = steps.flatMap((rx.functions.Func1<Object, rx.Single>) in18 -> {
                    return RxHelper.runWithErrorHandling(
                            () -> categoryReportCall(terminalModule,
                                    categoryReportHolder),
                            PrintManager.createRetryErrorHandler(
                                    null, false, false, false, null),
                            "EndShiftPrintSale", rx.android.schedulers.AndroidSchedulers.mainThread()).cast(Object.class)
                            .onErrorReturn(Utilities.logErrorHandler);
                });
            }

            return steps;
        }).flatMap((rx.functions.Func1<Object, rx.Single>) text -> {
            return ApiCallback.observe(() -> requestShiftSummary());
        }).flatMap((rx.functions.Func1<CashDrawerInfoResponse, rx.Single>) response -> {
            return endShiftWithBalanceAsync(response);
        }).onErrorReturn(throwable -> {
            PosFail fail = PosFail.fromThrowable((Throwable) throwable);

            if (fail.isType(PosFailType.REOPEN_SHIFT_REQUIRED)) {
                BaseResponse<Object> stub = new BaseResponse<>();

                return stub;
            }
            ThrowableUtils.sneakyThrow((Throwable) throwable);
            return null;
        }).compose((rx.Single.Transformer<Object, Object>) in -> {
            rx.Single steps = in;

            // With no receipt printer, the fiscal printer is used as the printer. Each report
            // print below needs one of the two.
            final FiscalPrinter fiscalPrinter = HardwareRegister.getFiscalPrinter();
            ReceiptPrinter printer = HardwareRegister.getPrinter();
            if (printer == null) {
                printer = fiscalPrinter;
            }

            if (fiscalPrinter != null) {
                steps = steps.flatMap((rx.functions.Func1<Object, rx.Single>) in14 -> {
                    return fiscalPrinter.printFiscalZReport(
                            PrintManager.createRetryErrorHandler(
                                    null, false, false, false, null));
                }).onErrorReturn(throwable -> {
                    // This onErrorReturn sits after the whole chain built so far, so it also
                    // absorbs errors rethrown at the REOPEN check. With a fiscal printer present,
                    // the Single then goes on with Utilities.ignoreToken.
                    AppLogger.logException((Throwable) throwable);
                    return Utilities.ignoreToken;
                });
            }

            if (AppSettings.isPrintSalesReportAfterShift() && printer != null) {
                // Printing runs as a side effect on the main thread, and its outcome does not
                // change the emitted value.
                steps = steps.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(in17 -> {
                    SalesByMenuItemReport menuItemsReport = (SalesByMenuItemReport) menuItemsHolder.value;
                    if (menuItemsReport != null) {
                        posSession.getPrintModule().printSalesByMenuItems(
                                null, menuItemsReport);
                    } else {
                        Utilities.initialize();
                    }
                });
            }

            if (AppSettings.isPrintSoldItemsCategoriesAfterShift() && printer != null) {
                steps = steps.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(in16 -> {
                    SalesByCategoryWithModifiersReport categoryReport =
                            (SalesByCategoryWithModifiersReport) categoryReportHolder.value;
                    if (categoryReport != null) {
                        posSession.getPrintModule().printSalesByCategory(
                                null, categoryReport);
                    } else {
                        Utilities.initialize();
                    }
                });
            }

            // Looks back two days of cash drawer activity for a Z report and prints it. It needs
            // the setting and a printer.
            if (AppSettings.isPrintZReportAfterShift() && printer != null) {
                TerminalApi terminalModule = posSession.getCoreModule().getTerminalApi();
                steps = steps.flatMap((rx.functions.Func1<Object, rx.Single>) in15 -> {
                    return RxHelper.supplyWithErrorHandling((rx.functions.Func0<rx.Single<Object>>) () -> {
                        return ApiCallback.observe(() -> {
                            CashDrawerItemsFilter filter = CashDrawerItemsFilter.newInstance();
                            // For example, ending a shift at 18:00 sets the filter start to 18:00
                            // two days earlier.
                            filter.dateStart = Clock.now().minusDays(2);

                            return terminalModule.getPagedCashDrawerItems(filter);
                        }).flatMap((rx.functions.Func1) (rx.functions.Func1<BaseResponse, rx.Single>) result -> {
                            FilteredCashDrawerItems items = (FilteredCashDrawerItems) result.value;
                            // Null or empty results emit an empty string, so nothing is printed.
                            if (Utilities.isEmptyCollection(items.results)) {
                                return rx.Single.just("");
                            }
                            // prints the first Z report found among the recent cash drawer items
                            for (CashDrawerItem cashDrawerItem : items.results) {
                                if (cashDrawerItem.activity
                                        == CashDrawerItem.CashDrawerAct.ZReport) {
                                    // Returns inside the loop, so only the first ZReport in server
                                    // order is fetched. If none matches, the empty string below is
                                    // emitted.
                                    return ApiCallback.observe(
                                            () -> terminalModule.getReportById(
                                                    cashDrawerItem.id)).doOnSuccess(
                                            zReportResponse -> {
                                                // Printing starts after the report loads and is not
                                                // awaited, so endShift can emit before printing
                                                // ends. Print errors are only logged.
                                                PosAccount.getSession()
                                                        .getPrintModule()
                                                        .printXReport(
                                                                (XReport) ((BaseResponse) zReportResponse).value,
                                                                false).subscribe(printed -> { }, AppLogger::logException);
                                            });
                                }
                            }
                            return rx.Single.just("");
                        });
                    }, PrintManager.createRetryErrorHandler(
                            null, false, false, false, null), "EndShiftPrintZ",
                            rx.android.schedulers.AndroidSchedulers.mainThread());
                });
            }

            return steps;
        }).doOnUnsubscribe(() -> {
            token.scheduleRemoval(0);
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Requests the category report in the default language and stores its value in holder on
     * success. On failure the holder keeps its previous value.
     */
    private rx.Single categoryReportCall(final TerminalApi terminalModule, final Ref
            holder) {

        return ApiCallback.observe(() -> {
            return terminalModule.getSalesByCategoryWithModifiersReport(
                    new ReportRequest(null, LanguageManager.getInstance().getDefaultLanguage().code));
        }).doOnSuccess(response -> {
            holder.value = ((BaseResponse) response).value;
        });
    }

    private rx.Single menuItemsReportCall(final TerminalApi terminalModule, final Ref
            holder) {

        return ApiCallback.observe(() -> {
            return terminalModule.getSalesByMenuItemsReport(
                    new ReportRequest(null, LanguageManager.getInstance().getDefaultLanguage().code));
        }).doOnSuccess(response -> {
            // Only a successful response sets holder.value. The print step casts it to
            // SalesByMenuItemReport.
            holder.value = ((BaseResponse) response).value;
        });
    }
}
