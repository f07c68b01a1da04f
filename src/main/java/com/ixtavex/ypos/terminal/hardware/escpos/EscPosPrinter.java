/*
 * Drives a network ESC/POS printer that also serves as a cash drawer and, outside kitchen builds,
 * as a kitchen printer. Each instance holds one EscPosSettings object, which is persisted under
 * its printer id plus a suffix and registered with HardwareRegister by onUserSelect or
 * loadPrinter. Every line-print or drawer job opens a fresh EscPosConnection through
 * tryInitializeAndConnect, which times out after ten seconds and retries whenever the
 * ThrowableMapper emits. The job then runs its action through flatMapRetry under the same retry
 * rule and closes the connection when it ends. Receipt, kitchen and report jobs are handed to a
 * PrintHelper built around this instance.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;

import androidx.fragment.app.FragmentManager;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.hardware.CashDrawer;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister.DeviceType;
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.escpos.fragments.EscPosSettingsFragment;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.functions.Func1;
import rx.Single;

/**
 * Registered at class load as an instance without settings, which acts as the "New ESC/POS" entry
 * until onUserSelect creates a configured printer.
 */
public class EscPosPrinter implements CashDrawer, ReceiptPrinter, KitchenReceiptPrinter
{
   static { register(new EscPosPrinter()); }

   /**
    * Combined with a random 12-character alphanumeric suffix to form the id of each printer
    * created in onUserSelect.
    */
   public static final String ID_PREFIX = "ESC_POS_";
   private static final String LOG_TAG = "EscPosPrinter";

   /**
    * Appended to the printer id to form the app-settings key under which settings are saved and
    * loaded.
    */
   private static final String SP_SETTINGS_POSTFIX = "_settings";


   /**
    * Null only for the unconfigured instance. Several methods dereference it without a check, so
    * they expect a configured printer.
    */
   private EscPosSettings settings;

   /**
    * Shares its scheduler with this class, which uses it for test-page delays, retries, connecting
    * and scheduler composition.
    */
   private final PrintHelper delegate = new PrintHelper(this);

   public EscPosPrinter() {
      delegate.scheduler = ThreadUtils.getScheduler();
   }


   @Override
   public String getId() {
      // The unconfigured instance has no id of its own, so it reports a fixed placeholder.
      return settings == null ? "ESCPOS_PLACEHOLDER" : settings.printerId;
   }

   @Override
   public String        getDisplayname() {
      // With hostname "printer1" and label "Bar" this gives "ESC/POS - printer1 - Bar". Without a
      // hostname, any label is ignored and the default name is kept.
      String name = "New ESC/POS";
      if (settings != null && ! Utilities.isEmptyText(settings.hostname)) {
         name = "ESC/POS - " + settings.hostname;

         if (! Utilities.isEmptyText(settings.label))
            name += " - " + settings.label;
      }

      return name;
   }

   @Override
   public void openConfiguration(BaseActivity fragmentActivity) {
      FragmentManager fm = fragmentActivity.getSupportFragmentManager();
      // The dialog is seeded with the current settings. onActivityResult accepts a returned result
      // only when its printerId matches this instance.
      BaseFragment printerDialogFragment = EscPosSettingsFragment.newInstance(settings);
      printerDialogFragment.show(fm, printerDialogFragment.getLogTag());
   }

   @Override
   public int getLineLength(PrintMode printMode) {
      // A missing font for the mode falls back to the default chosen by getFontType.
      return getLineLength(settings.getFontType(printMode));
   }

   @Override
   public String getPreferredKitchenLangCode() {
      return settings.kitchenLangCode;
   }

