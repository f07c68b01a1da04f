/*
 * Simulates a receipt and kitchen printer by writing its output to the log and to a monospace
 * dialog. printLines wraps each line into chunks of the configured line length and appends six
 * blank lines. It then logs every chunk and shows the joined text on the UI thread. Receipt,
 * kitchen, delivery and report printing are delegated to a PrintHelper built around this printer.
 * Print work is subscribed on a background looper thread and observed on the main thread, and the
 * line length comes from settings kept in AppSettings and edited through a settings fragment.
 */
package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.hardware.fragments.LogcatAlertSettingsFragment;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;

public class LogcatAlertPrinter implements ReceiptPrinter, KitchenReceiptPrinter
{
    private static final String LOG_TAG = "LogcatAlertPrinter";

    /**
     * Used as the log tag for printed chunks, which keeps them apart from this class's other log
     * messages.
     */
    private static final String PRINT_TAG = LOG_TAG + ">PRINT: ";

    /**
     * Bound to the looper of the background thread from ThreadUtils; composeSchedulers subscribes
     * all print work on it.
     */
    private Scheduler printerScheduler = AndroidSchedulers.from( ThreadUtils.getBackgroundThread().getLooper() );
    /**
     * Transformer cached here by composeSchedulers on its first use.
     */
    private Single.Transformer composeSchedulers;

    /**
     * Loaded when the printer is constructed and replaced only through setSettings.
     */
    private LogcatAlertPrinterSettings settings = LogcatAlertPrinterSettings.load();
    private final PrintHelper printerHelper = new PrintHelper( this );

    /**
     * In beta builds, one instance registers as both the receipt printer and the kitchen printer,
     * so both roles share its settings and scheduler.
     */
    static
    {
        if ( BuildFlags.isBetaEnabled() )
        {
            LogcatAlertPrinter logcatAlertPrinter = new LogcatAlertPrinter();
            HardwareRegister.registerPrinter( logcatAlertPrinter );
            HardwareRegister.registerKitchenPrinter( logcatAlertPrinter );
        }
    }

    /**
     * This device has no connection step, so it succeeds at once with the ignore token; the mapper
     * is not used.
     */
    private Single<Object> tryInitializeAndConnectAsync( ThrowableMapper throwableMapper )
    {
        return Single.just( Utilities.ignoreToken );
    }

    @Override
    public Single<Object> test( ThrowableMapper throwableMapper, HardwareRegister.DeviceType deviceType )
    {
        // The 1.5 second delay is timed on the main-thread scheduler; after it, the sample lines
        // are built and sent through printLines.
        return tryInitializeAndConnectAsync( throwableMapper )
            .delay( 1500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread() )
            .map( ( o ) ->
                {
                    List<String> testLines = new ArrayList<>();
                    // The long paragraph exercises wrapping across several chunks, and the
                    // Cyrillic lines exercise non-Latin characters.
                    testLines.add( "Lorem Ipsum is simply dummy text of the printing and typesetting industry. "
                                   + "Lorem Ipsum has been the industry's standard dummy text ever "
                                   + "since the 1500s, when an unknown printer took a galley of type "
                                   + "and scrambled it to make a type specimen book. It has survived not only "
                                   + "five centuries, but also the leap into electronic typesetting, remaining "
                                   + "essentially unchanged. It was popularised in the 1960s with the release "
                                   + "of Letraset sheets containing Lorem Ipsum passages, "
                                   + "and more recently with desktop publishing software like Aldus PageMaker including "
                                   + "versions of Lorem Ipsum." );
                    testLines.add( "Мороз и солнце; день чудесный!" );
                    testLines.add( "Еще ты дремлешь, друг прелестный –" );
                    testLines.add( "Пора, красавица, проснись;" );
                    testLines.add( "Открой сомкнуты негой взоры" );
                    // A digit ruler exactly one line long; with lineLength 64 it repeats 0 to 9
                    // and ends with 0123, so the wrap point is visible.
                    testLines.add( Observable.range( 0, getLineLength() ).collect( StringBuilder::new, ( sb, i ) -> sb.append(
                        i % 10 ) ).toBlocking().first().toString() );
                    // A dash line of the same length fills exactly one chunk, and the empty second
                    // chunk is dropped by the split loop.
                    testLines.add( Observable.range( 0, getLineLength() ).collect( StringBuilder::new, ( sb, i ) -> sb.append(
                        "-" ) ).toBlocking().first().toString() );
                    return testLines;
                } )
            .flatMap( ( lines ) -> printLines( lines, throwableMapper, PrintMode.NORMAL ) )
            .compose( composeSchedulers() );
    }

