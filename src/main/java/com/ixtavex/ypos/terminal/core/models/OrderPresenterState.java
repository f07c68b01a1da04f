/*
 * State kept by an order presenter between user steps: the chosen payment method, delivery address
 * and zone, tips, the tenders of a split payment, fees, surcharge, rounding and receipt data. Most
 * fields are public and are read and written directly by callers. The class itself only sets
 * defaults and derives a few delivery strings. The constructor picks the starting rounding mode
 * from app settings or from the registered fiscal printer.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.hardware.FiscalPrinter;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public class OrderPresenterState {
    public PaidByStatus transientPaidByOnError;
    public String findCustomerLatestSearchText;
    public boolean menuHasPromoCodes;

    /**
     * Tablets start with cash preselected; other devices start with no payment method selected.
     */
    public PaidByStatus transientPaidBy = DeviceUtils.isTablet() ? PaidByStatus.CASH : PaidByStatus.NOT_SELECTED;
    public BigDecimal tipsAmount = BigDecimal.ZERO;
    public Store transientStoreAddress;
    public CustomerAddress transientCustomerAddress;
    public Store storeWithDeliveryZones;
    public DeliveryZone2Store transientDeliveryZone;
    public DateTime transientDeliveryTime;
    public BigDecimal receivedAmount = BigDecimal.ZERO;
    public BigDecimal receivedAmountForCloseOrderAfterPayment = BigDecimal.ZERO;
    public BigDecimal changeAmountForCloseOrderAfterPayment = BigDecimal.ZERO;
    /**
     * Each instance gets its own freshly built list, so changing one state's tips options does not
     * affect another.
     */
    public List<DiscountCalculator> tipsVariants = generateDefaultTipsVariants();
    public List<Order.OrderFromSameTable> onlineOrdersFromSameTable;
    public rx.functions.Action1<Object[]> handleDidSelectTableIdOrOrderId;
    // region Multiple tender fields
    public List<RequestTransaction.TenderParams> multipleTenders = new ArrayList<>();
    public RequestTransaction.TenderParams currentMultipleTender;

    public int currentMultipleTenderSkipFirst;
    public RequestTransaction.TenderParams currentPartialTender;
    // endregion

    public AtomicInteger feesRequestSent = new AtomicInteger(0);
    public AtomicInteger feesRequestHandled = new AtomicInteger(0);
    public String currentTenderId;
    public BigDecimal roundedDelta = BigDecimal.ZERO;
    public BigDecimal changeAmount = BigDecimal.ZERO;
    public BigDecimal roundedTenderAmount = BigDecimal.ZERO;
    public boolean ignoreSurcharge;
    public Tender customTender;
    public BigDecimal surchargeAmount;
    public BigDecimal serviceFeeAmount;
    public RestaurantOrderReceipt.ItemTax surchargeTax;
    public RestaurantOrderReceipt.ReceiptTender partialRefundTender;
    public PinPadLocalData pinPadTransaction;
    public RestaurantOrderReceipt receipt;
    public RestaurantOrderReceipt printReceiptTender;
    public boolean isSurchargeTaxExempt;
    public boolean skipConfirmOnPayLater;
    public List<Tender> cachedCustomPayments;
    public long lastCustomShowTs;
    public boolean preferSecondaryPinPad;
    public boolean priceIncludesTax = true;
    public boolean fullPayment = false;
    public boolean tipsSetBeforePay = false;
    public boolean blockingTipsAmountSelected;
    public boolean ignoreRounding;

    public boolean menuLoaded;
    public String giftCardNumber;
    public List<TenderFee> fees;
    public int usePoints;

    /**
     * When manual rounding control is allowed, the app setting's default decides ignoreRounding.
     * Otherwise it is true only if a fiscal printer is registered and its id matches one specific
     * printer id, ignoring case. If neither applies, it stays false.
     */
    public OrderPresenterState() {
        FiscalPrinter fiscalPrinter = HardwareRegister.getFiscalPrinter();
        if (AppSettings.isManualIgnoreRoundingAllowed()) {
            ignoreRounding = AppSettings.isDefaultIgnoreRoundingWhenEnabledManual();
        } else if (fiscalPrinter != null) {
            ignoreRounding = "ATOL_PRINTER".equalsIgnoreCase(fiscalPrinter.getId());
        }
    }

    /**
     * Builds the default tips options from the values 0, 5, 10 and 15, in that order, and returns
     * a new list on every call.
     */
    public static List<DiscountCalculator> generateDefaultTipsVariants() {
        List<DiscountCalculator> tipsVariants = new ArrayList<>();
        tipsVariants.add(new DiscountCalculator(0));
        tipsVariants.add(new DiscountCalculator(5));
        tipsVariants.add(new DiscountCalculator(10));
        tipsVariants.add(new DiscountCalculator(15));
        return tipsVariants;
    }

    /**
     * True when either a customer address or a store address has been chosen.
     */
    public boolean isTransientDeliveryAddressSet() {
        return this.transientCustomerAddress != null || this.transientStoreAddress != null;
    }

    /**
     * A chosen store address takes precedence over a customer address, and the result is null when
     * neither is set. A customer address is described with getFancyDescription(true).
     */
    public String getDeliveryAddressAsString() {
        if (this.transientStoreAddress != null) {
            return this.transientStoreAddress.getNameSafe();
        } else if (this.transientCustomerAddress != null) {
            return this.transientCustomerAddress.getFancyDescription(true);
        } else {
            return null;
        }
    }

    /**
     * Null when no delivery zone has been chosen.
     */
    public String getDeliveryZoneName() {
        if (this.transientDeliveryZone != null) {
            return this.transientDeliveryZone.getNameSafe();
        } else {
            return null;
        }
    }
}
