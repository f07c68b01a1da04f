/*
 * Models an error in the POS terminal as a plain object that holds a PosFailType, optional text or
 * a string resource, server error details, nested fails and a keyed userInfo map. Static factories
 * build it from Retrofit responses, throwables, server post-processing codes, native result codes,
 * device and SDK errors; each factory sets the type and whichever text fields that source
 * provides. getErrorDescription later turns the stored fields into an ErrorMessage: a
 * type-specific branch first, then a generic fallback, then beta call info, nested fails and an
 * operation prefix. All fields are public and mutable, so later steps such as attachCall,
 * putUserInfo or hackyFixDiscountError must run before the description is built for their data to
 * show.
 */
package com.ixtavex.ypos.terminal.core.errors;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.teamviewer.sdk.screensharing.api.TVCreationError;
import com.teamviewer.sdk.screensharing.api.TVSessionError;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderItemErrorInfo;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.core.responses.PosErrorInner;
import com.ixtavex.ypos.terminal.core.responses.PosErrorResponse;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

import rx.exceptions.CompositeException;

import static com.ixtavex.ypos.terminal.common.util.CollectionUtils.defaultIfEmpty;
import static com.ixtavex.ypos.terminal.common.util.CollectionUtils.hasEqualsSafe;
import static com.ixtavex.ypos.terminal.common.util.CollectionUtils.isEmptyCollection;
import static com.ixtavex.ypos.terminal.common.util.CollectionUtils.isEmptyMap;
import static com.ixtavex.ypos.terminal.common.util.CollectionUtils.isEmptyText;

/**
 * You should not subclass this class
 */
@SuppressWarnings("unchecked")
public class PosFail {

    /**
     * Keys into userInfo: the operation name is stored by fromDeviceError, the inner reason is
     * written by putInnerReason and read by the UNABLE_CONNECT_TO_DEVICE branch of
     * getErrorDescription, and the hardware type is stored by fromHardwareIsNotConfigured.
     */
    public static final String UI_OPERATION_NAME = "operationName";
	public static final String UI_INNER_REASON = "inner_reason";
	public static final String UI_HARDWARE_TYPE = "hardware_type";

    /**
     * Free text: several branches show it directly, and the generic fallback appends it on a new
     * line after the messageResId text.
     */
    public String message;
    /**
     * Holds the value field of a server response; set only by fromPostProcessingType.
     */
    public Object errorValue;
    /**
     * String resource id; 0 means none, which is why the fallback checks it against 0 before
     * resolving it.
     */
    public int messageResId;
    public PosFailType type;
    /**
     * Raw server errors from a BaseResponse; the VALIDATION_ERROR branch reads their details and
     * message fields.
     */
    public List<PosErrorInner> innerErrors;
    /**
     * One PosFail per entry of innerErrors, in the same order, built by fromPostProcessingType and
     * listed by the AGGREGATED branch.
     */
    public List<PosFail> innerPosFails;
    /**
     * Nested fails from composite exceptions and retry wrappers; the full display text of each is
     * appended to any description, whatever the type.
     */
    public List<PosFail> innerFails;
    /**
     * Created lazily by putUserInfo or by the factories that need it; stays null otherwise, and
     * getUserInfo treats null as "no entry".
     */
    public Map<String, Object> userInfo;
    /**
     * Context string sent by the server: shown as text for DECLINED_FROM_SERVER_SECURITY and
     * CUSTOMER_NOT_CHANGED, and parsed as JSON by addOrderItemInfo and hackyFixDiscountError.
     */
    public String wcfContext;
    /**
     * Stays 0 unless the fail was built from an unsuccessful HTTP response.
     */
    public int httpCode;
    /**
     * Request URL recorded by attachCall; appended to the description only on beta builds.
     */
    private String callInfo;
    /**
     * Set by fromThrowable; the INTERNAL_UNEXPECTED and NO_NETWORK branches use their own text
     * only when it is non-null, and toThrowable returns it directly when it already is a
     * PosFailThrowable.
     */
    public transient Throwable throwable;
    /**
     * When set, its localized title is put in front of the whole description, nested fails
     * included.
     */
    public PosOperation operation;


    /**
     * Private so that instances come only from the static factories; every field starts at null or
     * 0 until a factory fills it.
     */
    private PosFail() {

    }

    /* building */

    public static <T> PosFail fromUnsuccessfulResponse(Response<T> response) {
        // Chooses the type from the status code: 404 gives ENDPOINT_NOT_FOUND with no message,
        // which the description shows as the outdated-client text; any other code, such as 500,
        // gives UNEXPECTED_API_RESPONSE with a fixed message.
        PosFail posFail = new PosFail();
        posFail.httpCode = response.code();

        if (response.code() == 404) {
            posFail.type = PosFailType.ENDPOINT_NOT_FOUND;
        } else {
            posFail.type = PosFailType.UNEXPECTED_API_RESPONSE;
            posFail.message = "Unexpected Api Response/Internal Server Error";
        }

        return posFail;
    }

    public static PosFail fromString(String s) {
        // No throwable and no resource are set, so getErrorDescription skips the
        // INTERNAL_UNEXPECTED branch and falls back: the contents are this text and the title is
        // the generic message resource.
        PosFail posFail = new PosFail();
        posFail.message = s;
        posFail.type = PosFailType.INTERNAL_UNEXPECTED;
        return posFail;
    }

