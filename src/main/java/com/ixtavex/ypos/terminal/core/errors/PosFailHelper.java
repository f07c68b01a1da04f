/*
 * Converts a PosFail into a PosFailThrowable by switching on the fail's type and calling a private
 * static factory named after that type. Every factory, defaultType included, builds a new
 * PosFailThrowable from the same fail and nothing else. As a result, every type currently yields
 * the same kind of object, and the switch only decides which method builds it. The fifteen grouped
 * labels and any constant with no case of its own all go through defaultType. The class holds no
 * state, so calls need no set-up and no particular order.
 */
package com.ixtavex.ypos.terminal.core.errors;

/**
 * Has no fields and only static methods, so the result depends solely on the fail passed in.
 * Nothing here reads or writes shared state.
 */
public class PosFailHelper {

    /**
     * Precondition: fail must be non-null, because fail.type is read before any case is chosen and
     * a null reference throws NullPointerException. The result is built but not thrown; the caller
     * decides what to do with it. Example: a fail of type TIMEOUT matches the TIMEOUT case, calls
     * TIMEOUT(fail) and gets back new PosFailThrowable(fail).
     */
    public static PosFailThrowable toThrowable(PosFail fail) {
        // A switch on an enum value that is null throws NullPointerException, so a fail with a
        // null type never reaches defaultType. Each constant may appear only once as a label; a
        // duplicate label will not compile.
        switch (fail.type) {
            // Case labels are enum constants, while the calls beside them are the private methods
            // below. Those methods share the constant's name but are separate declarations, so
            // renaming one does not rename the other.
            case COMPOSITE:
                return COMPOSITE(fail);
            case INTERNAL_UNEXPECTED:
                return INTERNAL_UNEXPECTED(fail);
            // Every case returns directly, so there is no fall-through between cases except in the
            // grouped labels further down.
            case ENDPOINT_NOT_FOUND:
                return ENDPOINT_NOT_FOUND(fail);
            case BLUETOOTH_NOT_AVAILABLE:
                return BLUETOOTH_NOT_AVAILABLE(fail);
            case DEVICE_ERROR:
                return DEVICE_ERROR(fail);
            case DEVICE_OPERATION_ERROR:
                return DEVICE_OPERATION_ERROR(fail);
            case DEVICE_OPERATION_ERROR_RICH:
                return DEVICE_OPERATION_ERROR_RICH(fail);
            case OPERATION_ALREADY_PERFORMED:
                return OPERATION_ALREADY_PERFORMED(fail);
            case INVALID_HOT_CASH_BUTTON_VALUE:
                return INVALID_HOT_CASH_BUTTON_VALUE(fail);
            case HOT_CASH_VALUE_ROUNDED_TO_1M:
                return HOT_CASH_VALUE_ROUNDED_TO_1M(fail);
            case WEIGHT_REQUIRED:
                return WEIGHT_REQUIRED(fail);
            case TOTALLING_REQUIRED:
                return TOTALLING_REQUIRED(fail);
            case AGE_REQUIRED:
                return AGE_REQUIRED(fail);
            case AGE_VERIFICATION:
                return AGE_VERIFICATION(fail);
            case AGE_DOES_NOT_MEET_CRITERIA:
                return AGE_DOES_NOT_MEET_CRITERIA(fail);
            case COMMAND_EXECUTION_ERROR:
                return COMMAND_EXECUTION_ERROR(fail);
            case INVALID_IMAGE_WIDTH:
                return INVALID_IMAGE_WIDTH(fail);
            case INVALID_DELAY_BEFORE_CUT:
                return INVALID_DELAY_BEFORE_CUT(fail);
            case INVALID_EMPTY_LINES_AT_END:
                return INVALID_EMPTY_LINES_AT_END(fail);
            case INVALID_IMAGE_FONT_SIZE:
                return INVALID_IMAGE_FONT_SIZE(fail);
            case INCORRECT_LINE_LENGTH:
                return INCORRECT_LINE_LENGTH(fail);
            case REFUND_FAIL:
                return REFUND_FAIL(fail);
            case PAYMENT_FAIL:
                return PAYMENT_FAIL(fail);
            case PAYMENT_CANCELED:
                return PAYMENT_CANCELED(fail);
            case NO_ACTIVE_PRINTER:
                return NO_ACTIVE_PRINTER(fail);
            case LEGACY_VALIDATION:
                return LEGACY_VALIDATION(fail);
            case UNABLE_CONNECT_TO_DEVICE:
                return UNABLE_CONNECT_TO_DEVICE(fail);
            case NO_RESULTS:
                return NO_RESULTS(fail);
            case SHORTAGE_OF_SPACE_FOR_PRINT:
                return SHORTAGE_OF_SPACE_FOR_PRINT(fail);
            case UNKNOWN_POSTPROCESSING_TYPE:
                return UNKNOWN_POSTPROCESSING_TYPE(fail);
            case NULL_POSTPROCESSING_TYPE:
                return NULL_POSTPROCESSING_TYPE(fail);
            case CASHIER_IN_NOT_PERFORMED:
                return CASHIER_IN_NOT_PERFORMED(fail);
            case INVALID_EMPLOYEE_CARD:
                return INVALID_EMPLOYEE_CARD(fail);
            case INVALID_PHONE:
                return INVALID_PHONE(fail);
            case INVALID_EMAIL:
                return INVALID_EMAIL(fail);
            case MENU_CACHE_INCONSISTENCY:
                return MENU_CACHE_INCONSISTENCY(fail);
            case MENU_ITEM_NOT_FOUND:
                return MENU_ITEM_NOT_FOUND(fail);
            // These fifteen labels have no statements between them, so all fall through to one
            // shared return. To give one of them its own handling, move its label out of this
            // group and give it a return of its own.
            case NATIVE_BAD_ARGUMENT:
            case NATIVE_INTERNAL_ERROR:
            case NATIVE_TESTS_FAILED:
            case NATIVE_NOT_FOUND:
            case NATIVE_NOT_IMPLEMENTED:
            case NATIVE_UNKNOWN:
            case INVALID_TIPS:
            case INCORRECT_PORT:
            case BAD_TIPS_SETTINGS:
            case QTY_ROUNDED_DOWN_TO_100:
            case NOT_ENOUGH_MONEY:
            case TENDER_NOT_FOUND:
            case FEE_PAID_IN_NOT_FOUND:
            case PAID_OUT_NOT_FOUND:
            case SURCHARGE_PAID_IN_NOT_FOUND:
                // Example: a fail of type NATIVE_UNKNOWN matches its label, falls past the labels
                // below it because none has a statement, and returns defaultType(fail).
                // INVALID_TIPS and SURCHARGE_PAID_IN_NOT_FOUND reach the same line the same way.
                return defaultType(fail);
            case NO_GEOCODER_RESULTS:
                return NO_GEOCODER_RESULTS(fail);
            case USER_IGNORE_RETRY_OPERATION:
                return USER_IGNORE_RETRY_OPERATION(fail);
            case USER_CANCELS_OPERATION:
                return USER_CANCELS_OPERATION(fail);
            case NOTHING_TO_PRINT_IN_KITCHEN:
                return NOTHING_TO_PRINT_IN_KITCHEN(fail);

            // The order of cases has no effect on the result, since each label matches exactly one
            // constant; new cases can go anywhere inside the switch.
            case USER_CANCEL_RETRY_OPERATION:
                return USER_CANCEL_RETRY_OPERATION(fail);
            case INCORRECT_ALERT_TIME:
                return INCORRECT_ALERT_TIME(fail);
            case SERVER_ON_MAINTENANCE:
                return SERVER_ON_MAINTENANCE(fail);
            case UNABLE_TO_OPEN_HARDWARE_SETTINGS:
                return UNABLE_TO_OPEN_HARDWARE_SETTINGS(fail);
            case CANNOT_TURN_ON_WAITER_MODE_DUE_CASH_DRAWER_BALANCE:
                return CANNOT_TURN_ON_WAITER_MODE_DUE_CASH_DRAWER_BALANCE(fail);
            case CHANGE_NOT_ALLOWED:
                return CHANGE_NOT_ALLOWED(fail);
            case PIN_PAD_NOT_SET:
                return PIN_PAD_NOT_SET(fail);
            case NOT_ALLOWED_IN_OFFLINE:
                return NOT_ALLOWED_IN_OFFLINE(fail);
            case ORDER_SYNC_FAILED:
                return ORDER_SYNC_FAILED(fail);
            case CANNOT_PAY_FOR_EMPTY_ORDER:
                return CANNOT_PAY_FOR_EMPTY_ORDER(fail);
            case USER_IGNORES_ORDER_SYNC_ERROR:
                return USER_IGNORES_ORDER_SYNC_ERROR(fail);
            case CREDIT_CARD_PAYMENT_IS_UNAVAILABLE:
                return CREDIT_CARD_PAYMENT_IS_UNAVAILABLE(fail);
            case UNAUTHORIZED:
                return UNAUTHORIZED(fail);
            case UNAUTHORIZED_IGNORED:
                return UNAUTHORIZED_IGNORED(fail);
            case NO_NETWORK:
                return NO_NETWORK(fail);
            case TIMEOUT:
                return TIMEOUT(fail);
            case UNABLE_CONNECT_TO_API:
                return UNABLE_CONNECT_TO_API(fail);
            case UNEXPECTED_API_RESPONSE:
                return UNEXPECTED_API_RESPONSE(fail);
            case CASHDRAWER_INTERFACE_BLOCK:
                return CASHDRAWER_INTERFACE_BLOCK(fail);
            case AMOUNT_CANNOT_BE_NEGATIVE:
                return AMOUNT_CANNOT_BE_NEGATIVE(fail);
            case AMOUNT_GREATER_BALANCE:
                return AMOUNT_GREATER_BALANCE(fail);
            case LOGIN_FAIL:
                return LOGIN_FAIL(fail);
            case LACK_OF_SUPPORTED_PRINTING_PARAMETERS:
                return LACK_OF_SUPPORTED_PRINTING_PARAMETERS(fail);
            case PRINTER_IS_NOT_CONFIGURED:
                return PRINTER_IS_NOT_CONFIGURED(fail);
            case OPERATION_IN_PROGRESS:
                return OPERATION_IN_PROGRESS(fail);
            case CASH_DRAWER_IS_SELECTED:
                return CASH_DRAWER_IS_SELECTED(fail);
            case UNABLE_TO_GET_CURRENT_EMPLOYEE_FOR_PRINT:
                return UNABLE_TO_GET_CURRENT_EMPLOYEE_FOR_PRINT(fail);
            case TAX_NOT_FOUND_IN_DEVICE_MEMORY:
                return TAX_NOT_FOUND_IN_DEVICE_MEMORY(fail);
            // The case is TEAM_VIEWER_SESSION_ERROR, but the method it calls is spelled
            // TEAM_VIEWER_SESION_ERROR; search for that spelling when editing this type's
            // handling.
            case TEAM_VIEWER_SESSION_ERROR:
                return TEAM_VIEWER_SESION_ERROR(fail);
            // As with the case above, the called method is spelled
            // TEAM_VIEWER_SESION_CREATE_ERROR, unlike its label.
            case TEAM_VIEWER_SESSION_CREATE_ERROR:
                return TEAM_VIEWER_SESION_CREATE_ERROR(fail);
            case NOT_IMPLEMENTED:
                return NOT_IMPLEMENTED(fail);
            case HARDWARE_IS_NOT_CONFIGURED:
                return HARDWARE_IS_NOT_CONFIGURED(fail);
            case TERMINAL_NOT_FOUND:
                return TERMINAL_NOT_FOUND(fail);
            case ONLINE_PAYMENT_DISABLED:
                return ONLINE_PAYMENT_DISABLED(fail);
            case FEATURE_OVERRIDE_REQUIRED:
                return FEATURE_OVERRIDE_REQUIRED(fail);
            case FEATURE_OVERRIDE:
                return FEATURE_OVERRIDE(fail);
            case OLDER_CASHIER_REQUIRED:
                return OLDER_CASHIER_REQUIRED(fail);
            case EMPLOYEE_NOT_FOUND:
                return EMPLOYEE_NOT_FOUND(fail);
            case TRANSACTION_RESUME:
                return TRANSACTION_RESUME(fail);
            case RESUMING_TRANSACTION_SELECT:
                return RESUMING_TRANSACTION_SELECT(fail);
            // The method called here carries the constant's name exactly, M_C_PARAMETERS_REQUIRED;
            // keep the two in step by hand if either changes.
            case M_C_PARAMETERS_REQUIRED:
                return M_C_PARAMETERS_REQUIRED(fail);
            case CASHDRAWER_OPEN:
                return CASHDRAWER_OPEN(fail);
            case SIGN_OFF:
                return SIGN_OFF(fail);
            case LOGIN_ERROR:
                return LOGIN_ERROR(fail);
            case LOGIN_SUCCESS:
                return LOGIN_SUCCESS(fail);
            case PRODUCT_SELECTION_DIALOG:
                return PRODUCT_SELECTION_DIALOG(fail);
            case ADD_PRODUCT_WHEN_NOT_FOUND:
                return ADD_PRODUCT_WHEN_NOT_FOUND(fail);
            case ADD_PRODUCT_NOT_FOUND:
                return ADD_PRODUCT_NOT_FOUND(fail);
            case PRODUCT_INFO:
                return PRODUCT_INFO(fail);
            case CUSTOMER_DISPLAY_DIALOG:
                return CUSTOMER_DISPLAY_DIALOG(fail);
            case PROMPT_FOR_CUSTOMER:
                return PROMPT_FOR_CUSTOMER(fail);
            case MANAGER_FUNCTIONS_DIALOG:
                return MANAGER_FUNCTIONS_DIALOG(fail);
            case CHARGE_CUSTOMER:
                return CHARGE_CUSTOMER(fail);
            case MANDATORY_TENDER_NOTIFICATION:
                return MANDATORY_TENDER_NOTIFICATION(fail);
            case CONFIRM_ELECTRONIC_TENDER:
                return CONFIRM_ELECTRONIC_TENDER(fail);
            case PAYMENT_CONFIRMATION:
                return PAYMENT_CONFIRMATION(fail);
            case FIND_DEPARTMENT_DIALOG:
                return FIND_DEPARTMENT_DIALOG(fail);
            case SELECT_PAY_OUT:
                return SELECT_PAY_OUT(fail);
            case SELECT_PAY_IN:
                return SELECT_PAY_IN(fail);
            case CLOCK_IN_OUT_AUTHENTICATION_REQUIRED:
                return CLOCK_IN_OUT_AUTHENTICATION_REQUIRED(fail);
            case TRIGGER_PINPAD:
                return TRIGGER_PINPAD(fail);
            case SWITCH_USER:
                return SWITCH_USER(fail);
            case VENDOR_PAYMENT_ARGUMENTS_PICKUP:
                return VENDOR_PAYMENT_ARGUMENTS_PICKUP(fail);
            case PRINT:
                return PRINT(fail);
            case PAYMENT_RETURN:
                return PAYMENT_RETURN(fail);
            case PRESET_AMOUNT_REQUIRED:
                return PRESET_AMOUNT_REQUIRED(fail);
            case AMOUNT_REQUIRED:
                return AMOUNT_REQUIRED(fail);
            case PINPAD_VOID_RETURN:
                return PINPAD_VOID_RETURN(fail);
            case PINPAD_VOID_SALE:
                return PINPAD_VOID_SALE(fail);
            case PRODUCT_LOOKUP:
                return PRODUCT_LOOKUP(fail);
            case CASHDRAWER_AMOUNT_REQUIRED:
                return CASHDRAWER_AMOUNT_REQUIRED(fail);
            case GIFT_CARD_PAYMENT:
                return GIFT_CARD_PAYMENT(fail);
            case SOFT_TENDER_NOTIFICATION:
                return SOFT_TENDER_NOTIFICATION(fail);
            case EMPTY_PRODUCTS:
                return EMPTY_PRODUCTS(fail);
            case DECLINED_FROM_PAYMENT_PROCESSOR:
                return DECLINED_FROM_PAYMENT_PROCESSOR(fail);
            case TIP_DECLINED_FROM_SERVER_SECURITY:
                return TIP_DECLINED_FROM_SERVER_SECURITY(fail);
            case DECLINED_FROM_SERVER_SECURITY:
                return DECLINED_FROM_SERVER_SECURITY(fail);
            case UNKNOWN_TRANSACTION_TYPE:
                return UNKNOWN_TRANSACTION_TYPE(fail);
            case SAVE_TRANSACTION_TO_DB_FAILED:
                return SAVE_TRANSACTION_TO_DB_FAILED(fail);
            case TRANSACTION_NOT_FOUND:
                return TRANSACTION_NOT_FOUND(fail);
            case ORDER_IS_VOID:
                return ORDER_IS_VOID(fail);
            case PAYMENT_PROCESSOR_ENDPOINT_NOT_FOUND:
                return PAYMENT_PROCESSOR_ENDPOINT_NOT_FOUND(fail);
            case ALREADY_REFUNDED:
                return ALREADY_REFUNDED(fail);
            case INVENTORY_CHECK_FAILED:
                return INVENTORY_CHECK_FAILED(fail);
            case GIFT_CARD_NUMBER_NOT_ACTIVE:
                return GIFT_CARD_NUMBER_NOT_ACTIVE(fail);
            case GIFT_CARD_BALANCE_REQUIRED:
                return GIFT_CARD_BALANCE_REQUIRED(fail);
            case AVAILABILITY_IS_DENIED:
                return AVAILABILITY_IS_DENIED(fail);
            case GIFT_CARD_NUMBER_NOT_VALID:
                return GIFT_CARD_NUMBER_NOT_VALID(fail);
            case GIFT_CARD_NOT_FOUND:
                return GIFT_CARD_NOT_FOUND(fail);
            case ALREADY_PAID:
                return ALREADY_PAID(fail);
            case TOO_HIGH_DISCOUNT:
                return TOO_HIGH_DISCOUNT(fail);
            case REOPEN_SHIFT_REQUIRED:
                return REOPEN_SHIFT_REQUIRED(fail);
            case TERMINAL_CONFIRMATION_REQUIRED:
                return TERMINAL_CONFIRMATION_REQUIRED(fail);
            case CUSTOMER_NOT_CHANGED:
                return CUSTOMER_NOT_CHANGED(fail);
            case TERMINAL_USED_ON_ANOTHER_DEVICE:
                return TERMINAL_USED_ON_ANOTHER_DEVICE(fail);
            case CASHIER_MUST_BE_ASSIGNED:
                return CASHIER_MUST_BE_ASSIGNED(fail);
            case PAYMENT_PROCESSOR_INVALID_TRANSACTION_STATE:
                return PAYMENT_PROCESSOR_INVALID_TRANSACTION_STATE(fail);
            case INVALID_TENDER_TYPE_FOR_ONLINE_PAYMENT:
                return INVALID_TENDER_TYPE_FOR_ONLINE_PAYMENT(fail);
            case NOT_SUPPORTED_IN_PAYMENT_PROCESSOR:
                return NOT_SUPPORTED_IN_PAYMENT_PROCESSOR(fail);
            case CUSTOMER_NOT_FOUND:
                return CUSTOMER_NOT_FOUND(fail);
            case CUSTOMER_POINTS_AMOUNT_EXCEEDED:
                return CUSTOMER_POINTS_AMOUNT_EXCEEDED(fail);
            case ORDER_POINTS_AMOUNT_EXCEEDED:
                return ORDER_POINTS_AMOUNT_EXCEEDED(fail);
            case BINDIN_INFO_INVALID:
                return BINDIN_INFO_INVALID(fail);
            case BINDING_NOT_FOUND:
                return BINDING_NOT_FOUND(fail);
            case ORDER_ITEM_NOT_FOUND_IN_CACHE:
                return ORDER_ITEM_NOT_FOUND_IN_CACHE(fail);
            case ORDER_ITEM_NOT_FOUND:
                return ORDER_ITEM_NOT_FOUND(fail);
            case COMMON_MODIFIER_IN_STOP_LIST:
                return COMMON_MODIFIER_IN_STOP_LIST(fail);
            case ITEM_IS_IN_STOP_LIST:
                return ITEM_IS_IN_STOP_LIST(fail);
            case CUSTOMER_ADDRESS_WITHOUT_COORDINATES:
                return CUSTOMER_ADDRESS_WITHOUT_COORDINATES(fail);
            case DELIVERY_ORDER_AMOUNT_UNDER_MINIMUM:
                return DELIVERY_ORDER_AMOUNT_UNDER_MINIMUM(fail);
            case ORDER_NOT_FOUND:
                return ORDER_NOT_FOUND(fail);
            case PRICE_REQUIRED:
                return PRICE_REQUIRED(fail);
            case CUSTOMER_ADDRESS_NOT_IN_DELIVERY_ZONE:
                return CUSTOMER_ADDRESS_NOT_IN_DELIVERY_ZONE(fail);
            case MANY_FLOOR_ROOMS_FOR_ONE_STORE:
                return MANY_FLOOR_ROOMS_FOR_ONE_STORE(fail);
            case TABLE_NOT_FOUND:
                return TABLE_NOT_FOUND(fail);
            case CUSTOMER_ADDRESS_NOT_FOUND:
                return CUSTOMER_ADDRESS_NOT_FOUND(fail);
            case INVALID_DATE_TIME:
                return INVALID_DATE_TIME(fail);
            // The label and the method both begin with THE_, so the identifier does not start with
            // a digit.
            case THE_3_D_SECURE_IN_PROGRESS:
                return THE_3_D_SECURE_IN_PROGRESS(fail);
            case AGGREGATED:
                return AGGREGATED(fail);
            case ORDER_NOT_IN_DELIVERY:
                return ORDER_NOT_IN_DELIVERY(fail);
            case INVALID_ORDER_STATUS:
                return INVALID_ORDER_STATUS(fail);
            case ACCESS_TO_STORE_IS_DENIED:
                return ACCESS_TO_STORE_IS_DENIED(fail);
            case PARTY_SIZE_DISABLED:
                return PARTY_SIZE_DISABLED(fail);
            case FISCAL_DATA_ALREADY_SAVED:
                return FISCAL_DATA_ALREADY_SAVED(fail);
            case DELIVERY_ITEM_NOT_FOUND:
                return DELIVERY_ITEM_NOT_FOUND(fail);
            case DELIVERY_ZONE_NOT_FOUND:
                return DELIVERY_ZONE_NOT_FOUND(fail);
            case DISCOUNT_NOT_AVAILABLE_FOR_STORE:
                return DISCOUNT_NOT_AVAILABLE_FOR_STORE(fail);
            case DISCOUNT_NOT_AVAILABLE_FOR_ITEMS:
                return DISCOUNT_NOT_AVAILABLE_FOR_ITEMS(fail);
            case INVALID_ORDER_TYPE:
                return INVALID_ORDER_TYPE(fail);
            case VALIDATION_ERROR:
                return VALIDATION_ERROR(fail);
            case INVALID_CHANGE_FROM:
                return INVALID_CHANGE_FROM(fail);
            case ONLINE_TERMINAL_NOT_FOUND:
                return ONLINE_TERMINAL_NOT_FOUND(fail);
            case PERMISSION_DENIED_ACCESS_TO_TERMINAL:
                return PERMISSION_DENIED_ACCESS_TO_TERMINAL(fail);
            case PERMISSION_DENIED_VOID_ORDER:
                return PERMISSION_DENIED_VOID_ORDER(fail);
            case STORE_IS_CLOSED:
                return STORE_IS_CLOSED(fail);
            case PERMISSION_DENIED_DISCOUNT_REMOVE:
                return PERMISSION_DENIED_DISCOUNT_REMOVE(fail);
            case PERMISSION_DENIED_LOAN:
                return PERMISSION_DENIED_LOAN(fail);
            case PERMISSION_DENIED_REFUND:
                return PERMISSION_DENIED_REFUND(fail);
            case PERMISSION_DENIED_ADD_CUSTOMER:
                return PERMISSION_DENIED_ADD_CUSTOMER(fail);
            case PERMISSION_DENIED_TAX_EXEMPT:
                return PERMISSION_DENIED_TAX_EXEMPT(fail);
            case PERMISSION_DENIED_VOID_ITEM:
                return PERMISSION_DENIED_VOID_ITEM(fail);
            case PERMISSION_DENIED_LINE_DISCOUNT_DN:
                return PERMISSION_DENIED_LINE_DISCOUNT_DN(fail);
            case PERMISSION_DENIED_OPEN_DISCOUNT:
                return PERMISSION_DENIED_OPEN_DISCOUNT(fail);
            case PERMISSION_DENIED_PICKUP:
                return PERMISSION_DENIED_PICKUP(fail);
            case PERMISSION_DENIED_PRICE_OVERRIDE:
                return PERMISSION_DENIED_PRICE_OVERRIDE(fail);
            case PERMISSION_DENIED_LINE_DISCOUNT_DT:
                return PERMISSION_DENIED_LINE_DISCOUNT_DT(fail);
            case PAYMENT_IN_PROCESS:
                // Last explicit case. A constant added to the enum without a case here still
                // compiles and is handled by the return after the switch.
                return PAYMENT_IN_PROCESS(fail);
        }
        // Reached for every type that has no case, because a switch statement over an enum is not
        // checked for exhaustiveness. This return also lets the method compile, since without it
        // the compiler sees a path that returns nothing.
        return defaultType(fail);
    }

