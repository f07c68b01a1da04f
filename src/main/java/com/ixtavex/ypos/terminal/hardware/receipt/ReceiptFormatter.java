/*
 * Turns order and receipt models into lists of fixed-width text lines for a printer, where every
 * line is meant to fit the given row length. The customer receipt and the delivery receipt stack
 * the same blocks in the same order: payment banner, store header, order header, register info,
 * items and totals, each closed by a dash line, then extra lines, an optional big order number and
 * an ending phrase. The kitchen ticket is built separately by formatOrder, and AppSettings
 * switches decide which of its lines appear. Column blocks are laid out through TableLayout, free
 * text goes through TextWrapper and TextPadding, and all labels come from Android string
 * resources.
 */
package com.ixtavex.ypos.terminal.hardware.receipt;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint.CheckOrderedItem;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint.CheckOrderedModifier;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint.PrinterReceiptDeliveryInfo;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint.PrinterReceiptDiscount;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint.PrinterReceiptTax;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrintBlank.PaymentType;
import com.ixtavex.ypos.terminal.hardware.receipt.TableLayout.Row;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.ixtavex.ypos.terminal.common.util.Utilities.isEmptyCollection;
import static com.ixtavex.ypos.terminal.common.util.Utilities.isEmptyText;
import static java.lang.String.format;

public class ReceiptFormatter {
    /**
     * Builds the customer receipt top to bottom; each section helper returns its own lines, which
     * are appended in place with a dash line after each block. Items are formatted with a null
     * language, so titles use whatever getTitle returns for null.
     */
    public static List<String> formatReceipt(ReceiptToPrint model, int rowLength) {
        List<String> formatted = new ArrayList<>();

        String divider = dashLine(rowLength);

        // The banner goes first and in its full three-line form, so it sits above the store name.
        addPaidBanner(model, rowLength, formatted, false);

        formatted.addAll(formatStoreHeader(model, rowLength));
        formatted.add(divider);

        formatted.addAll(formatOrderHeader(model, rowLength));
        formatted.add(divider);

        formatted.addAll(formatRegisterInfo(model, rowLength));
        formatted.add(divider);

        formatted.addAll(formatItems(model.orderedItems, rowLength, null));
        formatted.add(divider);

        formatted.addAll(formatTotals(model, rowLength));
        formatted.add(divider);

        // Extra lines are copied as given, with no padding or wrapping, so they must already fit
        // the row length.
        addAdditionalLines(model, formatted);

        // The big order number is drawn by ReceiptFormatter2 and depends on a global setting, not
        // on the model.
        if (AppSettings.isPrintBigOrderNumberAtReceipts()) {
            formatted.addAll(ReceiptFormatter2.bigNumberLines(model.orderNumberInt, rowLength));
        }

        if (!TextUtils.isEmpty(model.endingPhrase)) {
            formatted.add(TextPadding.padCenter(model.endingPhrase, rowLength));
        }
        return formatted;
    }

    /**
     * Picks one banner with a fixed priority: full refund, then paid, then partial refund; if none
     * of the three flags is set, nothing is added. The minimal form drops the two border lines and
     * keeps only the centred label line.
     */
    private static void addPaidBanner(OrderToPrint model, int rowLength, List<String> formatted, boolean minimal) {
        String banner = null;
        if (model.refundLabel) {
            banner = stringRes(R.string.print_refund);
        } else if (model.paidLabel) {
            banner = stringRes(R.string.paid);
        } else if (model.partialRefundLabel) {
            banner = stringRes(R.string.print_partial_refund);
        }
        if (banner != null) {
            // The label is upper-cased and wrapped in "= ... =". For a label of "Paid" the head is
            // "= PAID =" (8 chars), and the border becomes 8 equals signs, centred the same way so
            // both lines line up.
            String head = String.format("= %s =", banner.toUpperCase());
            String border = repeatChar(head.length(), '=');
            if (!minimal) {
                formatted.add(TextPadding.padCenter(border, rowLength));
            }
            formatted.add(TextPadding.padCenter(head, rowLength));
            if (!minimal) {
                formatted.add(TextPadding.padCenter(border, rowLength));
            }
        }
    }

    /**
     * A null or empty list adds nothing.
     */
    private static void addAdditionalLines(ReceiptToPrint model, List<String> formatted) {
        if (!isEmptyCollection(model.additionalLines)) {
            formatted.addAll(model.additionalLines);
        }
    }

    /**
     * Same section order as formatReceipt, with the delivery-info block inserted between the
     * totals and the extra lines.
     */
    public static List<String> formatDeliveryReceipt(DeliveryReceiptToPrint model, int rowLength) {
        final List<String> formatted = new ArrayList<>();

        String divider = dashLine(rowLength);

        addPaidBanner(model, rowLength, formatted, false);

        formatted.addAll(formatStoreHeader(model, rowLength));
        formatted.add(divider);

        formatted.addAll(formatOrderHeader(model, rowLength));
        formatted.add(divider);

        formatted.addAll(formatRegisterInfo(model, rowLength));
        formatted.add(divider);

        formatted.addAll(formatItems(model.orderedItems, rowLength, null));
        formatted.add(divider);

        formatted.addAll(formatTotals(model, rowLength));
        formatted.add(divider);

        // The take-out flag makes the name, address and phone rows optional when empty; every
        // other order type prints them even when blank.
        formatted.addAll(formatDeliveryInfo(model.deliveryInfo, rowLength, model.orderType == OrderType.TAKE_OUT));

        addAdditionalLines(model, formatted);

        if (AppSettings.isPrintBigOrderNumberAtReceipts()) {
            formatted.addAll(ReceiptFormatter2.bigNumberLines(model.orderNumberInt, rowLength));
        }

        if (!TextUtils.isEmpty(model.endingPhrase)) {
            formatted.add(TextPadding.padCenter(model.endingPhrase, rowLength));
        }

        return formatted;
    }