    public static PosFail fromThrowable(Throwable e) {
        // Returns the PosFail held by the throwable itself, not a new object, so any change to the
        // result also changes the one carried by the thrown exception.
        if (e instanceof PosFailThrowable) {
            return ((PosFailThrowable)e).posFail;
        } else {

            // A fresh fail keeps the original throwable so that the description branches and
            // toThrowable can use it.
            PosFail posFail = new PosFail();
            posFail.throwable = e; // transient, this cannot be serialized

            // A timeout is the only case that is not logged; it gets its own resource text and
            // type.
            if (e instanceof TimeoutException) {
                posFail.messageResId = R.string.timeout_plus_internet_connection_is_lost;
                posFail.type = PosFailType.TIMEOUT;
            } else if (e instanceof IOException) {
                // IOException and its subclasses, which are network failures in practice, are
                // treated as no network; isNoNetwork relies on the same rule.
                AppLogger.logException(e);
                posFail.messageResId = R.string.internet_connection_is_lost;
                posFail.type = PosFailType.NO_NETWORK;
            } else if (e instanceof CompositeException) {
                // Each wrapped exception is converted recursively and stored as an inner fail, so
                // a composite inside a composite becomes a nested tree; the composite itself has
                // no text of its own.
                CompositeException ce = (CompositeException)e;
                AppLogger.logException(e);
                posFail.type = PosFailType.COMPOSITE;
                if (ce.getExceptions() != null) {
                    for (Throwable innerError : ce.getExceptions()) {
                        posFail.addInnerFail(fromThrowable(innerError));
                    }
                }
            } else if (e instanceof CancellationException) {
                AppLogger.logException(e);
                // Replaces the object built above with the standard cancel fail, so the throwable
                // has to be assigned again or it would be lost.
                posFail = fromUserCancelOperation();
                posFail.throwable = e;
            } else {
                AppLogger.logException(e);
                // Every other throwable becomes INTERNAL_UNEXPECTED; because throwable is set, the
                // description shows the generic text followed by the throwable's toString.
                posFail.messageResId = R.string.unexpected_error_occurred;
                posFail.type = PosFailType.INTERNAL_UNEXPECTED;
            }

            return posFail;
        }
    }

    private void addInnerFail(PosFail posFail) {
        // The list is made on the first add, so innerFails stays null for fails with no children.
        if (innerFails == null) {
            innerFails = new ArrayList<>();
        }

        innerFails.add(posFail);
    }

    public static <T extends BaseResponse> PosFail unexpectedResponse() {
        // No throwable is set, so the description falls back to the unexpected-error resource
        // under the generic title.
        PosFail posFail = new PosFail();
        posFail.messageResId = R.string.unexpected_error_occurred;
        posFail.type = PosFailType.INTERNAL_UNEXPECTED;
        return posFail;
    }

    public static <T extends BaseResponse> PosFail fromPostProcessingType(T response) {
        PosFail posFail = new PosFail();
        // The type comes from the response's post-processing code, and the raw error list is kept
        // as it is.
        posFail.type = PosFailType.getTypeByPostProcessingType(response.postprocessingType);
        posFail.innerErrors = response.errors;

        // Builds innerPosFails alongside innerErrors, one entry per error in the same order; an
        // empty or null list leaves innerPosFails null.
        if (!isEmptyCollection(posFail.innerErrors)) {
            List<PosErrorInner> errors = posFail.innerErrors;
            posFail.innerPosFails = new ArrayList<>();
            for (int i = 0, size = errors.size(); i < size; i++) {
                PosErrorInner innerError = errors.get(i);
                posFail.innerPosFails.add(fromPosErrorInner(innerError));
            }
        }

        // The message is the type's string form followed by its own post-processing code, and the
        // resource id is the generic unexpected-error text; both are used only when no type branch
        // produces text.
        posFail.messageResId = R.string.unexpected_error_occurred;
        posFail.message = posFail.type.toString() + " " + posFail.type.postprocessingType;
        // The server context and value are copied so that branches such as addOrderItemInfo can
        // parse the context later.
        posFail.wcfContext = response.context;
        posFail.errorValue = response.value;
        return posFail;
    }

    private static PosFail fromPosErrorInner(PosErrorInner error) {
        // Inner errors map their code to a type the same way, and their details become wcfContext;
        // no message or resource is set.
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.getTypeByPostProcessingType(error.code);
        posFail.wcfContext = error.details;
        return posFail;
    }

    /* helpers */

    public boolean isType(PosFailType type) {
        // Compares by reference, which is exact for enum constants; a null type matches only a
        // null argument.
        return this.type == type;
    }