    /**
     * Called only from the NOTHING_TO_PRINT_IN_KITCHEN case; it builds the wrapper from the fail
     * unchanged, so any detail a caller needs must already be in that fail.
     */
    private static PosFailThrowable NOTHING_TO_PRINT_IN_KITCHEN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Private and called from one case only, so its argument always has type
     * CANNOT_TURN_ON_WAITER_MODE_DUE_CASH_DRAWER_BALANCE; the body does not check this.
     */
    private static PosFailThrowable CANNOT_TURN_ON_WAITER_MODE_DUE_CASH_DRAWER_BALANCE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Returns a new object on each call, so two conversions of the same fail give two distinct
     * wrappers built from that one fail.
     */
    private static PosFailThrowable UNABLE_TO_OPEN_HARDWARE_SETTINGS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Same body as defaultType; editing it here changes the result for SERVER_ON_MAINTENANCE only.
     */
    private static PosFailThrowable SERVER_ON_MAINTENANCE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Does not look at the fail's fields; INCORRECT_ALERT_TIME is told apart from other types only
     * by reading the wrapped fail's type.
     */
    private static PosFailThrowable INCORRECT_ALERT_TIME(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached from USER_CANCEL_RETRY_OPERATION, a separate case from USER_IGNORE_RETRY_OPERATION
     * further down; each has its own factory, so their results can diverge independently.
     */
    private static PosFailThrowable USER_CANCEL_RETRY_OPERATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Only the PIN_PAD_NOT_SET case calls this, and the result has the same class as every other
     * factory's.
     */
    private static PosFailThrowable PIN_PAD_NOT_SET(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * COMPOSITE gets no special treatment: the whole fail is wrapped as one object, and nothing
     * here walks into any nested parts it may hold.
     */
    private static PosFailThrowable COMPOSITE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached only from INCORRECT_LINE_LENGTH; no length is read or checked here, so any values
     * stay inside the fail.
     */
    private static PosFailThrowable INCORRECT_LINE_LENGTH(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Shares nothing with the retry handlers above except the body; changing one leaves the others
     * alone.
     */
    private static PosFailThrowable USER_CANCELS_OPERATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * DEVICE_OPERATION_ERROR and DEVICE_OPERATION_ERROR_RICH each have a factory, yet both
     * currently build the same wrapper from the fail alone.
     */
    private static PosFailThrowable DEVICE_OPERATION_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The RICH variant is not given any extra handling here; whatever it carries stays in the fail
     * passed to the constructor.
     */
    private static PosFailThrowable DEVICE_OPERATION_ERROR_RICH(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * INTERNAL_UNEXPECTED has its own case and factory, so it does not pass through defaultType,
     * even though the result is the same.
     */
    private static PosFailThrowable INTERNAL_UNEXPECTED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Shared fallback used by the fifteen grouped labels and by the return after the switch.
     * Changing it changes the result for all of those at once, while types with their own factory
     * are unaffected.
     */
    private static PosFailThrowable defaultType(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called only from CUSTOMER_ADDRESS_WITHOUT_COORDINATES; no address or coordinate is read
     * here.
     */
    private static PosFailThrowable CUSTOMER_ADDRESS_WITHOUT_COORDINATES(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * No amount or minimum is compared here; the comparison that produced
     * DELIVERY_ORDER_AMOUNT_UNDER_MINIMUM happened before this fail was built.
     */
    private static PosFailThrowable DELIVERY_ORDER_AMOUNT_UNDER_MINIMUM(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * ORDER_NOT_FOUND and ORDER_ITEM_NOT_FOUND have separate factories, so each can be changed
     * without touching the other.
     */
    private static PosFailThrowable ORDER_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached from PRICE_REQUIRED only; it returns a fresh wrapper and does not throw.
     */
    private static PosFailThrowable PRICE_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Wraps OPERATION_ALREADY_PERFORMED without checking whether the operation ran; that check
     * sits with whoever built the fail.
     */
    private static PosFailThrowable OPERATION_ALREADY_PERFORMED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The rejected value is not read here; only the fail is passed on.
     */
    private static PosFailThrowable INVALID_HOT_CASH_BUTTON_VALUE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * LEGACY_VALIDATION has its own path distinct from VALIDATION_ERROR, though both bodies are
     * the same today.
     */
    private static PosFailThrowable LEGACY_VALIDATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called only from MENU_CACHE_INCONSISTENCY; no cache is touched.
     */
    private static PosFailThrowable MENU_CACHE_INCONSISTENCY(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * MANY_FLOOR_ROOMS_FOR_ONE_STORE reaches here directly; the count that triggered it is not
     * visible to this method.
     */
    private static PosFailThrowable MANY_FLOOR_ROOMS_FOR_ONE_STORE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached from TABLE_NOT_FOUND; like all factories here it accepts only a PosFail and takes no
     * other input.
     */
    private static PosFailThrowable TABLE_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * LOGIN_FAIL, LOGIN_ERROR and LOGIN_SUCCESS each map to their own factory; all three currently
     * return the same class.
     */
    private static PosFailThrowable LOGIN_FAIL(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * No paper or buffer size is checked here; the fail alone is wrapped.
     */
    private static PosFailThrowable SHORTAGE_OF_SPACE_FOR_PRINT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached from UNABLE_CONNECT_TO_DEVICE, which is separate from UNABLE_CONNECT_TO_API; the two
     * never share a factory.
     */
    private static PosFailThrowable UNABLE_CONNECT_TO_DEVICE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * ENDPOINT_NOT_FOUND is separate from PAYMENT_PROCESSOR_ENDPOINT_NOT_FOUND, and each has its
     * own method.
     */
    private static PosFailThrowable ENDPOINT_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called only for BLUETOOTH_NOT_AVAILABLE; no device state is queried.
     */
    private static PosFailThrowable BLUETOOTH_NOT_AVAILABLE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * NULL_POSTPROCESSING_TYPE and UNKNOWN_POSTPROCESSING_TYPE are distinct cases with distinct
     * factories.
     */
    private static PosFailThrowable NULL_POSTPROCESSING_TYPE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * UNAUTHORIZED and UNAUTHORIZED_IGNORED are converted the same way, so a caller must read the
     * wrapped fail's type to treat them differently.
     */
    private static PosFailThrowable UNAUTHORIZED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Still returns a wrapper for the ignored variant; nothing here suppresses it.
     */
    private static PosFailThrowable UNAUTHORIZED_IGNORED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called from the TEAM_VIEWER_SESSION_ERROR case despite the shorter spelling of this method's
     * name.
     */
    private static PosFailThrowable TEAM_VIEWER_SESION_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called from the TEAM_VIEWER_SESSION_CREATE_ERROR case; the spelling of the name differs from
     * the label's in the same way.
     */
    private static PosFailThrowable TEAM_VIEWER_SESION_CREATE_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * NOT_IMPLEMENTED is a PosFail type with its own case; it is unrelated to the grouped
     * NATIVE_NOT_IMPLEMENTED, which goes to defaultType.
     */
    private static PosFailThrowable NOT_IMPLEMENTED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * HARDWARE_IS_NOT_CONFIGURED and PRINTER_IS_NOT_CONFIGURED are separate cases that each wrap
     * the fail unchanged.
     */
    private static PosFailThrowable HARDWARE_IS_NOT_CONFIGURED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * TERMINAL_NOT_FOUND differs from ONLINE_TERMINAL_NOT_FOUND, which has a factory of its own
     * near the end of the class.
     */
    private static PosFailThrowable TERMINAL_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached only for ONLINE_PAYMENT_DISABLED; no setting is read.
     */
    private static PosFailThrowable ONLINE_PAYMENT_DISABLED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * NO_GEOCODER_RESULTS is separate from NO_RESULTS, and both produce the same wrapper today.
     */
    private static PosFailThrowable NO_GEOCODER_RESULTS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PRINTER_IS_NOT_CONFIGURED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The employee lookup that failed is not retried here; the result only wraps the fail.
     */
    private static PosFailThrowable UNABLE_TO_GET_CURRENT_EMPLOYEE_FOR_PRINT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable LACK_OF_SUPPORTED_PRINTING_PARAMETERS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * OPERATION_IN_PROGRESS and PAYMENT_IN_PROCESS are distinct types with distinct factories.
     */
    private static PosFailThrowable OPERATION_IN_PROGRESS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CASH_DRAWER_IS_SELECTED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * TAX_NOT_FOUND_IN_DEVICE_MEMORY is converted without reading any device memory.
     */
    private static PosFailThrowable TAX_NOT_FOUND_IN_DEVICE_MEMORY(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable UNKNOWN_POSTPROCESSING_TYPE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CASHIER_IN_NOT_PERFORMED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * INVALID_EMPLOYEE_CARD, INVALID_PHONE and INVALID_EMAIL each map one-to-one to a factory;
     * none of them validates anything here.
     */
    private static PosFailThrowable INVALID_EMPLOYEE_CARD(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_PHONE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_EMAIL(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable NO_RESULTS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CASHDRAWER_INTERFACE_BLOCK(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * AMOUNT_CANNOT_BE_NEGATIVE and AMOUNT_GREATER_BALANCE carry no amount into this method; only
     * the fail is passed.
     */
    private static PosFailThrowable AMOUNT_CANNOT_BE_NEGATIVE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable AMOUNT_GREATER_BALANCE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * NO_NETWORK, TIMEOUT and UNABLE_CONNECT_TO_API share a body but not a method, so each can be
     * changed on its own.
     */
    private static PosFailThrowable NO_NETWORK(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable TIMEOUT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable UNABLE_CONNECT_TO_API(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CREDIT_CARD_PAYMENT_IS_UNAVAILABLE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable UNEXPECTED_API_RESPONSE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The four printer-setting checks, image width, delay before cut, empty lines at end and image
     * font size, each end in their own factory.
     */
    private static PosFailThrowable INVALID_IMAGE_WIDTH(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_DELAY_BEFORE_CUT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_EMPTY_LINES_AT_END(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_IMAGE_FONT_SIZE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * WEIGHT_REQUIRED is wrapped as-is; no weight is requested from here.
     */
    private static PosFailThrowable WEIGHT_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable TOTALLING_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The three age types, AGE_REQUIRED, AGE_VERIFICATION and AGE_DOES_NOT_MEET_CRITERIA, each
     * have one case and one factory.
     */
    private static PosFailThrowable AGE_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable AGE_VERIFICATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable AGE_DOES_NOT_MEET_CRITERIA(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable COMMAND_EXECUTION_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called only from NOT_ALLOWED_IN_OFFLINE; connectivity is not tested here.
     */
    private static PosFailThrowable NOT_ALLOWED_IN_OFFLINE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ORDER_SYNC_FAILED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * ORDER_SYNC_FAILED and USER_IGNORES_ORDER_SYNC_ERROR are separate cases, so the ignored
     * variant is not folded into the failure.
     */
    private static PosFailThrowable USER_IGNORES_ORDER_SYNC_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CANNOT_PAY_FOR_EMPTY_ORDER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable DEVICE_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * REFUND_FAIL, PAYMENT_FAIL and PAYMENT_CANCELED are three distinct cases; the result alone
     * cannot tell them apart.
     */
    private static PosFailThrowable REFUND_FAIL(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PAYMENT_FAIL(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PAYMENT_CANCELED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable NO_ACTIVE_PRINTER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CHANGE_NOT_ALLOWED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * HOT_CASH_VALUE_ROUNDED_TO_1M has its own factory, while QTY_ROUNDED_DOWN_TO_100 sits in the
     * group that uses defaultType.
     */
    private static PosFailThrowable HOT_CASH_VALUE_ROUNDED_TO_1M(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * USER_IGNORE_RETRY_OPERATION is a different constant from USER_CANCEL_RETRY_OPERATION, and
     * each call site picks exactly one of the two.
     */
    private static PosFailThrowable USER_IGNORE_RETRY_OPERATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable MENU_ITEM_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }


    /**
     * MANDATORY_TENDER_NOTIFICATION and SOFT_TENDER_NOTIFICATION are separate types that are
     * wrapped the same way.
     */
    private static PosFailThrowable MANDATORY_TENDER_NOTIFICATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable SOFT_TENDER_NOTIFICATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CASHDRAWER_OPEN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable OLDER_CASHIER_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable LOGIN_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable LOGIN_SUCCESS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * TRANSACTION_RESUME and RESUMING_TRANSACTION_SELECT are distinct constants with one factory
     * each.
     */
    private static PosFailThrowable TRANSACTION_RESUME(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable RESUMING_TRANSACTION_SELECT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable M_C_PARAMETERS_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * FEATURE_OVERRIDE_REQUIRED and FEATURE_OVERRIDE map to separate methods, so neither inherits
     * changes made to the other.
     */
    private static PosFailThrowable FEATURE_OVERRIDE_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable FEATURE_OVERRIDE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable EMPLOYEE_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * PRODUCT_SELECTION_DIALOG is handled like any failure type here: a new wrapper around the
     * fail, with nothing shown or opened.
     */
    private static PosFailThrowable PRODUCT_SELECTION_DIALOG(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ADD_PRODUCT_WHEN_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * ADD_PRODUCT_NOT_FOUND differs from ADD_PRODUCT_WHEN_NOT_FOUND just above; each label reaches
     * only its own method.
     */
    private static PosFailThrowable ADD_PRODUCT_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PRODUCT_INFO(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CUSTOMER_DISPLAY_DIALOG(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PROMPT_FOR_CUSTOMER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable SIGN_OFF(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable MANAGER_FUNCTIONS_DIALOG(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CHARGE_CUSTOMER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable FIND_DEPARTMENT_DIALOG(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable SELECT_PAY_OUT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable SELECT_PAY_IN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * TRIGGER_PINPAD is wrapped unchanged; no pin pad is contacted from this class.
     */
    private static PosFailThrowable TRIGGER_PINPAD(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CLOCK_IN_OUT_AUTHENTICATION_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CONFIRM_ELECTRONIC_TENDER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PRINT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PAYMENT_RETURN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PRESET_AMOUNT_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PRODUCT_LOOKUP(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PAYMENT_CONFIRMATION(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable AMOUNT_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * PINPAD_VOID_RETURN and PINPAD_VOID_SALE are separate cases with separate factories.
     */
    private static PosFailThrowable PINPAD_VOID_RETURN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PINPAD_VOID_SALE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CASHDRAWER_AMOUNT_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable GIFT_CARD_PAYMENT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable SWITCH_USER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable VENDOR_PAYMENT_ARGUMENTS_PICKUP(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable EMPTY_PRODUCTS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * DECLINED_FROM_PAYMENT_PROCESSOR, DECLINED_FROM_SERVER_SECURITY and
     * TIP_DECLINED_FROM_SERVER_SECURITY each have their own path.
     */
    private static PosFailThrowable DECLINED_FROM_PAYMENT_PROCESSOR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable DECLINED_FROM_SERVER_SECURITY(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable TIP_DECLINED_FROM_SERVER_SECURITY(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable UNKNOWN_TRANSACTION_TYPE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The failed save is not retried; this only builds the wrapper.
     */
    private static PosFailThrowable SAVE_TRANSACTION_TO_DB_FAILED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable TRANSACTION_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * ALREADY_REFUNDED and ALREADY_PAID are separate cases; the result class is the same for both.
     */
    private static PosFailThrowable ALREADY_REFUNDED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ORDER_IS_VOID(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PAYMENT_PROCESSOR_ENDPOINT_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVENTORY_CHECK_FAILED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable AVAILABILITY_IS_DENIED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The gift card types, NUMBER_NOT_VALID, NUMBER_NOT_ACTIVE, NOT_FOUND and BALANCE_REQUIRED,
     * each map to one factory, and no card number is examined here.
     */
    private static PosFailThrowable GIFT_CARD_NUMBER_NOT_VALID(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable GIFT_CARD_NUMBER_NOT_ACTIVE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable GIFT_CARD_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable GIFT_CARD_BALANCE_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ALREADY_PAID(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * TOO_HIGH_DISCOUNT is wrapped without reading any discount value.
     */
    private static PosFailThrowable TOO_HIGH_DISCOUNT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable REOPEN_SHIFT_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable TERMINAL_CONFIRMATION_REQUIRED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CUSTOMER_NOT_CHANGED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable TERMINAL_USED_ON_ANOTHER_DEVICE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CASHIER_MUST_BE_ASSIGNED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * NOT_SUPPORTED_IN_PAYMENT_PROCESSOR, INVALID_TENDER_TYPE_FOR_ONLINE_PAYMENT and
     * PAYMENT_PROCESSOR_INVALID_TRANSACTION_STATE share a body but stay separate methods.
     */
    private static PosFailThrowable NOT_SUPPORTED_IN_PAYMENT_PROCESSOR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_TENDER_TYPE_FOR_ONLINE_PAYMENT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PAYMENT_PROCESSOR_INVALID_TRANSACTION_STATE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * CUSTOMER_POINTS_AMOUNT_EXCEEDED and ORDER_POINTS_AMOUNT_EXCEEDED are distinct cases, and
     * neither compares point totals here.
     */
    private static PosFailThrowable CUSTOMER_POINTS_AMOUNT_EXCEEDED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ORDER_POINTS_AMOUNT_EXCEEDED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * ITEM_IS_IN_STOP_LIST and COMMON_MODIFIER_IN_STOP_LIST are separate types, each wrapped
     * unchanged.
     */
    private static PosFailThrowable ITEM_IS_IN_STOP_LIST(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable COMMON_MODIFIER_IN_STOP_LIST(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ORDER_ITEM_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ORDER_ITEM_NOT_FOUND_IN_CACHE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable BINDING_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CUSTOMER_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * The method name matches its case label BINDIN_INFO_INVALID exactly; keep both spellings the
     * same if one is renamed.
     */
    private static PosFailThrowable BINDIN_INFO_INVALID(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ACCESS_TO_STORE_IS_DENIED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_ORDER_STATUS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ORDER_NOT_IN_DELIVERY(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * AGGREGATED, like COMPOSITE, wraps the whole fail as one object without looking inside it.
     */
    private static PosFailThrowable AGGREGATED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Called only from THE_3_D_SECURE_IN_PROGRESS; nothing about the payment state is read.
     */
    private static PosFailThrowable THE_3_D_SECURE_IN_PROGRESS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_DATE_TIME(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CUSTOMER_ADDRESS_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable CUSTOMER_ADDRESS_NOT_IN_DELIVERY_ZONE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PARTY_SIZE_DISABLED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * FISCAL_DATA_ALREADY_SAVED is wrapped without checking any stored data.
     */
    private static PosFailThrowable FISCAL_DATA_ALREADY_SAVED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable DELIVERY_ITEM_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable DELIVERY_ZONE_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable DISCOUNT_NOT_AVAILABLE_FOR_STORE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable DISCOUNT_NOT_AVAILABLE_FOR_ITEMS(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_ORDER_TYPE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable INVALID_CHANGE_FROM(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * VALIDATION_ERROR has its own case, so it is not converted through LEGACY_VALIDATION or
     * defaultType.
     */
    private static PosFailThrowable VALIDATION_ERROR(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable ONLINE_TERMINAL_NOT_FOUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * First of the thirteen PERMISSION_DENIED_* factories; each is reached from exactly one case
     * and wraps the fail the same way.
     */
    private static PosFailThrowable PERMISSION_DENIED_ACCESS_TO_TERMINAL(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_VOID_ORDER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_DISCOUNT_REMOVE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_LOAN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_REFUND(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_ADD_CUSTOMER(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_TAX_EXEMPT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_VOID_ITEM(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * PERMISSION_DENIED_LINE_DISCOUNT_DN and PERMISSION_DENIED_LINE_DISCOUNT_DT are separate
     * constants with separate factories.
     */
    private static PosFailThrowable PERMISSION_DENIED_LINE_DISCOUNT_DN(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_OPEN_DISCOUNT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_PICKUP(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    private static PosFailThrowable PERMISSION_DENIED_PRICE_OVERRIDE(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Last of the PERMISSION_DENIED_* factories. A caller that needs to know which permission
     * failed must read the wrapped fail's type.
     */
    private static PosFailThrowable PERMISSION_DENIED_LINE_DISCOUNT_DT(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * STORE_IS_CLOSED is unrelated to ACCESS_TO_STORE_IS_DENIED, and each has its own case.
     */
    private static PosFailThrowable STORE_IS_CLOSED(PosFail fail) {
        return new PosFailThrowable(fail);
    }

    /**
     * Reached from the last explicit case in the switch. Any type added after it without a case
     * goes to defaultType, not here.
     */
    private static PosFailThrowable PAYMENT_IN_PROCESS(PosFail fail) {
        return new PosFailThrowable(fail);
    }
}