    /**
     * Builds the kitchen ticket; lang chooses the item and modifier titles. Almost every line can
     * be hidden by its own AppSettings switch. When separators are hidden, dash and double lines
     * are left out, the payment banner is reduced to one line and course headers use a centred
     * banner instead.
     */
    public static List<String> formatOrder(OrderToPrint model, int rowLength, String lang) {
        final List<String> formatted = new ArrayList<>();

        // Read once so that every separator decision below uses the same value.
        final boolean skipSeparators = AppSettings.isKitchenReceiptHideSeparators();

        final String divider = dashLine(rowLength);
        // The double line marks the end of the header and the breaks between courses and seats;
        // the dash line separates the smaller groups.
        final String doubleLine = repeatChar(rowLength, '=');

        // The printer number is shown only when the order was routed to a kitchen printer, and it
        // uses that printer's human number.
        if (model.kitchenPrintersPos != null && !AppSettings.isKitchenReceiptHidePrinterNumber()) {
            formatted.add(TextPadding.padCenter(stringRes(R.string.kitchen_printer) + " " + model.kitchenPrintersPos.getHumanNumber(),
                    rowLength));
        }

        if (!AppSettings.isKitchenReceiptHideOrderTypeAndPartySize()) {
            String orderType = stringRes(model.orderType.nameRes);
            // A party size of zero or less leaves out the guest count, so only the order type name
            // is printed.
            if (model.partySize > 0) {
                formatted.add(
                        TextPadding.padCenter(
                                orderType + ", " + stringRes(R.string.guest_count_short) + " : " + Integer.toString(model.partySize),
                                rowLength));
            } else {
                formatted.add(TextPadding.padCenter(orderType, rowLength));
            }
            if (!skipSeparators) {
                formatted.add(divider);
            }
        }

        if (!AppSettings.isKitchenReceiptHidePaymentStatus()) {
            addPaidBanner(model, rowLength, formatted, skipSeparators);
        }

        if (!AppSettings.isKitchenReceiptHideOrderNumber()) {
            formatted.add(TextPadding.padCenter(stringRes(R.string.order_number_template, model.orderNumber), rowLength));
        }
        if (!AppSettings.isKitchenReceiptHideTable()) {
            // An empty table name prints the table template filled with "-"; otherwise the
            // template is filled with an empty string and the table name plus any floor plan name
            // are appended after a space.
            if (isEmptyText(model.tableName)) {
                formatted.add(TextPadding.padCenter(stringRes(R.string.table_template, "-"), rowLength));
            } else {
                String text = stringRes(R.string.table_template, "");
                if (!isEmptyText(model.tableName)) {
                    text += " " + model.tableName;
                    if (!isEmptyText(model.floorPlanName)) {
                        text += " " + model.floorPlanName;
                    }
                }
                formatted.add(TextPadding.padCenter(text, rowLength));
            }
        }
        if (!AppSettings.isKitchenReceiptHideCustomer()) {
            formatted.add(TextPadding.padCenter(stringRes(R.string.print_order_customer_name_title) + ": " + model.customerName,
                    rowLength));
        }
        if (!AppSettings.isKitchenReceiptHideContactDetails()) {
            if (model.customerPhone != null) {
                formatted.add(TextPadding.padCenter(model.customerPhone, rowLength));
            }
            if (model.customerAddress != null) {
                formatted.add(TextPadding.padCenter(model.customerAddress, rowLength));
            }
        }
        // This dash closes the customer block and is tied to the customer switch, so hiding only
        // the contact details still prints it.
        if (!AppSettings.isKitchenReceiptHideCustomer() && !skipSeparators) {
            formatted.add(divider);
        }
        if (!AppSettings.isKitchenReceiptHideEmployee()) {
            formatted.add(TextPadding.padCenter(stringRes(R.string.print_order_employee_name_title) + ": " + model.waiterName, rowLength));
        }
        if (!AppSettings.isKitchenReceiptHideReceiptDate()) {
            formatted.add(TextPadding.padCenter(model.receiptDate + " " + model.receiptTime, rowLength));
        }
        // The created line needs a created date; the hide switch is checked only after that.
        if (model.createdDate != null) {
            if (!AppSettings.isKitchenReceiptHideCreatedDate()) {
                formatted.add(TextPadding.padCenter(stringRes(R.string.created) + " " + model.createdDate + " " + model.createdTime,
                        rowLength));
            }
        }
        // An explicit expected interval takes precedence; otherwise it is built from the expected
        // date and time, and if neither exists, no ready-by line is printed.
        String expectedInterval = model.expectedTimeInterval;
        if (expectedInterval == null) {
            if (model.expectedDate != null) {
                expectedInterval = model.expectedDate + " " + model.expectedTime;
            }
        }
        if (expectedInterval != null) {
            if (!AppSettings.isKitchenReceiptHideExpectedDate()) {
                formatted.add(TextPadding.padCenter(stringRes(R.string.ready_by) + " " + expectedInterval, rowLength));
            }
        }
        // Closes the header with a double line unless it is empty or already ends in a dash or
        // double line, so two separators never stack here.
        if (!skipSeparators) {
            if (!formatted.isEmpty()) {
                if (!endsWithAny(formatted, doubleLine, divider)) {
                    formatted.add(doubleLine);
                }
            }
        }
        if (!TextUtils.isEmpty(model.note)) {
            if (!AppSettings.isKitchenReceiptHideNotes()) {
                // The note is prefixed with "*", wrapped to the row length and each piece centred,
                // so a long note takes several centred lines.
                for (String line : TextWrapper.splitIntoChunks("*" + model.note, rowLength)) {
                    formatted.add(TextPadding.padCenter(line, rowLength));
                }
                if (!skipSeparators) {
                    formatted.add(divider);
                }
            }
        }
        // Seats and courses apply only to dine-in orders, and each also needs its own flag: the
        // model's seat flag for seats, the global courses feature for courses.
        boolean needToShowSeats = model.orderType == OrderType.DINE_IN && model.printKitchenSeats
                && !AppSettings.isKitchenReceiptHideSeats();
        boolean needToShowCourses = model.orderType == OrderType.DINE_IN && AppSettings.isCoursesEnabled()
                && !AppSettings.isKitchenReceiptHideCourses();
        if (needToShowCourses) {
            // Sorts the model's own list in place by course number. List sorting in Java is
            // stable, so items within a course keep their original order. The caller's list is
            // changed by this sort.
            Collections.sort(model.orderedItems,
                    (lhs, rhs) -> Integer.compare(lhs.course, rhs.course));
        }
        // -1 means no course or seat has been printed yet, so the first item always gets a header.
        int currentSeat = -1;
        int currentCourse = -1;
        for (OrderToPrint.CheckOrderedItem i : model.orderedItems) {
            if (model.orderType == OrderType.DINE_IN) {
                if (needToShowCourses) {
                    int course = i.course;
                    if (course != currentCourse) {
                        if (!skipSeparators) {
                            // Two double lines are added only between courses, never before the
                            // first one, because currentCourse is still -1 at that point.
                            if (currentCourse != -1) {
                                formatted.add(doubleLine);
                                formatted.add(doubleLine);
                            }
                        }
                        String c = stringRes(R.string.course_template, Integer.toString(course))
                                .toUpperCase();
                        if (skipSeparators) {
                            formatted.addAll(ReceiptFormatter2.centerBanner(c, rowLength));
                        } else {
                            formatted.add(TextPadding.padRight("   " + c, rowLength));
                        }
                        currentCourse = course;
                        // Starting a new course clears the seat, so the first seat in each course
                        // gets its own header again, even if its number matches the last seat of
                        // the previous course.
                        currentSeat = -1;
                    }
                }
                if (needToShowSeats) {
                    // Seat numbers of 0 or below are shown as seat 1, so items with no seat fall
                    // under the seat 1 header.
                    int seat = Math.max(i.seat, 1);
                    if (seat != currentSeat) {
                        formatted.add(doubleLine);
                        formatted.add(TextPadding.padCenter(stringRes(R.string.seat_template, Integer.toString(seat)), rowLength));
                        currentSeat = seat;
                    }
                }
            }
            if (!skipSeparators) {
                // A dash is added before every item, except when the ticket so far has exactly two
                // lines and the last one is already a dash or double line.
                if (!(formatted.size() == 2 && endsWithAny(formatted, divider, doubleLine))) {
                    formatted.add(divider);
                }
            }
            String prefix = i.isDeleted ? stringRes(R.string.item_deleted) + " " : "";
            String title = i.getTitle(lang);
            title = title != null ? title.toUpperCase() : "";
            // Weight is shown with three decimals, rounding half down, so 1.2 shows as 1.200 and
            // 0.4505 shows as 0.450, followed by the unit with no space.
            if (i.weight != null) {
                title = title + " " + i.weight.setScale(3, RoundingMode.HALF_DOWN) + i.uom;
            }
            // Locale.US keeps the quantity digits Western whatever the device locale; for example
            // a deleted flag, qty 2 and title BURGER give the deleted label, a space, then "2 x
            // BURGER".
            formatted.add(String.format(Locale.US, "%s%d x %s", prefix, i.qty, title));

            if (i.modifierList != null && i.modifierList.length > 0) {
                for (OrderToPrint.CheckOrderedModifier m : i.modifierList) {
                    String mm;
                    // Modifiers marked plural show their quantity, as in "  2 x Cheese"; the
                    // others show just the indented title.
                    if (m.isPlural) {
                        mm = String.format("  %s x %s", m.qty, m.getTitle(lang));
                    } else {
                        mm = "  " + m.getTitle(lang);
                    }
                    // Modifier text is wrapped two characters narrower than the row, and the
                    // pieces are not padded.
                    formatted.addAll(TextWrapper.splitIntoChunks(mm, rowLength - 2));
                }
            }
            // The item note uses the same "*"-prefixed, wrapped and centred form as the order
            // note.
            if (!TextUtils.isEmpty(i.note)) {
                for (String line : TextWrapper.splitIntoChunks("*" + i.note, rowLength)) {
                    formatted.add(TextPadding.padCenter(line, rowLength));
                }
            }
        }
        return formatted;
    }

