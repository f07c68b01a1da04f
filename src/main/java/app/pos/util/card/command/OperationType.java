package app.pos.util.card.command;

/**
 * Operations of the PCL terminal protocol; the code is the value of the request type TLV item.
 */
public enum OperationType {
    PAYMENT("01"),
    REFUND("02"),
    REVERSAL("03"),
    REVERSAL_LAST("04"),
    RECONCILIATION("05"),
    RECONCILIATION_NOT_CLOSE_DAY("06"),
    ENTER_SERVICE_MENU("07"),
    REQUEST_LAST_TRANSACTION_INFORMATION("08"),
    REQUEST_TERMINAL_ID_GROUP("09"),
    TRANSACTION_STATUS_RESPONSE("0A");

    private final String code;

    OperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