    public ErrorMessage getErrorDescription(Context context) {
        // A null context falls back to the application instance, so callers without an Activity
        // can still resolve strings.
        if (context == null) {
            context = Application.getInstance();
        }

        // Both start empty; if no branch below fills either of them, the generic fallback after
        // the chain builds the text.
        String title = "";
        String contents = "";
        boolean hideCallDetails = false;

        // Each branch handles one type and sets a title, contents or both. A type with no branch,
        // or one whose extra condition fails, such as INTERNAL_UNEXPECTED without a throwable,
        // leaves both empty and reaches the fallback.
        if (this.type == PosFailType.OPERATION_ALREADY_PERFORMED) {
            title = context.getString(R.string.operation_already_performed);
            // The flag is passed to the ErrorMessage; only this branch and the NOT_IMPLEMENTED and
            // NO_RESULTS branches set it.
            hideCallDetails = true;
        } else if (this.type == PosFailType.UNAUTHORIZED) {
            title = context.getString(R.string.attention);
            contents = context.getString(R.string.you_was_logged_out_unauthorized);
        } else if (this.type == PosFailType.AMOUNT_GREATER_BALANCE) {
            contents = context.getString(R.string.request_amount_is_greater_than_balance);
        } else if (this.type == PosFailType.INVALID_PHONE) {
            contents = context.getString(R.string.invalid_phone);
        } else if (this.type == PosFailType.PRINT_NEW_UNPAID_ORDERS_IS_FORBIDDEN) {
            contents = context.getString(R.string.printing_of_new_unpaid_orders_is_forbidden);
        } else if (this.type == PosFailType.PRINT_CLOSED_ORDERS_IS_FORBIDDEN) {
            contents = context.getString(R.string.printing_of_closed_orders_is_forbidden);
        } else if (this.type == PosFailType.INVALID_EMAIL) {
            contents = context.getString(R.string.invalid_email);
        } else if (this.type == PosFailType.NOT_IMPLEMENTED) {
            title = context.getString(R.string.todo);
            hideCallDetails = true;
        } else if (this.type == PosFailType.NO_RESULTS) {
            title = context.getString(R.string.no_results);
            hideCallDetails = true;

        } else if (this.type == PosFailType.DEVICE_ERROR) {
            title = context.getString(R.string.device_error);
            // Shows the device's own error text from the message field under the device-error
            // title.
            contents = this.message;
        } else if (this.type == PosFailType.UNABLE_CONNECT_TO_DEVICE) {
            contents = context.getString(R.string.unable_connect_to_device);
            // The reason is added only when it is a String, which is what putInnerReason stores.
            Object unableConnectReason = getUserInfo(UI_INNER_REASON);
            if (unableConnectReason instanceof String) {
                contents += "\n" + unableConnectReason;
            }
        } else if (this.type == PosFailType.GIFT_CARD_NOT_FOUND) {
            contents = context.getString(R.string.gift_card_is_not_found);
        } else if (this.type == PosFailType.INVENTORY_ITEM_NOT_FOUND) {
            contents = context.getString(R.string.inventory_item_not_found);
        } else if (this.type == PosFailType.GIFT_CARD_ALREADY_EXISTS) {
            contents = context.getString(R.string.gift_card_already_exists);
        } else if (this.type == PosFailType.GIFT_CARD_BALANCE_REQUIRED) {
            contents = context.getString(R.string.gift_card_balance_is_not_sufficient);
        } else if (this.type == PosFailType.GIFT_CARD_NUMBER_NOT_ACTIVE) {
            contents = context.getString(R.string.gift_card_is_not_active);
        } else if (this.type == PosFailType.LANDING_FAIL) {
            contents = context.getString(R.string.failed_to_contact) + "\n" + this.message;
        } else if (this.type == PosFailType.GIFT_CARD_NUMBER_NOT_VALID) {
            contents = context.getString(R.string.gift_card_number_is_not_valid);
        } else if (this.type == PosFailType.ENDPOINT_NOT_FOUND) {
            contents = context.getString(R.string.seems_like_your_client_is_outdated);
        } else if (this.type == PosFailType.NO_ALLOWED_ORDER_SERVICES) {
            contents = context.getString(R.string.no_allowed_services);
        } else if (this.type == PosFailType.SERVER_ON_MAINTENANCE) {
            // The title stays empty while the contents are filled, so the fallback is skipped and
            // the message has no title.
            title = "";
            contents = context.getString(R.string.server_on_maintenance_please_try_again_later);
        } else if (this.type == PosFailType.HARDWARE_IS_NOT_CONFIGURED) {
            title = context.getString(R.string.attention);
            contents = context.getString(R.string.hardware_configuration_is_needed);
        } else if (this.type == PosFailType.CASH_DRAWER_IS_SELECTED) {
            contents = context.getString(R.string.cash_drawer_is_not_selected);
        } else if (this.type == PosFailType.ALREADY_ENOUGH_MONEY) {
            contents = context.getString(R.string.checkout_already_enough_money_to_pay);
        } else if (this.type == PosFailType.INCORRECT_LINE_LENGTH) {
            contents = context.getString(R.string.incorrect_line_length);
        } else if (this.type == PosFailType.PRINTER_BUSY_OR_NOT_AVAILABLE) {
            contents = context.getString(R.string.printer_busy_or_not_available);
        } else if (this.type == PosFailType.CUSTOMER_ADDRESS_NOT_IN_DELIVERY_ZONE) {
            contents = context.getString(R.string.address_not_in_delivery_zone);
        } else if (this.type == PosFailType.NO_ACTIVE_PRINTER) {
            contents = context.getString(R.string.no_printer_has_been_chosen);
        } else if (this.type == PosFailType.INTERNAL_UNEXPECTED && this.throwable != null) {
            // Adds the throwable's toString after the generic text, which gives the exception
            // class and its message.
            contents = context.getString(R.string.unexpected_error_occurred) + "\n" + this.throwable;
        } else if (this.type == PosFailType.NO_NETWORK && this.throwable != null) {
            String throwableStr = this.throwable.toString();
            int index = throwableStr.indexOf("http");
            if (index != -1) {
                throwableStr = throwableStr.substring(0, index);
            }
            // messageResId is set by fromThrowable for NO_NETWORK; a NO_NETWORK fail with no
            // throwable skips this branch and uses the fallback instead.
            contents = context.getString(this.messageResId) + "\n" + throwableStr;
        } else if (this.type == PosFailType.REOPEN_SHIFT_REQUIRED) {
            contents = context.getString(R.string.it_is_required_to_end_and_open_shift);
        } else if (this.type == PosFailType.INVALID_IMAGE_WIDTH) {
            contents = context.getString(R.string.invalid_image_width);
        } else if (this.type == PosFailType.INVALID_IMAGE_FONT_SIZE) {
            contents = context.getString(R.string.invalid_image_font_size);
        } else if (this.type == PosFailType.DISCOUNT_NOT_AVAILABLE_FOR_ITEMS) {
            // The text is the one built by hackyFixDiscountError; a null message leaves the
            // contents empty, so the fallback runs.
            contents = this.message == null ? "" : this.message;
        } else if (this.type == PosFailType.INVALID_EMPLOYEE_CARD) {
            contents = context.getString(R.string.invalid_employee_card);
        } else if (this.type == PosFailType.ALREADY_PAID) {
            title = context.getString(R.string.order_already_paid_title);
            contents = context.getString(R.string.order_already_paid_details);
        } else if (this.type == PosFailType.INVENTORY_CHECK_FAILED) {
            contents = context.getString(R.string.inventory_check_failed);
        } else if (this.type == PosFailType.INVALID_WEIGHT) {
            contents = context.getString(R.string.invalid_weight);
        } else if (this.type == PosFailType.UNABLE_TO_GET_WEIGHT_FROM_SCALES) {
            contents = context.getString(R.string.unable_to_get_weight_from_scales);
        } else if (this.type == PosFailType.CHANGE_NOT_ALLOWED) {
            contents = context.getString(R.string.change_from_non_cash_payment_is_not_allowed);
        } else if (this.type == PosFailType.PAYMENTSENSE_SETTINGS_NOT_SET) {
            contents = context.getString(R.string.paymentsense_settings_is_not_configured_for_current_tenant);
        } else if (this.type == PosFailType.E_CONDUIT_SETTINGS_NOT_SET) {
            contents = context.getString(R.string.econduit_settings_is_not_configured_for_current_tenant);
        } else if (this.type == PosFailType.E_CONDUIT_FAIL && this.message != null) {
            title = context.getString(R.string.e_conduit_api_error);
            contents = this.message;
        } else if (this.type == PosFailType.GREENLIGHT_FAIL && this.message != null) {
            title = context.getString(R.string.greenlight_pin_pad_error);
            contents = this.message;
        } else if (this.type == PosFailType.VALIDATION_ERROR) {
            // Starts from the generic validation text and adds one "- " line for each server error
            // that has details.
            contents = context.getString(R.string.validation_error);
            if (!isEmptyCollection(innerErrors)) {
                for (int i = 0, size = innerErrors.size(); i < size; i++) {
                    PosErrorInner error = innerErrors.get(i);
                    if (!isEmptyText(error.details)) {
                        // Three known detail codes are translated to localized lines; any other
                        // detail is shown as it is, followed by its own message when present.
                        if (error.details.equals("PhoneFormat")) {
                            contents += "\n- " + context.getString(R.string.phone_format_is_invalid);
                        } else if (error.details.equals("CardNo")) {
                            contents += "\n- " + context.getString(R.string.card_no_is_invalid);
                        } else if (error.details.equals("PhoneCode")) {
                            contents += "\n- " + context.getString(R.string.country_code_is_invalid);
                        } else {
                            contents += "\n- " + error.details;
                            //append extra error message.
                            if (!isEmptyText(error.message)) {
                                contents += "\n" + error.message;
                            }
                        }
                    }
                }
            }
        } else if (this.type == PosFailType.INCORRECT_ALERT_TIME) {
            contents = context.getString(R.string.incorrect_alert_time);
        } else if (this.type == PosFailType.INVENTORY_LOCATION_IS_MISSED) {
            contents = context.getString(R.string.warehouse_not_selected);
        } else if (this.type == PosFailType.INVENTORY_NEW_LOCATION_IS_MISSED) {
            contents = context.getString(R.string.new_warehouse_not_selected);
        } else if (this.type == PosFailType.INVENTORY_WRITE_OFF_IS_MISSED) {
            contents = context.getString(R.string.reason_is_missing);
        } else if (this.type == PosFailType.NAME_IS_MISSING) {
            contents = context.getString(R.string.name_is_missing);
        } else if (this.type == PosFailType.CATEGORY_IS_MISSING) {
            contents = context.getString(R.string.category_is_missing);
        } else if (this.type == PosFailType.NOTHING_TO_PRINT_IN_KITCHEN) {
            contents = context.getString(R.string.nothing_to_print);
        } else if (this.type == PosFailType.PAYMENT_IN_PROCESS) {
            title = context.getString(R.string.warning_payment_in_progress);
            contents = context.getString(R.string.payment_in_progress_customer);
        } else if (this.type == PosFailType.CANNOT_TURN_ON_WAITER_MODE_DUE_CASH_DRAWER_BALANCE) {
            contents = context.getString(R.string.cannot_turn_on_waiter_mode_due_cash_drawer_balance);
        } else if (this.type == PosFailType.SHORTAGE_OF_SPACE_FOR_PRINT) {
            contents = context.getString(R.string.shortage_of_space_for_print);
        } else if (this.type == PosFailType.ACCESS_TO_STORE_IS_DENIED) {
            contents = context.getString(R.string.this_account_doesnt_have_access_to_store);
        } else if (this.type == PosFailType.INVALID_CHANGE_FROM) {
            contents = context.getString(R.string.invalid_change_from);
        } else if (this.type == PosFailType.TERMINAL_CONFIRMATION_REQUIRED) {
            contents = context.getString(R.string.terminal_confirmation_required_error_description);
        } else if (this.type == PosFailType.DECLINED_FROM_SERVER_SECURITY) {
            // The server context, when present, is added on its own line after the localized text.
            contents = context.getString(R.string.declined_from_server_security)
                    + (isEmptyText(wcfContext) ? "" : "\n" + wcfContext);
        } else if (this.type == PosFailType.DELIVERY_ORDER_AMOUNT_UNDER_MINIMUM) {
            contents = context.getString(R.string.delivery_order_amount_under_minimum);
        } else if (this.type == PosFailType.PERMISSION_DENIED_ACCESS_TO_TERMINAL) {
            contents = context.getString(R.string.permission_denied_access_to_terminal_description);
        } else if (this.type == PosFailType.PERMISSION_DENIED_VOID_ITEM) {
            contents = context.getString(R.string.permission_denied_void_item);
        } else if (this.type == PosFailType.PERMISSION_DENIED_VOID_ORDER) {
            contents = context.getString(R.string.permission_denied_void_order);
        } else if (this.type == PosFailType.PERMISSION_DENIED_REFUND) {
            contents = context.getString(R.string.permission_denied_refund_order);
        } else if (this.type == PosFailType.PERMISSION_DENIED_FOR_PAYMENT) {
            contents = context.getString(R.string.permission_denied_payment);
        } else if (this.type == PosFailType.PERMISSION_DENIED_CLOSE_ORDER) {
            contents = context.getString(R.string.permission_denied_close_order);
        } else if (this.type == PosFailType.QTY_ROUNDED_DOWN_TO_100) {
            contents = context.getString(R.string.quantity_round_to_100);
        } else if (this.type == PosFailType.INVALID_HOT_CASH_BUTTON_VALUE) {
            contents = context.getString(R.string.invalid_hot_cash_button_value);
        } else if (this.type == PosFailType.HOT_CASH_VALUE_ROUNDED_TO_1M) {
            contents = context.getString(R.string.hot_cash_value_rounded_to_1m);
        } else if (this.type == PosFailType.LOGIN_FAIL) {
            contents = this.message == null ? "" : this.message;
        } else if (this.type == PosFailType.SB_CANNOT_REFUND_NO_INFO) {
            contents = context.getString(R.string.cannot_refund_sberbank_no_info);
        } else if (this.type == PosFailType.EGAIS_CODE_NOT_FOUND) {
            contents = context.getString(R.string.egais_code_not_found);
        } else if (this.type == PosFailType.EGAIS_CODE_ID_IN_USE) {
            contents = context.getString(R.string.egais_id_in_use);
        } else if (this.type == PosFailType.MYPOS_CANNOT_REFUND_TRANSACTION_ID_NOT_FOUND) {
            contents = context.getString(R.string.mypos_cannot_refund_transaction_id_not_found);
        } else if (this.type == PosFailType.PERMISSION_DENIED_SET_DISCOUNT_FOR_NONNEW_ORDERS) {
            contents = context.getString(R.string.can_set_discount_only_for_new_orders);
        } else if (this.type == PosFailType.PHONE_APP_NOT_FOUND) {
            contents = context.getString(R.string.phone_app_not_found);
        } else if (this.type == PosFailType.PROMO_CODE_ALREADY_USED) {
            contents = context.getString(R.string.promo_code_already_used);
        } else if (this.type == PosFailType.PROMO_CODE_NOT_FOUND_IN_ACTIVE_COUPONS) {
            contents = context.getString(R.string.promo_code_not_found);
        } else if (this.type == PosFailType.PROMO_CODE_REQUIRED_CUSTOMER) {
            contents = context.getString(R.string.promo_code_customer_is_required);
        } else if (this.type == PosFailType.PROMO_CODE_FAILED_TO_ADD) {
            contents = context.getString(R.string.failed_to_add_promo_code);
        } else if (this.type == PosFailType.PROMO_CODE_FAILED_TO_REMOVE) {
            contents = context.getString(R.string.failed_to_remove_promo_code);
        } else if (this.type == PosFailType.MENU_ITEM_NOT_FOUND) {
            contents = context.getString(R.string.menu_item_not_found);
            // The scanned barcode, when one was stored under "barcode" in userInfo, is added below
            // the not-found text.
            String barcode = (String) getUserInfo("barcode");
            if (barcode != null) {
                contents += "\nbarcode: " + barcode;
            }
        } else if (this.type == PosFailType.CREDIT_CARD_PAYMENT_IS_UNAVAILABLE) {
        // Shows the localized card-payment-unavailable text with no title.
        contents = context.getString(R.string.card_payment_is_unavailable);
        } else if (this.type == PosFailType.PERMISSION_DENIED_DISCOUNT_REMOVE
                || this.type == PosFailType.PERMISSION_DENIED_LOAN
                || this.type == PosFailType.PERMISSION_DENIED_ADD_CUSTOMER
                || this.type == PosFailType.PERMISSION_DENIED_TAX_EXEMPT
                || this.type == PosFailType.PERMISSION_DENIED_LINE_DISCOUNT_DN
                || this.type == PosFailType.PERMISSION_DENIED_PICKUP
                || this.type == PosFailType.PERMISSION_DENIED_PRICE_OVERRIDE
                || this.type == PosFailType.PERMISSION_DENIED_LINE_DISCOUNT_DT
                || this.type == PosFailType.PERMISSION_DENIED_OPEN_DISCOUNT
                ) {
            // All of these permission types share one text and are told apart only by the type's
            // string form on the next line.
            contents = context.getString(R.string.you_have_no_permission_to_perform_this_operation) + "\n" + this.type;
        } else if (this.type == PosFailType.WEIGHT_REQUIRED) {
            // addOrderItemInfo adds the item name taken from wcfContext when it can be parsed.
            contents = addOrderItemInfo(context, R.string.amount_not_set);
        } else if (this.type == PosFailType.ITEM_IS_IN_STOP_LIST) {
            contents = addOrderItemInfo(context, R.string.item_in_stop_list);
        } else if (this.type == PosFailType.AVAILABILITY_IS_DENIED) {
            contents = addOrderItemInfo(context, R.string.order_item_is_not_available);
        } else if (this.type == PosFailType.ORDER_ITEM_NOT_FOUND) {
            contents = addOrderItemInfo(context, R.string.order_item_is_not_found);
        } else if (this.type == PosFailType.DECLINED_FROM_PAYMENT_PROCESSOR) {
            contents = context.getString(R.string.declined_from_payment_processor);
        } else if (this.type == PosFailType.PRICE_REQUIRED) {
            contents = addOrderItemInfo(context, R.string.price_required);
        } else if (this.type == PosFailType.CANNOT_PAY_FOR_EMPTY_ORDER) {
            contents = context.getString(R.string.cannot_pay_for_empty_order);
        } else if (this.type == PosFailType.AGGREGATED) {
            //show all
            contents = context.getString(R.string.multiple_errors) + ":";

            // Lists the message part of each inner fail's own description, one per line; inner
            // fails that are themselves aggregated expand recursively.
            if (!isEmptyCollection(this.innerPosFails)) {
                for (PosFail innerFail : this.innerPosFails) {
                    contents += "\n" + innerFail.getErrorDescription(context).message;
                }
            }
        } else if (this.type == PosFailType.CUSTOMER_VERIFICATION_REQUIRED) {
            contents = addOrderItemInfo(context, R.string.user_identity_verification_required);
        } else if (this.type == PosFailType.CUSTOMER_VERIFICATION_EXPIRED) {
            contents = addOrderItemInfo(context, R.string.user_identity_verification_expired);
        } else if (this.type == PosFailType.IDENTITY_EXPIRATION_MISSING) {
            contents = addOrderItemInfo(context, R.string.user_identity_expiration_date_missing);
        } else if (this.type == PosFailType.CUSTOMER_NOT_CHANGED) {
            // The resource is a format string filled with the server context, or with the
            // unknown-error text when the context is empty.
            contents = context.getString(R.string.customer_was_not_changed_due,
                    defaultIfEmpty(wcfContext, context.getString(R.string.unknown_error)));
        } else if (this.type == PosFailType.AGE_REQUIRED) {
            contents = addOrderItemInfo(context, R.string.user_identity_age_is_required);
        } else if (this.type == PosFailType.AGE_VERIFICATION || this.type == PosFailType.AGE_DOES_NOT_MEET_CRITERIA) {
            contents = addOrderItemInfo(context, R.string.user_identity_age_verification_failed);
        } else if (this.type == PosFailType.ORDER_CUSTOMER_IS_REQUIRED) {
            contents = addOrderItemInfo(context, R.string.customer_needs_to_be_assigned_to_order);
        } else if (this.type == PosFailType.FEATURE_OVERRIDE) {
            // The text comes from a helper; a null result leaves the contents empty, so the
            // fallback runs.
            String overrideError = PosFailHelperKtKt.getFeatureOverrideErrorText(this, context);
            if (overrideError != null) {
                contents = overrideError;
            }
        } else if (this.type == PosFailType.TENANT_DID_NOT_SET_UP_TYRO) {
            // Same pattern as the other item branches: base text plus the item name from
            // wcfContext when present.
            contents = addOrderItemInfo(context, R.string.tenant_did_not_set_up_tyro);
        }

        // Fallback, reached only when both title and contents are empty: resource text, then the
        // message on a new line, under the generic title. For example fromType with an unhandled
        // type gives the unexpected-error text, a newline, and then the type name with its code.
        if (title.equals("") && contents.equals("")) {
            if (this.messageResId != 0) {
                contents = context.getString(this.messageResId);
            }
            if (!TextUtils.isEmpty(this.message)) {
                if (contents.length() > 0) {
                    contents += "\n";
                }

                contents += this.message;
            }

            title = context.getString(R.string.message);
        }

        // Only beta builds show the request URL recorded by attachCall.
        if (BuildFlags.isBetaEnabled() && !isEmptyText(this.callInfo)) {
            contents += "\n" + this.callInfo;
        }

        // Runs for every type, so a COMPOSITE fail shows its fallback text followed by each
        // child's full display text, each after a blank line.
        if (!isEmptyCollection(this.innerFails)) {
            for (PosFail innerFail : this.innerFails) {
                contents += "\n\n" + innerFail.getErrorDescription(context).getDisplayText();
            }
        }

        // Applied last so that the operation title heads everything, including the nested fail
        // texts added above.
        if(this.operation != null) {
            String baseTitle = operation.getLocResId(context, this);
            contents = baseTitle + ":\n" + contents;
        }

        return new ErrorMessage(title, contents, hideCallDetails);
    }

