/*
 * Static helpers that turn orders, amounts, dates, coordinates, tables and delivery zones into
 * display text, plus a few parsers and validators. Shared formatter state lives in static fields.
 * The static initializer sizes the offline icon, builds the offline marker, pins the ISO format to
 * UTC and then calls refreshFormats and refreshLocale, so the date, time and amount formats are
 * ready before any method runs. refreshFormats follows the device's date and 12/24-hour settings,
 * refreshLocale picks the locale for two-decimal amounts, and onConfigurationChanged reruns only
 * refreshLocale. Styled results come from SpannableTextBuilder push, append and pop sequences.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Patterns;

import com.google.android.gms.maps.model.LatLng;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone2Store;
import com.ixtavex.ypos.terminal.core.models.DeliveryZoneSort;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Polygon;
import com.ixtavex.ypos.terminal.core.models.StoreCoordinate;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache;
import com.ixtavex.ypos.terminal.core.models.sup.NavHeaderInfo;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.joda.time.DateTime;

public class Formatter {

    /**
     * Shared instance with the default locale; refreshFormats swaps it in as the date format in
     * the RU region.
     */
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yy");
    /**
     * The static block sets this format to UTC; Locale.US keeps the digits ASCII whatever the
     * device language is.
     */
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static DateFormat dateFormat;
    private static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    private static DateFormat timeFormat;
    private static String timePattern;
    /**
     * Used as the table number when a table has an empty number.
     */
    private static String placeholderName = "Nameless";
    /**
     * At most three fraction digits with trailing zeros dropped and a dot separator: 2.500 gives
     * "2.5", 3 gives "3", 1.23456 gives "1.235".
     */
    private static DecimalFormat plainDecimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Locale for the two-decimal amount methods; refreshLocale sets it to the device locale for
     * Danish and to US otherwise.
     */
    private static Locale locale = Locale.US;
    /**
     * Built lazily by getVersionString and then reused.
     */
    private static String versionString;
    /**
     * Loaded while the class initializes, so Application.getInstance() must already return a live
     * instance by the first use of Formatter.
     */
    private static Drawable offlineIcon = Application.getInstance().getResources().getDrawable(R.drawable.ic_offline_order_24);
    /**
     * Shown in place of an order number when the order has none.
     */
    public static final CharSequence offlineMarker;

    static {
        // A Drawable draws inside its bounds, so the ImageSpan would render nothing if the size
        // were not set here, before the marker is built on the next line.
        offlineIcon.setBounds(0, 0, offlineIcon.getIntrinsicWidth(), offlineIcon.getIntrinsicHeight());
        offlineMarker = buildOfflineMarker(new SpannableTextBuilder()).build();
        isoDateTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        refreshFormats();
        refreshLocale();
        initDefaults();
    }

    public static void initDefaults() {
    }

    /**
     * The image span covers the appended text, so the icon is drawn in its place; the same builder
     * is returned so callers can keep chaining.
     */
    private static SpannableTextBuilder buildOfflineMarker(SpannableTextBuilder b) {
        b.pushSpan(new ImageSpan(offlineIcon, ImageSpan.ALIGN_BOTTOM))
                .appendText("🌩️")
                .popSpan();
        return b;
    }

    public static void refreshFormats() {
        // All three values are read from the system settings each time, so calling this again
        // picks up a changed 12/24-hour or date-order choice.
        timePattern = android.text.format.DateFormat.is24HourFormat(Application.getInstance()) ? "k:mm" : "h:mm a";
        dateFormat = android.text.format.DateFormat.getDateFormat(Application.getInstance());
        timeFormat = android.text.format.DateFormat.getTimeFormat(Application.getInstance());

        // For Russia, we want dd.MM.yy instead of dd/MM/yy.
        if (DeviceUtils.isRegion("RU")) {
            // Only a SimpleDateFormat whose pattern differs is replaced, so a device format
            // already set to dd.MM.yy is left as it is.
            if (dateFormat instanceof SimpleDateFormat
                    && !((SimpleDateFormat) dateFormat).toPattern().equals(shortDateFormat.toPattern()))
                dateFormat = shortDateFormat;
        }
    }

    /**
     * Four decimals with a dot in either locale, separated by a space: (55.75583, 37.6173) gives
     * "55.7558 37.6173".
     */
    public static String formatCoordinates(double lat, double lng) {
        return String.format(Locale.US, "%.4f", lat) + " " + String.format(Locale.US, "%.4f", lng);
    }

    public static String formatDateTime(DateTime datetime, boolean showTimestamp, boolean isRelativeDay, boolean skipToday) {
        // A null datetime becomes 0, which formatDateTimeMillis turns into an empty string.
        long millis = datetime != null ? datetime.getMillis() : 0;
        return formatDateTimeMillis(millis, showTimestamp, isRelativeDay, skipToday);
    }

    /**
     * Returns "" for null or 0. With isRelativeDay, a daysSince of 0 gives the "today" string
     * unless skipToday is set, 1 gives "yesterday" or "tomorrow", and anything else gives the
     * date. Without it, the date is shown unless skipToday is set and the day is today. With
     * showTimestamp the time is added, after a space only when a date part exists; for example,
     * skipToday with a time of today at 14:05 yields just the time text.
     */
    public static String formatDateTimeMillis(Long timeMillis, boolean showTimestamp, boolean isRelativeDay, boolean skipToday) {
        String result = "";
        if (timeMillis == null || timeMillis == 0) {
            return result;
        }

        boolean hasDate = false;
        Date date = new Date(timeMillis);
        if (isRelativeDay) {
            int daysSince = DateUtils.daysSince(date);
            if (daysSince == 0) {
                if (!skipToday) {
                    result = Application.getInstance().getResources().getString(R.string.today);
                    hasDate = true;
                }
            } else if (daysSince == 1) {
                // The same daysSince value of 1 is read as yesterday when the time is before the
                // clock's current time and as tomorrow otherwise.
                result = Application.getInstance().getResources().getString(timeMillis < Clock.currentTimeMillis()
                        ? R.string.yesterday
                        : R.string.tomorrow);
                hasDate = true;
            } else {
                result = Formatter.dateFormat.format(date);
                hasDate = true;
            }
        } else if (!skipToday || DateUtils.daysSince(date) != 0) {
            result = Formatter.dateFormat.format(date);
            hasDate = true;
        }
        if (showTimestamp) {
            if (hasDate) {
                result += " ";
            }
            result += Formatter.timeFormat.format(date);
        }
        return result;
    }

    /**
     * Empty or null text gives zero. The US format with setParseBigDecimal reads "1,234.50" as
     * 1234.50 and stops at the first character it cannot use, so "12abc" gives 12. When nothing
     * parses, the exception is logged and new BigDecimal(text) is tried, which throws
     * NumberFormatException on non-numeric text.
     */
    public static BigDecimal parseAmount(String text) {
        if (TextUtils.isEmpty(text))
            return new BigDecimal("0");
        try {
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            format.setParseBigDecimal(true);
            return (BigDecimal) format.parseObject(text);
        } catch (ParseException e) {
            AppLogger.logException(e);
            return new BigDecimal(text);
        }
    }

    public static String formatFloatAmount(Float amount) {
        // Uses the refreshed locale, so 3.5 becomes "3,50" under Danish and "3.50" otherwise.
        return String.format(locale, "%.2f", amount);
    }

    /** The same as formatAmount. */
    public static String formatPrice(BigDecimal amount) {
        return formatAmount(amount);
    }

    /** The same as formatAmount. */
    public static String formatMoney(BigDecimal amount) {
        return formatAmount(amount);
    }

    /**
     * Null gives ""; other values are rounded half-up to two decimals in the current locale, so
     * 2.345 gives "2.35" (or "2,35" for Danish). formatAmountOr relies on "" meaning null.
     */
    public static String formatAmount(BigDecimal amount) {
        if (amount == null)
            return "";
        return String.format(locale, "%.2f", amount);
    }

    public static String formatPlainAmount(BigDecimal amount) {
        if (amount == null)
            return "";
        return plainDecimalFormat.format(amount);
    }

    /**
     * The format always uses "x" as the prefix: 3 gives "x3".
     */
    public static String formatQuantity(Integer quantity) {
        return String.format(Locale.US, "x%d", quantity);
    }

    public static String formatLatLng(Double lat, Double lng) {
        // A null part becomes empty, but the separating space is still added.
        return formatLatitude(lat) + " " + formatLongitude(lng);
    }

    public static String formatLatitude(Double latitude) {
        if (latitude == null)
            return "";
        // Zero counts as north; formatLongitude likewise treats zero as east.
        String letter = (latitude < 0) ? "S" : "N";
        return formatDegrees(latitude) + letter;
    }

    public static String formatLongitude(Double longitude) {
        if (longitude == null)
            return "";
        String letter = (longitude < 0) ? "W" : "E";
        return formatDegrees(longitude) + letter;

    }

    // lat or lng
    private static String formatDegrees(Double coordinate) {
        Double latitude = Math.abs(coordinate);
        Integer deg = latitude.intValue();
        Double tmp = latitude - deg;
        tmp *= 60;
        Integer minute = tmp.intValue();
        tmp -= minute;
        tmp *= 60;
        Integer second = (int) Math.round(tmp);
        // Rounding can reach 60 seconds (for example 0.99999 minutes), so the value carries into
        // minutes, and a minute total of 60 carries into degrees.
        if (second == 60) {
            second = 0;
            minute++;
        }
        if (minute == 60) {
            minute = 0;
            deg++;
        }
        return deg + "\u00b0" + minute + "'" + second + "\"";
    }

    public static String formatAppTitle() {
        // App name, version name and version code.
        return String.format("%s for Android v%s (%s)", Application.getInstance().getString(R.string.yp_app_name), "4.50.4", 1033);
    }

    /**
     * @return Terminal, Store and Employee names.
     */
    public static String formatKitchenTerminalInfo(NavHeaderInfo info) {
        // info and its terminal, store and employee must all be non-null; only the name getters
        // guard their own values.
        return DeviceUtils.getString(R.string.kitchen_terminal_info,
                info.terminal.getNameSafe(), info.store.getNameSafe(),
                info.employee.getFullNameSafe());
    }

    public static String getVersionString() {
        // Built on the first call and cached in the static field.
        if (versionString == null) {
            versionString = String.format("v%s (%s)", "4.50.4", 1033);
        }
        return versionString;
    }

    /**
     * Dine-in orders with a table show that table: with circumstantial set, the table template is
     * followed by the floorplan name on a second line when there is one, and without it the "on
     * table" template is used. Dine-in orders without a table show "?" or the "not set" text.
     * Every other type shows the order type's name resource.
     */
    public static String describeOrderLocation(Order order, Resources resources, boolean circumstantial) {
        if (order.type == OrderType.DINE_IN && order.table != null) {
            FloorTable table = order.table;
            String number = TextUtils.isEmpty(table.number) ? placeholderName : table.number;
            if (circumstantial) {
                String pattern = resources.getString(R.string.table_template, number);
                if (table.floorplan != null)
                    pattern += "\n" + table.floorplan.getNameSafe();
                return pattern;
            } else {
                return resources.getString(R.string.on_table_template, number);
            }
        } else if (order.type == OrderType.DINE_IN && order.table == null) {
            return circumstantial
                    ? resources.getString(R.string.table_template, "?")
                    : resources.getString(R.string.on_table_not_set);
        } else {
            return resources.getString(order.type.nameRes);
        }
    }

    public static String describeOrderTable(Order order, Resources resources) {
        return describeTable(order.table, resources);
    }

    public static String describeTable(FloorTable table, Resources resources) {
        // A table without tableId shows "not selected" even when it has a number; table itself
        // must be non-null.
        if (table.tableId != null) {
            String number = TextUtils.isEmpty(table.number) ? placeholderName : table.number;
            return table.floorplan == null
                    ? resources.getString(R.string.table_template, number)
                    : resources.getString(R.string.table_with_floorplan_in_brackets_template, number, table.floorplan.getNameSafe());
        } else
            return resources.getString(R.string.not_selected);
    }

    /**
     * Same rules as describeTable, but the floorplan name goes on its own line instead of in
     * brackets.
     */
    public static String describeTableMultiline(FloorTable table, Resources resources) {
        String result;
        if (table.tableId != null) {
            result = resources.getString(R.string.table_template,
                    TextUtils.isEmpty(table.number) ? placeholderName : table.number);
            if (table.floorplan != null)
                result += "\n" + table.floorplan.getNameSafe();
        } else
            result = resources.getString(R.string.not_selected);
        return result;
    }

    public static String formatThreeDecimals(BigDecimal amount) {
        if (amount == null)
            return "";
        // Rounded half-up to three decimals with a dot: 1.2345 gives "1.235".
        return String.format(Locale.US, "%.3f", amount);
    }

    public static String formatItemPrice(RecipeItemCache item, Resources resources) {
        // An open-price item shows the open-price label until a user price is entered; after that,
        // the user price is shown in place of the list price.
        if (item.isOpenPrice && item.userSpecifiedPrice == null) {
            return resources.getString(R.string.open_price);
        } else {
            return Formatter.formatAmount(item.userSpecifiedPrice != null
                    ? item.userSpecifiedPrice
                    : item.price);
        }
    }

    public static Calendar parseCalendar(String string) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Parses with the current dateFormat, so accepted input follows the device date order,
            // or dd.MM.yy in the RU region; a failed parse is logged and returns null.
            calendar.setTime(Formatter.dateFormat.parse(string));
        } catch (ParseException e) {
            AppLogger.logException(e);
            return null;
        }
        return calendar;
    }

    public static boolean isValidPhone(String phoneNumber) {
        if (Utilities.isEmptyText(phoneNumber))
            return false;
        int len = phoneNumber.length();
        // Only lengths from 9 to 15 characters inclusive reach the platform's global-number check.
        if (len < 9 || len > 15)
            return false;
        return PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatDate(DateTime datetime) {
        // Produces only the time of day through formatTime; datetime must be non-null.
        return formatTime(datetime.getMillis());
    }

    public static String formatTime(long millis) {
        // 0 means "no time" and gives an empty string.
        return millis == 0
                ? ""
                : Formatter.timeFormat.format(millis);
    }

    public static CharSequence describeOrderTitle(Resources resources, Order order) {
        if (order != null) {
            CharSequence num = formatOrderNumber(order, false);
            // When number is null, num is offlineMarker and the string concatenation adds only its
            // text form.
            return order.number == null
                    ? resources.getString(R.string.order) + " " + num
                    : resources.getString(R.string.order_number_template, num);
        } else {
            // A null order still gets a title, with " -" in place of the number.
            return resources.getString(R.string.order_number_template, " -");
        }
    }

    /**
     * Offline orders get a trailing "*", so 42 with the hash sign becomes number_template applied
     * to "42*". An order without a number always returns offlineMarker, whatever withHashSign is.
     */
    public static CharSequence formatOrderNumber(Order order, boolean withHashSign) {
        if (order.number != null) {
            String str = Integer.toString(order.number);
            if (order.isOffline)
                str += "*";
            return withHashSign
                    ? Application.getInstance().getString(R.string.number_template, str)
                    : str;
        } else {
            return offlineMarker;
        }
    }

    /**
     * Follows the same rules as formatOrderNumber but appends into the caller's builder; the
     * no-number case rebuilds the marker in the builder, so its image span is kept.
     */
    public static SpannableTextBuilder appendOrderNumber(SpannableTextBuilder builder, Order order, boolean withHashSign) {
        if (order.number != null) {
            String str = Integer.toString(order.number);
            if (order.isOffline)
                str += "*";
            return builder.appendText(withHashSign
                    ? Application.getInstance().getString(R.string.number_template, str)
                    : str);
        } else {
            return buildOfflineMarker(builder);
        }
    }

    public static String formatDeliveryZoneInfo(DeliveryZone2Store storeDeliveryInfo, Resources resources) {
        // Each of the three amounts becomes "?" when null.
        return resources.getString(R.string.delivery_zone_info_template,
                formatAmountOrUnknown(storeDeliveryInfo.minimumSumForDelivery),
                formatAmountOrUnknown(storeDeliveryInfo.deliveryPrice),
                formatAmountOrUnknown(storeDeliveryInfo.minimumSumForFreeDelivery));
    }

    private static String formatAmountOr(BigDecimal amount, String substitute) {
        String str = Formatter.formatAmount(amount);
        // formatAmount returns empty text only for a null amount, so the substitute stands in for
        // null.
        return Utilities.isEmptyText(str) ? substitute : str;
    }

    public static String formatAmountOrUnknown(BigDecimal minimumSumForDelivery) {
        return formatAmountOr(minimumSumForDelivery, "?");
    }

    public static CharSequence describeZoneForPoint(Context context, LatLng zonePoint, List<DeliveryZone> zones, DeliveryZoneSort store2ZonesSortOrder) {
        // A null or empty zone list and a point outside every zone both give the "not in delivery
        // zone" text. The match itself comes from DeliveryZone.getDeliveryZone with the given sort
        // order, and the details are shown with the name on a single line.
        if (zones != null && !zones.isEmpty()) {
            DeliveryZone zone = DeliveryZone.getDeliveryZone(zonePoint, zones, store2ZonesSortOrder);
            if (zone != null) {
                return buildZoneDetails(context, zone, true, false);
            } else
                return context.getString(R.string.address_not_in_delivery_zone);
        } else
            return context.getString(R.string.address_not_in_delivery_zone);
    }

    /**
     * Both public variants pass the same four fields to buildZoneText.
     */
    public static SpannableStringBuilder buildStoreZoneSummary(Context context, DeliveryZone2Store zone,
                                                               boolean showName, boolean newline) {
        return buildZoneText(context, zone.name, zone.deliveryPrice,
                zone.minimumSumForDelivery, zone.minimumSumForFreeDelivery,
                showName, newline);
    }

    public static SpannableStringBuilder buildZoneDetails(Context context, DeliveryZone zone,
                                                          boolean showName, boolean newline) {
        return buildZoneText(context, zone.name, zone.deliveryPrice,
                zone.minimumSumForDelivery, zone.minimumSumForFreeDelivery,
                showName, newline);
    }

    /**
     * Output layout: an optional "name ", the bold black delivery price (or "?"), a space with the
     * from_delivery text, then a newline or a space, the bold blue minimum sum, " / ", and the
     * bold green free-delivery minimum. Null minimums become empty text through formatAmount, and
     * a null context falls back to the Application instance.
     */
    private static SpannableStringBuilder buildZoneText(Context context, String name,
                                                        BigDecimal deliveryPrice,
                                                        BigDecimal minimumSumForDelivery, BigDecimal minimumSumForFreeDelivery,
                                                        boolean showName, boolean newline) {
        if (context == null)
            context = Application.getInstance();
        SpannableTextBuilder stb = new SpannableTextBuilder();
        if (showName) {
            stb.appendText(name + " ");
        }
        String price = deliveryPrice != null ? formatAmount(deliveryPrice) : "?";
        stb.pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-medium", Typeface.BOLD, R.color.text_black))
                .appendText(price)
                .popSpan()
                .appendText(" " + context.getString(R.string.from_delivery));
        if (newline)
            stb.appendText("\n");
        else
            stb.appendText(" ");
        stb.pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-medium", Typeface.BOLD, R.color.text_blue))
                .appendText(Formatter.formatAmount(minimumSumForDelivery))
                .popSpan()
                .appendText(" / ")
                .pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-medium", Typeface.BOLD, R.color.text_green))
                .appendText(Formatter.formatAmount(minimumSumForFreeDelivery));
        return stb.build();
    }

    public static boolean isPointInZones(LatLng addressCoordinate, List<DeliveryZone> zones) {
        // With no zones configured, every address counts as deliverable.
        if (zones == null || zones.isEmpty())
            return true;
        for (DeliveryZone zone : zones) {
            // Each polygon is converted to LatLng points on every call, and the test is geodesic;
            // the first polygon that contains the point returns true.
            for (Polygon polygon : zone.polygons) {
                List<LatLng> coords = new ArrayList<>();
                for (StoreCoordinate coordinate : polygon.coordinates) {
                    coords.add(new LatLng(coordinate.latitude, coordinate.longitude));
                }
                if (com.google.maps.android.PolyUtil.containsLocation(addressCoordinate,
                        coords, true))
                    return true;
            }
        }
        return false;
    }

    /**
     * Created on first use by parseDouble and reused after that.
     */
    private static NumberFormat numberParser;

    public static double parseDouble(String number) {
        if (numberParser == null) {
            numberParser = NumberFormat.getInstance(Locale.US);
        }
        try {
            // Commas are turned into dots, so "3,5" gives 3.5. Input like "1,234.5" becomes
            // "1.234.5", and the parser stops at the second dot, giving 1.234. A failed parse is
            // rethrown unchecked, and a null number throws.
            return numberParser.parse(number.replace(',', '.')).doubleValue();
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Keeps at most 25 digits in order and drops everything else: "+7 (912) 345-67-89" gives
     * "79123456789".
     */
    public static String extractDigits(String value) {
        int len = 25;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                sb.append(value.charAt(i));
                if (sb.length() >= len)
                    break;
            }
        }
        return sb.toString();
    }

    public static SpannableTextBuilder formatOrderTitleTemplate(int resId, Order order) {
        // The template is formatted with "@" so the placeholder's position can be found in the
        // localized text. For example, "Order #%s" becomes "Order #@" with idx 7.
        String templateStr = Application.getInstance().getString(resId, "@");
        int idx = templateStr.indexOf("@");
        // A "#" just before the placeholder (number_template) is left out, as appendOrderNumber
        // adds its own.
        SpannableTextBuilder builder = new SpannableTextBuilder()
                .appendText(templateStr.substring(0, templateStr.startsWith("#", idx - 1) ? idx - 1 : idx));
        appendOrderNumber(builder, order, true);
        // Text after the placeholder is appended only when "@" is not the last character.
        if (idx != templateStr.length() - 1)
            builder.appendText(templateStr.substring(idx + 1, templateStr.length()));
        return builder;
    }

    /**
     * Builds up to two parts: the payment line and the guest count. Each part is prefixed with
     * "\n" when addNewLine is set, including the first part. The result is "" when there is no
     * payment information and no guest count to report.
     */
    public static String describePayment(Order order, Resources resources,
                                         boolean reportPartySize, boolean addNewLine) {
        String result = "";
        if (order.wantPayBy != null) {
            if (addNewLine)
                result += "\n";
            // If the order was paid or refunded with an actual method other than the one asked
            // for, the method actually used is reported instead.
            if (order.isPaidOrRefunded() && order.paidBy != null && order.paidBy.isActualValue() &&
                    order.wantPayBy.toPaidByStatus() != order.paidBy) {
                result += resources.getString(R.string.payment_by_template,
                        DeviceUtils.getNameString(order.paidBy.getNameResId()));
            } else {
                switch (order.wantPayBy) {
                    case CASH:
                        // Change is changeFrom minus amount: 1000 from an 850 order gives 150. A
                        // missing changeFrom, or a zero or negative result, shows the "no change"
                        // text.
                        BigDecimal change = order.changeFrom != null
                                ? order.changeFrom.subtract(order.amount)
                                : BigDecimal.ZERO;
                        if (change.compareTo(BigDecimal.ZERO) <= 0) {
                            result += resources.getString(R.string.no_change);
                        } else {
                            String changeStr, fromStr;
                            // In the Russian environment, both values are truncated to whole
                            // numbers, so 150.75 shows as "150".
                            if (ServerEndpoints.isRussianEnv()) {
                                changeStr = Integer.toString(change.intValue());
                                fromStr = Integer.toString(order.changeFrom.intValue());
                            } else {
                                changeStr = Formatter.formatAmount(change);
                                fromStr = Formatter.formatAmount(order.changeFrom);
                            }
                            result += DeviceUtils.getString(R.string.change_full_template, changeStr, fromStr);
                        }
                        break;
                    case CARD:
                        result += resources.getString(R.string.payment_by_card);
                        break;
                    default:
                        result += resources.getString(R.string.payment_by_template,
                                DeviceUtils.getNameString(order.wantPayBy.getNameResId()));
                        break;
                }
            }
        } else if (order.isPaidOrRefunded() && order.paidBy != null && order.paidBy.isActualValue()) {
            if (addNewLine)
                result += "\n";
            result += resources.getString(R.string.payment_by_template,
                    DeviceUtils.getNameString(order.paidBy.getNameResId()));
        }
        // The guest count appears only when asked for and when the party size is positive.
        if (reportPartySize && order.partySize > 0) {
            if (addNewLine)
                result += "\n";
            result += resources.getString(R.string.guest_count_short) + ": " + order.partySize;
        }
        return result;
    }

    public static String formatAmountCompact(BigDecimal amount) {
        // Whole numbers lose their decimals: 5.00 gives "5", while 5.125 goes through the plain
        // format as "5.125".
        if (Utilities.isWholeNumber(amount))
            return Integer.toString(amount.intValue());
        else
            return formatPlainAmount(amount);
    }

    /**
     * amount must be non-null because it is compared with zero. Negative values use the discount
     * colour, zero is plain, and positive values get a "+" and the markup colour, so 2.5 shows as
     * "+2.50".
     */
    public static CharSequence formatSignedAmount(Context context, BigDecimal amount) {
        String amountStr = formatAmount(amount);
        SpannableTextBuilder builder = new SpannableTextBuilder();
        int sign = amount.compareTo(BigDecimal.ZERO);
        if (sign < 0) {
            builder.pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-medium", Typeface.NORMAL, R.color.discount_fill))
                    .appendText(amountStr);
        } else if (sign == 0) {
            builder.appendText(amountStr);
        } else {
            builder.pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-medium", Typeface.NORMAL, R.color.markup_fill))
                    .appendText("+" + amountStr);
        }
        return builder.build();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        // Only the amount locale is refreshed here; the date and time formats change only when
        // refreshFormats is called.
        refreshLocale();
    }

    private static void refreshLocale() {
        String langCode = Locale.getDefault().getLanguage();
        // Danish keeps the device locale, with its comma decimals; every other language uses US
        // formatting.
        locale = "da".equals(langCode) ? Locale.getDefault() : Locale.US;
    }

    /**
     * Returns null if any argument is null. The text is based on end: its date and time when start
     * and end fall on different days (the year check separates equal day numbers in different
     * years), or else only its time. When durationMinutes is over 1, the end plus the duration is
     * added, so an end of 14:00 with 30 minutes gives "14:00 - 14:30".
     */
    public static String formatTimeRange(DateTime start, DateTime end, Integer durationMinutes) {
        if (start == null || end == null || durationMinutes == null)
            return null;
        boolean showDate = start.getDayOfYear() != end.getDayOfYear() || start.getYear() != end.getYear();
        StringBuilder b = new StringBuilder()
                .append(showDate ? formatDateTime(end, true, false, false) : formatDate(end));
        if (durationMinutes > 1) {
            long finish = end.getMillis() + durationMinutes * 60 * 1000;
            b.append(" - ").append(formatTime(finish));
        }
        return b.toString();
    }

    public static CharSequence nonNullText(String text) {
        // Returns "" for null so callers can pass the result straight to a text view.
        return text != null ? text : "";
    }
}