    /**
     * Compares only the last line with each candidate using exact string equality; an empty list
     * always returns false.
     */
    private static boolean endsWithAny(List<String> formatted, String... ends) {
        if (formatted.isEmpty()) {
            return false;
        }
        String s = formatted.get(formatted.size() - 1);
        for (String end : ends) {
            if (s.equals(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the delivery details as label and value rows in a two-column table: a 12-character
     * label column and the rest for the value (36 for a 48-character row). Both columns wrap, so
     * long addresses continue on further lines.
     */
    private static List<String> formatDeliveryInfo(PrinterReceiptDeliveryInfo info,
                                                   int rowLength,
                                                   boolean takeOut) {
        TableLayout.TableSpec spec = new TableLayout.TableSpec(
                2,
                rowLength,
                12,
                rowLength - 12
        );
        TableLayout.Alignment[] aligns = new TableLayout.Alignment[]{
                TableLayout.Alignment.Left,
                TableLayout.Alignment.Left,
        };
        TableLayout.Overflow[] overflows = new TableLayout.Overflow[]{
                TableLayout.Overflow.Wrap,
                TableLayout.Overflow.Wrap
        };
        TableLayout layout = new TableLayout(spec);

        List<Row> rows = new ArrayList<>();

        // For take-out, each of the name, address and phone rows appears only when it has text;
        // for other order types these rows are always added, even with an empty value.
        if (!takeOut || !isEmptyText(info.client)) {
            rows.add(Row.create(layout,
                    new String[]{
                            stringRes(R.string.print_delivery_info_name),
                            info.client
                    },
                    aligns,
                    overflows
            ));
        }
        if (!takeOut || !isEmptyText(info.address)) {
            rows.add(Row.create(layout,
                    new String[]{
                            stringRes(R.string.print_delivery_info_address),
                            info.address
                    },
                    aligns,
                    overflows
            ));
        }
        if (!takeOut || !isEmptyText(info.phone)) {
            rows.add(Row.create(layout,
                    new String[]{
                            stringRes(R.string.print_delivery_info_phone),
                            info.phone
                    },
                    aligns,
                    overflows
            ));
        }
        // The note row appears only when the note has text, whatever the order type.
        if (!isEmptyText(info.note)) {
            rows.add(Row.create(layout,
                    new String[]{
                            stringRes(R.string.print_delivery_info_note),
                            info.note
                    },
                    aligns,
                    overflows
            ));
        }

        // With no rows, an empty list is returned, so no trailing dash line is printed either.
        if (rows.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<String> lines = layout.addRows(rows).render();
        lines.add(dashLine(rowLength));
        return lines;
    }

    /**
     * Lays out the money lines as a three-column table whose first column is always empty and
     * serves as an indent. The label sits in the middle column and the amount is right-aligned in
     * a 14-character last column, and all columns trim overflow instead of wrapping.
     */
    private static List<String> formatTotals(ReceiptToPrint model, int rowLength) {
        TableLayout.TableSpec spec;
        // For rows of 35 characters or more, the widths are rowLength-34, 20 and 14 (14/20/14 for
        // a 48-character row). Narrower rows use rowLength-30, 16 and 14 (2/16/14 for 32), which
        // keeps the sum equal to rowLength.
        if (rowLength >= 35) {
            spec = new TableLayout.TableSpec(
                    3,
                    rowLength,
                    rowLength - 34,
                    20,
                    14
            );
        } else {
            spec = new TableLayout.TableSpec(
                    3,
                    rowLength,
                    rowLength - 30,
                    16,
                    14
            );
        }
        TableLayout.Alignment[] aligns = new TableLayout.Alignment[]{
                TableLayout.Alignment.Left,
                TableLayout.Alignment.Left,
                TableLayout.Alignment.Right,
        };
        TableLayout.Overflow[] overflows = new TableLayout.Overflow[]{
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
        };
        TableLayout layout = new TableLayout(spec);
        List<String[]> rows = new ArrayList<>();
        // The rows follow a fixed order: discounts, subtotal, payments, tips, surcharge, taxes,
        // service fee, rounding, change and total last. Text amounts are printed as given, while
        // BigDecimal amounts go through Formatter.formatAmount.
        if (!isEmptyCollection(model.discounts)) {
            List<PrinterReceiptDiscount> discounts = model.discounts;
            for (int i = 0; i < discounts.size(); i++) {
                PrinterReceiptDiscount d = discounts.get(i);
                rows.add(new String[]{"", d.title, d.amount});
            }
        }
        if (!TextUtils.isEmpty(model.subTotal)) {
            rows.add(new String[]{"", subtotalLabel(), model.subTotal});
        }
        if (!isEmptyCollection(model.paymentTypes)) {
            for (PaymentType pt : model.paymentTypes) {
                // Each payment gets its own row; refunded payments add the refunded label after
                // the payment name.
                rows.add(new String[]{"", paymentTypeLabel(pt) + (pt.isRefund ? " " + stringRes(R.string.print_report_refunded) : ""), Formatter.formatAmount(pt.amount)});
            }
        }
        // Only tips above zero are printed, and tips must be non-null for this comparison.
        if (model.tips.compareTo(BigDecimal.ZERO) > 0) {
            rows.add(new String[]{"", stringRes(R.string.tips), Formatter.formatAmount(model.tips)});
        }
        if (!TextUtils.isEmpty(model.surcharge)) {
            rows.add(new String[]{"", stringRes(R.string.surcharge), model.surcharge});
        }
        if (model.taxes != null) {
            for (PrinterReceiptTax t : model.taxes) {
                // The tax label joins title and rate with a percent sign, for example title VAT
                // with rate 20 gives "VAT, 20%".
                rows.add(new String[]{"", String.format("%s, %s%%", t.title, t.rate), t.amount});
            }
        }
        // When this value is set, it prints a service fee row and then a discount row with the
        // same amount negated by a leading "-", and the regular service fee is skipped.
        if (!TextUtils.isEmpty(model.fakeServiceFeeDiscount)) {
            rows.add(new String[]{"", stringRes(R.string.service_fee), model.fakeServiceFeeDiscount});
            rows.add(new String[]{"", stringRes(R.string.discount), "-" + model.fakeServiceFeeDiscount});
        } else if (!TextUtils.isEmpty(model.serviceFee)) {
            rows.add(new String[]{"", stringRes(R.string.service_fee), model.serviceFee});
        }
        if (!TextUtils.isEmpty(model.roundedDelta)) {
            rows.add(new String[]{"", stringRes(R.string.rounding), model.roundedDelta});
        }
        if (!TextUtils.isEmpty(model.change)) {
            rows.add(new String[]{"", stringRes(R.string.change), model.change});
        }
        if (!TextUtils.isEmpty(model.totalAmount)) {
            rows.add(new String[]{"", totalLabel(), model.totalAmount});
        }
        List<Row> layoutRows = new ArrayList<>();
        for (String[] r : rows) {
            layoutRows.add(Row.create(layout, r, aligns, overflows));
        }
        layout.addRows(layoutRows);

        return layout.render();
    }

    /**
     * Outside the Switzerland environment, this is the plain subtotal resource; in it, " HT" is
     * appended.
     */
    private static String subtotalLabel() {
        String label = stringRes(R.string.subtotal);
        if (ServerEndpoints.isSwitzerlandEnv()) {
            label += " HT";
        }
        return label;
    }

    /**
     * Outside the Switzerland environment, this is the plain total resource; in it, " TTC CHF" is
     * appended.
     */
    private static String totalLabel() {
        String label = stringRes(R.string.print_receipt_total);
        if (ServerEndpoints.isSwitzerlandEnv()) {
            label += " TTC CHF";
        }
        return label;
    }

    /**
     * Maps the payment kind to a display label. MULTIPLE and any kind not listed both give the
     * unknown label, and CUSTOM uses the payment's own name through getNameSafe.
     */
    private static String paymentTypeLabel(PaymentType p) {
        switch (p.paidByType) {
            case CASH:
                return stringRes(R.string.cash);

            case MULTIPLE:
                return stringRes(R.string.unknown);

            case MOBILE:
                return stringRes(R.string.mobile);

            case CREDIT_CARD:
                return stringRes(R.string.card);

            case GIFT_CARD:
                return stringRes(R.string.gift_card);

            case CUSTOM:
                return p.getNameSafe();

            default:
                return stringRes(R.string.unknown);
        }
    }

    /**
     * Collects the store name, optional legal entity name, address and optional tax number line,
     * wraps each to the row length, then centres every resulting piece.
     */
    public static List<String> formatStoreHeader(ReceiptToPrint model, int rowLength) {
        List<String> store = new ArrayList<>();
        store.addAll(TextWrapper.splitIntoChunks(model.storeName, rowLength));
        if (!isEmptyText(model.legalEntityName) && !AppSettings.isHideLegalEntityName()) {
            store.addAll(TextWrapper.splitIntoChunks(model.legalEntityName, rowLength));
        }
        store.addAll(TextWrapper.splitIntoChunks(model.storeAddress, rowLength));
        if (!isEmptyText(model.legalEntityTaxNumber) && !AppSettings.isHideLegalTaxId()) {
            // The tax label comes from the selected server endpoint, so the same tax number can be
            // shown with different labels depending on that endpoint.
            ServerEndpoints.Endpoint ep = ServerEndpoints.getSelected();
            // The extra "Tax invoice" line appears only when the selected endpoint's id is 4.
            if (ep.id == 4) {
                store.add(TextPadding.padCenter("Tax invoice", rowLength));
            }
            store.addAll(
                    TextWrapper.splitIntoChunks(
                            ep.getTaxLabel() + " " + model.legalEntityTaxNumber,
                            rowLength));
        }
        List<String> lines = new ArrayList<>();
        for (String s : store) {
            lines.add(
                    TextPadding.padCenter(s, rowLength)
            );
        }
        return lines;
    }

    /**
     * The first row is two half-width columns: the order type right-aligned in the left half and
     * the order number left-aligned in the right half, so they meet at the middle. A 48-character
     * row splits 24/24 and a 33-character row splits 16/17. Every later row is a single centred
     * line that is added to the same table.
     */
    public static List<String> formatOrderHeader(ReceiptToPrint model, int rowLength) {
        final int halfLength = rowLength / 2;
        final int[] columns = new int[]{
                halfLength,
                rowLength - halfLength,
        };
        final TableLayout.TableSpec spec2 = new TableLayout.TableSpec(2, rowLength, columns);
        final TableLayout.Alignment[] aligns2 = new TableLayout.Alignment[]{
                TableLayout.Alignment.Right,
                TableLayout.Alignment.Left,
        };
        final TableLayout.Overflow[] overflows2 = new TableLayout.Overflow[]{
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
        };
        final TableLayout layout2 = new TableLayout(spec2);

        String[] strings = new String[]{
                stringRes(model.orderType.nameRes),
                stringRes(R.string.order_number_template, model.orderNumber)
        };

        Row row2 = Row.create(layout2, strings, aligns2, overflows2);
        layout2.addRow(row2);

        // Single-column rows are built with this spec but added to the two-column table
        final TableLayout.TableSpec spec1 = new TableLayout.TableSpec(1, rowLength, rowLength);
        final TableLayout.Overflow[] overflows1 = new TableLayout.Overflow[]{
                TableLayout.Overflow.TrimEnd
        };
        final TableLayout.Alignment[] aligns1 = new TableLayout.Alignment[]{
                TableLayout.Alignment.Left
        };
        final TableLayout layout1 = new TableLayout(spec1);

        // Each single-column string is centred here with TextPadding before it reaches the table,
        // which only left-aligns it.
        String printedReceipt = TextPadding.padCenter(format("%s %s %s", stringRes(R.string.printed_receipt),
                model.receiptDate,
                model.receiptTime), rowLength);
        String created = null;
        if (model.createdDate != null) {
            created = TextPadding.padCenter(stringRes(R.string.created) + " " + model.createdDate + " " +
                    model.createdTime, rowLength);
        }

        boolean isDelivery = model.orderType == OrderType.DELIVERY;
        PrinterReceiptDeliveryInfo deliveryInfo = model.deliveryInfo;
        // Wrapped in a Runnable so the guest count can be added from two branches with the same
        // arguments. deliveryInfo must be non-null for every order type, because its partySize is
        // read below.
        Runnable addGuestCount = () -> addGuestCount(deliveryInfo, layout2, layout1, rowLength, aligns1, overflows1);

        // Delivery and take-out orders show printed and created times, then the ready-by value;
        // other orders show the table and then the times.
        if (isDelivery || model.orderType == OrderType.TAKE_OUT) {
            layout2.addRow(Row.create(layout1, new String[]{printedReceipt}, aligns1, overflows1));
            if (created != null) {
                layout2.addRow(Row.create(layout1, new String[]{created}, aligns1, overflows1));
            }
            layout2.addRow(Row.create(layout1, new String[]{
                    TextPadding.padCenter(stringRes(R.string.print_order_time_to_ready) + " :", rowLength)
            }, aligns1, overflows1));

            // The ready-by value falls back from the expected interval to the formatted
            // timeToReady, and then to the "as soon as possible" text when neither is set.
            layout2.addRow(Row.create(layout1, new String[]{
                    TextPadding.padCenter(
                            model.expectedTimeInterval != null
                                    ? model.expectedTimeInterval
                                    : (model.timeToReady != null
                                    ? Formatter.formatDateTime(model.timeToReady, true, false, false)
                                    : stringRes(R.string.print_order_time_asap)
                            ),
                            rowLength)
            }, aligns1, overflows1));

            if (isDelivery) {
                // "?" is printed when nothing is known about the payment. Recorded payments are
                // joined with ", ", for example cash and card give the cash label, ", ", then the
                // card label. Without recorded payments, the customer's chosen method (cash or
                // card) is used.
                String paymentType = "?";
                boolean hasDeliveryChange = false;
                if (!isEmptyCollection(model.paymentTypes)) {
                    paymentType = "";
                    for (PaymentType pt : model.paymentTypes) {
                        if (!paymentType.isEmpty()) {
                            paymentType += ", ";
                        }
                        paymentType += paymentTypeLabel(pt);
                    }
                    // Once real payments exist, the requested change lines are suppressed.
                    hasDeliveryChange = true;
                } else if (deliveryInfo.wantPayBy != null) {
                    switch (deliveryInfo.wantPayBy) {
                        case CASH:
                            paymentType = stringRes(R.string.cash);
                            break;

                        case CARD:
                            paymentType = stringRes(R.string.card);
                            break;
                    }
                }
                layout2.addRow(Row.create(layout1, new String[]{
                        TextPadding.padCenter(
                                stringRes(R.string.payment_method) + " : " + paymentType,
                                rowLength)
                }, aligns1, overflows1));
                if (!hasDeliveryChange) {
                    if (deliveryInfo.deliveryChange != null) {
                        layout2.addRow(Row.create(layout1, new String[]{
                                TextPadding.padCenter(
                                        stringRes(R.string.change) + " :",
                                        rowLength)
                        }, aligns1, overflows1));
                        layout2.addRow(Row.create(layout1, new String[]{
                                TextPadding.padCenter(deliveryInfo.deliveryChange, rowLength),
                        }, aligns1, overflows1));
                    }
                }
                // Delivery orders always go through addGuestCount, so an unknown count can still
                // be printed as "?".
                addGuestCount.run();
            }
        } else {
            // The table template is filled with an empty string, and the table name is appended
            // directly with no space, unlike the kitchen ticket.
            String tableName = stringRes(R.string.table_template, "");
            if (!isEmptyText(model.tableName)) {
                tableName += model.tableName;
                if (!isEmptyText(model.floorPlanName)) {
                    tableName += " " + model.floorPlanName;
                }
            }
            layout2.addRow(Row.create(layout1, new String[]{
                    TextPadding.padCenter(tableName, rowLength)
            }, aligns1, overflows1));
            layout2.addRow(Row.create(layout1, new String[]{printedReceipt}, aligns1, overflows1));
            if (created != null) {
                layout2.addRow(Row.create(layout1, new String[]{created}, aligns1, overflows1));
            }
        }
        // Non-delivery orders show the guest count only when it is known.
        if (!isDelivery && deliveryInfo.partySize > 0) {
            addGuestCount.run();
        }

        // Paid orders also get a centred line with the transaction number.
        if (model.paid) {
            layout2.addRow(Row.create(layout1, new String[]{
                    TextPadding.padCenter(
                            String.format("%s : %s", stringRes(R.string.transaction_receipt),
                                    model.transactionNumber),
                            rowLength)
            }, aligns1, overflows1));
        }
        return layout2.render();
    }

    /**
     * Adds a centred guest-count line. An unknown count (zero or less) prints as "?" unless the
     * setting that hides unknown counts is on, in which case nothing is added.
     */
    private static void addGuestCount(PrinterReceiptDeliveryInfo deliveryInfo, TableLayout layout2,
                                      TableLayout layout1, int rowLength, TableLayout.Alignment[] aligns1,
                                      TableLayout.Overflow[] overflows1) {
        if (deliveryInfo.partySize > 0 || !AppSettings.isHideUnknownGuestCount()) {
            layout2.addRow(Row.create(layout1, new String[]{
                    TextPadding.padCenter(
                            stringRes(R.string.guest_count) + " : " + (deliveryInfo.partySize > 0
                                            ? Integer.toString(deliveryInfo.partySize)
                                            : "?"
                                    ),
                            rowLength)
            }, aligns1, overflows1));
        }
    }

    /**
     * Builds register and employee lines, wrapped and centred, then a cashier line only when a
     * cashier name is set.
     */
    public static List<String> formatRegisterInfo(ReceiptToPrint model, int rowLength) {
        List<String> lines = new ArrayList<>();

        List<String> register = new ArrayList<>();
        register.addAll(TextWrapper.splitIntoChunks(format("%s : %s", stringRes(R.string.register), model.register),
                rowLength));
        for (String s : register) {
            lines.add(
                    TextPadding.padCenter(s, rowLength));
        }

        List<String> waiter = new ArrayList<>();
        waiter.addAll(TextWrapper.splitIntoChunks(format("%s : %s", stringRes(R.string.employee), model.waiterName),
                rowLength));
        for (String s : waiter) {
            lines.add(
                    TextPadding.padCenter(s, rowLength));
        }

        if (!TextUtils.isEmpty(model.cashierName)) {
            List<String> cashier = new ArrayList<>();
            cashier.addAll(TextWrapper.splitIntoChunks(format("%s : %s", stringRes(R.string.cashier), model.cashierName),
                    rowLength));
            for (String s : cashier) {
                lines.add(
                        TextPadding.padCenter(s, rowLength));
            }
        }
        return lines;
    }

    /**
     * Prints the item list as a four-column table (item, quantity, unit price, amount) with a
     * header row. Rows of 34 characters or fewer switch to the stacked narrow layout, and an empty
     * list returns no lines at all, not even the header.
     */
    public static List<String> formatItems(List<CheckOrderedItem> orderedItems, int rowLength,
                                           String lang) {

        if (orderedItems.isEmpty()) {
            return new ArrayList<>();
        }
        if (rowLength <= 34) {
            return formatItemsNarrow(orderedItems, rowLength, lang);
        }
        final String[] headers = new String[]{
                stringRes(R.string.print_receipt_items_table_header_item),
                stringRes(R.string.print_receipt_items_table_header_quantity),
                stringRes(R.string.print_receipt_items_table_header_rate),
                stringRes(R.string.print_receipt_items_table_header_amount),
        };
        final List<String[]> items = new ArrayList<>();

        for (CheckOrderedItem item : orderedItems) {
            // An item with modifiers is treated as plural: its own price text is added after the
            // title, and each modifier gets a one-cell row below it.
            boolean isPlural = item.modifierList != null && item.modifierList.length > 0;
            String priceText = Formatter.formatAmount(item.pricePerOne);
            String title = isPlural ? " " + item.itemPrice : "";
            if (item.weight != null) {
                // For weighted items the weight and unit follow the title, and then the plural
                // price text if any.
                title = item.title + " " + item.weight + item.uom + title;
            } else {
                title = item.title + title;
            }
            items.add(
                    new String[]{
                            title,
                            format(Locale.US, "%d", item.qty),
                            priceText,
                            Formatter.formatAmount(item.amount),
                    });
            if (isPlural) {
                for (CheckOrderedModifier m : item.modifierList) {
                    items.add(
                            new String[]{
                                    format("%sx%s(%s)",
                                           m.qty,
                                           m.getTitle(lang),
                                           m.pricePerOne)
                            }
                    );
                }
            }
        }
        // The header is inserted at the front only after all item rows are built.
        items.add(0, headers);

        // The item column gets whatever is left after 27 fixed characters (5 for quantity, 11 each
        // for price and amount), so a 48-character row gives it 21. Only that column wraps; the
        // numeric columns trim.
        final TableLayout.TableSpec spec = new TableLayout.TableSpec(
                4,
                rowLength,
                rowLength - 27,
                5,
                11,
                11
        );
        final TableLayout.Alignment[] aligns = new TableLayout.Alignment[]{
                TableLayout.Alignment.Left,
                TableLayout.Alignment.Right,
                TableLayout.Alignment.Right,
                TableLayout.Alignment.Right,
        };
        final TableLayout.Overflow[] overflows = new TableLayout.Overflow[]{
                TableLayout.Overflow.Wrap,
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
        };
        final TableLayout.Overflow[] wrapLast = new TableLayout.Overflow[]{
                TableLayout.Overflow.Wrap,
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
                TableLayout.Overflow.TrimEnd,
        };
        final TableLayout layout = new TableLayout(spec);
        List<Row> rows = new ArrayList<>();
        for (String[] s : items) {
            rows.add(
                    Row.create(layout, s, aligns, s.length == 1 ? wrapLast : overflows));
        }
        layout.addRows(rows);
        return layout.render();
    }

    /**
     * Narrow layout with each item stacked: the title line, modifier lines, then a right-hand line
     * "qty X price = amount". An empty list returns no lines, not even the header.
     */
    public static List<String> formatItemsNarrow(List<CheckOrderedItem> orderedItems, int rowLength,
                                                  String lang) {
        if (orderedItems.isEmpty()) {
            return new ArrayList<>();
        }
        // The amount header is padded to the width left after the item header text, so the two
        // headers together span the row; with a 32-character row and a 4-character item label, the
        // amount label takes the remaining 28 characters.
        String headers = stringRes(R.string.print_receipt_items_table_header_item) +
                TextPadding.padLeft(
                        stringRes(R.string.print_receipt_items_table_header_amount),
                        rowLength - stringRes(R.string.print_receipt_items_table_header_item).length());
        List<String> lines = new ArrayList<>();
        lines.add(headers);

        for (CheckOrderedItem item : orderedItems) {
            boolean isPlural = item.modifierList != null && item.modifierList.length > 0;
            String priceText = Formatter.formatAmount(item.pricePerOne);
            // With modifiers, the item's own price text follows the title; without them, the
            // format still adds a trailing space after the title.
            String title = isPlural ? item.itemPrice : "";
            if (item.weight != null) {
                title = format(Locale.US, "%s, %s %s %s", item.title, item.weight, item.uom, title);
            } else {
                title = format(Locale.US, "%s %s", item.title, title);
            }
            String qty = Integer.toString(item.qty);
            String amount = Formatter.formatAmount(item.amount);

            String itemName = TextPadding.padRight(title, rowLength);
            // For example, qty 2 and unit price 3.50 give "2 X 3.50 = 7.00", before padding to the
            // full row.
            String totalAmount = TextPadding.padLeft(String.format("%s X %s = %s", qty, priceText, amount), rowLength);

            List<String> itemLines = new ArrayList<>();
            itemLines.add(itemName);
            if (isPlural) {
                for (CheckOrderedModifier m : item.modifierList) {
                    itemLines.addAll(
                            TextWrapper.splitIntoChunks(format("%sx%s(%s)",
                                                               m.qty,
                                                               m.getTitle(lang),
                                                               m.pricePerOne),
                                                        rowLength)
                    );
                }
            }
            itemLines.add(totalAmount);
            lines.addAll(itemLines);
        }
        return lines;
    }

    /**
     * A zero character gives an empty string whatever the count. A negative count fails with
     * NegativeArraySizeException, because it is used as an array size.
     */
    public static String repeatChar(int count, char ch) {
        if (ch > 0) {
            char[] s = new char[count];
            Arrays.fill(s, ch);
            return new String(s);
        }
        return "";
    }

    public static String dashLine(int length) {
        return repeatChar(length, '-');
    }

    /**
     * Resolves a string resource through the application instance and fills any format arguments
     * with Android's getString formatting.
     */
    private static String stringRes(int id, Object... args) {
        return Application.getInstance().getString(id, args);
    }
}