    private String addOrderItemInfo(Context context, int resId) {
        String contents;
        // Begins with the resource text; the server context, when it is not empty, is parsed as
        // item info and its name is added after a comma using the item template.
        contents = context.getString(resId);
        if (!isEmptyText(wcfContext)) {
            // The Safe variant is used, and a null result is checked before use, so a context that
            // is not item JSON leaves just the base text.
            OrderItemErrorInfo itemErrorInfo = JsonUtils.fromJsonSafe(wcfContext, OrderItemErrorInfo.class, true);
            if (itemErrorInfo != null) {
                if (!isEmptyText(itemErrorInfo.name)) {
                    contents += ", " + context.getString(R.string.for_order_item_template, itemErrorInfo.name);
                }
            }
        }
        return contents;
    }

    public <T> T getUserInfo(String key, Class<T> type) {
        // Returns the value only if its runtime class equals the requested class exactly; a
        // subclass or a supertype such as Object.class gives null.
        Object value = getUserInfo(key);
        if (value != null && value.getClass() == type) {
            return (T) value;
        } else {
            return null;
        }
    }

    /**
     * create new {@link PosFail} object by {@link PosFailType} type
     *
     * @return new {@link PosFail}
     */
    public static PosFail fromType(PosFailType type) {
        // Every fail built this way has the unexpected-error resource and a message made of the
        // type's string form plus its post-processing code, and the code is left out when it is 0.
        PosFail posFail = new PosFail();
        posFail.type = type;
        posFail.messageResId = R.string.unexpected_error_occurred;

        posFail.message = posFail.type.toString();
        if (posFail.type.postprocessingType != 0) {
            posFail.message += " " + posFail.type.postprocessingType;
        }
        return posFail;
    }

