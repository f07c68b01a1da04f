/*
 * Helpers for reading refund server responses. Response bodies become JSON or null, boolean fields
 * become Boolean or null, and server result codes map onto RefundFailureReason subclasses that
 * each take the translations.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.payments.android.readers.core.Translations;

import org.json.JSONException;
import org.json.JSONObject;

public final class RefundsCallbackKt {

	/**
	 * Result codes are matched exactly and case-sensitively against the reason string.
	 */
	private static final String REFUND_RESULT_EXPIRED = "#RefundDateExpired";
	private static final String REFUND_RESULT_FAILED = "#RefundFailed";
	private static final String REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded";
	private static final String REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed";
	private static final String REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount";
	private static final String REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer";
	private static final String REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds";
	private static final String REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError";
	private static final String REFUND_RESULT_INVALID_TOKEN = "#InvalidToken";

	/**
	 * An unparseable body yields null instead of an exception, so callers must check for null
	 * before reading fields.
	 */
	static final JSONObject toJsonObjectOrNull(String body) {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns null when the key is missing or its value cannot be read as a boolean, so null, true
	 * and false are three distinct outcomes.
	 */
	static final Boolean getBooleanOrNull(JSONObject json, String key) {
		try {
			return json.getBoolean(key);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * For example, "#InvalidToken" yields NotAuthorized. A null reason throws NullPointerException
	 * from the string switch rather than reaching the default branch.
	 */
	static final RefundFailureReason toRefundFailureReason(String reason, Translations translations) {
		switch (reason) {
			case REFUND_RESULT_EXPIRED:
				return new RefundFailureReason.RefundExpired(translations);
			case REFUND_RESULT_FAILED:
				return new RefundFailureReason.Failed(translations);
			case REFUND_RESULT_ALREADY_REFUNDED:
				return new RefundFailureReason.AlreadyRefunded(translations);
			case REFUND_RESULT_PARTIAL_NOT_ALLOWED:
				return new RefundFailureReason.PartialRefundNotSupported(translations);
			case REFUND_RESULT_TOO_HIGH:
				return new RefundFailureReason.AmountTooHigh(translations);
			// An acquirer rejection maps to the same Failed reason as "#RefundFailed" and unknown
			// codes, so callers cannot tell these cases apart.
			case REFUND_RESULT_BLOCKED_BY_ACQUIRER:
				return new RefundFailureReason.Failed(translations);
			case REFUND_RESULT_INSUFFICIENT_FUNDS:
				return new RefundFailureReason.InsufficientFunds(translations);
			case REFUND_RESULT_INTERNAL_ERROR:
				return new RefundFailureReason.TechnicalError(translations);
			case REFUND_RESULT_INVALID_TOKEN:
				return new RefundFailureReason.NotAuthorized(translations);
			default:
				// Unknown result codes are reported as a generic failure
				return new RefundFailureReason.Failed(translations);
		}
	}
}
