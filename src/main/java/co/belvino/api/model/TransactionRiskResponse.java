/*
 * Holds a RiskReason, a RiskStatus and two id strings, with a getter and setter for each, and
 * passes the object across an Android Parcel as one compressed JSON blob. writeToParcel serializes
 * it with the Gson instance from Utils, compresses the string, and writes the byte count followed
 * by the bytes. CREATOR reads the pair back in that order, decompresses it and parses the JSON
 * into a new instance, or returns null if that fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class TransactionRiskResponse implements Parcelable {
    
	private static final String TAG = TransactionRiskResponse.class.getSimpleName();
	
    /**
     * declineReason is independent of status. Nothing here clears it or requires it based on the
     * status value.
     */
    protected RiskReason declineReason;
    protected RiskStatus status;
    protected String transactionId;
    protected String requestId;

    public TransactionRiskResponse() {
    }

    /**
     * Values are stored as passed, with no check for null or empty ids.
     */
    public TransactionRiskResponse(RiskReason declineReason, RiskStatus status, String transactionId, String requestId) {
		this();
		this.declineReason = declineReason;
		this.status = status;
		this.transactionId = transactionId;
		this.requestId = requestId;
	}

	public RiskReason getDeclineReason() {
		return this.declineReason;
	}

	public void setDeclineReason(RiskReason declineReason) {
		this.declineReason = declineReason;
	}

	public RiskStatus getStatus() {
		return this.status;
	}

	public void setStatus(RiskStatus status) {
		this.status = status;
	}

	public String getTransactionId() {
		return this.transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getRequestId() {
		return this.requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public String toString() {
		return "TransactionRiskResponse [declineReason=" + this.declineReason +
		", status=" + this.status +
		", transactionId=" + this.transactionId +
		", requestId=" + this.requestId + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		long startTime = System.currentTimeMillis();
		try {
			String objectString = Utils.getGsonObject().toJson(this);
			final byte[] bytes = Utils.compress(objectString);
			dest.writeInt(bytes.length);
			dest.writeByteArray(bytes);
			long timeNow = System.currentTimeMillis() - startTime;
			// The elapsed time is wall-clock milliseconds from currentTimeMillis, so a clock
			// change during the write can skew the logged value.
			Log.d(TAG, " MEASURE_TIME Total write time " + timeNow + " size:" + objectString.length() + " compressedSize:" + bytes.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<TransactionRiskResponse> CREATOR = new Creator<TransactionRiskResponse>() {
		
		public TransactionRiskResponse[] newArray(int size) {
			return new TransactionRiskResponse[size];
		}
		
		public TransactionRiskResponse createFromParcel(Parcel source) {
			long startTime = System.currentTimeMillis();
			int length = source.readInt();
			// A negative length makes this allocation throw outside the try block, so that error
			// reaches the caller.
			byte[] compressedStringBytes = new byte[length];
			source.readByteArray(compressedStringBytes);
			try {
				String decompress = Utils.decompress(compressedStringBytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + compressedStringBytes.length + " json size:" + decompress.length());
				TransactionRiskResponse transactionRiskResponse = Utils.getGsonObject().fromJson(decompress, TransactionRiskResponse.class);
				Log.d(TAG, " Gson Json string size:" + decompress.length());
				long timeNow = System.currentTimeMillis() - startTime;
				Log.d(TAG, " MEASURE_TIME Total read time " + timeNow);
				return transactionRiskResponse;
			} catch (java.lang.Exception ex) {
				// Only the stack trace is printed. No log entry under TAG records the failure.
				ex.printStackTrace();
			}
			return null;
		}
	};
}