    /**
     * get a {@link PosFailThrowable} to throw.
     */
    @Deprecated
    public PosFailThrowable toThrowable() {
        // Reuses the stored throwable if it already wraps a fail; otherwise the helper builds a
        // new one.
        if (this.throwable instanceof PosFailThrowable) {
            return (PosFailThrowable) this.throwable;
        }

        return PosFailHelper.toThrowable(this);
    }

    public static PosFail fromUnauthorized(PosErrorResponse body) {
        // Joins the response's message and description on two lines; the description shows the
        // fixed logged-out text, which ignores this message.
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.UNAUTHORIZED;
        posFail.message = body.message + "\n" + body.description;
        return posFail;
    }

    public static PosFail fromLegacyValidation(PosErrorResponse baseResponse) {
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.LEGACY_VALIDATION;
        // Joins String-to-String entries as "key - value" lines and skips entries of other types;
        // with an empty or null map the message stays null.
        if (!isEmptyMap(baseResponse.validationMessages)) {
            posFail.message = "";
            for (Map.Entry<?, ?> e : baseResponse.validationMessages.entrySet()) {
                if (e.getKey() instanceof String && e.getValue() instanceof String) {
                    String key = (String) e.getKey();
                    String value = (String) e.getValue();
                    if (!posFail.message.isEmpty()) posFail.message += "\n";
                    posFail.message += key + " - " + value;
                }
            }
        }
        return posFail;
    }