    @Override
    public Single<Object> warmUp()
    {
        return Single.just( Utilities.ignoreToken );
    }

    @Override
    public Single<Object> printReceipt( ReceiptToPrint receiptToPrint, ThrowableMapper throwableMapper )
    {
        return printerHelper.printReceipt( receiptToPrint, throwableMapper );
    }

    @Override
    public Single<Object> printKitchenReceipt( OrderToPrint orderToPrint,
                                               ThrowableMapper throwableMapper )
    {
        return printerHelper.printKitchenReceipt( orderToPrint, throwableMapper );
    }

    @Override
    public Single<Object> printDeliveryReceipt( DeliveryReceiptToPrint deliveryReceiptToPrint,
                                                ThrowableMapper throwableMapper )
    {
        return printerHelper.printDeliveryReceipt( deliveryReceiptToPrint, throwableMapper );
    }

    @Override
    public Single<Object> printXReport( ReportToPrint xReportToPrint,
                                        ThrowableMapper throwableMapper )
    {
        return printerHelper.printXReport( xReportToPrint, throwableMapper );
    }

    private int getLineLength()
    {
        return settings.lineLength;
    }

    @Override
    public Single<Object> printLines( List<String> lines,
                                      ThrowableMapper throwableMapper,
                                      PrintMode mode )
    {
        // Empty input prints nothing and shows no dialog.
        if ( Utilities.isEmptyCollection( lines ) )
            return Single.just( Utilities.ignoreToken );

        return tryInitializeAndConnectAsync( throwableMapper )
            .flatMap( ( o ) ->
                {
                    List<String> newLines = new ArrayList<>( lines );
                    // Six single-space lines are appended as a trailing feed, and each survives
                    // the split as a one-character chunk.
                    for ( int i = 0; i < 6; i++ )
                        newLines.add( " " );

                    List<String> result = new ArrayList<>( lines.size() );
                    for ( String line : newLines )
                    {
                        int lineLength = getLineLength();
                        // The loop runs line.length()/lineLength + 1 times. With lineLength 64, a
                        // 130-character line gives chunks 0–64, 64–128 and 128–130, while a
                        // 128-character line also runs three times and leaves an empty third
                        // chunk.
                        for ( int i = 0; i <= line.length() / lineLength; i++ )
                        {
                            int startPosition = i * lineLength;
                            int endPosition = ( i + 1 ) * lineLength;

                            if ( endPosition > line.length() )
                                endPosition = line.length();
                            String lineSplit = line.substring( startPosition, endPosition );

                            // This check drops the empty last chunk of a line whose length is an
                            // exact multiple of lineLength, and it drops empty input lines
                            // entirely.
                            if ( !lineSplit.isEmpty() )
                                result.add( lineSplit );
                        }
                    }

                    // Chunks are logged one by one and joined with newlines, with no leading or
                    // trailing separator.
                    String resultText = "";
                    for ( String s : result )
                    {
                        AppLogger.logDebug( PRINT_TAG, s );
                        if ( !resultText.isEmpty() )
                            resultText += "\n";

                        resultText += s;
                    }

                    String resultText2 = resultText;
                    // The dialog is shown from the UI thread with a null first argument, and the
                    // Single then emits the token it got from tryInitializeAndConnectAsync.
                    ThreadUtils.runOnUiThread( () -> AlertDialogHelper.showMonospaceDialog( null, getDisplayname(), resultText2 ) );

                    return Single.just( o );
                } )
            .compose( composeSchedulers() );
    }

    @Override
    public Single<Object> printZReport( ReportToPrint aZReportToPrint, ThrowableMapper throwableMapper )
    {
        return printerHelper.printZReport( aZReportToPrint, throwableMapper );
    }

