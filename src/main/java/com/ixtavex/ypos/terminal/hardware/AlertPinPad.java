/*
 * Simulates a pin pad with confirmation dialogs, so payment flows can run without card hardware.
 * processPayment first asks whether to add extra tips, then chains into showAlert. showAlert
 * builds a message from the tender amounts and waits for the operator to confirm or cancel.
 * Confirming yields a PinPadLocalData and, when the order context has an id, stores sample
 * card-payment lines in the session print module. adjustTips, processRefund and test reuse
 * showAlert with other message resources and zero extra tips, and one instance serves both pin pad
 * slots, so they share the transaction counter.
 */
package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.OrderLines;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.receipt.ReceiptFormatter2;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;

public class AlertPinPad implements PinPadPaymentService
{
    private static final String LOG_TAG = "AlertPinPad";

    /**
     * Counts confirmed operations for this instance and is printed as the transaction number on
     * the card-payment lines. Nothing here resets it, so it keeps growing across payments,
     * adjustments, refunds and tests.
     */
    private int transactNumber = 0;

    /**
     * Runs once when the class is loaded and registers only in beta builds. The same object fills
     * both the primary and secondary pin pad slots, so both share transactNumber.
     */
    static
    {
        if ( BuildFlags.isBetaEnabled() )
        {
            AlertPinPad alertPinPad = new AlertPinPad();
            HardwareRegister.registerPinPad( alertPinPad );
            HardwareRegister.registerPinPadSecondary( alertPinPad );
        }
    }

    @Override
    public Single<PinPadLocalData> processPayment( RestaurantOrderReceipt.ReceiptTender tender, OrderContextForPinPad context )
    {
        // This first Single resolves to the extra-tip amount: confirming the dialog emits 1.5 and
        // the other button emits zero, so neither button ends it with an error.
        return Single.create( ( Single.OnSubscribe<BigDecimal> ) ( emitter ) ->
                    {
                        Runnable r = () ->
                        {
                            AlertDialogHelper.showConfirmDialog( Application.getInstance().getCurrentActivity(),
                                                                 "AlertPinPad: Do you want to add extra tips?",
                                                                 () -> emitter.onSuccess( new BigDecimal( "1.5" ) ),
                                                                 ( d, i ) -> {
                                                                     emitter.onSuccess( BigDecimal.ZERO );
                                                                 } );
                        };
                        // The dialog is shown through ThreadUtils.post, and the Single stays
                        // pending until one of the dialog buttons fires.
                        ThreadUtils.post( r );
                    } )
                    .flatMap( ( extraTips ) -> showAlert( tender, R.string.pin_pad_test_pay, extraTips, context ) );
    }

    /**
     * Builds the dialog text, then returns a Single that succeeds with a PinPadLocalData on
     * confirm and fails with PosFailThrowable on cancel. Tender may be null, since refunds and
     * tests pass it that way, but extraTips must not be null, because it is formatted and compared
     * unconditionally.
     */
    private Single<PinPadLocalData> showAlert( RestaurantOrderReceipt.ReceiptTender tender, int resId, BigDecimal extraTips,
                                               OrderContextForPinPad context )
    {
        // The suffix starts empty, so a null tender or a null tender amount still gives a message
        // holding just the extra-tips part.
        String amount = "";
        if ( tender != null && tender.tenderAmount != null )
        {
            amount = " " + Formatter.formatAmount( tender.tenderAmount );

            if ( tender.tipAmount != null )
                amount += " tips " + Formatter.formatAmount( tender.tipAmount );
        }

        amount += " extra tips " + Formatter.formatAmount( extraTips );

        // Copied into an effectively final local so that the dialog lambda can capture it.
        final String amount2 = amount;

        return Single.create( ( Single.OnSubscribe<PinPadLocalData> ) ( emitter ) ->
                    {
                        Runnable r = () ->
                        {
                            AlertDialogHelper.showConfirmDialog( Application.getInstance().getCurrentActivity(),
                                                                 DeviceUtils.getString( resId ) + amount2,
                                                                 () -> {
                                                                     // Incremented before the result is built, so the
                                                                     // first confirmed operation prints transaction
                                                                     // number 1.
                                                                     transactNumber++;
                                                                     PinPadLocalData data = new PinPadLocalData();
                                                                     data.additionalInfo = "{\"info\" : \"AlertPinPad\"}";
                                                                     data.authCode = "";
                                                                     data.referenceNumber = "";
                                                                     // With a null tender, as in refunds, the result
                                                                     // carries no amount; otherwise the amount starts
                                                                     // from the tender amount.
                                                                     if ( tender != null )
                                                                     {
                                                                         data.amount = tender.tenderAmount;
                                                                         // Extra tips raise both the charged amount and the
                                                                         // tip. For example, tender 20 with tip 3 and extra
                                                                         // 1.5 gives amount 21.5 and tipAmount 4.5; with zero
                                                                         // extra tips, tipAmount is left unset even if the
                                                                         // tender had a tip.
                                                                         if ( !extraTips.equals( BigDecimal.ZERO ) )
                                                                         {
                                                                             data.amount = data.amount.add( extraTips );
                                                                             data.tipAmount = extraTips;
                                                                             if ( tender.tipAmount != null )
                                                                                 data.tipAmount = data.tipAmount.add( tender.tipAmount );

                                                                             AppLogger.logDebug( LOG_TAG, "add extra tips " + extraTips );
                                                                         }
                                                                     }

                                                                     // Card lines are stored only when the context
                                                                     // returns an order id; adjustTips and test build
                                                                     // their context from null.
                                                                     String orderId = context.getOrderId();
                                                                     if ( orderId != null )
                                                                     {
                                                                         // The sample card lines combine fixed card values
                                                                         // with the final amount, the current transaction
                                                                         // number and the current time.
                                                                         List<String> cardPaymentDetails = ReceiptFormatter2.cardPaymentLines( "VISA",
                                                                                                                                               data.amount,
                                                                                                                                               "9123",
                                                                                                                                               "11",
                                                                                                                                               "AlertPinPadName",
                                                                                                                                               String.valueOf( transactNumber ),
                                                                                                                                               Clock.now(),
                                                                                                                                               null );

                                                                         // The lines are keyed by order id in the current
                                                                         // session's print module.
                                                                         PosAccount.getSession().getPrintModule().orderLines.put( orderId, new OrderLines( orderId, cardPaymentDetails ) );
                                                                     }

                                                                     emitter.onSuccess( data );
                                                                 },
                                                                 ( d, i ) -> emitter.onError( new PosFailThrowable( "Pin Pad operation failed" ) ) );
                        };
                        ThreadUtils.post( r );
                    } )
                    .delay( 2, TimeUnit.SECONDS );
    }