    public static PosFail fromMissingArgument(String argName) {
        // Shown through the fallback as "Missing Argument: " followed by the name.
        return fromString("Missing Argument: " + argName);
    }

    public static PosFail notImplemented() {
        return fromString("Not implemented");
    }

    public static PosFail fromUserIgnoreRetryAction(Throwable e) {
        PosFail posFail = new PosFail();
        // Keeps the original error as an inner fail, so its description is appended below this
        // one; the retry is not counted as a cancellation by isCancellation.
        posFail.type = PosFailType.USER_IGNORE_RETRY_OPERATION;
        posFail.addInnerFail(fromThrowable(e));
        posFail.message = posFail.type.toString();
        return posFail;
    }

    public static PosFail fromUserCancelRetryAction(Throwable e) {
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.USER_CANCEL_RETRY_OPERATION;
        // Same shape as the ignore variant, but this type is counted by isCancellation.
        posFail.addInnerFail(fromThrowable(e));
        posFail.message = posFail.type.toString();
        return posFail;
    }

	public static PosFail fromHardwareIsNotConfigured(HardwareRegister.DeviceType type) {
        // Records which device type is missing in userInfo; the description text itself is the
        // fixed hardware-configuration message.
        PosFail posFail = PosFail.fromType(PosFailType.HARDWARE_IS_NOT_CONFIGURED);
        posFail.userInfo = new HashMap<>();
        posFail.userInfo.put(UI_HARDWARE_TYPE, type);
        return posFail;
    }

