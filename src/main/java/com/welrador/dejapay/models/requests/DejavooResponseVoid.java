package com.welrador.dejapay.models.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a void request, built through Builder and carried between components as a Parcelable.
 */
public class DejavooResponseVoid implements Parcelable
{
	private final DejavooPaymentType paymentType;
	private final String refId;
	private final Map<DejavooTransactionResponse.ReceiptType, String> receipts;
	private final DejavooTransactionResponse response;
	private final boolean success;
	private final String errorMessage;

	private DejavooResponseVoid(final Builder builder)
	{
		success = builder.success;
		errorMessage = builder.errorMessage;

		paymentType = builder.paymentType;
		refId = builder.refId;
		receipts = builder.receipts;
		response = builder.response;
	}

	/**
	 * Gets payment type of this transaction.
	 *
	 * @return payment type
	 */
	public DejavooPaymentType getPaymentType()
	{
		return paymentType;
	}

	/**
	 * Gets reference ID received from server after this payment request has been processed.
	 *
	 * @return generated reference ID to save for further requests details
	 */
	public String getRefId()
	{
		return refId;
	}

	/**
	 * Gets formatted receipts.
	 *
	 * @return formatted receipts
	 */
	public Map<DejavooTransactionResponse.ReceiptType, String> getReceipts()
	{
		return receipts;
	}

	/**
	 * Gets full response object from the server.
	 *
	 * @return full response object
	 */
	public DejavooTransactionResponse getResponse()
	{
		return response;
	}


	/**
	 * Returns `TRUE` if the request has been processed successfully, `FALSE` otherwise.
	 *
	 * @return `TRUE` for success request
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * Returns error message received from the API or from the client library.
	 * <br/>
	 * <b>NOTE</b>: Use this message for debugging purpose only. Do not print it on the printer's check or to the screen.
	 *
	 * @return error message, empty string if none was set
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Get response builder
	 *
	 * @return response builder ready to build response
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Enums are written as ordinals with -1 for null, so reordering DejavooPaymentType or
		// ReceiptType constants changes what a parcel decodes to.
		dest.writeInt(this.paymentType == null ? -1 : this.paymentType.ordinal());
		dest.writeString(this.refId);
		// Receipts are written as a count followed by key/value pairs. A missing map is written
		// as a count of zero.
		dest.writeInt(this.receipts == null ? 0 : this.receipts.size());
		if (this.receipts != null)
		{
			for (Map.Entry<DejavooTransactionResponse.ReceiptType, String> entry : this.receipts.entrySet())
			{
				dest.writeInt(entry.getKey() == null ? -1 : entry.getKey().ordinal());
				dest.writeString(entry.getValue());
			}
		}
		dest.writeParcelable(this.response, flags);
		dest.writeByte(success ? (byte) 1 : (byte) 0);
		dest.writeString(this.errorMessage);
	}

	/**
	 * Fields must be read in exactly the order writeToParcel wrote them; any change has to be made
	 * in both places.
	 */
	protected DejavooResponseVoid(Parcel in)
	{
		int tmpPaymentType = in.readInt();
		this.paymentType = tmpPaymentType == -1 ? null : DejavooPaymentType.values()[tmpPaymentType];
		this.refId = in.readString();

		int receiptsSize = in.readInt();
		// The map is presized to the number of entries written.
		receipts = new HashMap<>(receiptsSize);
		for (int i = 0; i < receiptsSize; i++)
		{
			int key = in.readInt();
			String value = in.readString();
			receipts.put(key == -1 ? null : DejavooTransactionResponse.ReceiptType.values()[key], value);
		}

		this.response = in.readParcelable(DejavooTransactionResponse.class.getClassLoader());
		// Success travels as one byte, and any nonzero value reads back as true.
		this.success = in.readByte() != 0;
		this.errorMessage = in.readString();
	}

	public static final Creator<DejavooResponseVoid> CREATOR = new Creator<DejavooResponseVoid>()
	{
		@Override
		public DejavooResponseVoid createFromParcel(Parcel source)
		{
			return new DejavooResponseVoid(source);
		}

		@Override
		public DejavooResponseVoid[] newArray(int size)
		{
			return new DejavooResponseVoid[size];
		}
	};

	public static class Builder
	{
		/**
		 * Defaults give a built response of type Credit, not successful, with an empty error
		 * message and no receipts.
		 */
		private DejavooPaymentType paymentType = DejavooPaymentType.Credit;
		private String refId;
		private Map<DejavooTransactionResponse.ReceiptType, String> receipts;
		private DejavooTransactionResponse response;
		private boolean success = false;
		private String errorMessage = "";

		private Builder()
		{
		}

		public Builder setPaymentType(DejavooPaymentType val)
		{
			paymentType = val;
			return this;
		}

		public Builder setRefId(String val)
		{
			refId = val;
			return this;
		}

		public Builder setReceipts(Map<DejavooTransactionResponse.ReceiptType, String> val)
		{
			receipts = val;
			return this;
		}

		public Builder setResponse(DejavooTransactionResponse val)
		{
			response = val;
			return this;
		}

		public Builder setSuccess(boolean val)
		{
			success = val;
			return this;
		}

		public Builder setErrorMessage(final String val)
		{
			// Null is stored as "", so the builder never holds a null message.
			errorMessage = (val != null) ? val : "";
			return this;
		}

		public DejavooResponseVoid build()
		{
			return new DejavooResponseVoid(this);
		}
	}
}