   private int  getLineLength(FontType fontType) {
      // Each compound assignment truncates back to int. With lineLength 64, bold or double height
      // gives 48 and double width or max gives 24; with 57, bold gives 42.
      int lineLength = settings.lineLength;
      switch (fontType) {
         case FONT_BOLD:
         case FONT_DOUBLE_HEIGHT:
            lineLength *= 0.75f;
            break;

         case FONT_DOUBLE_WIDTH:
         case FONT_MAX:
            lineLength *= 0.375f;
            break;
      }
      return lineLength;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Single<Object> test(final ThrowableMapper throwableMapper, DeviceType deviceType) {
      // For a cash drawer the test only opens the drawer; for printers, one page is printed per
      // font.
      if (deviceType == DeviceType.CASH_DRAWER)
         return openCashDrawer(throwableMapper);
      else {
         // A LinkedHashSet keeps insertion order and drops duplicates. When the receipt and
         // kitchen fonts match, only one page prints, and the verbose option adds every other font
         // after them.
         Set<FontType> fontTypesToTest = new LinkedHashSet<>();

         // Kitchen builds have no receipt printing, so their receipt font is not tested.
         if (!BuildFlags.isKitchen())
            fontTypesToTest.add(settings.getFontType(PrintMode.NORMAL));

         fontTypesToTest.add(settings.getFontType(PrintMode.KITCHEN));

         if (settings.verboseTestPrint)
            fontTypesToTest.addAll(Arrays.asList(FontType.values()));


         // The first page counts as 1 and prints at once; every later page waits 1.8 seconds on
         // the delegate scheduler.
         final AtomicInteger pageNumber = new AtomicInteger(0);
         // concatMap subscribes to each page only after the previous one completes, so pages print
         // one at a time in set order. An error on any page ends the whole test. The raw cast
         // turns the collected list into the Single<Object> the interface returns.
         return (Single) rx.Observable.from(fontTypesToTest)
               .concatMap(new Func1<FontType, rx.Observable<Object>>()
               {
                  @Override
                  public rx.Observable<Object> call(final FontType fontType) {
                     Single<Object> result = Single.just(Utilities.ignoreToken);

                     // pause between consecutive test pages
                     if (pageNumber.incrementAndGet() > 1)
                        result = result.delay(1800L, TimeUnit.MILLISECONDS, delegate.scheduler);

                     result = result.flatMap(new Func1<Object, Single<Object>>() {
                        @Override
                        public Single<Object> call(Object ignored) {
                           // Each page opens its own connection through printLinesInternal.
                           return printLinesInternal(getTestLines(fontType), throwableMapper, fontType);
                        }
                     });

                     // take(1) makes the page's observable complete right after its single result.
                     return result.toObservable().take(1);
                  }
               })
               .toList().toSingle();
      }
   }


   private List<String> getTestLines(FontType fontType) {
      List<String> lines = new ArrayList<>();
      String fontTypeName = fontType.toString();

      // The header names the font and marks it when it is the receipt font and/or the kitchen
      // font, so both labels can appear on one page.
      if (! BuildFlags.isKitchen() && settings.getFontType(PrintMode.NORMAL) == fontType) {
         fontTypeName += " (" + Application.getInstance().getString(R.string.receipt_font) + ")";
      }

      if (settings.getFontType(PrintMode.KITCHEN) == fontType) {
         fontTypeName += " (" + Application.getInstance().getString(R.string.kitchen_font) + ")";
      }

      lines.add(fontTypeName);
      lines.add(getSeparatorLine(fontType));
      // Long Latin and Cyrillic sample lines show wrapping and the code-page output, and the JSON
      // line prints the full settings used.
      lines.add("Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna al");
      lines.add("Тест кириллица.");
      lines.add("Lorem Ipsum - это текст-\"рыба\", часто используемый в печати и вэб-дизайне. Lorem Ipsum является стандартной \"рыбой\" для тексто");
      lines.add("" + JsonUtils.toJson(settings));
      lines.add(getSeparatorLine(fontType));
      return lines;
   }

   /**
    * The dash count equals the scaled line length for the font, so the separator shows the
    * computed width, for example 48 dashes for bold when lineLength is 64.
    */
   private String getSeparatorLine(FontType fontType) {
      StringBuilder separatorLineBuilder = new StringBuilder();
      for (int i = 0; i < getLineLength(fontType); ++i)
         separatorLineBuilder.append("-");

      return separatorLineBuilder.toString();
   }

   @Override
   public Single<Object> warmUp() {
      return Single.just(Utilities.ignoreToken);
   }

   @Override
   public HardwareDevice    onUserSelect() {
      EscPosPrinter escPosPrinter = this;
      if (settings == null) {
         escPosPrinter = new EscPosPrinter();
         // This local variable shadows the field until it is assigned to the new printer below.
         EscPosSettings settings = new EscPosSettings();
         settings.hostname = "192.168.1.7";
         settings.port = 9100;
         // The ACLAS_PP7 preset is applied first, then its fixAclasCp866 is turned off. The
         // selected endpoint's preset, if any, overrides fields last.
         EscPosSettings.ACLAS_PP7.apply(settings);
         settings.fixAclasCp866 = false;
         settings.imageWidth = EscPosSettings.DEFAULT_IMAGE_WIDTH;
         EscPosSettings.Preset preset = ServerEndpoints.getSelected().printerPreset;
         if (preset != null)
            preset.apply(settings);

         // The id must be set before saveSettings, because getId forms the storage key.
         settings.printerId = ID_PREFIX + Utilities.randomAlphanumeric(12);

         escPosPrinter.settings = settings;
         escPosPrinter.saveSettings();
         EscPosPrinter.register(escPosPrinter);
      }
      return escPosPrinter;
   }

   /**
    * The same instance is registered in every role, and kitchen builds skip the kitchen-printer
    * role.
    */
   private static void register(EscPosPrinter printer) {
      HardwareRegister.registerPrinter(printer);
      HardwareRegister.registerCashDrawer(printer);

      if (!BuildFlags.isKitchen())
         HardwareRegister.registerKitchenPrinter(printer);
   }

   private void saveSettings() {
      // For a printer id of ESC_POS_ plus a suffix, the key is that id followed by "_settings",
      // which matches the key read in loadPrinter.
      AppSettings.setObjectSetting(getId() + SP_SETTINGS_POSTFIX, settings);
   }

   @Override
   public Single<Object> printReceipt(ReceiptToPrint receiptToPrint, ThrowableMapper errorMapper) {
      // Formatting and printing of receipts and reports are delegated to PrintHelper.
      return delegate.printReceipt(receiptToPrint, errorMapper);
   }

   @Override
   public Single<Object> printKitchenReceipt(OrderToPrint orderToPrint, ThrowableMapper errorMapper) {
      return delegate.printKitchenReceipt(orderToPrint, errorMapper);
   }

   @Override
   public Single<Object> printDeliveryReceipt(DeliveryReceiptToPrint receiptToPrint, ThrowableMapper errorMapper) {
      return delegate.printDeliveryReceipt(receiptToPrint, errorMapper);
   }

   @Override
   public Single<Object> printXReport(ReportToPrint receiptToPrint, ThrowableMapper errorMapper) {
      return delegate.printXReport(receiptToPrint, errorMapper);
   }

   @Override
   public Single<Object> printLines(List<String> lines, ThrowableMapper throwableMapper, PrintMode printMode) {
      // The print mode only selects the font; a null font falls back to that mode's default.
      return printLinesInternal(lines, throwableMapper, settings.getFontType(printMode));
   }

   private Single<Object>    printLinesInternal(final List<String> lines, final ThrowableMapper throwableMapper, final FontType fontType) {
      // The text-mode font command is computed once, before connecting.
      final byte[] escPosCommand = EscPosCommands.getFont(fontType);
      // The Ref lets the completion handlers reach the connection, which exists only after
      // connecting succeeds. It stays null if connecting never succeeds, so nothing is closed
      // then.
      final Ref<EscPosConnection> escPosConnection = new Ref<>(null);

      return tryInitializeAndConnect(throwableMapper)
            .flatMap(new Func1<EscPosConnection, Single<Object>>() {
               @Override
               public Single<Object> call(final EscPosConnection connection) {
                  rx.functions.Action0 printLines;
                  escPosConnection.value = connection;

                  // In image mode the lines are rendered into a bitmap of imageWidth pixels, using
                  // a paint scaled for the font. Otherwise they are sent as text after the font
                  // command.
                  if (settings.printAsImage) {
                     printLines = () -> {
                        TextPaint textPaint = getTextPaint(fontType);
                        connection.printReceiptLines(delegate.renderBitmap(lines, settings.imageWidth, textPaint, settings.drawImageFrame));
                     };
                  } else {
                     printLines = () -> {
                        connection.printReceiptLines(lines, escPosCommand);
                     };
                  }

                  // Wrapping the action turns I/O failures into PRINTER_BUSY_OR_NOT_AVAILABLE
                  // before the mapper decides whether to retry.
                  return flatMapRetry(convertPrinterErrors(printLines), throwableMapper, "PrintLines");
               }
            }).doOnSuccess(ignored -> {
               if (escPosConnection.value != null)
                  escPosConnection.value.closeConnect();
            })
            .doAfterTerminate(new rx.functions.Action0() {
               @Override
               public void call() {
                  if (escPosConnection.value != null)
                     escPosConnection.value.closeConnect();
               }
            })
            .compose(delegate.getSchedulerTransformer());
   }

   private rx.functions.Action0 convertPrinterErrors(final rx.functions.Action0 action) {
      // A NoRouteToHostException, or any exception whose cause is an IOException, becomes
      // PRINTER_BUSY_OR_NOT_AVAILABLE. Anything else, including an IOException with no cause, is
      // rethrown unchanged.
      return () -> {
         try {
            action.call();
         } catch (Exception e) {
            Throwable cause = e.getCause();

            if (e instanceof NoRouteToHostException || cause instanceof IOException)
               throw new PosFailThrowable(PosFailType.PRINTER_BUSY_OR_NOT_AVAILABLE);
            else
               throw e;
         }
      };
   }

   private TextPaint getTextPaint(FontType fontType) {
      TextPaint mTextPaint = new TextPaint();
      float textSizeScale;
      // These scales are the inverses of the line-length factors, 1/0.75 and 1/0.375. With the
      // default size 19, bold text is about 25.3 and double-width text about 50.7, so a scaled
      // line still fits the same width.
      switch (fontType) {
         case FONT_BOLD:
         case FONT_DOUBLE_HEIGHT:
            textSizeScale = 1.3333334f;
            break;

         case FONT_DOUBLE_WIDTH:
         case FONT_MAX:
            textSizeScale = 2.6666667f;
            break;

         default:
            textSizeScale = 1.f;
      }
      mTextPaint.setTextSize(settings.imageFontSize * textSizeScale);

      return mTextPaint;
   }

   @Override
   public Single<Object> printZReport(ReportToPrint receiptToPrint, ThrowableMapper errorMapper) {
      return delegate.printZReport(receiptToPrint, errorMapper);
   }

   private Single<Object>    composeRetry(final rx.functions.Action0 action, final Single<Object> initObserver, final ThrowableMapper throwableMapper, String tag) {
      // Defaults lastItem to true.
      return composeRetry(action, initObserver, throwableMapper, true, tag);
   }

   private Single<Object>    composeRetry(final rx.functions.Action0 action, final Single<Object> initObserver, final ThrowableMapper throwableMapper, boolean lastItem, String tag) {
      // Runs the action, with retries, only after initObserver succeeds; its value is ignored.
      return initObserver.flatMap(new Func1<Object, Single<? extends Object>>() {
         @Override
         public Single<? extends Object> call(Object ignored) {
            return flatMapRetry(action, throwableMapper, tag);
         }
      });
   }

   private Single<Object> flatMapRetry(final rx.functions.Action0 action, final ThrowableMapper throwableMapper, final String tag) {
      // The inner Single calls the action each time it is subscribed, so every retry from
      // handleErrors runs the action again. The 1 ms delay moves the work onto the delegate
      // scheduler. The outer Single forwards the final success or error.
      return Single.create(subscriber -> {
         Single.create(innerSubscriber -> {
            action.call();
            innerSubscriber.onSuccess(Utilities.ignoreToken);
         }).delay(1L, TimeUnit.MILLISECONDS, delegate.scheduler).compose(handleErrors(throwableMapper))
               .subscribe(subscriber::onSuccess, subscriber::onError);
      });
   }

   // retries the source once the throwable mapper emits for an error
   private Single.Transformer<Object, Object> handleErrors(final ThrowableMapper throwableMapper) {
      // Each error goes to the mapper, and its first emission resubscribes the source on the
      // delegate scheduler. An error from the mapper ends the job with that error.
      return source -> source.retryWhen(errors -> {
         return errors.flatMap(throwable -> {
            AppLogger.logDebug(LOG_TAG, " handleErrors " + throwable);
            return throwableMapper.call(throwable).take(1).observeOn(delegate.scheduler);
         });
      });
   }

   private Single<EscPosConnection> tryInitializeAndConnect(ThrowableMapper throwableMapper) {
      // The timeout turns a connect taking over ten seconds into UNABLE_CONNECT_TO_DEVICE, which
      // then reaches the mapper like any other error. Retries resubscribe the same Single, so they
      // reconnect the same EscPosConnection object.
      return ensureInitializedAndConnected()
            .timeout(10L, TimeUnit.SECONDS, Single.error(new PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
            .retryWhen(errors -> {
               return errors.flatMap(throwable -> {
                  return throwableMapper.call(throwable).take(1).observeOn(delegate.scheduler);
               });
            });
   }

   private Single<EscPosConnection> ensureInitializedAndConnected() {
      // The connection is created once per job, before subscription.
      final EscPosConnection escPosConnection = new EscPosConnection(settings);
      return Single.fromCallable(new Callable<EscPosConnection>() {
         @Override
         public EscPosConnection call() {
            // connect runs on the delegate scheduler, and its I/O failures are converted just as
            // print failures are.
            rx.functions.Action0 convertPrinterErrorsRunnable = convertPrinterErrors(escPosConnection::connect);
            convertPrinterErrorsRunnable.call();
            return escPosConnection;
         }
      }).subscribeOn(delegate.scheduler);
   }

   public String        getDebugInfo() {
      return "No Debug info";
   }

   @Override
   public boolean helperWillWorkOnNewThread() {
      return false;
   }

   @Override public boolean isConfigurable() { return true; }

   @Override
   public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
      // Handles only the settings request with RESULT_OK, and expects the settings JSON in the
      // EXTRA_ESC_POS_SETTINGS extra. A result for another printer's id returns false, leaving it
      // for that printer.
      if (requestCode == RequestCodes.ESC_POS_SETTINGS_REQUEST) {
         if (resultCode == Activity.RESULT_OK) {
            EscPosSettings escPosSettings = JsonUtils.fromJson(data.getStringExtra("EXTRA_ESC_POS_SETTINGS"), EscPosSettings.class);
            if (getId().equals(escPosSettings.printerId)) {
               // The new settings are saved immediately, then listeners are told the hardware
               // configuration changed.
               setSettings(escPosSettings);
               NotificationCenter.getInstance().post(NotificationCenter.hardwareConfigurationChanged, this);

               return true;
            }
         }

      }

      return false;
   }

   private void setSettings(EscPosSettings escPosSettings) {
      // The whole settings object is replaced, not merged, and then persisted.
      this.settings = escPosSettings;
      saveSettings();
   }

   /**
    * Restores a printer from stored settings and registers it. If the settings are missing, it
    * logs the problem and returns null without registering anything.
    */
   public static EscPosPrinter loadPrinter(String printerId) {
      EscPosPrinter escPosPrinter = new EscPosPrinter();
      EscPosSettings loadedSettings = AppSettings.getObjectSetting(printerId + SP_SETTINGS_POSTFIX, EscPosSettings.class);
      if (loadedSettings == null) {
         AppLogger.logException(new PosFailThrowable(PosFail.fromString("Strange " + printerId + " escpos printer settings not found")));
         return null;
      } else {
         escPosPrinter.settings = loadedSettings;
         // Fills a zero image width before the printer is used.
         escPosPrinter.settings.selfFix();
      }
      register(escPosPrinter);
      return escPosPrinter;
   }


   @Override
   public Single<Object> openCashDrawer(final ThrowableMapper throwableMapper) {
      final Ref<EscPosConnection> escPosConnection = new Ref<>(null);
      return tryInitializeAndConnect(throwableMapper).flatMap(
            new Func1<EscPosConnection, Single<Object>>()
            {
               @Override
               public Single<Object> call(EscPosConnection connection) {
                  escPosConnection.value = connection;
                  return flatMapRetry(connection::openCashDrawer, throwableMapper, "OpenCashDrawer");
               }
            }).doOnSuccess(ignored -> {
               if (escPosConnection.value != null)
                  escPosConnection.value.closeConnect();
            }).doAfterTerminate(() -> {
               if (escPosConnection.value != null)
                  escPosConnection.value.closeConnect();
            }).compose(delegate.getSchedulerTransformer());
   }

   @Override
   public boolean                   isHidden(ServerEndpoints.Endpoint endpoint) { return false; }

   @Override
   public HardwareDevice            tryLoad(String id, DeviceType deviceType) { return null; }

}