    public static PosFail fromTvError(TVCreationError e) {
        // Puts the SDK error's string form in front of the type text that fromType builds.
        PosFail posFail = PosFail.fromType(PosFailType.TEAM_VIEWER_SESSION_CREATE_ERROR);
        posFail.message = e + " " + posFail.message;
        return posFail;
    }

    public static PosFail fromTvError(TVSessionError e) {
        PosFail posFail = PosFail.fromType(PosFailType.TEAM_VIEWER_SESSION_ERROR);
        // Same as the creation-error overload, but with the session-error type.
        posFail.message = e + " " + posFail.message;
        return posFail;
    }

    public static PosFail fromUserCancelOperation() {
        // Used directly and by fromThrowable for CancellationException; the text comes from
        // operation_is_canceled through the fallback.
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.USER_CANCELS_OPERATION;
        posFail.messageResId = R.string.operation_is_canceled;
        posFail.message = posFail.type.toString();
        return posFail;
    }

    public static PosFail fromDeviceError(String name, String errorDescription) {
        // The name goes into userInfo, and the description shows errorDescription under the
        // device-error title.
        PosFail posFail = PosFail.fromType(PosFailType.DEVICE_ERROR);
        posFail.userInfo = new HashMap<>();
        posFail.userInfo.put(PosFail.UI_OPERATION_NAME, name);
        posFail.message = errorDescription;
        return posFail;
    }

    public static PosFail fromUnsuccessfulResponse(PosErrorResponse error) {
        PosFail posFail = new PosFail();
        // Copies the status code and appends the response's toString below the fixed text.
        posFail.httpCode = error.statusCode;
        posFail.type = PosFailType.UNEXPECTED_API_RESPONSE;
        posFail.message = "Unexpected Api Response/Internal Server Error\n" + error.toString();
        return posFail;
    }