    @Override
    public Single<PinPadLocalData> adjustTips( PinPadLocalData pinPadLocalData, RestaurantOrderReceipt.ReceiptTender tender )
    {
        // Shows the adjust-tips message with zero extra tips; the passed PinPadLocalData is not
        // read.
        return showAlert( tender, R.string.pin_pad_test_adjust_tips, BigDecimal.ZERO, new OrderContextForPinPad( null ) );
    }

    @Override
    public Single<PinPadLocalData> processRefund( PinPadLocalData pinPadCharge, OrderContextForPinPad context )
    {
        // Uses a null tender, so the message shows only the zero extra tips and the result has no
        // amount; the original charge is not read.
        return showAlert( null, R.string.pin_pad_test_refund, BigDecimal.ZERO, context );
    }

    @Override
    public boolean isConfigurable()
    {
        return false;
    }

    @Override
    public Single<Object> onEndShift()
    {
        // There is nothing to settle at shift end, so it completes at once with the ignore token.
        return Single.just( Utilities.ignoreToken );
    }

    @Override
    public Single<Object> printXReport()
    {
        // The toast is posted when the Single is subscribed, not when printXReport is called, and
        // the Single emits an empty string.
        return Single.fromCallable( () ->
                    {
                        ThreadUtils.runOnUiThread( () -> Toaster.show( "Alert printer printed XReport" ) );
                        return "";
                    } );
    }

    @Override
    public Single<BigDecimal> requestTips( List<DiscountCalculator> discountCalculators )
    {
        // Always offers a tip of ten after four seconds, delivered on the main thread; the
        // discount calculators are ignored.
        return Single.just( BigDecimal.TEN ).delay( 4, TimeUnit.SECONDS, AndroidSchedulers.mainThread() );
    }

    @Override
    public Single<Object> test( ThrowableMapper throwableMapper, HardwareRegister.DeviceType type )
    {
        // The raw cast lets the PinPadLocalData Single be returned as Single<Object>; the test
        // shows the same confirm-or-cancel dialog.
        return ( Single ) showAlert( null, R.string.test, BigDecimal.ZERO, new OrderContextForPinPad( null ) );
    }

    @Override
    public Single<Object> warmUp()
    {
        return Single.just( "" );
    }

    @Override
    public boolean canAdjustTips()
    {
        return true;
    }

    @Override
    public boolean canPrintXReport()
    {
        return true;
    }

    @Override
    public boolean canRequestTips()
    {
        return true;
    }

    @Override
    public boolean onActivityResult( int requestCode, int resultCode, Activity activity, Intent data )
    {
        return false;
    }

    @Override
    public HardwareDevice onUserSelect()
    {
        return this;
    }

    @Override
    public void openConfiguration( BaseActivity baseActivity )
    {

    }

    @Override
    public HardwareDevice tryLoad( String serializedData, HardwareRegister.DeviceType type )
    {
        // Restores no serialized state and returns null for any input.
        return null;
    }

    public String getDebugInfo()
    {
        return "";
    }

    @Override
    public String getDisplayname()
    {
        return "Alert Pinpad";
    }

    @Override
    public String getId()
    {
        return "ALERT_PIN_PAD";
    }

    @Override
    public boolean isHidden( ServerEndpoints.Endpoint endpoint )
    {
        return false;
    }
}