    /**
     * Built lazily and reused: subscribing on printerScheduler keeps splitting and logging off the
     * main thread, and results arrive on the main thread. The raw cast lets one cached transformer
     * serve any element type.
     */
    private <T> Single.Transformer<T, T> composeSchedulers()
    {
        if ( composeSchedulers == null )
            composeSchedulers = ( single ) -> ( ( Single ) single ).subscribeOn( this.printerScheduler ).observeOn( AndroidSchedulers.mainThread() );

        return composeSchedulers;
    }

    @Override
    public boolean helperWillWorkOnNewThread()
    {
        return false;
    }

    @Override
    public String getDisplayname()
    {
        return "Alert Printer";
    }

    @Override
    public void openConfiguration( BaseActivity baseActivity )
    {
        // The settings fragment is created from the current settings, and onActivityResult applies
        // a result that carries the LOGCAT_ALERT_SETTINGS request code.
        androidx.fragment.app.FragmentManager ft = baseActivity.getSupportFragmentManager();
        BaseFragment f = LogcatAlertSettingsFragment.newInstance( settings );
        f.show( ft, f.getLogTag() );
    }

    @Override
    public boolean onActivityResult( int requestCode, int resultCode, Activity parent, Intent data )
    {
        // Only an OK result for the settings request is consumed: the JSON extra is parsed, saved
        // through setSettings and posted as DEVICE_SETTINGS_CHANGED with this printer as its
        // argument. Any other result returns false.
        if ( requestCode == RequestCodes.LOGCAT_ALERT_SETTINGS && resultCode == Activity.RESULT_OK )
        {
            this.setSettings( JsonUtils.fromJson( data.getStringExtra( "EXTRA_LOGCAT_ALERT_SETTINGS" ),
                                                  LogcatAlertPrinterSettings.class ) );
            NotificationCenter.getInstance().post( NotificationCenter.DEVICE_SETTINGS_CHANGED, new Object[]{ this } );
            return true;
        }

        return false;
    }

    @Override
    public int getLineLength( PrintMode mode )
    {
        // The print mode does not change the width; every mode uses the configured line length.
        return getLineLength();
    }

    @Override
    public String getPreferredKitchenLangCode()
    {
        return null;
    }

    @Override
    public HardwareDevice onUserSelect()
    {
        return this;
    }

    @Override
    public HardwareDevice tryLoad( String serializedData, HardwareRegister.DeviceType type )
    {
        // Restores nothing from serialized data and returns null for any input.
        return null;
    }

    public String getDebugInfo()
    {
        return null;
    }

    /**
     * Printer settings persisted as one object under the LOGCAT_ALERT_PRINTER_SETTINGS key.
     */
    public static class LogcatAlertPrinterSettings
    {
        public int lineLength;

        public static LogcatAlertPrinterSettings load()
        {
            // A null from AppSettings falls back to defaults, which set a line length of 64.
            LogcatAlertPrinterSettings settings = AppSettings.getObjectSetting( "LOGCAT_ALERT_PRINTER_SETTINGS",
                                                                                LogcatAlertPrinterSettings.class );

            if ( null == settings )
                settings = defaults();

            return settings;
        }

        private static LogcatAlertPrinterSettings defaults()
        {
            LogcatAlertPrinterSettings s = new LogcatAlertPrinterSettings();
            s.lineLength = 64;
            return s;
        }

        public void save()
        {
            AppSettings.setObjectSetting( "LOGCAT_ALERT_PRINTER_SETTINGS", this );
        }
    }

    /**
     * Replaces the in-memory settings and persists them at once, so the next printed line and the
     * next load both use the new length.
     */
    public void setSettings( LogcatAlertPrinterSettings aSettings )
    {
        this.settings = aSettings;
        this.settings.save();
    }

    @Override
    public String getId()
    {
        return "LOGCAT_PRINTER";
    }

    @Override
    public boolean isHidden( ServerEndpoints.Endpoint endpoint )
    {
        return false;
    }

    @Override
    public boolean isConfigurable()
    {
        return true;
    }
}