    public static PosFail fromUnsuccessfulPsResponse(Throwable e) {
        // Only HttpException bodies are inspected; any other throwable, or any case not returned
        // below, falls through to fromThrowable at the end.
        if (e instanceof HttpException) {

            HttpException httpEx = (HttpException) e;

            try {
                // The error body is read once here; a null body or response throws, and that
                // exception is caught, logged and followed by the fromThrowable fallback.
                String errBody = httpEx.response().errorBody().string();
                int errCode = httpEx.response().code();

                // Status 503 and 401 get fixed messages whatever the body contains.
                if (errCode == 503) {
                    PosFail uiError = new PosFail();
                    uiError.type = PosFailType.PAYMENTSENSE_API_ERROR;
                    uiError.message = DeviceUtils.getStringResource(R.string.unable_connect_to_paymentsense_hostname);

                    return uiError;
                } else if (errCode == 401) {
                    PosFail uiError = new PosFail();
                    uiError.type = PosFailType.PAYMENTSENSE_API_ERROR;
                    uiError.message = DeviceUtils.getStringResource(R.string.paymentsense_invalid_api_keys_provided);

                    return uiError;
                } else if (errBody == null || errBody.isEmpty()) {
                    // With an empty body only 422 gets its own message; other codes fall through
                    // to fromThrowable.
                    if (errCode == 422) {
                        PosFail uiError = new PosFail();
                        uiError.type = PosFailType.PAYMENTSENSE_API_ERROR;

                        String unprocessableEntityMessage = DeviceUtils.getStringResource(R.string.paymentsense_422_error);
                        uiError.message = DeviceUtils.getStringResource(R.string.paymentsense_api_error)
                                + ".\n"
                                + unprocessableEntityMessage;
                        return uiError;
                    }
                } else {
                    PSErrorResponse psError= JsonUtils.fromJson(errBody, PSErrorResponse.class);

                    // A body that parses to a non-empty messages map is flattened into text; an
                    // empty map also falls through to fromThrowable.
                    if (psError != null && !CollectionUtils.isEmptyMap(psError.messages)) {

                        PosFail uiError = new PosFail();

                        // Only 422 gets the separate unprocessable-entity type; every other code
                        // uses the general API error type.
                        if (errCode == 422) {
                            uiError.type = PosFailType.PAYMENTSENSE_API_ERROR_UNPROCESSABLE_ENTITY;
                        } else {
                            uiError.type = PosFailType.PAYMENTSENSE_API_ERROR;
                        }

                        String paymentsenseMessage = "";
                        Set<? extends Map.Entry<String, ? extends List<String>>> entries = psError.messages.entrySet();

                        // Each field becomes a line "key:" followed by its messages separated by
                        // spaces; for example {"amount": ["too low", "required"]} gives "\namount:
                        // too low required", and a null list gives " no details".
                        for (Map.Entry<String, ? extends List<String>> entry : entries) {
                            paymentsenseMessage += "\n" + entry.getKey() + ":";

                            if (entry.getValue() != null) {
                                for (String message : entry.getValue()) {
                                    paymentsenseMessage += " " + message;
                                }
                            } else {
                                paymentsenseMessage += " no details";
                            }
                        }

                        uiError.message = DeviceUtils.getStringResource(R.string.paymentsense_api_error)
                                + ". "
                                + paymentsenseMessage;

                        return uiError;
                    }
                }

            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        // Reached for non-HTTP throwables, caught exceptions and unhandled status codes, so the
        // caller always gets a fail.
        return fromThrowable(e);
    }

    public void hackyFixDiscountError(Order order, Discount mDiscount, Resources resources) {
        // Only discount-availability fails are changed: the message becomes the discount-specific
        // header, and wcfContext is read as a JSON list of order item ids.
        if (this.type == PosFailType.DISCOUNT_NOT_AVAILABLE_FOR_ITEMS) {
            message = resources.getString(R.string.discount_is_not_available_for_products, mDiscount.getNameSafe());
            try {
                List<String> ids = JsonUtils.fromJson(this.wcfContext, List.class);
                // For each id, the first order item with an equal id adds a "-" line with its full
                // name; ids with no match are skipped.
                for (String id : ids) {
                    OrderItem found = null;
                    for (OrderItem item : order.orderItems) {
                        if (hasEqualsSafe(item.orderItemId, id)) {
                            found = item;
                            break;
                        }
                    }
                    if (found != null) {
                        message += "\n-" + found.getFullName(false);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    public static boolean isNoNetwork(Throwable ex) {
        // True for any IOException, or for a wrapped fail of type NO_NETWORK; a null argument
        // gives false.
        return ex instanceof IOException
                || ((ex instanceof PosFailThrowable)
                    && ((PosFailThrowable) ex).posFail.isType(PosFailType.NO_NETWORK));
    }

    public <T extends BaseResponse> PosFail attachCall(Call<T> call) {
        // Stores only the request URL and returns this so the call can be chained after a factory.
        callInfo = call.request().url().toString();
        return this;
    }

    public void putUserInfo(String key, Object value) {
        // Creates the map on first use; an existing key is overwritten.
        if (this.userInfo == null) {
            this.userInfo = new HashMap<>();
        }

        this.userInfo.put(key, value);
    }

    public void putInnerReason(int reasonResId) {
        // The resource is resolved to a String now, which matches the String check in the
        // UNABLE_CONNECT_TO_DEVICE branch.
        putUserInfo(UI_INNER_REASON, DeviceUtils.getStringResource(reasonResId));
    }

    // utils

    public Object getUserInfo(String key) {
        return this.userInfo == null ? null : this.userInfo.get(key);
    }

    public String getOrderId() {
        // Returns the value only when it is a String; any other stored type gives null.
        Object o = getUserInfo("EXTRA_ORDER_ID");
        return o instanceof String ? (String) o : null;
    }

    public static boolean is(Throwable throwable, PosFailType errorType) {
        // False for null, for throwables that do not wrap a fail, for a null wrapped fail or for a
        // null type; otherwise compares the type by reference.
        return throwable != null
                && throwable instanceof PosFailThrowable
                && ((PosFailThrowable) throwable).posFail != null
                && errorType != null
                && ((PosFailThrowable) throwable).posFail.type == errorType;
    }

    public static PosFail fromDeviceError(int titleResId, int messageResId) {
        // Resolves both resources to text before calling the String overload, so the title
        // resource becomes the stored operation name.
        return fromDeviceError(DeviceUtils.getStringResource(titleResId), DeviceUtils.getStringResource(messageResId));
    }

    public static PosFail fromString(int stringResId) {
        // Resolves the resource first, so the fail stores plain text like the String overload.
        return fromString(DeviceUtils.getStringResource(stringResId));
    }

    // maps a native result code to its fail type
    public static PosFail fromNative(int result) {
        // Codes 1 to 8 each have their own type; any other value, including 0 and negative
        // numbers, gives NATIVE_UNKNOWN, and fromType then fills in the standard message.
        PosFailType type = result == 1 ? PosFailType.NATIVE_BAD_ARGUMENT
                : result == 2 ? PosFailType.NATIVE_INTERNAL_ERROR
                : result == 3 ? PosFailType.NATIVE_TESTS_FAILED
                : result == 4 ? PosFailType.NATIVE_NOT_FOUND
                : result == 5 ? PosFailType.NATIVE_NOT_IMPLEMENTED
                : result == 6 ? PosFailType.NATIVE_NOT_ENOUGH_MONEY
                : result == 7 ? PosFailType.NATIVE_INVALID_EXTRA_CHARGE
                : result == 8 ? PosFailType.NATIVE_INVALID_TENDER_ROUNDING
                                : PosFailType.NATIVE_UNKNOWN;
        return PosFail.fromType(type);
    }

    public boolean isCancellation() {
        // Only these two types count as cancellation; USER_IGNORE_RETRY_OPERATION does not.
        return isType(PosFailType.USER_CANCEL_RETRY_OPERATION)
                || isType(PosFailType.USER_CANCELS_OPERATION);
    }

    public static PosFail fromLandingResponse(String error) {
        // The description puts the failed-to-contact text in front of this message.
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.LANDING_FAIL;
        posFail.message = error;
        return posFail;
    }

    public static PosFail fromECError(String error) {
        // The description uses this message with the e-conduit title only when the message is
        // non-null.
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.E_CONDUIT_FAIL;
        posFail.message = error;
        return posFail;
    }

    public static PosFail fromGreenLightError(String error) {
        // The description uses this message with the pin-pad title only when the message is
        // non-null; a null message falls back to the generic text.
        PosFail posFail = new PosFail();
        posFail.type = PosFailType.GREENLIGHT_FAIL;
        posFail.message = error;
        return posFail;
    }
}
