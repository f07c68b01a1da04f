package app.pos.core.util.model;

/**
 * The terminal tasks TaskFactory creates.
 */
public enum TaskType {
    GET_INFO,
    TRANSACTION,
    GET_MERCHANT_ID_GROUP
}
